/*
 * Announces a coin reward on a PuzzleListActivity, either through the bonus collection screen or
 * through a toast plus a reward burst over the puzzle list. After either path it may offer the
 * notification-permission dialog.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import androidx.recyclerview.widget.RecyclerView;

import app.config.NotificationScheduler;

import tek.games.net.jigsawpuzzle.R;

class RewardCoinRunnable implements Runnable {
    final PuzzleListActivity activity;
    final int coins;
    final int bonusCoins;
    final boolean hasVideo;
    final boolean showBonus;
    final int bonusValue;
    final boolean askPermission;

    RewardCoinRunnable(
            PuzzleListActivity  activity
            , int coins
            , int bonusCoins
            , boolean hasVideo
            , boolean showBonus
            , int bonusValue
            , boolean askPermission
    ) {
        this.activity        =  activity        ;
        this.coins           =  coins           ;
        this.bonusCoins      =  bonusCoins      ;
        this.hasVideo        =  hasVideo        ;
        this.showBonus       =  showBonus       ;
        this.bonusValue      =  bonusValue      ;
        this.askPermission   =  askPermission   ;
    }

    @Override
    public void run() {
        // The toast shows coins plus bonus, so 40 and 10 put "50" in place of XX. The no-video
        // string is used when hasVideo is false.
        String toast = activity.getResources().getString(R.string.reward_video_coin_earned).replace("XX", String.valueOf(coins+bonusCoins));
        if (!hasVideo) toast =
                activity.getResources().getString(R.string.reward_video_coin_earned_no_video).
                        replace("XX", String.valueOf(coins + bonusCoins));

        // On the bonus path the permission prompt is left to RewardSuccessCallback instead of
        // being asked here.
        if (showBonus) {
            activity.showBonusRewardCollection(
                    coins, bonusCoins
                    , bonusValue, true
                    , true
                    , new RewardSuccessCallback(this)
            );
        }
        else {
            activity.showToastMessage(toast);
            RecyclerView recycler = activity.puzzleRecycler;
            // The count passed is capped at 100, and the duration is 700 below 100 coins, else
            // 1000. So 250 coins gives 100 and 1000, while 40 coins gives 40 and 700.
            activity.createRewardBurst(
                    recycler,
                    coins < 100 ? coins : 100
                    , coins < 100 ? 700L : 1000L
                    , false
                    , true
            );
            if(askPermission)
                NotificationScheduler.showNotificationPermissionDialogIfNeeded(activity, 1500L);
        }
    }
}
