/*
 * Runnable posted 500 ms after the reward animation ends, when a booster was received; it plays
 * the booster sound with 50 as its delay and starts four booster-icon flares from the title
 * holder.
 */
package tek.games.net.jigsawpuzzle.puzzleEngine;

import tek.games.net.jigsawpuzzle.R;

class PuzzleCompletionFullScreenView$RewardAnimatorListener$BoosterRewardTask implements Runnable
{
    final PuzzleCompletionFullScreenView$RewardAnimatorListener listener;

    PuzzleCompletionFullScreenView$RewardAnimatorListener$BoosterRewardTask(PuzzleCompletionFullScreenView$RewardAnimatorListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void run()
    {
        listener.view.playSound(50L, "booster_received");
        PuzzleCompletionFullScreenView view = listener.view;
        view.playRewardFlares(view.titleHolder, 4, R.drawable.ic_reward_booster_alt_on_96dp);
    }
}
