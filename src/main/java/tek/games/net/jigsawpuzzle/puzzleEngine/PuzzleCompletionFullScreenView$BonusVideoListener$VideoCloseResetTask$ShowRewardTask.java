/*
 * Runnable posted by the video-close reset task 250 ms after it runs; it passes the coin and star
 * amounts held by the bonus video listener to the view's playRewardAndHide.
 */
package tek.games.net.jigsawpuzzle.puzzleEngine;

class PuzzleCompletionFullScreenView$BonusVideoListener$VideoCloseResetTask$ShowRewardTask implements Runnable
{
    final PuzzleCompletionFullScreenView$BonusVideoListener$VideoCloseResetTask task;

    PuzzleCompletionFullScreenView$BonusVideoListener$VideoCloseResetTask$ShowRewardTask(PuzzleCompletionFullScreenView$BonusVideoListener$VideoCloseResetTask task)
    {
        this.task = task;
    }

    @Override
    public void run()
    {
        PuzzleCompletionFullScreenView$BonusVideoListener listener = task.listener;
        listener.view.playRewardAndHide(listener.coins, listener.stars);
    }
}
