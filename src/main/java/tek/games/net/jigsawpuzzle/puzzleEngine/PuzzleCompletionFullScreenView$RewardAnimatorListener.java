/*
 * Sequences the celebration that follows the reward animator. When the animator starts, the view's
 * content listener is told the screen opened. When it ends, timed tasks are posted on the view's
 * handler: flares at 30 ms and coins at 85 ms when coins are positive, stars at 185 ms when stars
 * are positive, and the booster at 500 ms when one was received. The hint task at 250 ms is always
 * posted and checks showVideoHint itself.
 */
package tek.games.net.jigsawpuzzle.puzzleEngine;

import android.animation.Animator;

class PuzzleCompletionFullScreenView$RewardAnimatorListener implements Animator.AnimatorListener
{
    final PuzzleCompletionFullScreenView view;
    final int coins;
    final boolean boosterReceived;
    final boolean showVideoHint;
    final int stars;

    PuzzleCompletionFullScreenView$RewardAnimatorListener(PuzzleCompletionFullScreenView view, int coins, int stars, boolean boosterReceived, boolean showVideoHint)
    {
        this.view = view;
        this.coins = coins;
        this.stars = stars;
        this.boosterReceived = boosterReceived;
        this.showVideoHint = showVideoHint;
    }

    /**
     * Nothing happens here, but a cancelled Animator still reports onAnimationEnd, so the reward
     * tasks are posted after a cancel too.
     */
    @Override
    public void onAnimationCancel(Animator animator)
    {
    }

    @Override
    public void onAnimationEnd(Animator animator)
    {
        if(coins > 0)
        {
            view.handler.postDelayed(new PuzzleCompletionFullScreenView$RewardAnimatorListener$FlareRewardTask(this), 30);
            view.handler.postDelayed(new PuzzleCompletionFullScreenView$RewardAnimatorListener$CoinRewardTask(this), 85);
        }

        if(stars > 0)
            view.handler.postDelayed(new PuzzleCompletionFullScreenView$RewardAnimatorListener$StarRewardTask(this), 185);

        if(boosterReceived)
            view.handler.postDelayed(new PuzzleCompletionFullScreenView$RewardAnimatorListener$BoosterRewardTask(this), 500);

        // The hint runs at 250 ms, so it can appear before the star and booster tasks.
        view.handler.postDelayed(new PuzzleCompletionFullScreenView$RewardAnimatorListener$RewardFinishTask(this), 250);
    }

    @Override
    public void onAnimationRepeat(Animator animator)
    {
    }

    @Override
    public void onAnimationStart(Animator animator)
    {
        // contentListener is optional; when it is null, onOpen is skipped.
        if(view.contentListener != null)
            view.contentListener.onOpen();

    }
}
