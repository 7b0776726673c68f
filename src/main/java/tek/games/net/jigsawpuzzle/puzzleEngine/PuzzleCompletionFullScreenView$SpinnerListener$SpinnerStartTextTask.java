/*
 * Runnable posted on every spinner tick; it writes the prepared collect-plus label, which already
 * holds the current reward, onto the collect-and-play-video button from the handler's queue.
 */
package tek.games.net.jigsawpuzzle.puzzleEngine;

class PuzzleCompletionFullScreenView$SpinnerListener$SpinnerStartTextTask implements Runnable
{
    final PuzzleCompletionFullScreenView$SpinnerListener listener;
    final String buttonText;

    PuzzleCompletionFullScreenView$SpinnerListener$SpinnerStartTextTask(PuzzleCompletionFullScreenView$SpinnerListener listener, String buttonText)
    {
        this.listener = listener;
        this.buttonText = buttonText;
    }

    @Override
    public void run()
    {
        listener.view.collectPlusPlayVideoButton.setText(buttonText);
    }
}
