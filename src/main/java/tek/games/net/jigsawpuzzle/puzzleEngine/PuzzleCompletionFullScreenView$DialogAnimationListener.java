/*
 * Drives the completion dialog's open animation. When the animation starts, a dialog-open sound
 * plays. When it ends, the optional callback receives true and a delayed task may show the menu
 * hint. Repeats are ignored.
 */
package tek.games.net.jigsawpuzzle.puzzleEngine;

import android.view.animation.Animation;

import tek.games.net.jigsawpuzzle.ui.components.ResultCallback;

class PuzzleCompletionFullScreenView$DialogAnimationListener implements Animation.AnimationListener
{
    final PuzzleCompletionFullScreenView view;
    final ResultCallback callback;
    final boolean showHint;

    PuzzleCompletionFullScreenView$DialogAnimationListener(PuzzleCompletionFullScreenView view, ResultCallback callback, boolean showHint)
    {
        this.view = view;
        this.callback = callback;
        this.showHint = showHint;
    }

    @Override
    public void onAnimationEnd(Animation animation)
    {
        // callback is optional; when it is null it is skipped, and the hint task is still posted.
        if(callback != null)
            callback.onResult(Boolean.valueOf(true));

        view.handler.postDelayed(new PuzzleCompletionFullScreenView$DialogAnimationListener$DialogAnimationEndTask(this), 500L);
    }

    @Override
    public void onAnimationRepeat(Animation animation)
    {
    }

    @Override
    public void onAnimationStart(Animation animation)
    {
        // playSound is given 25 as its delay and "dialog_open" as its sound name.
        view.playSound(25L, "dialog_open");
    }
}
