/*
 * Runs on the UI thread once a build has finished. It fills the grid, hides the loading overlay
 * and, on a rebuild, scrolls the list to the top and expands the app bar so the new pack's header
 * shows.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import android.view.View;

import app.catalog.PuzzleSection;

import java.util.List;

class SectionsReadyRunnable implements Runnable {
    final CategoryLoadCallback callback;
    final List items;
    final PuzzleSection section;

    SectionsReadyRunnable(CategoryLoadCallback callback, List items, PuzzleSection section) {
        this.callback = callback;
        this.items = items;
        this.section = section;
    }

    @Override
    public void run() {
        CategoryLoadRunnable runnable = this.callback.runnable;
        runnable.activity.populateList(this.items, this.section, runnable.rebuild);
        runnable.activity.setBodyVisibilityHideLoading(View.VISIBLE);
        // The null checks cover views that showCategory has not yet found.
        if (runnable.rebuild && runnable.activity.puzzleCategoryList != null && runnable.activity.appBarLayout != null) {
            runnable.activity.puzzleCategoryList.smoothScrollToPosition(0);
            runnable.activity.appBarLayout.setExpanded(true, true);
        }
    }
}
