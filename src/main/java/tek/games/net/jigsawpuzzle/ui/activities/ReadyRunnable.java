/*
 * Runs once a built puzzle has been saved and switches the cropping screen into its ready state.
 * It retitles the screen, hides the price and pre-purchase buttons, fades in the post-purchase
 * buttons over 400 ms and wires the play-now button to reopen the dialog. It reads the activity's
 * package-private view fields directly and ends by opening the dialog at once through
 * attachPuzzle.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import app.catalog.CatalogItem;

import tek.games.net.jigsawpuzzle.R;

class ReadyRunnable implements Runnable {
    final CropImageActivity_ND activity;
    final CatalogItem puzzle;

    ReadyRunnable(CropImageActivity_ND activity, CatalogItem puzzle) {
        this.activity = activity;
        this.puzzle = puzzle;
    }

    @Override
    public void run() {
        activity.setTitleText(R.string.ready_to_play);
        activity.setTitleIcon(R.drawable.ic_check_white_48dp);

        activity.categoryPriceHolder.setVisibility(View.GONE);
        activity.prePurchaseButtonHolder.setVisibility(View.GONE);
        activity.playNowButton.setOnClickListener(null);
        activity.playNowButton.setOnClickListener(new PlayClickListener(this));

        Animation animation1 = new AlphaAnimation(0.0f, 1.0f);
        animation1.setDuration(400);
        activity.postPurchaseButtonHolder.startAnimation(animation1);

        activity.postPurchaseButtonHolder.setVisibility(View.VISIBLE);

        activity.attachPuzzle(puzzle);
    }
}
