/*
 * Declares a one-argument invoke over Object values, as a kotlin.Function.
 */
package app.functions;

public interface Function1 extends kotlin.Function {
    Object invoke(Object arg);
}
