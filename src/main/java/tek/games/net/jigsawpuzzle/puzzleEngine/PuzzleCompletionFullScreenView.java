/*
 * Runs the full-screen result screen that follows a solved puzzle. showCompletion records the
 * reward once through the progress database and then, at once or after a posted delay,
 * showContentDialog fills in coins, stars and time, plays the entrance animation and, when a
 * rewarded video can be shown, stages a bonus offer (video buttons or a lucky spinner) through
 * timed handler posts. Collect buttons fly the reward, hide the content and end in the
 * CompletionListener's onClose; a bonus video adds coins through awardBonusCoins and a bonus
 * collection view. Menu buttons log analytics and either open save or share dialogs, which render
 * a 1070x720 JPEG on a worker thread, or forward a MenuAction to a hosting activity that
 * implements MenuActionListener. Flags such as videoRunning, videoReady, videoWatched,
 * rewardReported and closing are shared by these paths, and reset() must clear them before the
 * view shows another result.
 */
package tek.games.net.jigsawpuzzle.puzzleEngine;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import ads.AdManager;

import app.catalog.PuzzleListDatabase;

import app.config.AppUtils;
import app.config.PermissionHelper;
import common.RewardCalculator;
import app.config.SettingManager;

import audio.SoundManager;


import dialogs.ConfirmationDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import menuitems.MenuAction;
import menuitems.MenuActionListener;

import particles.ParticleEmitter;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.AdPosition;
import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;
import tek.games.net.jigsawpuzzle.ui.components.LuckySpinnerView;
import tek.games.net.jigsawpuzzle.ui.components.ResultCallback;
import tek.games.net.jigsawpuzzle.ui.components.RewardAnimationLayout;
import tek.games.net.jigsawpuzzle.ui.components.SpeechBubbleView;

public class PuzzleCompletionFullScreenView extends RelativeLayout {
    /**
     * Taken from the hosting Context on attach when it implements MenuActionListener, and dropped
     * on detach. While it is null, menu buttons that go through reportButtonAction do nothing and
     * showToast falls back to a plain Toast.
     */
    private MenuActionListener callback;

    RelativeLayout titleHolder;
    private RelativeLayout menuHolder;
    private RewardAnimationLayout rewardAnimation;
    LinearLayout contentHolder;
    private LinearLayout rewardHolder;
    private LabelView rewardLabel;
    private LabelView coinsLabel;
    private LabelView starsLabel;
    private LabelView durationLabel;
    private ImageView coinsImage;
    private ImageView starsImage;

    private CompositeButton shareUsButton;
    private CompositeButton shareOnFbButton;
    private CompositeButton rateUsButton;
    private CompositeButton homeButton;
    private CompositeButton saveButton;
    private CompositeButton exitButton;

    /**
     * Entrance animation of the whole view, built once in setupAnimations and restarted by
     * showContentDialog with a fresh listener each time.
     */
    private AnimatorSet mainAnimator;
    /**
     * Slides contentHolder up and fades it out; hideContentDialog attaches the listener that marks
     * the view hidden and calls onClose.
     */
    private AnimatorSet hideAnimator;
    AdManager adManager;
    CompositeButton collectPlusPlayVideoButton;
    CompositeButton collectOnlyButton;
    CompositeButton collectNoVidButton;
    FrameLayout videoBonusHolder;
    FrameLayout videoExtraBonusHolder;
    private FrameLayout playVideoBonusButton;
    private FrameLayout playVideoExtraBonusButton;
    private LabelView videoBonusCoinLabel;
    private LabelView videoExtraBonusCoinLabel;
    LinearLayout coinRewardHolder;
    LinearLayout starRewardHolder;
    private SpeechBubbleView speechBubble;
    private CompositeButton scoreBoosterLeftButton;
    private CompositeButton scoreBoosterRightButton;
    /**
     * Nulled by reset and looked up again by showCompletion, so the code that uses it checks for
     * null first.
     */
    BonusRewardCollectionView bonusRewardCollection;
    LuckySpinnerView spinnerView;

    private PuzzleListDatabase gameProgress;
    ConfirmationDialog saveDialog;
    ConfirmationDialog shareDialog;
    /**
     * Id of the score being shown, stored by showContentDialog. It names the cached image that
     * clearPendingScore deletes and, when non-empty, is hashed into the share link.
     */
    private String pendingScoreId;
    private String puzzlePath;
    /**
     * Image used for a puzzle save or share; when it is null, or a photo save is asked for, the
     * picture is loaded again from puzzlePath.
     */
    private Bitmap puzzleBitmap;
    private long elapsedSeconds;
    private int pieceCount;
    private boolean rotationEnabled;

    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that built
     * the view; every delayed step in showCompletion, showContentDialog and awardBonusCoins runs
     * there.
     */
    final Handler handler = new Handler();
    /**
     * Default side; initViews overwrites it from the leftHanded and sidePosition attributes before
     * choosing a layout.
     */
    private AdPosition handedness = AdPosition.LEFT;
    /**
     * Makes onLeave act only once; reset clears it.
     */
    private boolean closing = false;
    private boolean hidden = false;
    /**
     * Guards saveCompletionState so one result is saved and counted in the stats once, even if
     * showCompletion runs again before reset.
     */
    private boolean rewardReported = false;

    CompletionListener contentListener;

    /**
     * Gallery Uris from earlier saves, kept so the same image is not written twice: showSaveDialog
     * stores a photo save in savedBitmapUri and a puzzle save in savedPhotoUri and hands the
     * matching one back to saveBitmapToGallery, which passes a non-null Uri straight to the
     * callback.
     */
    Uri savedBitmapUri = null;
    Uri savedPhotoUri = null;
    /**
     * True while the save worker thread runs; the save and share dialogs both refuse to open until
     * the worker clears it.
     */
    boolean saving = false;
    /**
     * Set by playBonusVideo and cleared in awardBonusCoins, so repeated taps on the bonus buttons
     * start only one video.
     */
    boolean videoRunning = false;
    /**
     * Null until isSpinnerViewEnabled first decides; a cached answer then holds for the life of
     * the view, since reset does not clear it.
     */
    private Boolean spinnerEnabledCache = null;
    /**
     * Coins offered for the bonus video, set when the offer appears and again when it is awarded;
     * sendVideoUsage reports it.
     */
    private int bonusReward = 0;

    /**
     * Whether this showing offers the larger bonus, decided in showContentDialog by
     * getExtraIncentiveRewardAvailability and passed to RewardCalculator.
     */
    boolean extraIncentive = false;
    /**
     * videoReady turns true once a video bonus has been offered in this showing, videoWatched once
     * a bonus has been awarded; both shape the suffixes in logCompletionEvent.
     */
    private boolean videoReady = false;
    private boolean videoWatched = false;
    /**
     * Makes sendVideoUsage report only once per showing.
     */
    private boolean usageSent = false;

