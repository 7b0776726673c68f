/*
 * Declares a no-argument invoke returning Object, as a kotlin.Function.
 */
package app.functions;

public interface Function0 extends kotlin.Function {
    Object invoke();
}
