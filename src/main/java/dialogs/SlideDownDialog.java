/*
 * Base dialog that keeps its window hidden until shown, then plays a scale, drop, wobble and
 * fade-in animation, and on dismissal slides the window up and fades it before removing it.
 * Content is a layout wrapped in a ConfigurationFrameLayout, set by the constructor, by
 * setContentLayout or asynchronously, and show() does nothing until content is set. From show()
 * until the hide animation starts, the dialog is the config-change listener of a
 * CustomAppThemedActivityBase owner. On an orientation change it either dismisses itself or
 * notifies its ConfigurationListener and, on phones, caps the window width again through
 * applyMaxWidth, reporting each shrink or restore to a MaxWidthListener.
 */
package dialogs;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.asynclayoutinflater.view.AsyncLayoutInflater;
import app.config.AppUtils;
import app.config.BuildNumberGate;
import audio.SoundManager;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.activities.base.CustomAppThemedActivityBase;
import tek.games.net.jigsawpuzzle.ui.components.ResultCallback;

public abstract class SlideDownDialog extends Dialog implements DialogInterface.OnShowListener, ConfigurationFrameLayout.ConfigurationChangedListener {
    private View contentView;
    /**
     * Built once in setupAnimations on the decor view and reused for every show and dismissal.
     */
    private AnimatorSet showAnimator, hideAnimator;

    private boolean dismissOnRotate;
    private ConfigurationListener configListener;
    private boolean adaptiveLayout;
    /**
     * Recorded when content is set and on each show or handled rotation; compared with incoming
     * configurations to detect a rotation.
     */
    private int lastOrientation = Configuration.ORIENTATION_UNDEFINED;
    /**
     * Gates show(): it becomes true only once a content layout has been placed.
     */
    private boolean contentSet = false;
    private MaxWidthListener maxWidthListener;
    /**
     * Window width before the first shrink by applyMaxWidth; -1 until then, and kept afterwards so
     * a wider cap can restore it.
     */
    private int originalWidth=-1;
    /**
     * When false, applyMaxWidth leaves the window width unchanged.
     */
    private boolean limitWidth;


    /**
     * layoutResId is inflated immediately. adaptiveLayout passes through
     * AppUtils.allowWhenPreScoped before it is stored, and when the stored value is false,
     * immersive mode is applied in setUpDialog and again after each show.
     */
    public SlideDownDialog(final Context context, int layoutResId, long transitionTime, boolean adaptiveLayout, boolean dim, boolean dismissOnRotate, boolean limitWidth) {
        super(context);
        //apply the tablet theme unless the style attribute is set to 1
        if (BuildNumberGate.isLegacyEligible(context)) {
            // The flag is read as a dimension and truncated to int. When it is missing
            // the default -1 applies, so the tablet theme is set.
            int native_puzzle_play_tablet_theme = (int) context.getTheme().obtainStyledAttributes(R.styleable.puzzle_play).getDimension(R.styleable.puzzle_play_ppTabletThemeFlag, -1.0F);
            if (native_puzzle_play_tablet_theme != 1) {
                context.setTheme(R.style.AppThemeTablet);
            }
        }
        if (context instanceof Activity) {
            // An Activity owner lets show() and animateDismiss register this dialog as the
            // activity's config-change listener and clear it again.
            setOwnerActivity((Activity) context);
        }
        this.dismissOnRotate = dismissOnRotate;
        this.limitWidth = limitWidth;
        setUpDialog(layoutResId, transitionTime, AppUtils.allowWhenPreScoped(adaptiveLayout), dim);
    }

