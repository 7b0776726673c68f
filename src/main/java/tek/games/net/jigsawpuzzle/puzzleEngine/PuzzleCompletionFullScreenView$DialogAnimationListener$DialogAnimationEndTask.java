/*
 * Runnable posted 500 ms after the dialog's open animation ends; it shows the menu hint only if
 * the listener was built with showHint set.
 */
package tek.games.net.jigsawpuzzle.puzzleEngine;

class PuzzleCompletionFullScreenView$DialogAnimationListener$DialogAnimationEndTask implements Runnable
{
    final PuzzleCompletionFullScreenView$DialogAnimationListener listener;

    PuzzleCompletionFullScreenView$DialogAnimationListener$DialogAnimationEndTask(PuzzleCompletionFullScreenView$DialogAnimationListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void run()
    {
        if(listener.showHint)
            listener.view.showMenuHint();
    }
}
