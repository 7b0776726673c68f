package td;

import kotlin.Result;
import kotlinx.coroutines.CompletableDeferred;
import kotlinx.coroutines.CompletableDeferredKt;
import kotlinx.coroutines.Job;

public abstract class z_2 {

    public static final CompletableDeferred a(Job parent) {
        return CompletableDeferredKt.CompletableDeferred(parent);
    }

    // Bit 0 of flags means the parent argument was not supplied.
    public static CompletableDeferred b(Job parent, int flags, Object unused) {
        // When bit 0 is set the supplied parent is ignored and a parentless instance is created.
        return (flags & 1) != 0 ? a((Job) null) : a(parent);
    }

    public static final boolean c(CompletableDeferred continuation, Object result) {
        // A non-null throwable from the result routes to completeExceptionally(), otherwise the raw
        // result goes to complete().
        Throwable err = (result instanceof Result.Failure) ? ((Result.Failure) result).exception : null;
        if (err == null) {
            return continuation.complete(result);
        } else {
            return continuation.completeExceptionally(err);
        }
    }
}