    /**
     * Variant without a layout: setUpDialog receives -1, so content must be supplied through
     * setContentLayout or setContentLayoutAsync before show() has any effect.
     */
    public SlideDownDialog(final Context context, long transitionTime, boolean adaptiveLayout, boolean dim, boolean dismissOnRotate, boolean limitWidth) {
        super(context);
        //apply the tablet theme unless the style attribute is set to 1
        if (BuildNumberGate.isLegacyEligible(context)) {
            int native_puzzle_play_tablet_theme = (int) context.getTheme().obtainStyledAttributes(R.styleable.puzzle_play).getDimension(R.styleable.puzzle_play_ppTabletThemeFlag, -1.0F);
            if (native_puzzle_play_tablet_theme != 1) {
                context.setTheme(R.style.AppThemeTablet);
            }
        }
        if (context instanceof Activity) {
            setOwnerActivity((Activity) context);
        }
        this.dismissOnRotate = dismissOnRotate;
        this.limitWidth = limitWidth;
        setUpDialog(-1, transitionTime, AppUtils.allowWhenPreScoped(adaptiveLayout), dim);
    }

    /**
     * Acts on phones only, only when limitWidth is set and only when the window has a positive
     * explicit width. Example: a width of 900 px with a cap of 720 px shrinks to 720, records 900
     * and reports true; after rotating to a cap of 1800 px, 900 fits, so it is restored and false
     * is reported. A width below the cap with nothing recorded changes nothing and calls no
     * listener.
     */
    private void applyMaxWidth(final int orientation) {
        if (limitWidth && getContext() != null) {
            if (AppUtils.isTabletDevice(getContext())) {
                return;
            }
            WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
            final int max_width = computeMaxWidth(orientation);
            // computeMaxWidth returns -1 on failure, which this check skips.
            if (max_width > 1) {
                if (layoutParams.width > 0) {
                    if (layoutParams.width >= max_width) {
                        if (originalWidth == -1) {
                            originalWidth = layoutParams.width;
                        }
                        layoutParams.width = max_width;
                        getWindow().setAttributes(layoutParams);
                        if (maxWidthListener != null) {
                            maxWidthListener.onMaxWidthChanged(true, orientation);
                        }
                        AppUtils.logInfo("checkForMaxWidth", "Reduce originalWidth: " + max_width);
                    } else if (originalWidth > 0 && originalWidth <= max_width) {
                        layoutParams.width = originalWidth;
                        getWindow().setAttributes(layoutParams);
                        if (maxWidthListener != null) {
                            maxWidthListener.onMaxWidthChanged(false, orientation);
                        }
                        AppUtils.logInfo("checkForMaxWidth", "Back to originalWidth: " + originalWidth);
                    }
                }
            }
        }
    }

