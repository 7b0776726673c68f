/*
 * Runnable posted as soon as the spinner stops; it shows the final reward number as a toast and
 * sets the collect-and-play-video button to the final collect-plus label.
 */
package tek.games.net.jigsawpuzzle.puzzleEngine;

class PuzzleCompletionFullScreenView$SpinnerListener$SpinnerStopTextTask implements Runnable
{
    final PuzzleCompletionFullScreenView$SpinnerListener listener;
    final int reward;
    final String buttonText;

    PuzzleCompletionFullScreenView$SpinnerListener$SpinnerStopTextTask(PuzzleCompletionFullScreenView$SpinnerListener listener, int reward, String buttonText)
    {
        this.listener = listener;
        this.reward = reward;
        this.buttonText = buttonText;
    }

    @Override
    public void run()
    {
        listener.view.showToast(String.valueOf(reward));
        listener.view.collectPlusPlayVideoButton.setText(buttonText);
    }
}
