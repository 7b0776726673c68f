/*
 * Runnable posted 85 ms after the reward animation ends, when coins were won; it starts coin
 * flares from the coin holder and, if the view allows sun rays, an animated ray background on the
 * content holder.
 */
package tek.games.net.jigsawpuzzle.puzzleEngine;

import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;

import tek.games.net.jigsawpuzzle.R;

class PuzzleCompletionFullScreenView$RewardAnimatorListener$CoinRewardTask implements Runnable
{
    final PuzzleCompletionFullScreenView$RewardAnimatorListener listener;

    PuzzleCompletionFullScreenView$RewardAnimatorListener$CoinRewardTask(PuzzleCompletionFullScreenView$RewardAnimatorListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void run()
    {
        PuzzleCompletionFullScreenView view = listener.view;
        // The coin amount itself is the flare count, so 15 coins request 15 coin flares.
        view.playRewardFlares(view.coinRewardHolder, listener.coins, R.drawable.ic_puzzle_gold_coin_new_48dp);
        if(listener.view.isSunRayAllowed())
        {
            AnimatedVectorDrawableCompat rayDrawable = AnimatedVectorDrawableCompat.create(listener.view.getContext(), R.drawable.ic_circle_ray_svg_anim);
            // The ray drawable becomes the content holder's background before start() is called,
            // so the animation runs where it is shown.
            listener.view.contentHolder.setBackground(rayDrawable);
            rayDrawable.start();
        }

    }
}
