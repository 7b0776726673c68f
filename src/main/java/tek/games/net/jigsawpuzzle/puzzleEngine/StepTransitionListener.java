/*
 * Handles the tap-to-advance transition for a tutorial step. The info view wears a highlight
 * background while its fade-in runs. When the fade-in ends, the view fades back to half opacity,
 * BackgroundRestoreListener puts back the saved background, and PuzzleTutorialView is asked for
 * the next step.
 */
package tek.games.net.jigsawpuzzle.puzzleEngine;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import app.config.AppUtils;

import tek.games.net.jigsawpuzzle.R;

class StepTransitionListener implements Animation.AnimationListener {
    final PuzzleTutorialView tutorialView;
    final View infoView;
    /**
     * Background saved before the highlight replaces it.
     */
    final Drawable background;
    final boolean skipFeedback;
    final boolean animated;

    StepTransitionListener(PuzzleTutorialView tutorialView, View infoView, Drawable background, boolean skipFeedback, boolean animated) {
        this.tutorialView = tutorialView;
        this.infoView = infoView;
        this.background = background;
        this.skipFeedback = skipFeedback;
        this.animated = animated;
    }

    @Override
    public void onAnimationStart(Animation animation) {
        if(infoView != null) {
            // highlight the info view
            infoView.setBackgroundResource(R.drawable.floating_frame_badge_recommended);
        }
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        try {
            if(infoView != null) {
                // fade the info view, then restore its original background
                Animation anim = new AlphaAnimation(1f, 0.5f);
                anim.setDuration(250);

                infoView.startAnimation(anim);

                anim.setAnimationListener(new BackgroundRestoreListener(this));
            }

            // The next step is requested at once, without waiting for the fade-out and the
            // background restore.
            this.tutorialView.goToNextStep(skipFeedback, animated);
        } catch (Exception ex) {
            // On any failure it still advances, with feedback and animation turned off.
            AppUtils.logException(ex);
            this.tutorialView.goToNextStep(true, false);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
