/*
 * Runnable posted 30 ms after the reward animation ends, when coins were won, which puts it ahead
 * of the coin task; it sends 20 big gold flares from the title holder.
 */
package tek.games.net.jigsawpuzzle.puzzleEngine;

import tek.games.net.jigsawpuzzle.R;

class PuzzleCompletionFullScreenView$RewardAnimatorListener$FlareRewardTask implements Runnable
{
    final PuzzleCompletionFullScreenView$RewardAnimatorListener listener;

    PuzzleCompletionFullScreenView$RewardAnimatorListener$FlareRewardTask(PuzzleCompletionFullScreenView$RewardAnimatorListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void run()
    {
        PuzzleCompletionFullScreenView view = listener.view;
        view.playRewardFlares(view.titleHolder, 20, R.drawable.ic_one_big_flare_gold_48dp);
    }
}
