/*
 * Runnable posted one second after the spinner stops; it starts the bonus video with the reward
 * the spinner landed on and the base coin and star amounts from the spinner listener.
 */
package tek.games.net.jigsawpuzzle.puzzleEngine;

class PuzzleCompletionFullScreenView$SpinnerListener$SpinnerStopRewardTask implements Runnable
{
    final PuzzleCompletionFullScreenView$SpinnerListener listener;
    final int reward;

    PuzzleCompletionFullScreenView$SpinnerListener$SpinnerStopRewardTask(PuzzleCompletionFullScreenView$SpinnerListener listener, int reward)
    {
        this.listener = listener;
        this.reward = reward;
    }

    @Override
    public void run()
    {
        PuzzleCompletionFullScreenView$SpinnerListener spinnerListener = listener;
        spinnerListener.view.playBonusVideo(reward, spinnerListener.coins, spinnerListener.stars);
    }
}