    /**
     * Delegates with a default style attribute of 0.
     */
    public PuzzleCompletionFullScreenView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PuzzleCompletionFullScreenView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context, attrs, defStyleAttr, 0);
    }

    /**
     * Chooses and inflates the layout, binds the child views, hides every bonus control and wires
     * the fixed menu buttons. The collect and video buttons get their listeners later, in
     * showCompletion and showContentDialog, because those listeners need the reward numbers.
     */
    protected void initViews(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        // Reads the custom_layout attributes from the XML that declares this view, resolving theme
        // and default style values.
        TypedArray attributes = context.getTheme().obtainStyledAttributes(attrs, R.styleable.custom_layout, defStyleAttr, defStyleRes);

        // leftHanded is a boolean that picks left or right. sidePosition, when present, is a
        // name that overrides it, with the boolean result as the fallback.
        boolean lefty = attributes.getBoolean(R.styleable.custom_layout_leftHanded, false);
        if (lefty) {
            handedness = AdPosition.LEFT;
        } else {
            handedness = AdPosition.RIGHT;
        }

        String handed = attributes.getString(R.styleable.custom_layout_sidePosition);
        if (handed != null) {
            handedness = AdPosition.fromName(handed, handedness);
        }

        // The layout depends on the side and on isSpinnerAllowed, giving six choices. For example
        // a RIGHT view on a device where the spinner is allowed gets the spinner layout and a
        // spinnerView; the non-spinner layouts leave spinnerView null, and that null is what later
        // code checks.
        if (handedness == AdPosition.LEFT) {
            if (isSpinnerAllowed()) {
                inflate(context, R.layout.puzzle_completion_full_screen_spinner_left_handed_view, this);
                spinnerView = findViewById(R.id.pnlVideoBonusSpinnerHolder);
            } else {
                inflate(context, R.layout.puzzle_completion_full_screen_left_handed_view, this);
            }
        } else if (handedness == AdPosition.RIGHT) {
            if (isSpinnerAllowed()) {
                inflate(context, R.layout.puzzle_completion_full_screen_spinner_view, this);
                spinnerView = findViewById(R.id.pnlVideoBonusSpinnerHolder);
            } else {
                inflate(context, R.layout.puzzle_completion_full_screen_view, this);
            }
        } else {
            if (isSpinnerAllowed()) {
                inflate(context, R.layout.puzzle_completion_full_screen_spinner_bottom_view, this);
                spinnerView = findViewById(R.id.pnlVideoBonusSpinnerHolder);
            } else {
                inflate(context, R.layout.puzzle_completion_full_screen_bottom_view, this);
            }
        }

        // Fields such as videoBonusHolder, the collect buttons and the labels are used below
        // without null checks, so those ids must exist in all six layouts; spinnerView is the
        // exception.
        titleHolder = findViewById(R.id.titleHolder);
        rewardHolder = findViewById(R.id.pnlRewardHolder);
        coinRewardHolder = findViewById(R.id.pnlCoinRewardHolder);
        starRewardHolder = findViewById(R.id.pnlStarRewardHolder);
        rewardLabel = findViewById(R.id.lblGameReward);
        coinsLabel = findViewById(R.id.lblGameCoins);
        starsLabel = findViewById(R.id.lblGameStars);
        coinsImage = findViewById(R.id.imgGameCoins);
        starsImage = findViewById(R.id.imgGameStars);
        durationLabel = findViewById(R.id.lblGameDuration);
        menuHolder = findViewById(R.id.pnlMenuHolder);
        rewardAnimation = findViewById(R.id.rewardAnimationLayout);
        contentHolder = findViewById(R.id.pnlContentHolder);
        shareUsButton = findViewById(R.id.btnShareUs);
        shareOnFbButton = findViewById(R.id.btnShareOnFb);
        rateUsButton = findViewById(R.id.btnRateUs);
        homeButton = findViewById(R.id.btnHome);
        saveButton = findViewById(R.id.btnSave);
        exitButton = findViewById(R.id.btnExit);
        collectPlusPlayVideoButton = findViewById(R.id.btnCollectPlusPlayVideo);
        collectOnlyButton = findViewById(R.id.btnCollectOnly);
        collectNoVidButton = findViewById(R.id.btnCollectNoVid);
        videoBonusHolder = findViewById(R.id.pnlVideoBonusHolder);
        videoExtraBonusHolder = findViewById(R.id.pnlVideoExtraBonusHolder);
        playVideoBonusButton = findViewById(R.id.btnPlayVideoBonus);
        playVideoExtraBonusButton = findViewById(R.id.btnPlayVideoExtraBonus);
        videoBonusCoinLabel = findViewById(R.id.lblVideoBonusCoinCount);
        videoExtraBonusCoinLabel = findViewById(R.id.lblVideoExtraBonusCoinCount);
        speechBubble = findViewById(R.id.speechBubbleView);
        scoreBoosterLeftButton = findViewById(R.id.btnScoreBoosterLeft);
        scoreBoosterRightButton = findViewById(R.id.btnScoreBoosterRight);
        bonusRewardCollection = findViewById(R.id.bonusRewardCollectionView);

        // The cast requires the view's Context to be an Activity; any other Context throws a
        // ClassCastException while the view is being built.
        adManager = AdManager.initialize((Activity) getContext());

        // Shared progress store; saveCompletionState writes the result and awardBonusCoins adds
        // the bonus coins through it.
        gameProgress = PuzzleListDatabase.getInstance(context);

        // Starts with every bonus control hidden; showContentDialog later shows the set that fits
        // whether a rewarded video is available.
        videoRunning = false;
        videoReady = false;
        extraIncentive = false;
        videoWatched = false;
        bonusReward = 0;
        usageSent = false;
        videoBonusHolder.setVisibility(GONE);
        videoExtraBonusHolder.setVisibility(GONE);
        collectPlusPlayVideoButton.setVisibility(GONE);
        if (spinnerView != null) {
            spinnerView.setVisibility(GONE);
        }
        collectOnlyButton.setVisibility(GONE);
        collectNoVidButton.setVisibility(GONE);

        // Each menu button first logs a puzzle_completion_event with its action name, then acts.
        shareUsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                logCompletionEvent(true, "share");
                showShareDialog();
            }
        });

        shareOnFbButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                logCompletionEvent(true, "share");
                noOp();
            }
        });

        // Rate and exit pass leaveMedia as true so reportButtonAction plays no click sound; home
        // passes false and plays one.
        rateUsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                logCompletionEvent(true, "rate");
                reportButtonAction(MenuAction.RATE, true);
            }
        });

        homeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                logCompletionEvent(true, "home");
                reportButtonAction(MenuAction.HOME, false);
            }
        });

        saveButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                logCompletionEvent(true, "save");
                showSaveDialog();
            }
        });

        exitButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                logCompletionEvent(true, "exit");
                reportButtonAction(MenuAction.EXIT, true);
            }
        });

        // The booster buttons stay hidden unless showContentDialog finds the active booster
        // setting.
        scoreBoosterLeftButton.setVisibility(GONE);
        scoreBoosterRightButton.setVisibility(GONE);

        // With 250 ms the scale, rotation and drop run 250 ms and the sideways shake and fade 375
        // ms. This call must come after the lookups above, because the hide animation is bound to
        // contentHolder when it is built.
        setupAnimations(250);
    }

    /**
     * True from the end of hideContentDialog until the next showCompletion.
     */
    public boolean isDialogHidden() {
        return hidden;
    }

    /**
     * Entry point for one result. The collect listeners are rebound on each call so they capture
     * this call's coins and stars. The reward is saved before anything shows, then the content is
     * shown at once when delay is 0, or posted on the handler after delay milliseconds.
     */
    public void showCompletion(final boolean showVideoHint, long delay, final String pendingScoreId,
                               final String metaDataPath, final String puzPath, final Bitmap puzBitmap, final int coins, final int stars,
                               final long duration, final int pieces, final boolean rotationEnabled,
                               CompletionListener listener) {
        hidden = false;
        contentListener = listener;

        collectNoVidButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                logCompletionEvent(true, "collectNoVid");
                playSound(50L, "button_click");
                playRewardAndHide(coins, stars);
            }
        });
        collectOnlyButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                logCompletionEvent(true, "collectOnly");
                playSound(50L, "button_click");
                playRewardAndHide(coins, stars);
            }
        });

        // reset nulls these two views, so they are looked up again here before use.
        if (bonusRewardCollection == null) {
            bonusRewardCollection = findViewById(R.id.bonusRewardCollectionView);
        }
        if (rewardAnimation == null) {
            rewardAnimation = findViewById(R.id.rewardAnimationLayout);
        }
        if (rewardAnimation != null) {
            rewardAnimation.reset();
        }

        // Runs before the delayed show, so the reward is stored even if the content never appears.
        saveCompletionState(pendingScoreId, coins, stars, metaDataPath, pieces, rotationEnabled, duration);

        if (delay == 0) {
            showContentDialog(showVideoHint, pendingScoreId, puzPath, puzBitmap, coins, stars, duration, pieces, rotationEnabled);
        } else {

            handler.postDelayed(new Runnable() {
                public void run() {
                    showContentDialog(showVideoHint, pendingScoreId, puzPath, puzBitmap, coins, stars, duration, pieces, rotationEnabled);
                }
            }, delay);
        }
    }

    /**
     * Logs one analytics event. With isCompletion true the name is puzzle_completion_event and the
     * status passes as given; with false the name is puzzle_completion_result and suffixes
     * describe the video offer. A null status logs nothing, and any exception is logged rather
     * than thrown.
     */
    final void logCompletionEvent(boolean isCompletion, String status) {
        try {
            String eventName = isCompletion ? "puzzle_completion_event" : "puzzle_completion_result";
            if (status == null || eventName == "" || status == "") {
                return;
            }
            if (isCompletion == false) {
                // For example, status home with a video offered but not watched, the extra
                // incentive on and the spinner off becomes home_noWatch_incent; with no video
                // offered it becomes home_noVid.
                status = videoReady ? (videoWatched ? status + "_watch" : status + "_noWatch") : status + "_noVid";
                status = extraIncentive ? status + "_incent" : status;

                status = isSpinnerViewEnabled() ? status + "_spin" : status;
            }
            logAnalytics(eventName, status);
        } catch (Exception ex) {
            AppUtils.logException(ex);
        }
    }

    /**
     * Called when the player leaves the result screen. Only the first call acts until reset clears
     * closing: it deletes the cached image of the pending score, logs the result event with reason
     * plus its suffixes, then logs a completion event named leave.
     */
    public void onLeave(String reason) {
        try {
            if (closing == false) {
                closing = true;
                clearPendingScore();
                logCompletionEvent(false, reason);
                logCompletionEvent(true, "leave");
            }
        } catch (Exception ex) {
            AppUtils.logException(ex);
        }
    }

    /**
     * Stores the remote progress and updates the lifetime stats, once per showing through
     * rewardReported.
     */
    private void saveCompletionState(String pendingScoreId, int coins, int stars,
                                     String metaDataPath, int pieces, boolean rotationEnabled, long duration) {
        if (rewardReported == false) {
            rewardReported = true;
            gameProgress.saveRemoteProgress(pendingScoreId, coins, stars, metaDataPath, pieces, rotationEnabled, duration);
            gameProgress.updateStats(coins, stars, pieces, duration);
        }
    }

    /**
     * Slides the menu in from the left for a LEFT view and from the right for any other side. The
     * holder is made visible right after the animation starts; the listener object is handed this
     * view, the callback and the show flag.
     */
    public void slideInMenu(long duration, final boolean show, final ResultCallback callback) {
        Animation animation = AnimationUtils.loadAnimation(getContext(), (handedness == AdPosition.LEFT ? R.anim.slide_in_left : R.anim.slide_in_right));
        animation.setDuration(duration);
        animation.setAnimationListener(new PuzzleCompletionFullScreenView$DialogAnimationListener(this, callback, show));
        menuHolder.startAnimation(animation);
        menuHolder.setVisibility(VISIBLE);
    }

    // Picks one of the pending menu hints at random and shows it in the speech bubble.
    final void showMenuHint() {
        // All limits below come from stored settings. A save, rate or share hint stays eligible
        // while that action was never done (its time is 0) and its counter is at most 2, so each
        // can show three times: a counter of 2 shows once more and becomes 3.
        try {
            int appUsageCounter = SettingManager.getInstance(getContext()).getInt("appUsageCounter", 0);
            long lastRateTime = SettingManager.getInstance(getContext()).getLong("LastRateTime", 0L);
            long lastShareTime = SettingManager.getInstance(getContext()).getLong("last_score_share_time", 0L);
            long lastSaveTime = SettingManager.getInstance(getContext()).getLong("last_puzzle_save_time", 0L);
            int shareHintCount = SettingManager.getInstance(getContext()).getInt("share_score_hint_count", 0);
            int rateHintCount = SettingManager.getInstance(getContext()).getInt("rate_us_hint_count", 0);
            int saveHintCount = SettingManager.getInstance(getContext()).getInt("save_puzzle_hint_count", 0);
            boolean homeHintSeen = SettingManager.getInstance(getContext()).getBoolean("isHomeScreenHintSeen", false);
            int configShownCount = SettingManager.getInstance(getContext()).getInt("puzzleConfigShownCount", 0);

            boolean showShareHint = lastShareTime <= 0L && shareHintCount <= 2;
            boolean showRateHint = lastRateTime <= 0L && rateHintCount <= 2;
            boolean showSaveHint = saveHintCount <= 2 && lastSaveTime <= 0L;
            boolean showHomeHint = false;
            // In the first three app uses (counter 0 to 2) the home hint, if not yet seen,
            // replaces all others. Otherwise, when no hint is eligible and the usage counter is a
            // positive multiple of 10, say 20, the counters go back to 2 and the share time to 0,
            // so the share hint can return once on a later run; rate and save return only if their
            // times are still 0. The eligibility flags were already computed, so nothing shows on
            // this run.
            if (appUsageCounter <= 2 && !homeHintSeen) {
                showHomeHint = true;
            } else if (!showSaveHint && !showRateHint && !showShareHint && appUsageCounter % 10 == 0 && appUsageCounter > 0) {
                SettingManager.getInstance(getContext()).putSetting("share_score_hint_count", String.valueOf(2));
                SettingManager.getInstance(getContext()).putSetting("rate_us_hint_count", String.valueOf(2));
                SettingManager.getInstance(getContext()).putSetting("save_puzzle_hint_count", String.valueOf(2));
                SettingManager.getInstance(getContext()).putSetting("last_score_share_time", String.valueOf(0L));
                shareHintCount = 2;
                rateHintCount = 2;
                saveHintCount = 2;
            }

            ArrayList<String> hints = new ArrayList<>();
            if (showHomeHint) {
                hints.add("showHomeScreenHint");
            } else {
                if (showSaveHint) {
                    hints.add("showSavePuzzleHint");
                }
                if (showRateHint) {
                    hints.add("showRateUsHint");
                }
                if (showShareHint) {
                    hints.add("showShareScoreHint");
                }
            }
            // One eligible hint is drawn uniformly at random; each branch shows its bubble beside
            // the matching button and stores the raised counter before returning.
            if (hints.size() > 0) {
                int index = new Random().nextInt(hints.size());
                if (index < hints.size()) {
                    String hint = hints.get(index);
                    // The home bubble is shown and marked seen only when the puzzle configuration
                    // counter is not 0; the shimmer on the home button plays either way.
                    if (hint.equalsIgnoreCase("showHomeScreenHint")) {
                        if (configShownCount != 0) {
                            SettingManager.getInstance(getContext()).putSetting("isHomeScreenHintSeen", "true");
                            speechBubble.showAt(R.string.navigate_to_home_screen, 130, 90, homeButton, 6, -3, 1500L, 6000L, true, true,
                                    handedness == AdPosition.LEFT ? R.drawable.speech_bubble_left : R.drawable.speech_bubble_right);
                        }
                        homeButton.playLoadingEffect(20, 1000, 200, ContextCompat.getColor(getContext(), R.color.colorShimmer), false, true, false);
                        return;
                    }
                    if (hint.equalsIgnoreCase("showSavePuzzleHint")) {
                        saveHintCount++;
                        SettingManager.getInstance(getContext()).putSetting("save_puzzle_hint_count", String.valueOf(saveHintCount));
                        speechBubble.showAt(R.string.save_puzzle_in_gallery, 110, 78, saveButton, 5, -3, 1500L, 6000L, true, true,
                                handedness == AdPosition.LEFT ? R.drawable.speech_bubble_left : R.drawable.speech_bubble_right);
                        return;
                    }
                    if (hint.equalsIgnoreCase("showRateUsHint")) {
                        rateHintCount++;
                        SettingManager.getInstance(getContext()).putSetting("rate_us_hint_count", String.valueOf(rateHintCount));
                        speechBubble.showAt(R.string.rate_us_on_store, 120, 78, rateUsButton, 5, 3, 1500L, 6000L, true, true,
                                handedness == AdPosition.LEFT ? R.drawable.speech_bubble_left : R.drawable.speech_bubble_right);
                        return;
                    }
                    // The share counter is stored as its value plus one, the same step the save
                    // and rate branches take.
                    if (hint.equalsIgnoreCase("showShareScoreHint")) {
                        SettingManager.getInstance(getContext()).putSetting("share_score_hint_count", String.valueOf(shareHintCount + 1));
                        speechBubble.showAt(R.string.share_your_score, 100, 71, shareUsButton, 5, 2, 1500L, 6000L, true, true,
                                handedness == AdPosition.LEFT ? R.drawable.speech_bubble_left : R.drawable.speech_bubble_right);
                    }
                }
            }
        } catch (Exception ex) {
            AppUtils.logException(ex);
        }
    }

    /**
     * Shows the watch-video bubble when the user is not ad-free, a video is available, the hint
     * counter is at most 2 and no bonus video was ever started (playBonusVideo stamps
     * last_video_watch_time). When it is not shown and the usage counter is a positive multiple of
     * 10, the counter goes to 2 and the watch time to 0, allowing one more showing later.
     */
    final void showWatchVideoHint(boolean videoAvailable, boolean extraBonus) {
        try {
            boolean premium = PuzzleListDatabase.getInstance(getContext()).isAdFree();
            int appUsageCounter = SettingManager.getInstance(getContext()).getInt("appUsageCounter", 0);
            int hintCount = SettingManager.getInstance(getContext()).getInt("watch_video_hint_count", 0);
            long lastWatchTime = SettingManager.getInstance(getContext()).getLong("last_video_watch_time", 0L);

            boolean showHint = !premium && videoAvailable && hintCount <= 2 && lastWatchTime <= 0L;
            if (!showHint && appUsageCounter % 10 == 0 && appUsageCounter > 0) {
                SettingManager.getInstance(getContext()).putSetting("watch_video_hint_count", String.valueOf(2));
                SettingManager.getInstance(getContext()).putSetting("last_video_watch_time", String.valueOf(0L));
                hintCount = 2;
            }
            if (showHint) {
                SettingManager.getInstance(getContext()).putSetting("watch_video_hint_count", String.valueOf(hintCount + 1));
                // The bubble points at the button the player must press: the collect-plus button
                // when the spinner runs the offer, otherwise the extra or the plain bonus button.
                if (isSpinnerViewEnabled()) {
                    speechBubble.showAt(R.string.watch_video_for_reward, 130, 90, collectPlusPlayVideoButton, 8, -5, 1000L, 5500L, true, true,
                            handedness == AdPosition.LEFT ? R.drawable.speech_bubble_left : R.drawable.speech_bubble_right);
                    return;
                }
                if (extraBonus) {
                    speechBubble.showAt(R.string.watch_video_for_reward, 130, 90, playVideoExtraBonusButton, 8, -5, 1000L, 5500L, true, true,
                            handedness == AdPosition.LEFT ? R.drawable.speech_bubble_left : R.drawable.speech_bubble_right);
                    return;
                }
                speechBubble.showAt(R.string.watch_video_for_reward, 130, 90, playVideoBonusButton, 8, -5, 1000L, 5500L, true, true,
                        handedness == AdPosition.LEFT ? R.drawable.speech_bubble_left : R.drawable.speech_bubble_right);
            }
        } catch (Exception ex) {
            AppUtils.logException(ex);
        }
    }

    /**
     * Sends GAME_END_VIDEO_USAGE once per showing and only after a video was offered. It starts
     * from the remote bundle, adds this showing's video details and lifetime counters, and removes
     * five keys before logging. Nothing is sent if the bundle is null, and usageSent then stays
     * false so a later call can try again.
     */
    public void sendVideoUsage(String eventSource) {
        try {
            if (videoReady && !usageSent) {
                Bundle params = PuzzleListDatabase.getInstance(getContext()).getRemoteBundle();
                if (params != null) {
                    int gameEndRVideoWatched = SettingManager.getInstance(getContext()).getInt("totalGameEndRVideoWatched", 0);
                    int gameEndRVideoAvailability = SettingManager.getInstance(getContext()).getInt("totalGameEndRVideoAvailability", 0);
                    int appUsageCounter = SettingManager.getInstance(getContext()).getInt("appUsageCounter", 0);
                    long lastGameEndRVideoWatched = SettingManager.getInstance(getContext()).getInt("lastGameEndRVideoWatched", 0);

                    params.putBoolean("extraIncentive", extraIncentive);
                    params.putInt("endRVideoWatchCnt", gameEndRVideoWatched);
                    params.putInt("endRVideoReadyCnt", gameEndRVideoAvailability);
                    // Uses since the last watched video: for example usage 40 with the last watch
                    // stored at use 35 gives 5.
                    params.putLong("lastEndRVideoByUsage", appUsageCounter - lastGameEndRVideoWatched);
                    params.putInt("endRVideoReward", bonusReward);
                    params.putBoolean("isEndRVideoWatched", videoWatched);
                    params.putBoolean("isSpinnerViewEnabled", isSpinnerViewEnabled());
                    params.putString("eventSource", eventSource);

                    params.remove("ownGames");
                    params.remove("downloadPacks");
                    params.remove("favPacks");
                    params.remove("pieceCount");
                    params.remove("secondsPlayed");

                    AppUtils.logAnalyticsEvent(getContext(), "GAME_END_VIDEO_USAGE", params);
                    reportVideoIntake(appUsageCounter, gameEndRVideoWatched, gameEndRVideoAvailability);
                    usageSent = true;
                }
            }
        } catch (Exception ex) {
            AppUtils.logException(ex);
        }
    }

    /**
     * Stores the user's watch-rate bucket and sets it as an analytics user property only when it
     * differs, ignoring case, from the stored one.
     */
    private void reportVideoIntake(int appUsageCounter, int gameEndRVideoWatched, int gameEndRVideoAvailability) {
        try {
            String lastGroup = SettingManager.getInstance(getContext()).getString("gameEndVideoInTakeGroup", "");
            String currentGroup = buildGameEndVideoGroup(appUsageCounter, gameEndRVideoWatched, gameEndRVideoAvailability);
            if (currentGroup.equalsIgnoreCase(lastGroup) == false) {
                SettingManager.getInstance(getContext()).putSetting("gameEndVideoInTakeGroup", currentGroup);
                AppUtils.setAnalyticsUserProperty(getContext(), "END_VIDEO_INTAKE", currentGroup);
            }
        } catch (Exception ex) {
            AppUtils.logException(ex);
        }
    }

    /**
     * Returns the view to its pre-show state. The reward collection view and reward animation are
     * released and nulled here, and showCompletion looks them up again before the next showing.
     */
    public void reset() {
        // Clears every per-showing flag so the next showing starts fresh; hidden, saving and
        // spinnerEnabledCache are not touched here.
        contentListener = null;
        videoRunning = false;
        videoReady = false;
        extraIncentive = false;
        videoWatched = false;
        usageSent = false;
        rewardReported = false;
        closing = false;
        bonusReward = 0;

        // Stops the shimmer that showContentDialog started on the reward labels.
        if (coinsLabel != null) {
            coinsLabel.stopShimmer();
        }
        if (starsLabel != null) {
            starsLabel.stopShimmer();
        }
        if (rewardLabel != null) {
            rewardLabel.stopShimmer();
        }

        if (bonusRewardCollection != null) {
            bonusRewardCollection.reset();
            bonusRewardCollection = null;
        }

        if (rewardAnimation != null) {
            rewardAnimation.release();
            rewardAnimation = null;
        }
        // Listeners are removed before cancel because cancelling an AnimatorSet also reports its
        // end, which would otherwise run the hide listener, mark the view hidden and call onClose.
        if (mainAnimator != null) {
            mainAnimator.removeAllListeners();
            mainAnimator.cancel();
        }
        if (hideAnimator != null) {
            hideAnimator.removeAllListeners();
            hideAnimator.cancel();
        }
        if (pendingScoreId != null && pendingScoreId.length() > 0) {
            clearPendingScore();
            pendingScoreId = null;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        // The hosting Context serves as the menu callback only while the view is attached.
        super.onAttachedToWindow();
        if (getContext() instanceof MenuActionListener) {
            callback = (MenuActionListener) getContext();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        callback = null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Any touch that reaches this view raises it above its siblings; returning false leaves
        // the event to the children, so buttons still get their clicks.
        this.bringToFront();
        return false;
    }

    /**
     * Lets the owner follow the screen: onShow fires when the content appears, and onClose after
     * the collect path's hide animation ends or after the bonus collection view is dismissed.
     */
    public interface CompletionListener {
        public void onOpen();

        public void onShow();

        public void onClose();
    }

    /**
     * Decides whether this showing offers the extra incentive. It needs a showable rewarded video,
     * the allowExtraVideoIncentive setting, at least 8 app uses and at least 5 earlier offers. The
     * watch rate then sets a spacing: above 60 percent never, 50 to 60 every 7th offer count, 25
     * to 49 every 5th, below 25 every 3rd. For example 7 watched of 14 offered is 50 percent and
     * 14 % 7 is 0, so true; 9 of 21 is 42 percent and 21 % 5 is 1, so false.
     */
    private boolean getExtraIncentiveRewardAvailability() {
        boolean result = false;
        try {
            if (adManager != null && adManager.canShowRewarded()
                    && SettingManager.getInstance(getContext()).getBoolean("allowExtraVideoIncentive", false)
                    && SettingManager.getInstance(getContext()).getInt("appUsageCounter", 0) >= 8) {
                int gameEndRVideoWatched = SettingManager.getInstance(getContext()).getInt("totalGameEndRVideoWatched", 0);
                int gameEndRVideoAvailability = SettingManager.getInstance(getContext()).getInt("totalGameEndRVideoAvailability", 0);

                if (gameEndRVideoAvailability >= 5) {
                    int percentage = (gameEndRVideoWatched * 100) / gameEndRVideoAvailability;
                    int mod = 5;
                    if (percentage <= 60) {
                        if (percentage >= 50) {
                            mod = 7;
                        } else if (percentage < 25) {
                            mod = 3;
                        }
                        if (gameEndRVideoAvailability % mod == 0) {
                            result = true;
                        }
                    }
                }
                AppUtils.logInfo("PuzzleCompletionFullScreenView", "ExtraIncentiveReward -> VideoWatched: " + gameEndRVideoWatched +
                        " VideoReady: " + gameEndRVideoAvailability + " -> " + result);
            }
            return result;
        } catch (Exception ex) {
            AppUtils.logException(ex);
        }
        return result;
    }

    /**
     * Hands the totals to the bonus collection view and shows it; its collect button starts the
     * fly animation, which ends with onClose.
     */
    private void showBonusRewards(final int bonusReward, final int coins, final int stars, boolean videoWatched) {
        try {
            if (bonusRewardCollection != null) {

                bonusRewardCollection.setRewards(bonusReward, coins, stars, videoWatched, false);
                bonusRewardCollection.show(true, new BonusRewardCollectionView.OnCollectListener() {
                    @Override
                    public void onCollect() {
                        playRewardFlyAnimation(bonusReward, coins, stars);
                    }
                });
            }
        } catch (Exception ex) {
            AppUtils.logException(ex);
        }
    }

    /**
     * Starts the rewarded video for the bonus, with videoRunning blocking repeat taps. When no
     * video can be shown or the Context is not an Activity, the bonus is granted at once through
     * awardBonusCoins with videoWatched false. The watch time is stamped in both cases, which
     * keeps showWatchVideoHint quiet until it resets that time.
     */
    final void playBonusVideo(final int bonusReward, final int coins, final int stars) {
        try {
            if (videoRunning) {
                AppUtils.logDebug("PuzzleCompletionFullScreenView", "ignoring playBonusVideo, already doing it!");
                return;
            }
            videoRunning = true;

            AppUtils.logDebug("PuzzleCompletionFullScreenView", "playBonusVideo");
            Activity host = null;
            if (getContext() instanceof Activity) {
                host = (Activity) getContext();
            }
            if (adManager.canShowRewarded() && host != null) {
                adManager.showRewardedVideo(host, "COIN_REWARD", null,
                        bonusReward, coins, stars, new PuzzleCompletionFullScreenView$BonusVideoListener(this, coins, stars));
            } else {
                AppUtils.logDebug("PuzzleCompletionFullScreenView", "playBonusVideo -> not ready");

                awardBonusCoins(bonusReward, coins, stars, false);
            }
            SettingManager.getInstance(getContext()).putSetting("last_video_watch_time", String.valueOf(new Date().getTime()));

        } catch (Exception ex) {
            AppUtils.logException(ex);
        }
    }

    /**
     * Plays a sound effect, passing the number through to the sound manager as its delay.
     */
    final void playSound(long secondsDone, String eventName) {
        SoundManager.getInstance(getContext()).playEffect(eventName, secondsDone);
    }

    /**
     * Looks up the string and shows it through showToast.
     */
    private void showToastRes(int resourceId) {
        showToast(getResources().getString(resourceId));
    }

    /**
     * Prefers the hosting callback's notice. Without one, a Toast is shown directly on the main
     * thread, or posted through the handler with a 50 ms delay from any other thread, such as the
     * save worker whose callbacks end up here.
     */
    final void showToast(final String message) {
        if (callback != null) {
            callback.showNotice(message, Toast.LENGTH_SHORT);
            return;
        }
        if (isMainThread()) {
            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
            return;
        }

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
            }
        }, 50);
    }

    /**
     * Only called when isSpinnerViewEnabled is true, which can only happen while spinnerView
     * exists. The listener object gets this view and the coins and stars.
     */
    private void startSpinner(final int coins, final int stars) {
        spinnerView.setVisibility(VISIBLE);
        spinnerView.setSpinnerListener(new PuzzleCompletionFullScreenView$SpinnerListener(this, coins, stars));
    }

    /**
     * Logs the pair locally, then sends it as an analytics event with a single action parameter.
     */
    private void logAnalytics(String eventName, String action) {
        AppUtils.logInfo("PuzzleCompletionFullScreenView", eventName + " -> " + action);
        Bundle params = new Bundle();
        params.putString("action", action);
        AppUtils.logAnalyticsEvent(getContext(), eventName, params);
    }

    /**
     * Deletes the cached image stored for the pending score; a null or empty id does nothing.
     */
    private void clearPendingScore() {
        if (pendingScoreId != null && pendingScoreId.length() > 0) {
            PuzzleListDatabase db = PuzzleListDatabase.getInstance(getContext());
            db.deleteCachedImage(pendingScoreId, false);
        }
    }


    /**
     * Stretches the source to exactly width by height, each axis scaled on its own, then draws a
     * badge in the bottom-right corner. Returns null if the bitmap cannot be created; if a later
     * step throws, the partly drawn bitmap is still returned.
     */
    private Bitmap createScaledWatermarkedBitmap(Bitmap source, int width, int height) {
        Bitmap result = null;
        try {
            result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            float xScale = (float) width / source.getWidth();
            float yScale = (float) height / source.getHeight();
            float scaleMx = 0;

            Matrix m = new Matrix();
            m.setScale(xScale, yScale, scaleMx, scaleMx);
            Paint origPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
            Canvas canvas = new Canvas(result);
            canvas.setMatrix(m);
            canvas.drawBitmap(source, scaleMx, scaleMx, origPaint);
            canvas.setMatrix(null);
            // draw the stamp on the top layer
            Bitmap stamp = BitmapFactory.decodeResource(getResources(), R.drawable.water_mark_badge_smaller);
            // Badge width is the smaller of a tenth of the image width and its own width, and its
            // height keeps the badge's ratio. At 1070 wide the cap is 107, so a badge of 200 by 80
            // would become 107 by 42, drawn at x 1070 - 133 = 937 and y 720 - 42 = 678.
            int drawWidth = Math.min(width / 10, stamp.getWidth());
            int drawHeight = stamp.getHeight();
            drawHeight = (drawHeight * drawWidth) / stamp.getWidth();
            stamp = AppUtils.centerCropBitmap(stamp, drawWidth, drawHeight);
            // Sizes are read back from the cropped bitmap, since the drawing position is computed
            // from them.
            drawHeight = stamp.getHeight();
            drawWidth = stamp.getWidth();

            canvas.drawBitmap(stamp, width - (drawWidth * 5 / 4), height - drawHeight, origPaint);
        } catch (Exception ex) {
            AppUtils.logException(ex);
        }
        return result;
    }

    /**
     * Same stretch as the watermarked version, then a bar image at its own size along the bottom
     * edge, with size, rotation and time text on it. The text positions are fixed pixel offsets
     * from the left and bottom, laid out for the 1070 by 720 output that saveBitmapToGallery asks
     * for.
     */
    private Bitmap createInfoBitmap(Bitmap source, int width, int height, int pieceCount, boolean rotationEnabled, String timeText) {
        Bitmap result = null;
        try {
            result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            float xScale = (float) width / source.getWidth();
            float yScale = (float) height / source.getHeight();
            float scaleMx = 0;

            Matrix m = new Matrix();
            m.setScale(xScale, yScale, scaleMx, scaleMx);
            Paint origPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
            Canvas canvas = new Canvas(result);
            canvas.setMatrix(m);
            canvas.drawBitmap(source, scaleMx, scaleMx, origPaint);
            canvas.setMatrix(null);
            Bitmap stamp = BitmapFactory.decodeResource(getResources(), R.drawable.water_mark_bar);
            canvas.drawBitmap(stamp, 0, height - stamp.getHeight(), origPaint);

            // Labels are drawn in one font and colour at 35 px, then the values in a second font
            // in gold, each to the right of its label.
            origPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
            Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "fonts/FontTypeFace1.ttf");
            origPaint.setColor(ContextCompat.getColor(getContext(), R.color.progressbar_color));
            origPaint.setTextSize(35);
            origPaint.setTypeface(tf);
            canvas.drawText("Size: ", 10, height - 60, origPaint);
            canvas.drawText("Rotating: ", 10, height - 15, origPaint);
            canvas.drawText("Time: ", 420, height - 35, origPaint);
            tf = Typeface.createFromAsset(getContext().getAssets(), "fonts/FontTypeFace3.ttf");
            origPaint.setColor(ContextCompat.getColor(getContext(), R.color.colorGold));
            origPaint.setTypeface(tf);
            origPaint.setTextSize(35);
            canvas.drawText(String.valueOf(pieceCount) + " Pieces", 95, height - 60, origPaint);
            canvas.drawText(rotationEnabled ? "YES" : "NO", 165, height - 15, origPaint);
            canvas.drawText(timeText, 510, height - 35, origPaint);
        } catch (Exception ex) {
            AppUtils.logException(ex);
        }
        return result;
    }


    /**
     * Decides which layout initViews inflates: Android 8.0 (API 26) or newer, memory not low, and
     * the allowSpinnerView setting, which defaults to false. Any exception yields false.
     */
    private boolean isSpinnerAllowed() {
        try {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                    !AppUtils.isLowMemory() &&
                    SettingManager.getInstance(getContext()).getBoolean("allowSpinnerView", false);
        } catch (Exception ex) {
            AppUtils.logException(ex);
        }
        return false;
    }

    /**
     * Same checks as isSpinnerAllowed but reading allowSunRayAnimation, which defaults to true.
     */
    final boolean isSunRayAllowed() {
        try {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                    !AppUtils.isLowMemory() &&
                    SettingManager.getInstance(getContext()).getBoolean("allowSunRayAnimation", true);
        } catch (Exception ex) {
            AppUtils.logException(ex);
        }
        return false;
    }

    private void noOp() {
    }

    /**
     * Builds the save dialog once and reuses it, configuring it again on each show. Negative
     * dismisses; Neutral saves the photo and any other tag saves the puzzle image. The dialog
     * closes and saving starts only when the storage permission request reports it is granted.
     */
    private void showSaveDialog() {
        if (saving == false) {
            if (saveDialog == null) {
                saveDialog = new ConfirmationDialog(getContext(), false, new ConfirmationDialog.ConfirmationListener() {
                    @Override
                    public void onDismissed() {
                    }

                    @Override
                    public void onResponse(String tag) {
                        if (saveDialog != null) {
                            if (tag.equalsIgnoreCase("Negative")) {
                                saveDialog.dismiss();
                                return;
                            }
                            final boolean photo = tag.equalsIgnoreCase("Neutral");

                            if (PermissionHelper.requestWriteStoragePermission(getContext(), 12345)) {
                                saveDialog.dismiss();
                                // The file name is the current time in day_month_year
                                // hour_minute_second form plus a suffix for photo or puzzle.
                                String today = new SimpleDateFormat("dd_MM_yy HH_mm_ss").format(new Date());
                                String postFix = photo ? "_Photo.jpg" : "_Puzzle.jpg";
                                final String puzzleName = today + postFix;
                                SettingManager.getInstance(getContext()).putSetting("last_puzzle_save_time", String.valueOf(new Date().getTime()));
                                // Saves without the info bar. The callback caches the returned Uri
                                // so a second save of the same kind reuses it; a null result shows
                                // the unable_to_save message.
                                saveBitmapToGallery(false, photo ? savedBitmapUri : savedPhotoUri, puzzleName, photo, new ResultCallback() {
                                    @Override
                                    public void onResult(Object result) {
                                        int resId = R.string.unable_to_save;
                                        if (result != null && result instanceof Uri) {
                                            if (photo) {
                                                savedBitmapUri = (Uri) result;
                                            } else {
                                                savedPhotoUri = (Uri) result;
                                            }
                                            resId = R.string.successfully_saved;
                                        }
                                        showToastRes(resId);
                                        logAnalytics("common_menu", "save_score");
                                    }
                                });
                            }
                        }
                    }
                });
            }
            saveDialog.configure(R.string.save_to_gallery, R.drawable.ic_save_white_48dp, R.string.would_you_like_to_save_puzzle,
                    R.string.save_puzzle, R.drawable.ic_four_puzzle_pieces_alt_white_48dp, -1, -1,
                    R.string.save_Photo, R.drawable.ic_crop_original_white_48dp);

            saveDialog.usePositiveDefaultStyle();
            saveDialog.show();
        }
    }

    /**
     * Saves a rendered copy to the gallery. When a cached Uri and a callback are both given, the
     * callback gets the Uri at once. Otherwise a worker thread renders and saves, and the callback
     * runs on that worker thread with the new Uri, or with null when no bitmap could be loaded or
     * a step failed.
     */
    private void saveBitmapToGallery(final boolean withInfoBar, final Uri savedUri, final String puzzleName, final boolean puzzlePhoto,
                                     final ResultCallback result) {
        try {
            if (savedUri == null || result == null) {
                saving = true;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // A photo save ignores the in-memory puzzle bitmap and loads the
                            // picture from puzzlePath at a size AppUtils computes for a 1070 by
                            // 720 target; a puzzle save uses the bitmap and falls back to the same
                            // load.
                            Bitmap bitmap = puzzlePhoto ? null : puzzleBitmap;
                            if (bitmap == null && AppUtils.assetExists(getContext(), puzzlePath)) {
                                try {
                                    int[] size = AppUtils.getSampledSize(getContext(), puzzlePath, 1070, 720);
                                    bitmap = AppUtils.loadBitmap(getContext(), puzzlePath, size[0], Bitmap.Config.ARGB_8888);
                                } catch (Exception ex) {
                                    AppUtils.logException(ex);
                                }
                            }
                            Uri savedUri = null;
                            if (bitmap != null) {
                                Bitmap scaledBitmap = null;
                                if (withInfoBar) {
                                    scaledBitmap = createInfoBitmap(bitmap, 1070, 720, pieceCount, rotationEnabled, durationLabel.getText().toString());
                                } else {
                                    scaledBitmap = createScaledWatermarkedBitmap(bitmap, 1070, 720);
                                }
                                // The rendered copy is recycled after saving, while the source is
                                // left alone since it may be the puzzle bitmap still in use. If
                                // rendering failed, the source is saved unchanged.
                                if (scaledBitmap != null) {
                                    savedUri = AppUtils.saveBitmapToGallery(getContext(), scaledBitmap, puzzleName);
                                    scaledBitmap.recycle();
                                } else {
                                    savedUri = AppUtils.saveBitmapToGallery(getContext(), bitmap, puzzleName);
                                }
                            }
                            result.onResult(savedUri);
                        } catch (Exception ex) {
                            AppUtils.logException(ex);
                            if (result != null) {
                                result.onResult(null);
                            }
                        }
                        // Cleared only after the callback has run, so the dialogs stay blocked
                        // through it.
                        saving = false;
                    }
                }).start();
            } else {
                result.onResult(savedUri);
            }
        } catch (Exception ex) {
            AppUtils.logException(ex);
            if (result != null) {
                result.onResult(null);
            }
        }
    }

    /**
     * Builds the share dialog once and reuses it. Positive shares the watermarked puzzle, Negative
     * the version with the info bar, and any other tag, such as the close button, just dismisses.
     * A null Uri is passed so each share renders and saves a fresh image.
     */
    private void showShareDialog() {
        if (saving == false) {
            if (shareDialog == null) {
                shareDialog = new ConfirmationDialog(getContext(), false, new ConfirmationDialog.ConfirmationListener() {
                    @Override
                    public void onDismissed() {
                    }

                    @Override
                    public void onResponse(String tag) {
                        if (shareDialog != null) {
                            if (tag.equalsIgnoreCase("Positive") == false &&
                                    tag.equalsIgnoreCase("Negative") == false) {
                                shareDialog.dismiss();
                                return;
                            }
                            if (PermissionHelper.requestWriteStoragePermission(getContext(), 12345)) {
                                shareDialog.dismiss();

                                final boolean withInfoBar = tag.equalsIgnoreCase("Negative");
                                String today = new SimpleDateFormat("dd_MM_yy HH_mm_ss").format(new Date());
                                final String puzzleName = today + ".jpg";
                                saveBitmapToGallery(withInfoBar, null, puzzleName, false, new ResultCallback() {
                                    @Override
                                    public void onResult(Object result) {
                                        if (result != null && result instanceof Uri) {
                                            Uri uri = (Uri) result;
                                            String shareLink = "";
                                            // With a pending score id, the link carries a salted
                                            // hash of the id as q and the id as pid; if there is
                                            // no id or the hash is empty, the plain share link is
                                            // used.
                                            if (pendingScoreId != null && pendingScoreId.length() > 0) {
                                                shareLink = AppUtils.hashWithSalt("requestPostBodyHash", pendingScoreId);
                                                if (shareLink != null && shareLink.length() > 0) {
                                                    shareLink = getResources().getString(R.string.app_score_share_link_no_hash) + "?q=" + shareLink + "&pid=" + pendingScoreId;
                                                } else {
                                                    shareLink = "";
                                                }
                                            }
                                            if (shareLink.length() == 0) {
                                                shareLink = getResources().getString(R.string.app_score_share_link);
                                            }
                                            shareScore(uri, shareLink);
                                        } else {
                                            if (withInfoBar) {
                                                showToastRes(R.string.unable_to_save_puzzle_score);
                                            } else {
                                                showToastRes(R.string.unable_to_save);
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    }
                });
            }
            shareDialog.configure(R.string.share, R.drawable.ic_share_white_48dp, R.string.would_you_like_to_share_puzzle,
                    R.string.share_puzzle, R.drawable.ic_share_gold_48dp, R.string.share_puzzle_score, R.drawable.ic_insert_chart_white_48dp, -1, -1);
            shareDialog.setCloseVisible(true);
            shareDialog.show();
        }
    }

    /**
     * Stamps the share times, the first of which ends the share-score hint, and opens the system
     * share sheet with the link as text and the saved JPEG as a stream the receiving app is
     * allowed to read. A failure to start the activity is logged.
     */
    private void shareScore(Uri uri, String shareLink) {
        SettingManager.getInstance(getContext()).putSetting("last_score_share_time", String.valueOf(new Date().getTime()));
        SettingManager.getInstance(getContext()).putSetting("LastSharedTime", String.valueOf(new Date().getTime()));
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareLink);
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        shareIntent.setType("image/jpeg");
        try {
            getContext().startActivity(shareIntent);
            logAnalytics("common_menu", "share_score_open");
        } catch (Exception ex) {
            AppUtils.logException(ex);
        }
    }

    /**
     * Grants the bonus coins at once and logs whether the video finished, then hides the content
     * without animation and, 100 ms later, updates the lifetime counters, leaves only the plain
     * collect button and shows the bonus collection view. The watched counter and the videoWatched
     * field rise on both the watched and the error path; the argument only changes the logged
     * action and what showBonusRewards is told.
     */
    final void awardBonusCoins(final int bonusReward, final int coins, final int stars, final boolean videoWatched) {
        try {
            AppUtils.logDebug("PuzzleCompletionFullScreenView", "awardCoinsForWatchingBonusVideo");
            gameProgress.addCoins(bonusReward);

            Bundle params = new Bundle();
            String pricePoint = String.valueOf(bonusReward);
            params.putString("bonus_item_price", pricePoint);
            params.putString("action", "on_bonus_Video_watched");
            params.putBoolean("hasError", !videoWatched);
            AppUtils.logAnalyticsEvent(getContext(), "puzzle_completion_bonus", params);

            if (!videoWatched) {
                logAnalytics("rewarded_video_stats", "gameEndRVideo_has_error");
            } else {
                logAnalytics("rewarded_video_stats", "gameEndRVideo_watched");
            }

            // The quick hide does not call onClose; dismissing the bonus collection view does that
            // later.
            hideContentDialog(false);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    int gameEndRVideoWatched = SettingManager.getInstance(getContext()).getInt("totalGameEndRVideoWatched", 0);
                    SettingManager.getInstance(getContext()).putSetting("totalGameEndRVideoWatched", String.valueOf(gameEndRVideoWatched + 1));

                    int appUsageCounter = SettingManager.getInstance(getContext()).getInt("appUsageCounter", 0);
                    SettingManager.getInstance(getContext()).putSetting("lastGameEndRVideoWatched", String.valueOf(appUsageCounter));
                    videoBonusHolder.setVisibility(GONE);
                    videoExtraBonusHolder.setVisibility(GONE);
                    collectPlusPlayVideoButton.setVisibility(GONE);
                    if (spinnerView != null) {
                        spinnerView.setVisibility(GONE);
                    }
                    collectOnlyButton.setVisibility(GONE);
                    collectNoVidButton.setVisibility(VISIBLE);
                    videoRunning = false;
                    PuzzleCompletionFullScreenView.this.videoWatched = true;
                    PuzzleCompletionFullScreenView.this.bonusReward = bonusReward;
                    showBonusRewards(bonusReward, coins, stars, videoWatched);

                }
            }, 100);

        } catch (Exception ex) {
            AppUtils.logException(ex);
        }
    }

    /**
     * Example: 3725 seconds gives hours 1, minutes 62 - 60 = 2 and seconds 3725 - 3720 = 5, so
     * 01:02:05. Hours are not wrapped, so 100 hours prints as 100.
     */
    private String formatDuration(long seconds) {
        // The input is in seconds. It is multiplied up only to use the millisecond TimeUnit
        // conversions.
        long milliseconds = seconds * 1000;
        return String.format("%02d:%02d:%02d",
                TimeUnit.MILLISECONDS.toHours(milliseconds),
                TimeUnit.MILLISECONDS.toMinutes(milliseconds) -
                        TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(milliseconds)),
                TimeUnit.MILLISECONDS.toSeconds(milliseconds) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(milliseconds)));
    }

    private boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Fills and shows the result content. It acts only while the view is GONE, so a second call
     * during a showing does nothing. It stores the puzzle data used by save and share, resets the
     * video flags, decides the extra incentive, then either stages the video bonus offer or shows
     * only the plain collect button.
     */
    private void showContentDialog(boolean showVideoHint, final String pendingScoreId, final String puzzlePath,
                                   final Bitmap puzzleBitmap, final int coins, final int stars, long duration, int pieces, boolean rotationEnabled) {
        if (getVisibility() == GONE) {
            AppUtils.logDebug("PuzzleCompletionFullScreenView", "doShowContentDialog");
            logCompletionEvent(true, "show");

            if (contentListener != null) {
                contentListener.onShow();
            }
            playSound(0L, "dialog_open");

            this.pendingScoreId = pendingScoreId;
            this.puzzlePath = puzzlePath;
            this.puzzleBitmap = puzzleBitmap;
            this.pieceCount = pieces;
            this.rotationEnabled = rotationEnabled;
            this.elapsedSeconds = duration;

            videoRunning = false;
            videoReady = false;
            videoWatched = false;

            usageSent = false;
            // Must be decided before the bonus amount, which RewardCalculator derives from it.
            extraIncentive = getExtraIncentiveRewardAvailability();

            // A zero or negative count hides its holder.
            if (coins > 0) {
                coinRewardHolder.setVisibility(View.VISIBLE);
                coinsLabel.setText(String.valueOf(coins));
                coinsLabel.startShimmer(3, 750, 50, ContextCompat.getColor(getContext(), R.color.colorShimmer));
            } else {
                coinRewardHolder.setVisibility(View.GONE);
            }

            if (stars > 0) {
                starRewardHolder.setVisibility(View.VISIBLE);
                starsLabel.setText(String.valueOf(stars));
                starsLabel.startShimmer(3, 750, 50, ContextCompat.getColor(getContext(), R.color.colorShimmer));
            } else {
                starRewardHolder.setVisibility(View.GONE);
            }
            rewardLabel.stopShimmer();
            rewardLabel.startShimmer(3, 750, 50, ContextCompat.getColor(getContext(), R.color.colorShimmer));

            durationLabel.setText(formatDuration(duration));

            // An active booster is shown once: the setting is set back to false as soon as it is
            // read as true.
            boolean hasActiveBooster = SettingManager.getInstance(getContext()).getBoolean("hasActiveRewardBooster", false);
            if (hasActiveBooster) {
                scoreBoosterLeftButton.setVisibility(View.VISIBLE);
                scoreBoosterLeftButton.startImageAnimation();
                scoreBoosterRightButton.setVisibility(View.VISIBLE);
                scoreBoosterRightButton.startImageAnimation();
                SettingManager.getInstance(getContext()).putSetting("hasActiveRewardBooster", String.valueOf(false));
            } else {
                scoreBoosterLeftButton.setVisibility(View.GONE);
                scoreBoosterLeftButton.stopImageAnimation();
                scoreBoosterRightButton.setVisibility(View.GONE);
                scoreBoosterRightButton.stopImageAnimation();
            }
            playSound(75L, "puzzle_game_completed");

            //remove menu since we will slide it in later.
            menuHolder.setVisibility(INVISIBLE);
            setVisibility(VISIBLE);
            contentHolder.setVisibility(View.VISIBLE);

            // The previous listener is removed so only this showing's listener, carrying its
            // coins, stars, booster and hint flag, runs when the entrance ends.
            mainAnimator.removeAllListeners();
            mainAnimator.addListener(new PuzzleCompletionFullScreenView$RewardAnimatorListener(this, coins, stars, hasActiveBooster, showVideoHint));
            mainAnimator.start();

            // The offer runs on a timeline of handler posts: at 75 ms the spinner or a bonus panel
            // appears, at 1500 ms the spinner starts or the collect-plus button shimmers and
            // shakes, at 3000 ms a second nudge, and at 4500 ms a last shake, with flares for the
            // extra offer. The placeholder XX in the texts becomes the bonus amount.
            if (adManager.canShowRewarded()) {
                final Animation videoBonusAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.game_video_bonus_anim);
                final Animation animationShake = AnimationUtils.loadAnimation(getContext(), R.anim.single_shake_anim);
                final int bonusReward = RewardCalculator.getVideoBonusCoins(coins, extraIncentive);

                String rewardText = getResources().getString(R.string.earn_bonus_coins);
                String collectPlusText = getResources().getString(R.string.collect_plus_xx).replace("XX", String.valueOf(bonusReward));
                String collectOnlyText = getResources().getString(R.string.collect_reward);

                rewardText = rewardText.replace("XX", String.valueOf(bonusReward));
                videoBonusCoinLabel.setText(rewardText);
                videoExtraBonusCoinLabel.setText(rewardText);
                // All three video entry points share the one bonusReward captured here and log
                // which button was used, from rBtn1 to rBtn3.
                playVideoBonusButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        logCompletionEvent(true, "rBtn1");
                        playBonusVideo(bonusReward, coins, stars);
                    }
                });

                collectPlusPlayVideoButton.setText(collectPlusText);
                collectOnlyButton.setText(collectOnlyText);

                collectPlusPlayVideoButton.setVisibility(VISIBLE);
                collectOnlyButton.setVisibility(VISIBLE);
                collectNoVidButton.setVisibility(GONE);


                playVideoExtraBonusButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        logCompletionEvent(true, "rBtn2");
                        playBonusVideo(bonusReward, coins, stars);
                    }
                });

                collectPlusPlayVideoButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        logCompletionEvent(true, "rBtn3");
                        // With the spinner, the button starts a spin if none is running, instead
                        // of playing a video.
                        if (isSpinnerViewEnabled()) {
                            if (!spinnerView.isSpinning()) {
                                spinnerView.startSpin();
                            }
                        } else {
                            playBonusVideo(bonusReward, coins, stars);
                        }
                    }
                });

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isSpinnerViewEnabled()) {
                            spinnerView.setVisibility(VISIBLE);
                            spinnerView.setDefaultReward(bonusReward);
                        } else {
                            if (extraIncentive) {
                                videoExtraBonusHolder.setVisibility(VISIBLE);
                                videoExtraBonusHolder.startAnimation(videoBonusAnimation);
                                videoExtraBonusCoinLabel.startShimmer(3, 750, 50, ContextCompat.getColor(getContext(), R.color.colorShimmer));
                            } else {
                                videoBonusHolder.setVisibility(VISIBLE);
                                videoBonusHolder.startAnimation(videoBonusAnimation);
                                videoBonusCoinLabel.startShimmer(3, 750, 50, ContextCompat.getColor(getContext(), R.color.colorShimmer));

                            }
                        }
                    }
                }, 75L);

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isSpinnerViewEnabled()) {
                            startSpinner(coins, stars);
                        } else {
                            if (collectPlusPlayVideoButton.getVisibility() == VISIBLE) {
                                collectPlusPlayVideoButton.playLoadingEffect(1, 1200, 200, ContextCompat.getColor(getContext(), R.color.colorShimmer), false, true, true);
                                collectPlusPlayVideoButton.playAnimation(R.anim.single_shake_anim);
                            }
                        }
                    }
                }, 1500L);


                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isSpinnerViewEnabled()) {
                            collectPlusPlayVideoButton.playLoadingEffect(1, 1200, 200, ContextCompat.getColor(getContext(), R.color.colorShimmer), false, true, true);
                            collectPlusPlayVideoButton.playAnimation(R.anim.single_shake_anim);
                        } else {
                            if (extraIncentive) {
                                videoExtraBonusHolder.startAnimation(animationShake);
                                videoExtraBonusCoinLabel.startShimmer(2, 750, 50, ContextCompat.getColor(getContext(), R.color.colorShimmer));

                            } else {
                                videoBonusHolder.startAnimation(animationShake);
                                videoBonusCoinLabel.startShimmer(2, 750, 50, ContextCompat.getColor(getContext(), R.color.colorShimmer));
                            }
                        }
                    }
                }, 3000L);

                // Returns early with the spinner, whose last nudge came at 3000 ms.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isSpinnerViewEnabled()) {
                            return;
                        }
                        if (extraIncentive) {
                            videoExtraBonusHolder.startAnimation(animationShake);
                            videoExtraBonusCoinLabel.startShimmer(2, 750, 50, ContextCompat.getColor(getContext(), R.color.colorShimmer));

                            playRewardFlares(videoExtraBonusHolder, 1, R.drawable.ic_gift_box_corlor_48dp);
                            playSound(50L, "arc_menu_visibility_changed");


                        } else {
                            videoBonusHolder.startAnimation(animationShake);
                            videoBonusCoinLabel.startShimmer(2, 750, 50, ContextCompat.getColor(getContext(), R.color.colorShimmer));

                        }
                    }
                }, 4500L);

                // Logs the offer with its price point before the flags are set.
                Bundle params = new Bundle();
                String pricePoint = String.valueOf(bonusReward);
                params.putString("bonus_item_price", pricePoint);
                params.putString("action", "on_bonus_Video_ready");
                AppUtils.logAnalyticsEvent(getContext(), "puzzle_completion_bonus", params);

                logAnalytics("rewarded_video_stats", "gameEndRVideo_ready");

                videoReady = true;
                videoWatched = false;
                this.bonusReward = bonusReward;

                // Counts this offer in the lifetime availability total that
                // getExtraIncentiveRewardAvailability and buildGameEndVideoGroup divide by.
                int gameEndRVideoAvailability = SettingManager.getInstance(getContext()).getInt("totalGameEndRVideoAvailability", 0);
                SettingManager.getInstance(getContext()).putSetting("totalGameEndRVideoAvailability", String.valueOf(gameEndRVideoAvailability + 1));

            } else {

                // No video: only the plain collect button is left.
                String collectOnlyText = getResources().getString(R.string.collect_reward);
                collectOnlyButton.setText(collectOnlyText);
                videoBonusHolder.setVisibility(GONE);
                videoExtraBonusHolder.setVisibility(GONE);
                if (spinnerView != null) {
                    spinnerView.setVisibility(GONE);
                }
                collectPlusPlayVideoButton.setVisibility(GONE);
                collectOnlyButton.setVisibility(GONE);
                collectNoVidButton.setVisibility(VISIBLE);
            }
        }
    }

    /**
     * Builds both animator sets once; later showings restart them.
     */
    private void setupAnimations(long duration) {
        mainAnimator = new AnimatorSet();
        ObjectAnimator scaleX = ObjectAnimator
                .ofFloat(PuzzleCompletionFullScreenView.this, "scaleX", 0.4f, 0.7f, 1.0f)
                .setDuration(duration);
        ObjectAnimator scaleY = ObjectAnimator
                .ofFloat(PuzzleCompletionFullScreenView.this, "scaleY", 0.4f, 0.7f, 1.0f)
                .setDuration(duration);
        ObjectAnimator rotation = ObjectAnimator
                .ofFloat(PuzzleCompletionFullScreenView.this, "rotation", 20f, 0f)
                .setDuration(duration);
        // The drop starts 300 dp above the resting place.
        ObjectAnimator translateY = ObjectAnimator
                .ofFloat(PuzzleCompletionFullScreenView.this, "translationY", AppUtils.dpToPx(getContext(), 300) * -1, 0f)
                .setDuration(duration);

        // ObjectAnimator treats every number as a translationX value spaced evenly in time: 16
        // values give 15 steps of 25 ms over 375 ms, swinging between near 0 and -25 or 25 pixels
        // before settling at 0.
        ObjectAnimator translateX = ObjectAnimator
                .ofFloat(PuzzleCompletionFullScreenView.this, "translationX", 0f, 0.1f,
                        -25f, 0.26f, 25f, 0.42f, -25f, 0.58f, 25f, 0.74f, -25f, 0.9f, 1f, 0)
                .setDuration((3 * duration) / 2);

        ObjectAnimator alpha = ObjectAnimator
                .ofFloat(PuzzleCompletionFullScreenView.this, "alpha", 0f, 1f)
                .setDuration((3 * duration) / 2);
        mainAnimator.playTogether(scaleX, scaleY, rotation, translateY, translateX, alpha);

        hideAnimator = new AnimatorSet();
        translateY = ObjectAnimator
                .ofFloat(contentHolder, "translationY", 0f, AppUtils.dpToPx(getContext(), 300) * -1)
                .setDuration(duration);
        alpha = ObjectAnimator
                .ofFloat(contentHolder, "alpha", 1f, 0f)
                .setDuration((3 * duration) / 2);
        hideAnimator.playTogether(translateY, alpha);
    }

    /**
     * Buckets the lifetime watch rate for analytics in steps of ten percent, with 70 and above as
     * one bucket. Fewer than 5 app uses or 5 offers gives the NA bucket. For example 7 watched of
     * 20 offered is 35 percent and falls in 30-40.
     */
    private String buildGameEndVideoGroup(int appUsageCounter, int gameEndRVideoWatched, int gameEndRVideoAvailability) {
        String group = "GERVIT_" + "NA";
        if (appUsageCounter < 5 || gameEndRVideoAvailability < 5) {
            return group;
        }
        try {
            int percent = (gameEndRVideoWatched * 100) / gameEndRVideoAvailability;
            if (percent >= 70) {
                group = "GERVIT_" + "70-100";
            } else if (percent >= 60) {
                group = "GERVIT_" + "60-70";
            } else if (percent >= 50) {
                group = "GERVIT_" + "50-60";
            } else if (percent >= 40) {
                group = "GERVIT_" + "40-50";
            } else if (percent >= 30) {
                group = "GERVIT_" + "30-40";
            } else if (percent >= 20) {
                group = "GERVIT_" + "20-30";
            } else if (percent >= 10) {
                group = "GERVIT_" + "10-20";
            } else {
                group = "GERVIT_" + "0-10";
            }
        } catch (Exception ex) {
            AppUtils.logException(ex);
        }
        return group;
    }

    /**
     * Flies coins plus bonus and the stars using the screen rectangles of the bonus collection
     * view's coin and star images, then dismisses that view and calls onClose. Nothing happens if
     * either view was released by reset.
     */
    private void playRewardFlyAnimation(final int bonus, final int coins, final int stars) {
        if (rewardAnimation != null && bonusRewardCollection != null) {
            Rect startRegion = new Rect();
            Rect endRegion = new Rect();

            bonusRewardCollection.coinsImage.getGlobalVisibleRect(startRegion);
            bonusRewardCollection.starsImage.getGlobalVisibleRect(endRegion);
            rewardAnimation.playAnimation(startRegion, coins + bonus, endRegion, stars, true, new ResultCallback() {
                @Override
                public void onResult(Object result) {
                    if (bonusRewardCollection != null) {
                        bonusRewardCollection.dismiss(true, new ResultCallback() {
                            @Override
                            public void onResult(Object result) {
                                if (contentListener != null) {
                                    contentListener.onClose();
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * True only when a spinner layout was inflated, memory is not low and the isSpinnerViewEnabled
     * setting is on. A low-memory or settings answer is cached; a missing spinnerView returns
     * false without caching.
     */
    private boolean isSpinnerViewEnabled() {
        try {
            if (spinnerEnabledCache != null) {
                return spinnerEnabledCache;
            }
            if (spinnerView != null) {
                if (AppUtils.isLowMemory()) {
                    spinnerEnabledCache = false;
                    return spinnerEnabledCache;
                }
                return spinnerEnabledCache = SettingManager.getInstance(getContext()).getBoolean("isSpinnerViewEnabled", false);
            }
        } catch (Exception ex) {
            AppUtils.logException(ex);
        }
        return false;
    }

    /**
     * Forwards the action only while attached to a MenuActionListener host; otherwise the tap does
     * nothing.
     */
    private void reportButtonAction(MenuAction menuAction, boolean leaveMedia) {
        if (callback != null) {
            if (leaveMedia == false) {
                playSound(50L, "button_click");
            }
            callback.onMenuAction(menuAction);
        }
    }

    /**
     * Emits three particle bursts from the view, sized by reward. Flare time is 950 ms, rising to
     * 1150, 1300 and 1450 ms above 20, 50 and 100. Reward is then capped at 100, the gold-flare
     * burst at three times that up to 220, and the white burst at a quarter of the gold. For
     * example reward 60 gives 1300 ms, 60 image particles, 180 gold and 45 white; the call here
     * with 1 gives 3 gold and 0 white.
     */
    final void playRewardFlares(View view, int reward, int imageId) {
        long flareTime = 950L;
        if (reward > 100) {
            flareTime = 1450L;
        } else if (reward > 50) {
            flareTime = 1300L;
        } else if (reward > 20) {
            flareTime = 1150L;
        }

        if (reward > 100) {
            reward = 100;
        }

        int superBoost = reward * 3;
        if (superBoost > 220) {
            superBoost = 220;
        }
        int starBoost = superBoost / 4;

        // The emitters need the Context to be an Activity.
        ParticleEmitter superEmitter = new ParticleEmitter((Activity) getContext(), superBoost, R.drawable.ic_four_flare_gold_48dp, flareTime);
        superEmitter.setScaleRange(0.6f, 1.2f);
        superEmitter.setSpeedRange(0.1f, 0.25f);
        superEmitter.setRotationRange(90, 180);
        superEmitter.setDuration(175L, new AccelerateInterpolator());
        superEmitter.emitFrom(view, superBoost);

        ParticleEmitter goldEmitter = new ParticleEmitter((Activity) getContext(), reward, imageId, flareTime - 100L);
        goldEmitter.setScaleRange(0.3f, 0.7f);
        goldEmitter.setSpeedRange(0.1f, 0.25f);
        goldEmitter.setRotationRange(45, 135);
        goldEmitter.setDuration(200L, new AccelerateInterpolator());
        goldEmitter.emitFrom(view, reward);

        ParticleEmitter whiteEmitter = new ParticleEmitter((Activity) getContext(), starBoost, R.drawable.ic_one_flare_white_48dp, flareTime - 50);
        whiteEmitter.setScaleRange(0.5f, 1f);
        whiteEmitter.setSpeedRange(0.1f, 0.25f);
        whiteEmitter.setRotationRange(90, 180);
        whiteEmitter.setDuration(175L, new AccelerateInterpolator());
        whiteEmitter.emitFrom(view, starBoost);
    }


    /**
     * Hides the content only if it is visible. The animated path reports video usage, plays a
     * sound and runs the hide animation, whose end marks the view hidden and calls onClose. The
     * quick path hides at once and calls nothing.
     */
    private void hideContentDialog(final boolean animate) {
        if (contentHolder.getVisibility() == VISIBLE) {
            if (animate) {
                sendVideoUsage("content_dialog_hide");
                playSound(25L, "dialog_close");
                contentHolder.setBackground(null);
                hideAnimator.removeAllListeners();
                hideAnimator.start();
                // The listener is added after start and still receives the end, which arrives
                // later because the set has a duration.
                hideAnimator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        hidden = true;
                        contentHolder.setVisibility(GONE);
                        if (contentListener != null) {
                            contentListener.onClose();
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });

            } else {
                hidden = true;
                contentHolder.setBackground(null);
                contentHolder.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Runs for the collect buttons. The click listeners are cleared first so a second tap cannot
     * start another fly; the reward animation uses the screen rectangles of the coin and star
     * images, then the content hides with animation. Nothing happens once the content is hidden or
     * the animation view was released.
     */
    final void playRewardAndHide(final int coins, final int stars) {
        if (rewardAnimation != null && contentHolder.getVisibility() == VISIBLE) {
            clearClickListeners();
            Rect startRegion = new Rect();
            Rect endRegion = new Rect();

            coinsImage.getGlobalVisibleRect(startRegion);
            starsImage.getGlobalVisibleRect(endRegion);
            rewardAnimation.playAnimation(startRegion, coins, endRegion, stars, true, new ResultCallback() {
                @Override
                public void onResult(Object result) {
                    hideContentDialog(true);
                }
            });
        }
    }

    /**
     * Removes the listeners of the collect and video buttons; the menu buttons keep theirs.
     */
    private void clearClickListeners() {
        if (collectOnlyButton != null) {
            collectOnlyButton.setOnClickListener(null);
        }

        if (collectPlusPlayVideoButton != null) {
            collectPlusPlayVideoButton.setOnClickListener(null);
        }

        if (collectNoVidButton != null) {
            collectNoVidButton.setOnClickListener(null);
        }

        if (playVideoBonusButton != null) {
            playVideoBonusButton.setOnClickListener(null);
        }

        if (playVideoExtraBonusButton != null) {
            playVideoExtraBonusButton.setOnClickListener(null);
        }
        if (collectPlusPlayVideoButton != null) {
            collectPlusPlayVideoButton.setOnClickListener(null);
        }

    }
}
