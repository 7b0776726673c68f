/*
 * Implements a frame-layout dialog that offers a limited number of rewarded videos. It inflates
 * its layout, wires the buttons and shows at most one of five action controls (exit, collect,
 * reward-ended, watch, loading), chosen by the video state pushed in through setVideoAvailability.
 * The count of watched videos lives in the app settings and is read and written through static
 * helpers, so every instance sees the same count. State flows from setVideoAvailability to
 * updateVideoState to showOnly, which cross-fades between controls while the dialog is visible.
 * Closing plays a slide-up-and-fade animation and then sets the view GONE; a touch outside the
 * main panel also closes it.
 */
package tek.games.net.jigsawpuzzle.ui.components.dialogs;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.wang.avi.AVLoadingIndicatorView;

import app.config.AppUtils;
import app.config.SettingManager;

import audio.SoundManager;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;
import tek.games.net.jigsawpuzzle.ui.components.ResultCallback;

public class AdHocRewardedVideoDialog extends FrameLayout {

    /**
     * States arrive through setVideoAvailability and updateVideoState maps each one to a control.
     * NA hides all five controls, LOADING and OPENED show the loader, LOADED shows watch, WATCHED
     * shows collect, FAILED shows exit, and COLLECTED leaves the controls as they are.
     */
    public enum VideoAvailability {
        NA,
        LOADING,
        LOADED,
        OPENED,
        WATCHED,
        COLLECTED,
        FAILED;
    }

    /**
     * Static, so it applies to every instance. hasRewardsLeft is true while the stored count is 0
     * to 4, and false from 5 upward.
     */
    private static int watchLimit = 5;

    private LinearLayout mainContainer;
    private LabelView bodyLabel;
    private LabelView progressLabel1, progressLabel2, progressLabel3, progressLabel4, progressLabel5;
    private LabelView progressStepLabel1, progressStepLabel2, progressStepLabel3, progressStepLabel4, progressStepLabel5;
    private ProgressBar rewardedVideoProgress;
    private LabelView videoCounterLabel;
    private CompositeButton closeButton;
    private CompositeButton exitButton;
    private CompositeButton watchVideoButton;
    private CompositeButton collectCoinsButton;
    private CompositeButton rewardEndedButton;
    private AVLoadingIndicatorView loadingIndicator;
    private AnimatorSet showAnimator;
    private AnimatorSet hideAnimator;
    private boolean sale = false;
    /**
     * Set while the hide animation runs, so repeated close requests don't restart it.
     * resetAnimators clears it once the view is GONE.
     */
    private boolean closing = false;
    /**
     * True from the moment WATCHED is shown until COLLECTED arrives. While it is set,
     * setVideoAvailability only records incoming states.
     */
    private boolean collectPending = false;

    private VideoAvailability videoAvailability = VideoAvailability.NA;

    public AdHocRewardedVideoDialog(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Both constructors take XML attributes. The style resource passed on to init is always 0.
     */
    public AdHocRewardedVideoDialog(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr, 0);
    }

    /**
     * The show set scales the view through 0.4, 0.7 and 1, untilts it from 20 degrees and drops it
     * from 300dp above. For a duration of 250ms, the alpha and the evenly spaced translationX
     * keyframes (swinging about ±25px) run 375ms, so the shake and fade outlast the drop. The hide
     * set reverses the drop in 250ms and fades out over 375ms.
     */
    private void buildAnimators(View view, long duration) {
        showAnimator = new AnimatorSet();
        ObjectAnimator animatorScaleX = ObjectAnimator.ofFloat(view, "scaleX", 0.4f, 0.7f, 1.f).setDuration(duration);
        ObjectAnimator animatorScaleY = ObjectAnimator.ofFloat(view, "scaleY", 0.4f, 0.7f, 1.f).setDuration(duration);
        ObjectAnimator animatorRotation = ObjectAnimator.ofFloat(view, "rotation", 20.f, 0f).setDuration(duration);
        ObjectAnimator animatorY = ObjectAnimator.ofFloat(view, "translationY", -1 * AppUtils.dpToPx(getContext(), 300), 0f).setDuration(duration);
        ObjectAnimator animatorX = ObjectAnimator.ofFloat(view, "translationX", 0f, .1f, -25f, 0.26f, 25f, 0.42f, -25f, 0.58f, 25f, 0.74f, -25f, 0.9f, 1f, 0f).setDuration(duration * 3 / 2);
        ObjectAnimator animatorAlpha = ObjectAnimator.ofFloat(view, "alpha", 0f, 1f).setDuration(duration * 3 / 2);

        showAnimator.playTogether(animatorScaleX, animatorScaleY, animatorRotation, animatorY, animatorX, animatorAlpha);

        hideAnimator = new AnimatorSet();
        animatorY = ObjectAnimator.ofFloat(view, "translationY", 0f, -1 * AppUtils.dpToPx(getContext(), 300)).setDuration(duration);
        animatorAlpha = ObjectAnimator.ofFloat(view, "alpha", 1f, 0f).setDuration(duration * 3 / 2);

        hideAnimator.playTogether(animatorY, animatorAlpha);
    }

