/*
 * A stateless singleton coroutine context element that is also its own key, so the same object
 * both sits in a context and finds itself there. Every context operation delegates to the standard
 * Element default implementations.
 */
package td;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function2;

final class z2_2 implements CoroutineContext.Element, CoroutineContext.Key {
    public static final z2_2 a = new z2_2();

    private z2_2() {}

    @Override
    public CoroutineContext.Element get(CoroutineContext.Key key) {
        return CoroutineContext.Element.DefaultImpls.get(this, key);
    }

    @Override
    public Object fold(Object initial, Function2 operation) {
        return CoroutineContext.Element.DefaultImpls.fold(this, initial, operation);
    }

    @Override
    public CoroutineContext minusKey(CoroutineContext.Key key) {
        return CoroutineContext.Element.DefaultImpls.minusKey(this, key);
    }

    @Override
    public CoroutineContext plus(CoroutineContext context) {
        return CoroutineContext.Element.DefaultImpls.plus(this, context);
    }

    @Override
    public CoroutineContext.Key getKey() {
        // Returning this makes the element and its key one instance.
        return this;
    }
}
