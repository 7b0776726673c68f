/*
 * Receives a load result on the worker thread and re-posts it to the activity's handler:
 * HideProgressRunnable for an empty load, or ListApplyRunnable with the list and follow-on
 * section. This keeps all view work on the main thread.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import app.catalog.PuzzleSection;

import java.util.List;

class PackLoadForwarder implements PuzzleCategoryActivity_ND_SPP.PackLoadCallback {
    PackLoadForwarder(final PackLoadTask packLoadTask) {
        this.task = packLoadTask;
    }

    final PackLoadTask task;

    @Override
    public void onEmpty() {
        if (this.task.activity.handler != null) {
            this.task.activity.handler.post(new HideProgressRunnable(this));
        }
    }

    @Override
    public void onLoaded(final List list, final PuzzleSection section) {
        if (this.task.activity.handler != null) {
            this.task.activity.handler.post(new ListApplyRunnable(this, list, section));
        }
    }
}
