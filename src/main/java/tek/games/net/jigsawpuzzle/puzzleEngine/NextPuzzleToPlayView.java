/*
 * Shows a horizontal bar of catalog puzzles to play next, slides it into view, and launches the
 * chosen puzzle in a new activity. showNextPuzzles is the entry point: it fills the RecyclerView
 * through PuzzleAdapter, requests a DialogHost and schedules showBar on the shared Handler. Taps
 * come back through the PuzzleListListener callbacks and open the dialog host. The dialog's result
 * intent is started by launchDelayed after a short delay, which then finishes the current task's
 * activities. The active flag is set by showNextPuzzles and cleared by hideBar, so a second call
 * cannot rebuild the bar while it is up.
 */
package tek.games.net.jigsawpuzzle.puzzleEngine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.catalog.CatalogItem;
import app.catalog.PuzzleSection;
import app.config.AppUtils;

import audio.SoundManager;

import dialogs.DialogHost;

import java.util.List;

import org.json.JSONObject;

import puzzlelist.PuzzleAdapter;
import puzzlelist.PuzzleListListener;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.activities.PuzzleCategoryActivity_ND;
import tek.games.net.jigsawpuzzle.ui.activities.PuzzleCategoryActivity_ND_SPP;
import tek.games.net.jigsawpuzzle.ui.activities.PuzzleListActivity;
import tek.games.net.jigsawpuzzle.ui.activities.PuzzlePlayBase;
import tek.games.net.jigsawpuzzle.ui.activities.TransientInterstitialActivity;
import tek.games.net.jigsawpuzzle.ui.activities.TransientPuzzlePlayActivity;
import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;

import ads.AdManager;

public class NextPuzzleToPlayView extends LinearLayout implements PuzzleListListener {
    /**
     * Created with the no-argument constructor, so it runs on the Looper of the thread that built
     * the view. It carries both the delayed showBar and the delayed launch runnables, and
     * cancelPendingActions clears all of them at once.
     */
    private final Handler handler = new Handler();
    private LabelView titleLabel;
    private CompositeButton closeButton;
    /**
     * Stays null until the DialogHost ReadyCallback fires, and is replaced on every successful
     * showNextPuzzles call.
     */
    private DialogHost dialogHost;
    private RecyclerView puzzleList;
    private LinearLayoutManager layoutManager;
    private PuzzleAdapter adapter;
    private boolean cancelable = false;
    /**
     * Only values above zero override the slide animations' own duration, so the default of -1
     * keeps the durations defined in the animation resources.
     */
    private long duration = -1;
    /**
     * Guards showNextPuzzles against rebuilding the list while the bar is shown or still sliding
     * down.
     */
    private boolean active = false;

    public NextPuzzleToPlayView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NextPuzzleToPlayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * The duration argument goes to the sound manager as-is; hideBar passes 25 for the close
     * sound.
     */
    private void playSound(long duration, String soundEffectName) {
        SoundManager.getInstance(getContext()).playEffect(soundEffectName, duration);
    }

    /**
     * Each event carries a single "action" entry, logged under the given category.
     */
    private void logMenuEvent(String category, String name) {
        Bundle bundle = new Bundle();
        bundle.putString("action", name);
        AppUtils.logAnalyticsEvent(getContext(), category, bundle);
    }

    /**
     * The result listener picks the target activity from the "showInterstitial" extra. When it is
     * true the intent goes to TransientInterstitialActivity after 150 ms; otherwise it goes to
     * TransientPuzzlePlayActivity after 300 ms. The cancelable value passed here is the one stored
     * by the showNextPuzzles call that triggered this.
     */
    private void initDialogHost() {

        DialogHost.showWithFlag(getContext(),
                new DialogHost.ResultListener() {
                    @Override
                    public void onResult(Intent intent) {
                        AppUtils.logInfo("NextPuzzleToPlayView", "onConfigurationSelected");
                        if (intent.getBooleanExtra("showInterstitial", false)) {
                            intent.setClass(getContext(), TransientInterstitialActivity.class);
                            launchDelayed(intent, 150);
                        } else {
                            intent.setClass(getContext(), TransientPuzzlePlayActivity.class);
                            launchDelayed(intent, 300);
                        }
                    }

                    @Override
                    public void onCompleted() {

                    }

                },
                this.cancelable,
                new DialogHost.ReadyCallback() {
                    @Override
                    public void onReady(DialogHost dialogHost) {
                        NextPuzzleToPlayView.this.dialogHost = dialogHost;
                    }
                }
        );
    }

