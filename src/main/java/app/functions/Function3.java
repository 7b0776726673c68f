/*
 * Declares a three-argument invoke over Object values, as a kotlin.Function.
 */
package app.functions;

public interface Function3 extends kotlin.Function {
    Object invoke(Object arg1, Object arg2, Object arg3);
}
