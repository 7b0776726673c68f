/*
 * Puts a saved background back on a tutorial step's info view when a fade animation on it ends. It
 * reads both the view and the drawable from the StepTransitionListener it wraps.
 */
package tek.games.net.jigsawpuzzle.puzzleEngine;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.Animation;

class BackgroundRestoreListener implements Animation.AnimationListener {
    final StepTransitionListener stepListener;

    BackgroundRestoreListener(StepTransitionListener stepListener) {
        this.stepListener = stepListener;
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Nothing changes when either value is null, so the view then keeps the highlight
        // background set by StepTransitionListener.
        View view = this.stepListener.infoView;
        if (view != null) {
            Drawable drawable = this.stepListener.background;
            if (drawable != null) {
                view.setBackground(drawable);
            }
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
