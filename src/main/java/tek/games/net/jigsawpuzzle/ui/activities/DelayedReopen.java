/*
 * Runnable that re-shows the PuzzleListActivity's startup dialogs, using the ResultDelayer's
 * stored bundle and 0.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

class DelayedReopen implements Runnable {
    final ResultDelayer delayer;

    DelayedReopen(ResultDelayer delayer) {
        this.delayer = delayer;
    }

    @Override
    public void run() {
        delayer.activity.showStartupDialogs(delayer.bundle, 0);
    }
}