    /**
     * Passing a null token removes every pending runnable and message on the handler, including a
     * delayed showBar and any queued launch. It also drops the rewarded-video listeners, but only
     * when AdManager has been initialized.
     */
    public void cancelPendingActions() {

        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (AdManager.isInitialized()) AdManager.getInstance().clearRewardedVideoStateListeners();
    }

    /**
     * Acts only when the view is GONE, so repeated calls while visible neither log again nor
     * restart the slide-up. Any exception is logged and swallowed.
     */
    private void showBar() {
        try {
            if (getVisibility() == GONE) {
                logMenuEvent("common_menu", "show_next_game_bar");
                setVisibility(VISIBLE);
                Animation slideUp = AnimationUtils.loadAnimation(getContext(), R.anim.slide_up);
                slideUp.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        // do nothing
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // do nothing
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                        // do nothing
                    }
                });
                if (duration > 0) {
                    slideUp.setDuration(duration);
                }
                startAnimation(slideUp);
            }
        } catch (Exception ex) {
            AppUtils.logException(ex);
        }
    }

    /**
     * The item width follows from the fixed height and the mask aspect ratio: width = round(height
     * / aspectRatio). For example, a height of 120 px and a ratio of 0.75 give a width of 160 px.
     * Failures are logged, which leaves the list without an adapter.
     */
    private void initPuzzleList(List<CatalogItem> catalogItems) {
        try {
            // init next puzzle list
            layoutManager = new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);
            puzzleList.setHasFixedSize(true);
            puzzleList.setLayoutManager(layoutManager);
            final float aspectRatio = getResources().getDimension(R.dimen.puzzle_mask_aspect_ratio);
            int height = (int) getResources().getDimension(R.dimen.puzzle_next_to_play_height_dp);
            int width = Math.round(height / aspectRatio);
            // Passing this as the listener routes item taps back to onPuzzleSelected.
            adapter = new PuzzleAdapter(catalogItems, "", width, height, false, getContext(), this);
            puzzleList.setAdapter(adapter);
        } catch (Exception ex) {
            AppUtils.logException(ex);
        }
    }

    @Override
    public void onSectionSelected(PuzzleSection section) {

    }

    /**
     * Any touch that passes through raises the parent view within its own parent's drawing order.
     * Returning false never steals the event, so the list and the close button still receive it.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).bringToFront();
        }
        return false;
    }

    /**
     * Does nothing unless the context is an Activity. It opens PuzzleListActivity with a
     * slide-right transition, then finishAffinity finishes this activity and those below it in the
     * task.
     */
    private void navigateToHomeScreen() {
        AppUtils.logInfo("NextPuzzleToPlayView", "navigateToHomeScreen");
        try {
            if (!(getContext() instanceof Activity))
                return;
            Activity activity = (Activity) getContext();
            if (activity != null) {
                Intent homeScreenIntent = new Intent(activity, PuzzleListActivity.class);
                activity.startActivity(homeScreenIntent);
                activity.overridePendingTransition(R.anim.activity_slide_to_right, R.anim.activity_leave_to_right);
                ActivityCompat.finishAffinity(activity);
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    /**
     * Called from both constructors. It inflates the layout into this view and wires the close
     * button to an animated hide.
     */
    protected void init(Context context) {
        inflate(context, R.layout.next_puzzle_to_play_view, this);
        closeButton = findViewById(R.id.btnClose);
        titleLabel = findViewById(R.id.txtTitle);
        puzzleList = findViewById(R.id.puzzlesToPlayList);
        closeButton.setOnClickListener(new OnClickListener() {
            public void onClick(View vw) {
                logMenuEvent("common_menu", "close_next_game_bar");
                hideBar(true);
            }
        });
    }

    @Override
    public void onDeleteRequested(CatalogItem item) {

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    /**
     * Acts only when the view is VISIBLE. With animation, active is cleared only when the
     * slide-down ends, so showNextPuzzles calls made during the slide are still ignored.
     */
    public void hideBar(boolean animated) {
        try {
            if (getVisibility() == VISIBLE) {
                if (animated) {
                    playSound(25, "dialog_close");
                    Animation slideDown = AnimationUtils.loadAnimation(getContext(), R.anim.slide_down);
                    slideDown.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            // do nothing
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            setVisibility(GONE);
                            active = false;
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                            // do nothing
                        }
                    });
                    if (duration > 0) {
                        slideDown.setDuration(duration);
                    }
                    startAnimation(slideDown);
                } else {
                    // This path hides immediately and clears active at once.
                    setVisibility(GONE);
                    active = false;
                }
            }
        } catch (Exception ex) {
            AppUtils.logException(ex);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    /**
     * Only items without sub-items respond. The entry added by includeHomePage carries the
     * "homeScreenPuzzles" call to action and leads home. Any other item opens the dialog only if
     * it is purchased, its subscription refresh returns true, or its price is 0; otherwise the tap
     * does nothing. Because of short-circuiting, the subscription refresh runs only for items that
     * are not purchased.
     */
    @Override
    public void onPuzzleSelected(CatalogItem puzzle, String screenSection) {
        if (puzzle.getSubItems().size() == 0) {
            if (puzzle.getCallToAction().equalsIgnoreCase("homeScreenPuzzles")) {
                navigateToHomeScreen();
            } else {
                if (puzzle.isPurchased(false) || puzzle.refreshSubscriptionStatus(true) || puzzle.getPrice() == 0) {
                    showPuzzleDialog(puzzle);
                }
            }
        }
    }

    /**
     * delay is in milliseconds before the bar appears, and duration overrides both slide
     * animations when above zero. With includeHomePage, the home entry is appended to the caller's
     * own list before it reaches the adapter.
     */
    public void showNextPuzzles(long delay, List<CatalogItem> puzzlesList, boolean cancelable, long duration, boolean includeHomePage, boolean showCloseButton) {
        // Null, empty lists and calls made while the bar is already active are ignored. active is
        // cleared when hideBar hides the bar, after the slide-down finishes when animated.
        if (puzzlesList != null && puzzlesList.size() > 0 && !active) {
            active = true;
            this.cancelable = cancelable;
            this.duration = duration;
            if (includeHomePage) {
                try {
                    // The callToAction in this fixed JSON matches the check in onPuzzleSelected.
                    // If parsing fails, the error is logged and the list is shown without the home
                    // entry.
                    JSONObject jObject = new JSONObject("{\"uuid\":\"41D3C2EB-3836-4125-B156-3D49B13D1D60\",\"name\":\"\",\"nameVisibility\":false,\"assetImage\":\"\",\"hidePrice\":true,\"callToAction\":\"homeScreenPuzzles\",\"subItems\":[]}");
                    puzzlesList.add(CatalogItem.fromJson(jObject));
                } catch (Exception ex) {
                    AppUtils.logException(ex);
                }
            }
            // The close button's visibility is set on every accepted call, so a later call can
            // hide a button an earlier call showed.
            if (showCloseButton) {
                closeButton.setVisibility(VISIBLE);
            } else {
                closeButton.setVisibility(GONE);
            }
            initPuzzleList(puzzlesList);
            initDialogHost();
            // A delay of 0 shows the bar at once. Otherwise showBar is posted to the handler, so
            // calling cancelPendingActions first keeps the bar hidden while active remains true.
            if (delay == 0) {
                showBar();
            } else {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showBar();
                    }
                }, delay);
            }
        }
    }

    private void showPuzzleDialog(CatalogItem puzzle) {
        // dialogHost is assigned only by the ReadyCallback from initDialogHost, so a selection
        // made before that callback arrives is ignored.
        if (dialogHost == null) {
            return;
        }
        dialogHost.setPuzzle(puzzle);
        dialogHost.showDialog();
    }

    /**
     * Does nothing if the title view was not found during inflation.
     */
    public void setTitle(int titleResId) {
        if (titleLabel != null) {
            titleLabel.setText(titleResId);
        }
    }

    /**
     * A null intent is dropped. After the delay, the branch is chosen by the context type; a
     * context of any other type starts nothing. Every matching branch logs, cancels pending
     * handler work, starts the intent with a slide-left transition, and finishes the task's
     * activities through finishAffinity. Each branch then sets the dialog host's cancelable flag
     * to false.
     */
    private void launchDelayed(Intent intent, long delay) {
        if (intent != null) {
            if (handler != null) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {

                            // Only the puzzle play screen shows an interstitial ad first, tagged
                            // "next", and logs "used_next_game_bar"; the two category screens log
                            // "used_other_game_bar" instead.
                            if (getContext() instanceof PuzzlePlayBase) {
                                ((PuzzlePlayBase) getContext()).showInterstitialAd("next");
                                logMenuEvent("common_menu", "used_next_game_bar");
                                // Clearing the handler before starting the activity drops any
                                // other launch or showBar still queued, so a second quick
                                // selection cannot start a second activity.
                                cancelPendingActions();
                                PuzzlePlayBase activity = ((PuzzlePlayBase) getContext());
                                activity.startActivity(intent);
                                activity.overridePendingTransition(R.anim.activity_slide_to_left, R.anim.activity_leave_to_left);
                                ActivityCompat.finishAffinity(activity);
                                if (dialogHost != null) {
                                    // Runs after finishAffinity, so the dialog host can no longer
                                    // be dismissed as cancelable while the activities are
                                    // finishing.
                                    dialogHost.setCancelableFlag(false);
                                }
                            } else if (getContext() instanceof PuzzleCategoryActivity_ND) {

                                logMenuEvent("common_menu", "used_other_game_bar");
                                cancelPendingActions();
                                if (getContext() instanceof PuzzleCategoryActivity_ND) {
                                    final PuzzleCategoryActivity_ND activity = ((PuzzleCategoryActivity_ND) getContext());
                                    activity.startActivity(intent);
                                    activity.overridePendingTransition(R.anim.activity_slide_to_left, R.anim.activity_leave_to_left);
                                    ActivityCompat.finishAffinity(activity);
                                }
                                if (dialogHost != null) {
                                    dialogHost.setCancelableFlag(false);
                                }

                            } else if (getContext() instanceof PuzzleCategoryActivity_ND_SPP) {

                                logMenuEvent("common_menu", "used_other_game_bar");
                                cancelPendingActions();
                                if (getContext() instanceof PuzzleCategoryActivity_ND_SPP) {
                                    final PuzzleCategoryActivity_ND_SPP activity = ((PuzzleCategoryActivity_ND_SPP) getContext());
                                    activity.startActivity(intent);
                                    activity.overridePendingTransition(R.anim.activity_slide_to_left, R.anim.activity_leave_to_left);
                                    ActivityCompat.finishAffinity(activity);
                                }
                                if (dialogHost != null) {
                                    dialogHost.setCancelableFlag(false);
                                }

                            }
                        } catch (Exception ex) {
                            // Any failure in the launch is logged and swallowed, which leaves the
                            // current screen in place.
                            AppUtils.logException(ex);
                        }
                    }
                }, delay);
            }
        }
    }

}
