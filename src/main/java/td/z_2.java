package td;

public abstract class z_2 {

    public static final x_2 a(y1_2 parent) {
        return new y_2(parent);
    }

    // Bit 0 of flags means the parent argument was not supplied.
    public static x_2 b(y1_2 parent, int flags, Object unused) {
        // When bit 0 is set the supplied parent is ignored and a parentless instance is created.
        return (flags & 1) != 0 ? a((y1_2) null) : a(parent);
    }

    public static final boolean c(x_2 continuation, Object result) {
        // A non-null throwable from the result routes to g(), otherwise the raw result goes to
        // m().
        Throwable err = vc.r_2.e(result);
        if (err == null) {
            return continuation.m(result);
        } else {
            return continuation.g(err);
        }
    }
}