    /**
     * Samsung tablets only: when the container panel is shorter than its nonzero minimum and its
     * layout-params height is lower than that minimum, the height is raised to the minimum plus
     * 75dp. Runs from onShow, and errors are logged.
     */
    private void adjustMinHeight() {
        try {
            if (AppUtils.isSamsungTablet(getContext())) {
                ViewGroup panel = findViewById(R.id.pnlDialogContainer);
                if (panel != null) {
                    if (panel.getHeight() < panel.getMinimumHeight()
                            && panel.getMinimumHeight() > 0) {
                        ViewGroup.LayoutParams prms = panel.getLayoutParams();
                        if (prms.height < panel.getMinimumHeight()) {
                            prms.height = panel.getMinimumHeight() + AppUtils.dpToPx(getContext(), 75);
                        }
                    }
                }
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    /**
     * Removes the window through Dialog.dismiss, logging any exception instead of rethrowing it.
     */
    private void dismissWindow() {
        try {
            super.dismiss();
        } catch (Exception e) {
            AppUtils.logInfo("SlideDownDialog", "dispose ERR " + e.getMessage());
        }
    }

    /**
     * Plays the close sound and detaches from the owner activity's config changes, so rotations
     * during the exit are not handled, then runs hideAnimator. At its end the decor view is
     * hidden, the window is removed and callback, if any, receives true. The set ends with its
     * longest child, at 1.5 times the transition time (375 ms for 250).
     */
    private void animateDismiss(final ResultCallback callback) {
        playSound(25L, "dialog_close");
        if (getOwnerActivity() instanceof CustomAppThemedActivityBase) {
            ((CustomAppThemedActivityBase) getOwnerActivity()).setConfigChangeListener(null);
        }
        hideAnimator.start();
        // The listener is attached after start() and removes itself at the end, so a later
        // dismissal does not run this callback again.
        hideAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }
            @Override
            public void onAnimationEnd(Animator animator) {
                hideAnimator.removeListener(this);
                contentView.setVisibility(View.INVISIBLE);
                dismissWindow();
                if (callback != null) {
                    callback.onResult(true);
                }
            }
            @Override
            public void onAnimationCancel(Animator animator) {
            }
            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
    }

    /**
     * The cap is 90% of one screen dimension chosen by orientation, index 0 in landscape and index
     * 1 otherwise, in integer math, e.g. 2000 * 90 / 100 = 1800; -1 is returned when there is no
     * context or the size lookup throws.
     */
    private int computeMaxWidth(final int orientation) {
        try {
            if (getContext() != null) {
                boolean landscape = orientation == Configuration.ORIENTATION_LANDSCAPE;
                int[] display_size = AppUtils.getScreenSize(getContext());
                return ((landscape ? display_size[0] : display_size[1]) * 90) / 100;
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }
        return -1;
    }

    /**
     * FEATURE_NO_TITLE is requested before any content is set, as Android requires. The decor view
     * is made invisible here and stays so until onShow, and the animators are bound to it before
     * the optional layout is inflated.
     */
    private void setUpDialog(int layoutResId, long transitionTime, boolean adaptiveLayout, boolean useDim) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(true);
        setOnShowListener(this);
        this.adaptiveLayout = adaptiveLayout;
        if (!adaptiveLayout) {
            AppUtils.setDialogImmersive(this);
        }
        if (!useDim) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        if (useDim) {
            getWindow().setDimAmount(0.7f);
        }
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        contentView = getWindow().getDecorView();
        contentView.setVisibility(View.INVISIBLE);
        setupAnimations(contentView, transitionTime);
        if (layoutResId != -1) {
            setContentLayout(layoutResId);
        }
    }

    /**
     * Show set: over the transition time the view scales from 0.4 through 0.7 to 1.0, rotates from
     * 20 to 0 degrees and drops from 300dp above; over 1.5 times that time it fades in while
     * evenly spaced keyframes swing it sideways between near 0 and ±25 px. Hide set: the view
     * rises 300dp over the transition time and fades out over 1.5 times it.
     */
    private void setupAnimations(View view, long transition) {
        showAnimator = new AnimatorSet();
        ObjectAnimator scalex = ObjectAnimator.ofFloat(view, "scaleX", 0.4f, 0.7f, 1.0f).setDuration(transition);
        ObjectAnimator scaley = ObjectAnimator.ofFloat(view, "scaleY", 0.4f, 0.7f, 1.0f).setDuration(transition);
        ObjectAnimator rotate = ObjectAnimator.ofFloat(view, "rotation", 20f, 0f).setDuration(transition);
        ObjectAnimator fallfromtop = ObjectAnimator.ofFloat(view, "translationY", (-1) * AppUtils.dpToPx(getContext(), 300), 0f).setDuration(transition);
        ObjectAnimator nononono = ObjectAnimator.ofFloat(view, "translationX", 0f, 0.1f, -25f, 0.26f, 25f, 0.42f, -25f, 0.58f, 25f, 0.74f, -25f, 0.9f, 1f,0f).setDuration(transition * 3 / 2);
        ObjectAnimator fadein = ObjectAnimator.ofFloat(view, "alpha", 0f, 1f).setDuration(transition * 3 / 2);
        showAnimator.playTogether(scalex, scaley, rotate, fallfromtop, nononono, fadein);
        hideAnimator = new AnimatorSet();
        ObjectAnimator fallfromtop2 = ObjectAnimator.ofFloat(view, "translationY", 0f, (-1) * AppUtils.dpToPx(getContext(), 300)).setDuration(transition);
        ObjectAnimator fadeout = ObjectAnimator.ofFloat(view, "alpha", 1f, 0f).setDuration(transition * 3 / 2);
        hideAnimator.playTogether(fallfromtop2, fadeout);
    }

    @Override
    public void dismiss() {
        animateDismiss(null);
    }

    /**
     * Starts the exit animation and then removes the window at once through Dialog.dismiss;
     * callback still fires from the animation's end listener. Exceptions are logged.
     */
    public void dismissWithCallback(ResultCallback callback) {
        try {
            animateDismiss(callback);
            super.dismiss();
        } catch (Exception e) {
            AppUtils.logInfo("SlideDownDialog", "dismiss ERR " + e.getMessage());
        }
    }

    /**
     * With animate false the window is removed directly, so no close sound plays and the owner
     * activity's config-change listener is not cleared here.
     */
    public void dismissWithOptionalAnimation(boolean animate) {
        try {
            if (animate) {
                animateDismiss(null);
            }
            super.dismiss();
        } catch (Exception e) {
            AppUtils.logInfo("SlideDownDialog", "dismiss ERR " + e.getMessage());
        }
    }

    /**
     * Showing from show() until dismissed. Dialog.isShowing() reads the decor view's visibility,
     * which stays INVISIBLE until onShow.
     */
    @Override
    public boolean isShowing() {
        return contentView.getParent() != null;
    }

    public boolean isAdaptiveLayout() {
        return adaptiveLayout;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Uses Dialog's own isShowing and reacts only when the orientation differs from the last
        // recorded one, so other configuration changes and repeated reports of the same
        // orientation are ignored.
        if (super.isShowing() && lastOrientation != newConfig.orientation) {
            lastOrientation = newConfig.orientation;
            if (dismissOnRotate) {
                dismiss();
            } else {
                if (configListener != null) {
                    configListener.onConfigChanged(newConfig);
                }
                // The ConfigurationListener runs before the cap is applied again, so its changes
                // come before any MaxWidthListener callback.
                applyMaxWidth(lastOrientation);
            }
        }
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        // Runs once the window is attached: the sound plays with a delay of 25, the minimum height
        // is adjusted, then the decor view is revealed and the show animation starts from its
        // first frame.
        playSound(25L, "dialog_open");
        adjustMinHeight();
        contentView.setVisibility(View.VISIBLE);
        showAnimator.start();
    }

    public void playSound(long delay, String eventName) {
        SoundManager.getInstance(getContext()).playEffect(eventName, delay);
    }

    /**
     * Hook called at the end of a successful show(); empty here.
     */
    public void onShown() {
    }

    public void setMaxWidthListener(MaxWidthListener maxWidthListener) {
        this.maxWidthListener = maxWidthListener;
    }

    /**
     * Set the dialog's content
     *
     * @param layoutResId the layout model id
     */
    public void setContentLayout(int layoutResId) {
        // Registers this dialog as the wrapper's ConfigurationChangedListener. The orientation
        // recorded here lets show() notice a rotation that happened before the first show.
        ConfigurationFrameLayout frameLayout = new ConfigurationFrameLayout(getContext());
        frameLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        frameLayout.setOnConfigurationChangedListener(this);
        frameLayout.addView(LayoutInflater.from(getContext()).inflate(layoutResId, null));
        setContentView(frameLayout);
        lastOrientation = getContext().getResources().getConfiguration().orientation;
        contentSet = true;
    }

    @Override
    public void show() {
        // Does nothing unless content is set. The ConfigurationListener first hears of any
        // orientation change since the last record, then the width cap is written to the window
        // attributes before Dialog.show, so the window opens at the capped width. Immersive mode
        // is reapplied after showing when adaptiveLayout is false, and any exception is logged.
        try {
            if (contentSet) {
                Configuration newConfig = getContext().getResources().getConfiguration();
                if (lastOrientation != newConfig.orientation) {
                    if (configListener != null) {
                        configListener.onConfigChanged(newConfig);
                    }
                }
                lastOrientation = newConfig.orientation;
                applyMaxWidth(lastOrientation);
                if (getOwnerActivity() instanceof CustomAppThemedActivityBase) {
                    ((CustomAppThemedActivityBase) getOwnerActivity()).setConfigChangeListener(this);
                }
                super.show();
                if (!adaptiveLayout) {
                    AppUtils.setDialogImmersive(this);
                }
                onShown();
            }
        } catch (Exception e) {
            AppUtils.logInfo("SlideDownDialog", "show ERR");
        }
    }

    /**
     * Inflates the layout off the main thread with AsyncLayoutInflater; the finish callback, on
     * the main thread, sets the content, the orientation and contentSet and then reports true. If
     * content is already set, nothing is inflated and callback gets true at once; show() called
     * before the callback does nothing.
     */
    public void setContentLayoutAsync(int layoutResId, final ResultCallback callback) {
        if (!contentSet) {
            final ConfigurationFrameLayout frameLayout = new ConfigurationFrameLayout(getContext());
            frameLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            frameLayout.setOnConfigurationChangedListener(this);
            AsyncLayoutInflater inflater = new AsyncLayoutInflater(getContext());
            inflater.inflate(layoutResId, null, new AsyncLayoutInflater.OnInflateFinishedListener() {
                @Override
                public void onInflateFinished(View view, int resId, ViewGroup parent) {
                    frameLayout.addView(view);
                    setContentView(frameLayout);
                    lastOrientation = getContext().getResources().getConfiguration().orientation;
                    contentSet = true;
                    if (callback != null) {
                        callback.onResult(true);
                    }
                }
            });
        } else {
            if (callback != null) {
                callback.onResult(true);
            }
        }
    }

    /**
     * Samsung tablets only: sets the container panel's minimum height from the dimension resource
     * that matches size, while DEFAULT or null keeps the panel's current minimum. Errors are
     * logged.
     */
    public void applyMinHeight(final DialogSize size) {

        try {
            if (AppUtils.isSamsungTablet(getContext())) {
                ViewGroup panel = findViewById(R.id.pnlDialogContainer);
                if (panel != null) {
                    AppUtils.logInfo("SlideDownDialog", "pnlDialogContainer found!");
                    int loadedMin = panel.getMinimumHeight();
                    if (size == DialogSize.SMALL) {
                        loadedMin = (int) getContext().getResources().getDimension(R.dimen.default_dialog_small_min_height_dp);
                    } else if (size == DialogSize.MEDIUM) {
                        loadedMin = (int) getContext().getResources().getDimension(R.dimen.default_dialog_medium_min_height_dp);
                    } else if (size == DialogSize.LARGE) {
                        loadedMin = (int) getContext().getResources().getDimension(R.dimen.default_dialog_large_min_height_dp);
                    } else if (size == DialogSize.XLARGE) {
                        loadedMin = (int) getContext().getResources().getDimension(R.dimen.default_dialog_xlarge_min_height_dp);
                    } else if (size == DialogSize.XXLARGE) {
                        loadedMin = (int) getContext().getResources().getDimension(R.dimen.default_dialog_xxlarge_min_height_dp);
                    }
                    panel.setMinimumHeight(loadedMin);
                }
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    public void setConfigListener(ConfigurationListener listener) {
        this.configListener = listener;
    }

    /**
     * changed is true when the width was reduced to the cap and false when the original width was
     * restored; orientation is the one the cap was computed for.
     */
    public interface MaxWidthListener {
        void onMaxWidthChanged(boolean changed, int orientation);
    }

    /**
     * Receives the new configuration on an orientation change while shown, or inside show() when
     * the orientation changed since content was set.
     */
    public interface ConfigurationListener {
        void onConfigChanged(Configuration newconfig);
    }

    public enum DialogSize {
        DEFAULT,
        SMALL,
        MEDIUM,
        LARGE,
        XLARGE,
        XXLARGE
    }

}
