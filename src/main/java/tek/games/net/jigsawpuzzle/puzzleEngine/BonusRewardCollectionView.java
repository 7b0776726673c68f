/*
 * A reward dialog view showing coins, plus stars when there are any, with a collect button.
 * setRewards fills the labels, sets the dialog width and builds the show and hide animator sets,
 * so it must run before show, showWithOverlay or an animated dismiss, which use those sets. show
 * makes the view visible and arms the collect button. A tap clears the icon animations, disarms
 * the button, and either calls the collect listener or dismisses. dismiss hides the view, reports
 * through the result callback and calls reset, which drops the listener and cancels all
 * animations.
 */
package tek.games.net.jigsawpuzzle.puzzleEngine;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import app.config.AppUtils;

import audio.SoundManager;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;
import tek.games.net.jigsawpuzzle.ui.components.ResultCallback;

public class BonusRewardCollectionView extends RelativeLayout {
    private RelativeLayout contentHolder, dialogContainer;
    private LinearLayout coinsHolder, starsHolder;
    public ImageView coinsImage, starsImage;
    private LabelView coinsLabel, starsLabel, descLabel;
    private CompositeButton collectButton;
    /**
     * Set by show and cleared by reset. When null, a collect tap makes the view dismiss itself.
     */
    private OnCollectListener callback;
    /**
     * Both sets are built by setupAnimations from setRewards and are null until then.
     */
    private AnimatorSet showAnimatorSet, hideAnimatorSet;

    private void initViews(Context context) {
        // Inflates the layout into this view itself, so the lookups below search its own children.
        inflate(context, R.layout.bonus_reward_collection_view, this);
        contentHolder = findViewById(R.id.pnlContentHolder);
        dialogContainer = findViewById(R.id.pnlDialogContainer);
        coinsHolder = findViewById(R.id.pnlBonusRewardCoinsHolder);
        starsHolder = findViewById(R.id.pnlBonusRewardStarsHolder);
        coinsImage = findViewById(R.id.imgRewardCoins);
        starsImage = findViewById(R.id.imgRewardStars);
        coinsLabel = findViewById(R.id.lblRewardCoins);
        starsLabel = findViewById(R.id.lblRewardStars);
        descLabel = findViewById(R.id.txtBonusRewardDesc);
        collectButton = findViewById(R.id.btnCollectRewards);
    }

    /**
     * Forwards to the sound manager with the arguments in description, id order.
     */
    private void playSound(long id, String desc) {
        SoundManager.getInstance(getContext()).playEffect(desc, id);
    }

