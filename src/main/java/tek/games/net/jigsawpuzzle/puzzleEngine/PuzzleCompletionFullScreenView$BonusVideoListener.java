/*
 * Receives the ad manager's rewarded-video callbacks for a completed puzzle and keeps the base
 * coin and star amounts so that each outcome can be settled against them. Every callback logs a
 * debug line and records a completion event tagged vidClose, vidErr or vidWatch.
 */
package tek.games.net.jigsawpuzzle.puzzleEngine;

import android.content.Intent;

import ads.AdManager;

import app.config.AppUtils;

class PuzzleCompletionFullScreenView$BonusVideoListener implements AdManager.RewardCallback
{
    final PuzzleCompletionFullScreenView view;
    final int coins;
    final int stars;

    PuzzleCompletionFullScreenView$BonusVideoListener(PuzzleCompletionFullScreenView view, int coins, int stars)
    {
        this.view = view;
        this.coins = coins;
        this.stars = stars;
    }

    @Override
    public void onRewardVideoClosed(String placement, Intent data, int bonus, int requestCode, int resultCode, boolean rewarded)
    {
        AppUtils.logDebug("PuzzleCompletionFullScreenView", "playBonusVideo -> onClosed");
        view.logCompletionEvent(true, "vidClose");
        // Closing awards nothing in this method; the reset task posted here runs after 100 ms,
        // restores the buttons and plays the reward.
        view.handler.postDelayed(new PuzzleCompletionFullScreenView$BonusVideoListener$VideoCloseResetTask(this), 100);
    }

    @Override
    public void onRewardVideoFailed(String placement, Intent data, int bonus, int requestCode, int resultCode, Exception error)
    {
        AppUtils.logDebug("PuzzleCompletionFullScreenView", "playBonusVideo -> onError");
        view.logCompletionEvent(true, "vidErr");
        // A failed video still reaches awardBonusCoins with the bonus amount; the last argument is
        // false, where onRewardEarned passes true.
        view.awardBonusCoins(bonus, coins, stars, false);
    }

    @Override
    public void onRewardEarned(String placement, Intent data, int bonus, int requestCode, int resultCode)
    {
        AppUtils.logDebug("PuzzleCompletionFullScreenView", "playBonusVideo -> onWatched");
        view.logCompletionEvent(true, "vidWatch");
        view.awardBonusCoins(bonus, coins, stars, true);
    }
}
