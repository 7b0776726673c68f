/*
 * Takes the result of a section build made on a worker thread and posts it to the activity's UI
 * handler: an empty result only hides the loading overlay, while a loaded one fills the grid.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import android.os.Handler;

import app.catalog.PuzzleSection;

import java.util.List;

class CategoryLoadCallback implements PuzzleCategoryActivity_ND.CategoryLoadListener {
    final CategoryLoadRunnable runnable;

    CategoryLoadCallback(CategoryLoadRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onNoSections() {
        // This runs on the worker thread. If the handler field is null, nothing is posted.
        Handler handler = this.runnable.activity.uiHandler;
        if (handler != null) {
            handler.post(new LoadingHideRunnable(this));
        }
    }

    @Override
    public void onSectionsLoaded(List items, PuzzleSection pendingSection) {
        Handler handler = this.runnable.activity.uiHandler;
        if (handler != null) {
            handler.post(new SectionsReadyRunnable(this, items, pendingSection));
        }
    }
}
