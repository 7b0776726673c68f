/*
 * Completion callback for the bonus screen started by RewardCoinRunnable. Whatever the result, it
 * offers the notification-permission dialog after 3000 ms when the runnable asked for it.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import app.config.NotificationScheduler;

import tek.games.net.jigsawpuzzle.ui.components.ResultCallback;

class RewardSuccessCallback implements ResultCallback {
    final RewardCoinRunnable runnable;

    RewardSuccessCallback(RewardCoinRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onResult(Object result) {
        if(runnable.askPermission) {
            NotificationScheduler.showNotificationPermissionDialogIfNeeded(runnable.activity, 3000L);
        }
    }
}
