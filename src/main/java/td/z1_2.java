package td;

import kotlin.Unit;
import kotlinx.coroutines.ChildHandle;
import kotlinx.coroutines.ChildHandleNode;
import kotlinx.coroutines.CompletableJob;
import kotlinx.coroutines.CompletedExceptionally;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.JobNode;
import kotlinx.coroutines.JobSupport;

public class z1_2 extends JobSupport implements CompletableJob {
    private final boolean c;

    public z1_2(Job parent) {
        super(true);
        initParentJob(parent);
        // Computed once at construction, so later changes to ancestors are not reflected in getHandlesException.
        this.c = O0();
    }

    // Walks up the parent chain and reports whether any ancestor answers getHandlesException with true.
    private final boolean O0() {
        ChildHandle parentJob = getParentHandle$kotlinx_coroutines_core();

        // Only a ChildHandleNode parent exposes getJob(); any other parent type ends the walk with false.
        JobNode parent = (parentJob instanceof ChildHandleNode) ? (ChildHandleNode) parentJob : null;

        JobSupport current = (parent != null) ? parent.getJob() : null;

        if (current != null) {
            do {
                if (current.getHandlesException$kotlinx_coroutines_core()) {
                    return true;
                }

                // The walk stops at the first ancestor whose parent is not a ChildHandleNode, even if higher
                // jobs exist.
                ChildHandle nextRaw = current.getParentHandle$kotlinx_coroutines_core();
                ChildHandleNode next = (nextRaw instanceof ChildHandleNode) ? (ChildHandleNode) nextRaw : null;
                if (next != null) {
                    current = next.getJob(); // move up
                } else {
                    break;
                }
            } while (current != null);
        }

        return false;
    }

    @Override
    public boolean getHandlesException$kotlinx_coroutines_core() {
        return this.c;
    }

    @Override
    public boolean getOnCancelComplete$kotlinx_coroutines_core() {
        return true;
    }

    @Override
    public boolean complete() {
        return makeCompleting$kotlinx_coroutines_core(Unit.INSTANCE);
    }

    @Override
    public boolean completeExceptionally(Throwable exception) {
        return makeCompleting$kotlinx_coroutines_core(new CompletedExceptionally(exception, false));
    }
}
