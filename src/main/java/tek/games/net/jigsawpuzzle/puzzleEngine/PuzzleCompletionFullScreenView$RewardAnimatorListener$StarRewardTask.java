/*
 * Runnable posted 185 ms after the reward animation ends, when stars were won; it requests twice
 * the star count as flares from the star holder, so 3 stars request 6 flares.
 */
package tek.games.net.jigsawpuzzle.puzzleEngine;

import tek.games.net.jigsawpuzzle.R;

class PuzzleCompletionFullScreenView$RewardAnimatorListener$StarRewardTask implements Runnable
{
    final PuzzleCompletionFullScreenView$RewardAnimatorListener listener;

    PuzzleCompletionFullScreenView$RewardAnimatorListener$StarRewardTask(PuzzleCompletionFullScreenView$RewardAnimatorListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void run()
    {
        PuzzleCompletionFullScreenView view = listener.view;
        view.playRewardFlares(view.starRewardHolder, listener.stars * 2, R.drawable.ic_puzzle_gold_star_48dp);
    }
}
