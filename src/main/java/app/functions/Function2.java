/*
 * Declares a two-argument invoke over Object values, as a kotlin.Function.
 */
package app.functions;

public interface Function2 extends kotlin.Function {
    Object invoke(Object arg1, Object arg2);
}
