/*
 * Applies a finished pack load on the main thread. populateGrid builds the grid from the sorted
 * list and the optional follow-on section, and then the body is made visible. The reload flag
 * comes from the owning PackLoadTask.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import android.view.View;

import app.catalog.PuzzleSection;

import java.util.List;

class ListApplyRunnable implements Runnable {
    final PackLoadForwarder forwarder;

    ListApplyRunnable(final PackLoadForwarder forwarder,
            final List sortedList,
            final PuzzleSection followOnSection) {
        this.forwarder = forwarder;
        this.sortedList = sortedList;
        this.followOnSection = followOnSection;
    }

    final List sortedList;
    final PuzzleSection followOnSection;

    @Override
    public void run() {
        this.forwarder.task.activity.populateGrid(sortedList, followOnSection, this.forwarder.task.reload);
        this.forwarder.task.activity.setBodyVisibilityHideLoading(View.VISIBLE);
        // Only a reload, such as a follow-on pack picked in the grid, scrolls back to the first
        // tile and expands the app bar; both views must already be resolved.
        if (this.forwarder.task.reload && this.forwarder.task.activity.puzzleRecycler != null && this.forwarder.task.activity.appBarLayout != null) {
            boolean smoothScroll = true;
            this.forwarder.task.activity.puzzleRecycler.smoothScrollToPosition(0);
            this.forwarder.task.activity.appBarLayout.setExpanded(true, smoothScroll);
        }
    }
}
