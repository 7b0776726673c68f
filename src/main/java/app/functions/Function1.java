package app.functions;

/**
 * Function type taking one argument and returning an Object.
 */
public interface Function1 extends functional.FunctionBase {
    Object invoke(Object arg);
}
