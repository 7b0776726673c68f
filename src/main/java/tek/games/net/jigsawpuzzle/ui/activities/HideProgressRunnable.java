/*
 * Posted to the activity's handler when a load has no pack; it only calls
 * setBodyVisibilityHideLoading with VISIBLE and builds no grid.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import android.view.View;

class HideProgressRunnable implements Runnable {
    final PackLoadForwarder forwarder;

    HideProgressRunnable(final PackLoadForwarder forwarder) {
        this.forwarder = forwarder;
    }

    @Override
    public void run() {
        this.forwarder.task.activity.setBodyVisibilityHideLoading(View.VISIBLE);
    }
}
