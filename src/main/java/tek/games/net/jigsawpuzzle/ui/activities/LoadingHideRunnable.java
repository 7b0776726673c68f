/*
 * Runs on the UI thread when there is no pack to list, hiding the loading overlay and showing the
 * body.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import android.view.View;

class LoadingHideRunnable implements Runnable {
    final CategoryLoadCallback callback;

    LoadingHideRunnable(CategoryLoadCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        this.callback.runnable.activity.setBodyVisibilityHideLoading(View.VISIBLE);
    }
}
