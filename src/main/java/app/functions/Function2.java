package app.functions;

/**
 * Function type taking two arguments and returning an Object.
 */
public interface Function2 extends functional.FunctionBase {
    Object invoke(Object arg1, Object arg2);
}