    private void setupClickListener() {
        collectButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button is unhooked before calling out, so repeated taps cannot collect
                // twice. The next show arms it again.
                if (BonusRewardCollectionView.this.collectButton != null) {
                    coinsImage.clearAnimation();
                    starsImage.clearAnimation();
                    collectButton.setOnClickListener(null);

                    // With a listener, closing the dialog is left to it. Without one, the view
                    // closes itself with animation and no result callback.
                    if (callback != null) {
                        callback.onCollect();
                    } else {
                        dismiss(true, null);
                    }
                }
            }
        });
    }

    /**
     * Runs on every setRewards and replaces the earlier sets, along with any listeners attached to
     * them.
     */
    private void setupAnimations(long duration) {
        showAnimatorSet = new AnimatorSet();

        ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(this, "scaleX", 0.4f, 0.7f, 1.0f).setDuration(duration);
        ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(this, "scaleY", 0.4f, 0.7f, 1.0f).setDuration(duration);
        ObjectAnimator rotationAnimator = ObjectAnimator.ofFloat(this, "rotation", 20.0f, 0f).setDuration(duration);
        // The view starts 300 dp above its place, converted to pixels for this screen, and drops
        // into position.
        ObjectAnimator translationYAnimator = ObjectAnimator.ofFloat(this, "translationY", AppUtils.dpToPx(getContext(), 300) * (-1), 0f).setDuration(duration);
        // The sideways sway and the fade-in both last 3 * duration / 2. That is 300 ms for the 200
        // ms setRewards passes, so they outlast the scale, rotation and drop.
        ObjectAnimator translationXAnimator = ObjectAnimator.ofFloat(this, "translationX",
                new float[]{0, 0.1f, -25, 0.26f, 25, 0.42f, -25, 0.58f, 25, 0.74f, -25, 0.9f, 1.0f, 0}).setDuration(3 * duration / 2);
        ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(this, "alpha", 0.0f, 1.0f).setDuration(3 * duration / 2);

        // All six run at once, and the set ends only when the longest, 300 ms, ends.
        showAnimatorSet.playTogether(scaleXAnimator, scaleYAnimator, rotationAnimator, translationYAnimator, translationXAnimator, alphaAnimator);

        hideAnimatorSet = new AnimatorSet();
        // Hiding reverses the drop, lifting the view 300 dp while it fades out over the longer
        // span.
        ObjectAnimator hideTranslationYAnimation = ObjectAnimator.ofFloat(this, "translationY", 0f, AppUtils.dpToPx(getContext(), 300) * (-1)).setDuration(duration);
        ObjectAnimator hideAlphaAnimator = ObjectAnimator.ofFloat(this, "alpha", 1.0f, 0f).setDuration(3 * duration / 2);

        hideAnimatorSet.playTogether(hideTranslationYAnimation, hideAlphaAnimator);
    }

    public void playShakeAnimation() {
        // One Animation instance drives both icons. Stars shake only while their holder is
        // visible.
        Animation shakeAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.single_shake_anim);
        coinsImage.startAnimation(shakeAnimation);

        if (starsHolder.getVisibility() == VISIBLE) {
            starsImage.startAnimation(shakeAnimation);
        }
    }

    public void reset() {
        callback = null;
        coinsImage.clearAnimation();
        starsImage.clearAnimation();

        // Listeners are removed before cancel, so cancelling does not run dismiss's end-listener,
        // which would hide the view and call reset again.
        if (showAnimatorSet != null) {
            showAnimatorSet.removeAllListeners();
            showAnimatorSet.cancel();
        }

        if (hideAnimatorSet != null) {
            hideAnimatorSet.removeAllListeners();
            hideAnimatorSet.cancel();
        }
    }

    public void dismiss(boolean animate, final ResultCallback resultCallback) {
        // Does nothing unless the view is visible, so the result callback never fires for a view
        // that is already hidden.
        if (getVisibility() == VISIBLE) {
            if (animate) {
                playSound(25, "dialog_close");
                // The backdrop turns transparent at once, before the dialog itself leaves.
                contentHolder.setBackgroundResource(R.color.colorTransparent);
                // Drops an end-listener left by an earlier dismiss, so only this call's callback
                // runs.
                hideAnimatorSet.removeAllListeners();
                hideAnimatorSet.start();

                hideAnimatorSet.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // After the lift and fade finish, the view is hidden, the caller is told
                        // true, and the state is reset.
                        BonusRewardCollectionView.this.setVisibility(GONE);

                        if (resultCallback != null) {
                            resultCallback.onResult(true);
                        }

                        reset();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });

            } else {
                contentHolder.setBackgroundResource(R.color.colorTransparent);
                setVisibility(GONE);

                if (resultCallback != null) {
                    resultCallback.onResult(true);
                }

                reset();
            }
        }
    }

    public BonusRewardCollectionView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BonusRewardCollectionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    /**
     * The coin figure is coins + bonusCoins; for example, 50 and 25 show "+75". Zero stars hides
     * the star holder and picks the coin-only text. An exception is only logged, and
     * setupAnimations at the end is then skipped.
     */
    public void setRewards(int coins, int bonusCoins, int stars, boolean showAnimation, boolean minSize) {
        try {
            coinsLabel.setText("+" + String.valueOf(coins + bonusCoins));
            starsLabel.setText("+" + String.valueOf(stars));

            if (stars == 0) {
                coinsHolder.setVisibility(VISIBLE);
                starsHolder.setVisibility(GONE);
                // XX in the string resource becomes the coin total; below, YY becomes the star
                // count.
                String descTxt = getContext().getResources().getString(R.string.reward_bonus_coin_only_earned).replace("XX", String.valueOf(coins + bonusCoins));
                descLabel.setText(descTxt);
            } else {
                coinsHolder.setVisibility(VISIBLE);
                starsHolder.setVisibility(VISIBLE);
                String descTxt = getContext().getResources().getString(R.string.reward_bonus_coin_and_star_earned).replace("XX", String.valueOf(coins + bonusCoins)).replace("YY", String.valueOf(stars));
                descLabel.setText(descTxt);
            }

            ViewGroup.LayoutParams params = dialogContainer.getLayoutParams();

            // getDimension returns pixels as a float, and the cast truncates it.
            if (minSize) {
                params.width = (int) getContext().getResources().getDimension(R.dimen.bonus_reward_collection_view_narrow_width_dp);
            } else {
                params.width = (int) getContext().getResources().getDimension(R.dimen.bonus_reward_collection_view_width_dp);
            }

            dialogContainer.setLayoutParams(params);
            // Built after the width is set, with a 200 ms base duration.
            setupAnimations(200);
        } catch (Exception ex) {
            AppUtils.logException(ex);
        }
    }

    public void show(boolean animate, OnCollectListener callback) {
        // Acts only when the view is GONE, so a second show while visible keeps the first
        // listener.
        if (getVisibility() == GONE) {
            setupClickListener();
            this.callback = callback;
            setVisibility(VISIBLE);

            // Without animation, the alpha and lift left by a previous hide are put back at once.
            if (animate) {
                showAnimatorSet.start();
            } else {
                setAlpha(1.0f);
                setTranslationY(0f);
            }
        }
    }

    public void showWithOverlay(boolean show, boolean withOverlay, OnCollectListener callback) {
        // With an overlay, the semi-transparent backdrop appears only after the show animation
        // ends, and this listener replaces any others on the show set. If show is false, the set
        // never starts and this listener does not fire.
        if (withOverlay) {
            showAnimatorSet.removeAllListeners();

            showAnimatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    contentHolder.setBackgroundResource(R.color.colorSemiTransparent);
                }
            });
        } else {
            contentHolder.setBackgroundResource(R.color.colorTransparent);
        }

        show(show, callback);
    }

    /**
     * Called on a collect tap in place of the built-in dismiss. The implementer decides when to
     * call dismiss.
     */
    public interface OnCollectListener {
        void onCollect();
    }
}
