/*
 * Runnable posted 250 ms after the reward animation ends; when showVideoHint is set, it shows the
 * watch-video hint with whether a rewarded ad can be shown now and the view's extraIncentive.
 */
package tek.games.net.jigsawpuzzle.puzzleEngine;

class PuzzleCompletionFullScreenView$RewardAnimatorListener$RewardFinishTask implements Runnable
{
    final PuzzleCompletionFullScreenView$RewardAnimatorListener listener;

    PuzzleCompletionFullScreenView$RewardAnimatorListener$RewardFinishTask(PuzzleCompletionFullScreenView$RewardAnimatorListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void run()
    {
        if(listener.showVideoHint)
            listener.view.showWatchVideoHint(listener.view.adManager.canShowRewarded(), listener.view.extraIncentive);
    }
}
