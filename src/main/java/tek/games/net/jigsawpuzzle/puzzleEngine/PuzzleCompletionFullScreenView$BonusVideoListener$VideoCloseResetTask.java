/*
 * Runs 100 ms after a rewarded video closes and puts the completion view into its post-video
 * state. Both bonus holders and the spinner are hidden, the no-video collect button replaces the
 * two other collect buttons, and videoRunning is cleared. It then schedules the reward playback at
 * 250 ms and the collection shake at 500 ms.
 */
package tek.games.net.jigsawpuzzle.puzzleEngine;

import android.view.View;

class PuzzleCompletionFullScreenView$BonusVideoListener$VideoCloseResetTask implements Runnable
{
    final PuzzleCompletionFullScreenView$BonusVideoListener listener;

    PuzzleCompletionFullScreenView$BonusVideoListener$VideoCloseResetTask(PuzzleCompletionFullScreenView$BonusVideoListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void run()
    {
        listener.view.videoBonusHolder.setVisibility(View.GONE);
        listener.view.videoExtraBonusHolder.setVisibility(View.GONE);
        // spinnerView may be missing, so it is the one view here checked for null.
        if(listener.view.spinnerView != null)
            listener.view.spinnerView.setVisibility(View.GONE);

        listener.view.collectPlusPlayVideoButton.setVisibility(View.GONE);
        listener.view.collectOnlyButton.setVisibility(View.GONE);
        listener.view.collectNoVidButton.setVisibility(View.VISIBLE);
        listener.view.videoRunning = false;
        listener.view.handler.postDelayed(new PuzzleCompletionFullScreenView$BonusVideoListener$VideoCloseResetTask$ShowRewardTask(this), 250);
        listener.view.handler.postDelayed(new PuzzleCompletionFullScreenView$BonusVideoListener$VideoCloseResetTask$HidePreviewTask(this), 500);
    }
}
