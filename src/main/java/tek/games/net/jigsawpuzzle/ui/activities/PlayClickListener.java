/*
 * Reopens the configuration dialog for the built puzzle by calling attachPuzzle with the activity
 * and puzzle held by its ReadyRunnable.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import android.view.View;

class PlayClickListener implements View.OnClickListener {
    final ReadyRunnable readyRunnable;

    PlayClickListener(ReadyRunnable readyRunnable) {
        this.readyRunnable = readyRunnable;
    }

    @Override
    public void onClick(View view) {
        readyRunnable.activity.attachPuzzle(readyRunnable.puzzle);
    }
}
