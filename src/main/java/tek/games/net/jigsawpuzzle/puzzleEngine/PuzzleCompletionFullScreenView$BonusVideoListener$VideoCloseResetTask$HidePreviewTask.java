/*
 * Runnable posted by the video-close reset task 500 ms after it runs; it plays the shake animation
 * on the bonus reward collection view.
 */
package tek.games.net.jigsawpuzzle.puzzleEngine;

import android.view.View;

class PuzzleCompletionFullScreenView$BonusVideoListener$VideoCloseResetTask$HidePreviewTask implements Runnable
{
    final PuzzleCompletionFullScreenView$BonusVideoListener$VideoCloseResetTask task;

    PuzzleCompletionFullScreenView$BonusVideoListener$VideoCloseResetTask$HidePreviewTask(PuzzleCompletionFullScreenView$BonusVideoListener$VideoCloseResetTask task)
    {
        this.task = task;
    }

    @Override
    public void run()
    {
        // Both checks are needed: the collection view may be absent, and it is shaken only while
        // it is visible.
        if(task.listener.view.bonusRewardCollection != null && task.listener.view.bonusRewardCollection.getVisibility() == View.VISIBLE)
            task.listener.view.bonusRewardCollection.playShakeAnimation();

    }
}
