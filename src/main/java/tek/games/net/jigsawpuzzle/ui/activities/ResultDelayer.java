/*
 * Result callback that, on a true result, schedules DelayedReopen on the PuzzleListActivity's
 * uiHandler after 1750 ms to reshow its startup dialogs with the saved bundle; a false result does
 * nothing.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import android.os.Bundle;

import tek.games.net.jigsawpuzzle.ui.components.ResultCallback;

class ResultDelayer implements ResultCallback {
    final PuzzleListActivity activity;
    final Bundle bundle;

    ResultDelayer(PuzzleListActivity activity, Bundle bundle) {
        this.activity = activity;
        this.bundle = bundle;
    }

    @Override
    public void onResult(Object result) {
        if((boolean) result) {
            if (activity.uiHandler != null)
                activity.uiHandler.postDelayed(new DelayedReopen(this), 1750L);
        }
    }
}
