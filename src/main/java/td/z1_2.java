package td;

import vc.g0_2;

public class z1_2 extends d2_2 implements a0_2 {
    private final boolean c;

    public z1_2(y1_2 parent) {
        super(true);
        g0(parent);
        // Computed once at construction, so later changes to ancestors are not reflected in V().
        this.c = O0();
    }

    // Walks up the parent chain and reports whether any ancestor answers V() with true.
    private final boolean O0() {
        u_2 parentJob = Z();

        // Only a v_2 parent exposes u(); any other parent type ends the walk with false.
        c2_2 parent = (parentJob instanceof v_2) ? (v_2) parentJob : null;

        d2_2 current = (parent != null) ? parent.u() : null;

        if (current != null) {
            do {
                if (current.V()) {
                    return true;
                }

                // The walk stops at the first ancestor whose parent is not a v_2, even if higher
                // jobs exist.
                u_2 nextRaw = current.Z();
                v_2 next = (nextRaw instanceof v_2) ? (v_2) nextRaw : null;
                if (next != null) {
                    current = next.u(); // move up
                } else {
                    break;
                }
            } while (current != null);
        }

        return false;
    }

    @Override
    public boolean V() {
        return this.c;
    }

    @Override
    public boolean W() {
        return true;
    }

    @Override
    public boolean complete() {
        return q0(g0_2.a);
    }
}