    /**
     * With an animation, the first visible other control (in the order exit, collect,
     * reward-ended, watch, loading) fades out over 300ms. After that all five are hidden and the
     * target fades in over 300ms, so a swap takes about 600ms. The callback fires only on the
     * animated paths and the no-other-visible path; the closeButton is never touched here.
     */
    private void showOnly(View viewToShow, boolean animate, ResultCallback callback) {
        // A hidden dialog or a caller passing animate=false gets an instant swap, because there is
        // nothing on screen to animate.
        if (!isVisibleDialog() || !animate) {
            exitButton.setVisibility(GONE);
            collectCoinsButton.setVisibility(GONE);
            rewardEndedButton.setVisibility(GONE);
            watchVideoButton.setVisibility(GONE);
            loadingIndicator.setVisibility(GONE);
            viewToShow.setVisibility(VISIBLE);
        } else if (viewToShow.getVisibility() != VISIBLE) {
            Animation fadeOut = new AlphaAnimation(1.0f, 0.0f);
            fadeOut.setDuration(300);
            fadeOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    exitButton.setVisibility(GONE);
                    collectCoinsButton.setVisibility(GONE);
                    rewardEndedButton.setVisibility(GONE);
                    watchVideoButton.setVisibility(GONE);
                    loadingIndicator.setVisibility(GONE);

                    // The target is set VISIBLE right after its fade-in starts, so it is laid out
                    // while its alpha rises from 0.
                    Animation fadeIn = new AlphaAnimation(0.0f, 1.0f);
                    fadeIn.setDuration(300);

                    viewToShow.startAnimation(fadeIn);
                    viewToShow.setVisibility(VISIBLE);
                    if (callback != null) {
                        callback.onResult(Boolean.TRUE);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            // Fade out the first other visible control, hide the rest right away
            if (exitButton != viewToShow && exitButton.getVisibility() == VISIBLE) {
                exitButton.startAnimation(fadeOut);
                collectCoinsButton.setVisibility(GONE);
                rewardEndedButton.setVisibility(GONE);
                watchVideoButton.setVisibility(GONE);
                loadingIndicator.setVisibility(GONE);
            } else if (collectCoinsButton != viewToShow && collectCoinsButton.getVisibility() == VISIBLE) {
                collectCoinsButton.startAnimation(fadeOut);
                exitButton.setVisibility(GONE);
                rewardEndedButton.setVisibility(GONE);
                watchVideoButton.setVisibility(GONE);
                loadingIndicator.setVisibility(GONE);
            } else if (rewardEndedButton != viewToShow && rewardEndedButton.getVisibility() == VISIBLE) {
                rewardEndedButton.startAnimation(fadeOut);
                exitButton.setVisibility(GONE);
                collectCoinsButton.setVisibility(GONE);
                watchVideoButton.setVisibility(GONE);
                loadingIndicator.setVisibility(GONE);
            } else if (watchVideoButton != viewToShow && watchVideoButton.getVisibility() == VISIBLE) {
                watchVideoButton.startAnimation(fadeOut);
                exitButton.setVisibility(GONE);
                collectCoinsButton.setVisibility(GONE);
                rewardEndedButton.setVisibility(GONE);
                loadingIndicator.setVisibility(GONE);
            } else if (loadingIndicator != viewToShow && loadingIndicator.getVisibility() == VISIBLE) {
                loadingIndicator.startAnimation(fadeOut);
                exitButton.setVisibility(GONE);
                collectCoinsButton.setVisibility(GONE);
                rewardEndedButton.setVisibility(GONE);
                watchVideoButton.setVisibility(GONE);
            } else {
                viewToShow.setVisibility(VISIBLE);
                if (callback != null) {
                    callback.onResult(Boolean.TRUE);
                }
            }
        } else {
            exitButton.setVisibility(GONE);
            collectCoinsButton.setVisibility(GONE);
            rewardEndedButton.setVisibility(GONE);
            watchVideoButton.setVisibility(GONE);
            loadingIndicator.setVisibility(GONE);
            viewToShow.setVisibility(VISIBLE);
        }
    }

    /**
     * Reads the shared settings count, so it can be called without a dialog instance. For example,
     * a count of 5 gives 5 < 5, which is false.
     */
    public static boolean hasRewardsLeft(Context context) {
        return getWatchedCount(context) < watchLimit;
    }

    private void onCloseClicked() {
        dismiss();
    }

    private void onCollectClicked() {
    }

    private void onRewardEndedClicked() {
        dismiss();
    }

    private void onWatchClicked() {
    }

    private void initViews() {

        mainContainer = findViewById(R.id.pnlMainContainer);
        bodyLabel = findViewById(R.id.lblBodyText);
        progressLabel1 = findViewById(R.id.txtProgressLabel1);
        progressLabel2 = (LabelView) findViewById(R.id.txtProgressLabel2);
        progressLabel3 = (LabelView) findViewById(R.id.txtProgressLabel3);
        progressLabel4 = (LabelView) findViewById(R.id.txtProgressLabel4);
        progressLabel5 = (LabelView) findViewById(R.id.txtProgressLabel5);
        progressStepLabel1 = findViewById(R.id.txtProgressStepLabel1);
        progressStepLabel2 = (LabelView) findViewById(R.id.txtProgressStepLabel2);
        progressStepLabel3 = (LabelView) findViewById(R.id.txtProgressStepLabel3);
        progressStepLabel4 = (LabelView) findViewById(R.id.txtProgressStepLabel4);
        progressStepLabel5 = (LabelView) findViewById(R.id.txtProgressStepLabel5);
        rewardedVideoProgress = findViewById(R.id.rewardedVideoProgress);
        videoCounterLabel = findViewById(R.id.lblVideoCounter);

        exitButton = findViewById(R.id.btnExit);
        closeButton = findViewById(R.id.btnClose);
        watchVideoButton = findViewById(R.id.btnWatchVideo);
        collectCoinsButton = findViewById(R.id.btnCollectCoins);
        rewardEndedButton = findViewById(R.id.btnRewardEnded);
        loadingIndicator = findViewById(R.id.videoLoadingIndicator);

        exitButton.setVisibility(GONE);
        collectCoinsButton.setVisibility(GONE);
        rewardEndedButton.setVisibility(GONE);
        watchVideoButton.setVisibility(GONE);
        loadingIndicator.setVisibility(GONE);

        exitButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onCloseClicked();
            }
        });

        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onCloseClicked();
            }
        });

        watchVideoButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onWatchClicked();
            }
        });

        collectCoinsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onCollectClicked();
            }
        });

        rewardEndedButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onRewardEndedClicked();
            }
        });

        // The animators target the dialog itself, and 250ms is the base duration that the longer
        // tracks scale by 3/2.
        buildAnimators(this, 250);
    }

    /**
     * Listeners are removed before cancel, so cancelling does not trigger the end handler that
     * hides the view.
     */
    private void resetAnimators() {
        closing = false;
        if (showAnimator != null) {
            showAnimator.removeAllListeners();
            showAnimator.cancel();
        }
        if (hideAnimator != null) {
            hideAnimator.removeAllListeners();
            hideAnimator.cancel();
        }
    }

    /**
     * An unset key reads as 0, so a fresh install starts with all 5 rewards available.
     */
    private static int getWatchedCount(Context context) {
        return SettingManager.getInstance(context).getInt("numberOfWatchedRewardedVideos", 0);
    }

    private void hideDialog() {
        // The closing flag ignores a second tap during the 375ms hide, which would otherwise
        // restart the animation.
        if (isVisibleDialog() && !closing) {
            closing = true;

            playSound(25, "dialog_close");

            // Clears the listener added by an earlier hide, so only one end handler sets the view
            // GONE.
            hideAnimator.removeAllListeners();
            hideAnimator.start();
            hideAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {

                    // The view is set GONE only after the animation ends; that change makes
                    // isVisibleDialog false again and resetAnimators clears the closing flag.
                    setVisibility(GONE);
                    resetAnimators();

                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
        }
    }

    private void playSound(long delay, String event) {
        SoundManager.getInstance(getContext()).playEffect(event, delay);
    }

    /**
     * Controls are chosen only while rewards remain. Once the limit is reached, every state,
     * including NA and COLLECTED, shows the reward-ended control.
     */
    private void updateVideoState() {
        if (hasRewardsLeft(getContext())) {
            switch (videoAvailability) {
                case NA:
                    exitButton.setVisibility(GONE);
                    collectCoinsButton.setVisibility(GONE);
                    rewardEndedButton.setVisibility(GONE);
                    watchVideoButton.setVisibility(GONE);
                    loadingIndicator.setVisibility(GONE);
                    break;
                case LOADING:
                case OPENED:
                    showOnly(loadingIndicator, true, null);
                    break;
                case LOADED:
                    showOnly(watchVideoButton, true, null);
                    break;
                case WATCHED:
                    // Setting this first locks later states out of the view until COLLECTED
                    // arrives. Collect appears without a fade, so it is on screen at once.
                    collectPending = true;
                    showOnly(collectCoinsButton, false, null);
                    break;
                case FAILED:
                    // The counter label is reused to show the load error next to the exit control.
                    videoCounterLabel.setText(R.string.unable_to_load_reward_video);
                    showOnly(exitButton, true, null);
                    break;
                case COLLECTED:
                default:
                    // COLLECTED returns without touching the controls, so whatever was shown stays
                    // visible.
                    return;
            }
        } else {
            showOnly(rewardEndedButton, true, null);
        }
    }

    /**
     * Starts a new round only once the limit is reached. A count of 5 becomes 0, while a count of
     * 3 is kept.
     */
    public static void resetWatchCountIfExhausted(Context context) {
        if (!hasRewardsLeft(context)) {
            setWatchedCount(context, 0);
        }
    }

    private static void setWatchedCount(Context context, int count) {
        // The count is stored as text and read back as an int by getWatchedCount.
        SettingManager.getInstance(context).putSetting("numberOfWatchedRewardedVideos", String.valueOf(count));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Raw coordinates are screen-relative, which matches the global rect of the main panel.
        Rect viewRect = new Rect();
        mainContainer.getGlobalVisibleRect(viewRect);
        if (!viewRect.contains((int) event.getRawX(), (int) event.getRawY())) {
            dismiss();
        }
        // Returning true consumes every touch, so touches never reach views below the dialog, even
        // when they land inside the panel.
        return true;
    }

    public void dismiss() {
        hideDialog();
    }

    public void setCollectRewardButton(int reward) {
        // Every "XX" in the string resource becomes the amount; a reward of 50 puts "50" in its
        // place.
        String textWithAmount = getContext().getResources().getString(R.string.collect_xx_coins).replace("XX", String.valueOf(reward));
        collectCoinsButton.setText(textWithAmount);
        collectCoinsButton.playLoadingEffect(20, 1000, 200, ContextCompat.getColor(getContext(), R.color.colorShimmer), true, false, true);
    }

    public void setSale(boolean sale) {
        this.sale = sale;
    }

    // While a reward is waiting to be collected, new states are only stored until COLLECTED arrives
    public synchronized void setVideoAvailability(VideoAvailability videoAvailability) {
        if (!collectPending) {
            this.videoAvailability = videoAvailability;
            updateVideoState();
        } else if (videoAvailability == VideoAvailability.COLLECTED) {
            collectPending = false;
            // COLLECTED replaces the state only when it directly follows WATCHED, so a state
            // recorded while pending is kept and then shown.
            if (this.videoAvailability == VideoAvailability.WATCHED) {
                this.videoAvailability = videoAvailability;
            }
            updateVideoState();
        } else {
            this.videoAvailability = videoAvailability;
        }
    }

    protected void init(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        // The layout must be inflated into this view before initViews, because every findViewById
        // there looks up an inflated child.
        inflate(context, R.layout.dialog_adhoc_rewarded_video, this);
        initViews();
    }

    /**
     * Visibility is the only open-or-closed flag; hideDialog and showOnly both decide by it.
     */
    public boolean isVisibleDialog() {
        return getVisibility() == VISIBLE;
    }
}
