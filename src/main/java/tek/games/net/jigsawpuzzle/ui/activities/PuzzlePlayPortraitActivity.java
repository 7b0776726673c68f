/*
 * Runs one jigsaw game in a portrait layout. onCreate shows a loading screen, and 300 ms later
 * buildUI reads the launch extras and sizes the board and content rectangles. It then wires the
 * board, the piece tray, the zoom layout and the tool buttons, and builds the pieces on a worker
 * thread that posts its result back to the UI thread. Pieces come from a fresh cut or from a saved
 * state, which is repaired when its counts disagree; progress is saved on pause and on board save
 * requests by background threads that run one after another. Board callbacks drive hints,
 * tutorials, the edge and visible-area tray filters, and the completion flow with rewards, next
 * puzzles and ads. Shared flags such as isLoading, puzzleCompleted and the pending-check flags
 * gate work across callbacks, and onDestroy checks saved progress before it releases the
 * components it holds.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import menuitems.MenuAction;
import menuitems.MenuActionListener;

import ads.AdManager;
import ads.PersonalizedAdsConsentManager;

import audio.SoundManager;

import app.catalog.CatalogItem;
import app.catalog.PuzzleListDatabase;

import com.google.firebase.perf.metrics.Trace;

import app.config.AppUtils;
import app.config.PreBuildAssetHelper;
import app.config.SettingManager;

import dialogs.ConfirmationDialog;
import dialogs.GhostImageDialog;
import dialogs.MusicPicker;
import dialogs.PanLockDialog;
import dialogs.PieceLocationHintDialog;
import dialogs.PreviewImageSizeDialog;
import dialogs.ThemePicker;

import app.menu.HomeMenuFragment;

import org.json.JSONArray;
import org.json.JSONObject;

import perf.PerformanceTracer;

import puzzle.piece.JigsawPiece;
import puzzle.piece.SanityChecker;

import java.util.ArrayList;
import java.util.Date;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.puzzleEngine.NextPuzzleToPlayView;
import tek.games.net.jigsawpuzzle.puzzleEngine.PuzzleBoardView;
import tek.games.net.jigsawpuzzle.puzzleEngine.PuzzleCompletionFullScreenView;
import tek.games.net.jigsawpuzzle.puzzleEngine.PuzzlePieceInventory;
import tek.games.net.jigsawpuzzle.puzzleEngine.PuzzlePreviewWindow;
import tek.games.net.jigsawpuzzle.puzzleEngine.PuzzleTutorialView;
import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;
import tek.games.net.jigsawpuzzle.ui.components.DragContainer;
import tek.games.net.jigsawpuzzle.ui.components.InventoryTouchListener;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;
import tek.games.net.jigsawpuzzle.ui.components.LoadingView;
import tek.games.net.jigsawpuzzle.ui.components.PieceAdapter;
import tek.games.net.jigsawpuzzle.ui.components.PieceViewHolder;
import tek.games.net.jigsawpuzzle.ui.components.ResultCallback;
import tek.games.net.jigsawpuzzle.ui.components.SpeechBubbleView;
import tek.games.net.jigsawpuzzle.ui.components.BackgroundOption;
import tek.games.net.jigsawpuzzle.ui.components.AdPosition;
import tek.games.net.jigsawpuzzle.ui.components.ZoomableLayout;
import tek.games.net.jigsawpuzzle.ui.components.zoomable.ZoomLayout;

public class PuzzlePlayPortraitActivity extends PuzzlePlayBase implements MenuActionListener {
    private static final String TAG = "PuzzlePlayPortraitActivity";
    /**
     * A Handler built with no looper binds to the thread that constructs the activity, so the
     * build delay, tutorials, delayed checks and navigation all run on the UI thread; onDestroy
     * removes all pending callbacks and messages.
     */
    private final Handler handler = new Handler();
    private AdManager adManager;
    /**
     * True from showLoading until hideLoading or onDestroy. The build worker checks it between
     * heavy steps and quits without calling back once it turns false, and back presses and save
     * requests are ignored while it is true.
     */
    private boolean isLoading = false; // Are we currently setting up puzzle for display?
    private FrameLayout pnlMainContainer;
    private DragContainer dragContainer;
    private ZoomLayout zoomLayout;
    private PuzzleBoardView puzzleBoardView;
    private PuzzlePieceInventory pieceInventory;
    private RelativeLayout pnlInventoryWholeHolder;
    private CompositeButton btnEdgeFilter, btnOptionsMenu, btnFocus, btnPanLock, btnGhostImage, btnPreviewImage, btnSweepTool;
    private PuzzlePreviewWindow previewWindow;
    private LoadingView loadingView;
    /**
     * Set by showCompletion. Once true, no further saves are made, the end-of-game check deletes
     * leftover progress instead of verifying it, and onSaveInstanceState records it so a recreated
     * activity goes home instead of rebuilding.
     */
    private boolean puzzleCompleted = false; // flag for final state of the puzzle
    private RelativeLayout pnlCompletionViewHolder, adViewBannerHolder, adViewNativeHolder;
    private NextPuzzleToPlayView nextPuzzleToPlayView;
    private FrameLayout pnlCustomToastHolder;
    private LabelView lblToastMessage;
    private PuzzleTutorialView tutorialView;
    private SpeechBubbleView speechBubbleView;
    private RelativeLayout pnlImageInformation, pnlImageInformationAlt;
    private LabelView txtImageDesc, txtImageArtist, txtImageDescAlt, txtImageArtistAlt, txtImageGenAI, txtImageGenAIAlt;
    private PuzzleCompletionFullScreenView completionView;
    private HomeMenuFragment menuFragment;
    private ThemePicker themePicker;
    private MusicPicker musicPicker;
    /**
     * Starts from the launch extra, but doBuildPuzzlePieces overwrites it with whether the tray or
     * the board has a saved state. It selects the restore path, limits the zoom-only tutorial and
     * is sent with start and finish analytics.
     */
    private boolean fromHistory = false; //history
    private boolean isTemplated = false, rotationEnabled = false; //template and rotating variable
    private String puzzleUUID = "", metaDataPath = "", puzzleImagePath = ""; //puzzleUUID, metaDataPath, puzzleImagePath
    /**
     * pieceCount is the number of pieces cut by doBuildPuzzlePieces. Restored counts, completion
     * counts, the saved progress percentage and the tutorial size gates (over 130 or over 200
     * pieces) are all measured against it.
     */
    private int pieceCount = 0, coinAward = 0, starAward = 0; //value that holds puzzle piece count, coin and star award count will be loaded up for every new game
    private boolean isMystery = false; //value that holds mystery information will be loaded up for every new game
    private String imageArtist = "", imageDescription = ""; //puzzle artist and description
    /**
     * Compared only with 1; any other value, including the -1 default, hides the AI label in both
     * information panels.
     */
    private int genAiFlag = -1; // 1 when the image is AI generated
    /**
     * navigateToCaller reads callerActivity to pick the screen the Home action returns to;
     * parentSectionUUID and parentPackUUID look up the catalog section handed back to category
     * screens.
     */
    private String callerActivity = "", parentSectionUUID = "", parentPackUUID = ""; //caller activity, parent section and parent pack
    private float lastScale = 1.0f;
    /**
     * Scale and top-left offset of the zoom view for the last applied tray filter. Later changes
     * are compared with these to decide whether to refresh, and togglePreviewImage reuses them to
     * draw the preview's visible-area box.
     */
    private int lastScrollX = 0, lastScrollY = 0; // To track change in zoom and next zoom position
    /**
     * Read from isInGameMagicZoomOn at build time and flipped by toggleMagicZoom; while false,
     * scale changes no longer refresh the tray filter, the tracked values or the preview box.
     */
    private boolean magicZoomOn = false; // Zooming filters the inventory by the visible board area
    /**
     * Raw catalog JSON from the launch extras; parsePuzzleItem reads the image details from it
     * once, and saveActiveHistory reuses it to build the paused-list entry.
     */
    private String puzzleItemJson = "";

    // AdPosition: Bottom, Left or Right
    private AdPosition trayPosition = AdPosition.BOTTOM;
    private boolean useHighlightedEdgeFilter = false; // Should we apply the highlighted edge filter button style?
    private boolean actionDownIsOnSideView = false; // tracking if the last down event was on the banner placeholder side view
    /**
     * With actionDownIsOnSideView, lets onTouchEvent forward one extra finger to the drag
     * container; -1 means no finger is tracked, and both reset on ACTION_UP or ACTION_CANCEL.
     */
    private int trackedPointerId = -1; // we use this one for multi touch
    /**
     * Time of the last lock-button shake; onPanLockedTouch shakes again only after more than 1000
     * ms.
     */
    private long lastPanLockShakeTime = 0;
    /**
     * Minimum gap in ms between tray filter refreshes not caused by a drag. 0 means unset; the
     * first scale change sets it to 1500 on API 24 and 25, or to 500 elsewhere.
     */
    long filterRefreshInterval = 0;
    /**
     * Time of the last applied filter refresh, from Date.getTime(), compared against
     * filterRefreshInterval.
     */
    long lastFilterRefreshTime = 0;
    /**
     * Next puzzles loaded after completion; loadNextPuzzles fills it, showNextPuzzleToPlay reads
     * it, and onDestroy clears it.
     */
    private ArrayList nextPuzzles = null;
    private boolean adsPreloaded = false; //load ads when user has 15 or fewer pieces left. this flag helps ensure we do it only once!
    /**
     * Once true, onHintRequest offers nothing more for the rest of this activity. It is set when
     * extra hints are off, when the player skips a location hint, or when a threshold is reached
     * with no hints left.
     */
    private boolean noMoreHints = false; //no more hints
    /**
     * Debounces onInventoryItemCountChanged so only one delayed recheck is queued at a time; the
     * recheck clears it.
     */
    private boolean inventoryCheckPending = false; //pending check when the visible inventory is empty
    /**
     * Debounces clearBoardIfInventoryEmpty; the delayed runnable clears it when it runs.
     */
    boolean boardClearPending = false; //pending board clear when inventory is empty
    /**
     * Set and cleared by saveActiveHistory on the save thread, so a call that arrives while a save
     * is running returns at once.
     */
    private boolean isSavingHistory = false;
    /**
     * Each new save thread joins this one before it writes, and awaitSave joins it so the
     * end-of-game checks read what the last save wrote.
     */
    private Thread saveThread; // the last background save
    /**
     * Set when the ghost image bubble is shown, so onHintRequest does not offer it twice in one
     * game.
     */
    private boolean ghostImageHintShown = false;
    /**
     * Raises the wrong-move threshold in getHintThreshold by 5 for each location hint used in this
     * game.
     */
    private int hintsShownCount = 0; // how many hints were shown

    /**
     * 0 means unset; the first scale change sets it to 5 dp, or 10 dp on API 24 and 25.
     */
    int scrollDeltaThreshold = 0; // How much delta change in X or Y compared to last tracked values needed before a refresh attempt is made.
    /**
     * Built on the first confirmation and reused after that, so the same listener keeps writing
     * the showPanLockConfirmation preference.
     */
    private PanLockDialog panLockDialog;
    /**
     * Held in a field so the response listener can dismiss it and chain the piece placement after
     * the dismissal.
     */
    private PieceLocationHintDialog pieceLocationHintDialog;
    /**
     * Local copy of gameBoardDoubleTapUsageCounter that doFocus reads; only the double-tap
     * listener writes that setting, and it writes 100.
     */
    int doubleTapUsageCounter = 0;

    /**
     * Replaced each time showConfirmationDialog runs; the response listener reads it to dismiss
     * the current dialog.
     */
    ConfirmationDialog confirmationDialog;

    /**
     * Returns early when isContentAllowed is false, before any layout is set. A restored instance
     * whose puzzle was already completed goes home after 200 ms. Otherwise the puzzle is built 300
     * ms later, after the loading views appear; the ternary is true when there is no saved state.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(!isContentAllowed()) return;
        setContentView(R.layout.activity_puzzle_play_portrait);
        AppUtils.logInfo(TAG, "inventory_alignment -> " + "portrait");
        AppUtils.logDebug(TAG, "onCreate");
        showLoading(); // show loading screen until puzzle is built, wait a lil while for those views to show up
        if (savedInstanceState != null ? !savedInstanceState.getBoolean("PuzzleCompletedSavedState", false) : true) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // getExtras can be null here; buildUI then finishes the activity at once.
                    buildUI(getIntent().getExtras());
                }
            }, 300);
        } else {
            AppUtils.logInfo(TAG, "returning To Already Completed Puzzle");
            AppUtils.logDebug(TAG, "Going back to home screen to handle any pending rewards there");
            navigateBackToHome(200);
        }
    }

    /**
     * Looks up its views lazily because it runs before buildUI. Hiding dragContainer keeps the
     * half-built board out of sight while the loading view shows.
     */
    private void showLoading() {
        isLoading = true;

        if(loadingView == null) loadingView = findViewById(R.id.loadingView);
        if (dragContainer == null) dragContainer = findViewById(R.id.mainLayout);
        dragContainer.setVisibility(View.GONE);
        loadingView.show();
    }
    
    /**
     * Only reached after buildUI has found pnlImageInformation. Clearing isLoading also lets save
     * requests and back presses through; the information panel that showImageInformation opened
     * during loading is hidden, and the board is revealed.
     */
    private void hideLoading() {
        isLoading = false;
        
        if(loadingView != null){
            loadingView.hide();
            pnlImageInformation.setVisibility(View.GONE);

            dragContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs on the UI thread after the 300 ms delay. Order matters: views and extras come first,
     * parsePuzzleItem fills the image details before showImageInformation reads them, the board
     * and tray are initialised before their listeners are attached, and piece building starts
     * last. Missing extras or any thrown exception finish the activity.
     */
    private void buildUI(Bundle extras) {
        AppUtils.logDebug(TAG, "buildUI");
        try{
            if(extras != null) {

                // Kept for side ads, full-screen ads and the pause, resume and destroy calls;
                // onDestroy releases it and sets it to null.
                adManager = AdManager.initialize(this);
                pnlMainContainer = findViewById(R.id.pnlMainContainer);
                btnEdgeFilter = findViewById(R.id.btnEdgeFilter);
                zoomLayout = findViewById(R.id.zoomableLayout);
                puzzleBoardView = findViewById(R.id.puzzleBoardView);

                // Menu Button
                btnOptionsMenu = (CompositeButton) findViewById(R.id.btnOptionsMenu);
                btnFocus = (CompositeButton) findViewById(R.id.btnFocus);
                btnPanLock = (CompositeButton) findViewById(R.id.btnPanLock);
                btnGhostImage = (CompositeButton) findViewById(R.id.btnGhostImage);
                btnPreviewImage = (CompositeButton) findViewById(R.id.btnPreviewImage);
                btnSweepTool = (CompositeButton) findViewById(R.id.btnSweepTool);

                pieceInventory = findViewById(R.id.pieceInventory);
                previewWindow = findViewById(R.id.pnlPreviewHolder);

                pnlInventoryWholeHolder = findViewById(R.id.pnlInventoryWholeHolder);
                pnlCompletionViewHolder = findViewById(R.id.pnlCompletionViewHolder);
                nextPuzzleToPlayView = findViewById(R.id.nextPuzzleToPlayView);

                adViewBannerHolder = (RelativeLayout) findViewById(R.id.adViewBannerHolder);
                adViewNativeHolder = (RelativeLayout) findViewById(R.id.adViewNativeHolder);

                pnlCustomToastHolder = findViewById(R.id.pnlCustomToastHolder);
                lblToastMessage = findViewById(R.id.lblToastMessage);
                tutorialView = findViewById(R.id.puzzleTutorialView);
                speechBubbleView = findViewById(R.id.speechBubbleBoardView);

                pnlImageInformation = findViewById(R.id.pnlImageInformation);
                txtImageDesc = findViewById(R.id.txtImageDesc);
                txtImageArtist = (LabelView) findViewById(R.id.txtImageArtist);
                pnlImageInformationAlt = (RelativeLayout) findViewById(R.id.pnlImageInformationAlt);
                txtImageDescAlt = (LabelView) findViewById(R.id.txtImageDescAlt);
                txtImageArtistAlt = (LabelView) findViewById(R.id.txtImageArtistAlt);
                txtImageGenAI = (LabelView) findViewById(R.id.txtImageGenAI);
                txtImageGenAIAlt = (LabelView) findViewById(R.id.txtImageGenAIAlt);
                completionView = findViewById(R.id.completionViewAlt);
                // The options menu fragment exists only after this transaction, which is why later
                // methods check menuFragment for null.
                menuFragment = HomeMenuFragment.newInstance(super.isInitialized());
                getSupportFragmentManager().beginTransaction().add(R.id.optionsMenuFragmentHolder, menuFragment).commit();
                puzzleItemJson = extras.getString("puzzleItem", "");
                fromHistory = extras.getBoolean("fromHistory", false);
                isTemplated = extras.getBoolean("templatedPuzzle", false);
                rotationEnabled = extras.getBoolean("rotationEnabled", false);
                puzzleUUID = extras.getString("puzzleUUID", "");
                metaDataPath = extras.getString("metaDataPath", "");
                puzzleImagePath = extras.getString("puzzleImagePath", "");
                coinAward = extras.getInt("puzzleCoinAward", 0);
                starAward = extras.getInt("puzzleStarAward", 0);
                callerActivity = extras.getString("callerActivity", "");
                parentSectionUUID = extras.getString("parentSectionUUID", "");
                parentPackUUID = extras.getString("parentPackUUID", "");

                // Fills isMystery, the artist, the description and genAiFlag, which the
                // information panels, the ghost and preview toggles and analytics read later.
                parsePuzzleItem(puzzleItemJson);

                // These settings pick the edge-filter button style and which single tool button
                // takes the place of the pan lock button.
                useHighlightedEdgeFilter = SettingManager.getInstance(this).getBoolean("useHighlightedEdgeFilter", false);
                boolean useGhostImageInsteadOfLock = SettingManager.getInstance(this).getBoolean("useGhostImageInsteadOfLock", false);
                boolean usePreviewImageInsteadOfLock = SettingManager.getInstance(this).getBoolean("usePreviewImageInsteadOfLock", false);
                boolean useBoardSweepInsteadOfLock = SettingManager.getInstance(this).getBoolean("useBoardSweepInsteadOfLock", false);

                if(useHighlightedEdgeFilter) {
                    btnEdgeFilter.setImageDrawableResource(R.drawable.ic_edge_filter_white_48dp);
                    btnEdgeFilter.setFrameDrawable(R.drawable.square_button_frame);
                } else {
                    // Set edge filter icon button
                    btnEdgeFilter.setImageDrawableResource(R.drawable.ic_extension_white_48dp);
                    btnEdgeFilter.setFrameDrawable(R.drawable.square_button_frame);
                }
                
                // The first true preference wins: ghost image, then preview image, then board
                // sweep; with none set, the pan lock button shows. In each branch exactly one of
                // the four tool buttons ends up visible.
                if(useGhostImageInsteadOfLock) {
                    btnPanLock.setVisibility(View.GONE);
                    btnPreviewImage.setVisibility(View.GONE);
                    btnSweepTool.setVisibility(View.GONE);
                    btnGhostImage.setVisibility(View.VISIBLE);
                } else if(usePreviewImageInsteadOfLock) {
                    btnPanLock.setVisibility(View.GONE);
                    btnGhostImage.setVisibility(View.GONE);
                    btnPreviewImage.setVisibility(View.VISIBLE);
                    btnSweepTool.setVisibility(View.GONE);
                } else if(useBoardSweepInsteadOfLock) {
                    btnPanLock.setVisibility(View.GONE);
                    btnGhostImage.setVisibility(View.GONE);
                    btnPreviewImage.setVisibility(View.GONE);
                    btnSweepTool.setVisibility(View.VISIBLE);
                } else {
                    btnPanLock.setVisibility(View.VISIBLE);
                    btnGhostImage.setVisibility(View.GONE);
                    btnPreviewImage.setVisibility(View.GONE);
                    btnSweepTool.setVisibility(View.GONE);
                }
                
                // Only a puzzle whose image asset exists is built; otherwise the else branch logs
                // the error and goes home.
                if(AppUtils.assetExists(this, puzzleImagePath)) {
                    //layout page before the build and show
                    int[] boardDim = AppUtils.computeSimpleLayout(this, getContentViewSize());
                    Rect boardRect = getBoardRect(boardDim);
                    Rect contentRect = getContentRect(boardDim);

                    // With extra board space on, the puzzle area shrinks to
                    // computeSafeContentRect. The zoom layout gets the ratio of the full to the
                    // shrunken height plus the leftover margins. Example: a 1000x1500 content area
                    // shrunk to 800x1200 on a 1000x2000 board gives 1.25 and margins of 800
                    // vertical and 200 horizontal.
                    if (SettingManager.getInstance(this).getBoolean("enableExtraPuzzleBoardSpace", false)) {
                        AppUtils.logDebug(TAG, "enableExtraPuzzleBoardSpace->true");
                        // show as little black space as possible - Safe Mode
                        Rect safeContentRect = computeSafeContentRect(boardRect, contentRect);

                        // If the helper returns null after an exception, the board layout is not
                        // set here and the original contentRect is kept.
                        if(safeContentRect != null) {
                            int safeBoardMarginV = boardRect.height() - safeContentRect.height();
                            int safeBoardMarginH = boardRect.width() - safeContentRect.width();
                            float GridHeightSF = contentRect.height() * 1.0f / safeContentRect.height() * 1.0f;
                            zoomLayout.setBoardLayout(GridHeightSF, safeContentRect, safeBoardMarginV, safeBoardMarginH);
                            // The smaller rect replaces contentRect, so the preview window, the
                            // board and the piece build all use it.
                            contentRect = safeContentRect;
                        }
                    } else {
                        // show as much black space as possible
                        AppUtils.logDebug(TAG, "enableExtraPuzzleBoardSpace->false");
                        // Here the ratio divides contentRect's height by itself, so it is 1.0 for
                        // any nonzero height; the margins are whatever the board rect adds around
                        // the content rect.
                        int boardMarginV = boardRect.height() - contentRect.height();
                        int boardMarginH = boardRect.width() - contentRect.width();
                        float GridHeightSF = contentRect.height() * 1.0f / contentRect.height() * 1.0f;
                        zoomLayout.setBoardLayout(GridHeightSF, contentRect, boardMarginV, boardMarginH);
                    }

                    showImageInformation();

                    // The preview window is bounded to the same content rect; its close callback
                    // goes through onPreviewClosed so the menu state changes with it.
                    previewWindow.setBoundsAndListener(contentRect, new PuzzlePreviewWindow.PreviewCloseListener() {
                        @Override
                        public void onClose() {
                            onPreviewClosed();
                        }
                    });

                    // dragContainer was found in showLoading. The board listener turns rotation
                    // counts into rotation tips and stuck pieces into hint decisions; the value
                    // onPieceStuck returns tells the board whether a hint UI appeared.
                    dragContainer.setTrayPosition(trayPosition);
                    puzzleBoardView.initBoard(dragContainer, metaDataPath, puzzleImagePath, puzzleUUID, boardRect, contentRect, rotationEnabled, new PuzzleBoardView.BoardListener() {
                        @Override
                        public void onRotationsReached(int count) {
                            PuzzlePlayPortraitActivity.this.onRotationHintRequest(count);
                        }

                        @Override
                        public boolean onPieceStuck(JigsawPiece piece, int incorrectCount, int correctCount, boolean rotating) {
                            return PuzzlePlayPortraitActivity.this.onHintRequest(piece, incorrectCount, correctCount, rotating);
                        }
                    });

                    // The tray reports visible and hidden counts after each change;
                    // onInventoryItemCountChanged uses them to relax filters or to highlight loose
                    // board pieces.
                    pieceInventory.initWithOrientation(dragContainer, metaDataPath, puzzleImagePath, puzzleUUID, rotationEnabled, trayPosition, new PieceAdapter.PieceAdapterCallback() {
                        @Override
                        public void onCountChanged(int visibleCount, int hiddenCount) {
                            onInventoryItemCountChanged(visibleCount, hiddenCount);
                            if(isTemplated) {
                                // The progress value sent to analytics is the visible count plus
                                // the hidden count as reported by the inventory.
                                logEvent("templated_game_progress", "drag", String.valueOf(visibleCount + hiddenCount));
                            }
                        }
                    });

                    // Magic zoom is on unless the setting says otherwise. Scale changes feed the
                    // visible-area tray filter, onReset shakes the lock button, and visible-area
                    // changes are ignored.
                    magicZoomOn = SettingManager.getInstance(this).getBoolean("isInGameMagicZoomOn", true);
                    zoomLayout.setOnScaleChangedListener(new ZoomableLayout.OnScaleChangedListener() {
                        @Override
                        public void onScaleChanged(float newScale, int dx, int dy, boolean fromDrag) {
                            try {
                                onZoomableLayoutScaleChanged(newScale, dx, dy, fromDrag);
                            } catch (Exception e) {
                                AppUtils.logException(e);
                            }
                        }

                        @Override
                        public void onReset() {
                            try {
                                onPanLockedTouch();
                            } catch (Exception e) {
                                AppUtils.logException(e);
                            }
                        }

                        @Override
                        public void onVisibleAreaChanged(Rect r) { }
                    });

                    // prepareBoard runs before the zoom listeners, the gestures and the zoom
                    // layout reach the board.
                    puzzleBoardView.prepareBoard();

                    zoomLayout.setOnZoomStartListener(new ZoomLayout.OnZoomStartListener() {
                        @Override
                        public void onZoomStart(ZoomLayout layout, ZoomLayout.ZoomInfo zoomInfo) {
                            // Board highlights pause for 2000 ms whenever a zoom gesture starts.
                            puzzleBoardView.pauseHighlights(2000);
                        }
                    });
                    
                    // The double-tap listener stores 100 in gameBoardDoubleTapUsageCounter, which
                    // stops doFocus from showing its double-tap message.
                    zoomLayout.setOnDoubleTapListener(new ZoomLayout.OnDoubleTapListener() {
                        @Override
                        public boolean onDoubleTap(ZoomLayout layout, ZoomLayout.ZoomInfo zoomInfo) {
                            // Set Usage Counter to 100
                            SettingManager.getInstance(PuzzlePlayPortraitActivity.this).putSetting("gameBoardDoubleTapUsageCounter", "100");

                            return false;
                        }
                    });
                    
                    // Gestures are set up only after all three zoom listeners are in place, and
                    // only then does the board get the zoom layout.
                    zoomLayout.initGestures();
                    puzzleBoardView.setZoomLayout(zoomLayout, true);

                    puzzleBoardView.setOnPuzzleBoardCompleteListener(new PuzzleBoardView.PuzzleCompleteListener() {
                        @Override
                        public boolean onCompletionCheck(JigsawPiece piece) {
                            // Live completion checks use a 750 ms delay and scramble;
                            // checkAlreadyCompleted instead passes no piece, 1000 ms and no
                            // scramble.
                            return onPuzzleBoardViewCompleted(piece, 750, true);
                        }
                    });
                    
                    puzzleBoardView.setOnPiecePlacedListener(new PuzzleBoardView.PiecePlacedListener() {
                        @Override
                        public void onPiecePlaced(JigsawPiece piece) {
                            onBoardPiecePlaced(piece);
                        }
                    });

                    puzzleBoardView.setOnPuzzleBoardSaveRequestListener(new PuzzleBoardView.SaveRequestListener() {
                        @Override
                        public void onSaveRequested() {
                            // A board save request also tries the one-time edge filter bubble 500
                            // ms later; showEdgeFilterHint returns without showing it once its
                            // flags are set.
                            onPuzzleBoardViewSaveRequest(false);
                            showEdgeFilterHint(500L);
                        }
                    });

                    // Runs when a dragged piece is released over no owner. Returning it to the
                    // tray when the board already holds it would duplicate it, so
                    // containsDuplicate is checked first; with no board view, the piece goes
                    // straight back to the tray.
                    pieceInventory.setOnItemDragEndWithNoOwnerListener(new PuzzlePieceInventory.OnItemDragEndListener() {
                        @Override
                        public void onItemDragEnd(int itemIndex, JigsawPiece jigsawPiece, boolean sendToInnerIfSizeMatch, boolean randomlyPlace) {
                            // Protect against duplicate stacking behind another one
                            if(puzzleBoardView != null) {
                                // A piece the board already holds is dropped here, neither added
                                // nor logged as an addition.
                                if(puzzleBoardView.containsDuplicate(jigsawPiece)) {
                                    //Is the dragged piece also on the board? if so do not add it into inventory
                                    AppUtils.logDebug(TAG, "This item is already available on the board ..");
                                    return;
                                } else if(pieceInventory != null) {
                                    pieceInventory.addItem(itemIndex, jigsawPiece, sendToInnerIfSizeMatch, randomlyPlace);
                                    AppUtils.logDebug(TAG, "setOnItemDragEndWithNoOwnerListener addItem 1");
                                }
                            } else if(pieceInventory != null) {
                                pieceInventory.addItem(itemIndex, jigsawPiece, sendToInnerIfSizeMatch, randomlyPlace);
                                AppUtils.logDebug(TAG, "setOnItemDragEndWithNoOwnerListener addItem 2");
                            }
                        }
                    });

                    // The tray edge that faces the board: a BOTTOM tray uses its TOP, a LEFT tray
                    // its RIGHT, and any other position its LEFT.
                    InventoryTouchListener.Side itemEdge = trayPosition == AdPosition.BOTTOM ? InventoryTouchListener.Side.TOP : trayPosition == AdPosition.LEFT ? InventoryTouchListener.Side.RIGHT : InventoryTouchListener.Side.LEFT;
                    pieceInventory.setOnTouchListener(new InventoryTouchListener(this, itemEdge, new InventoryTouchListener.Callback() {
                        @Override
                        public RectF getTargetBounds() {
                            // Screen-space bounds of the board view; an empty RectF is returned
                            // once the board view is gone.
                            RectF bounds = new RectF();
                            if (puzzleBoardView != null) {
                                int[] location = new int[2];
                                puzzleBoardView.getLocationOnScreen(location);

                                // location[0] is x (left), location[1] is y (top)
                                float x = location[0];
                                float y = location[1];
                                bounds = new RectF(x, y, x + puzzleBoardView.getWidth(), y + puzzleBoardView.getHeight());
                            }
                            return bounds;
                        }

                        @Override
                        public PieceViewHolder findViewHolder(MotionEvent ev) {
                            if (pieceInventory != null) {
                                return pieceInventory.getPieceViewHolderAt(ev.getX(), ev.getY());
                            }
                            return null;
                        }

                        @Override
                        public void onSwipe(PieceViewHolder child, int newPosition) {
                            if (child != null && pieceInventory != null) {
                                // The flag is true only for a left tray, so the swipe direction
                                // follows the tray side.
                                child.onSwipe(child.itemView, trayPosition == AdPosition.LEFT, newPosition);
                            }
                        }
                    }));

                    // Build the theme option and apply it to board and inventory.
                    themePicker = new ThemePicker(this, trayPosition, new ThemePicker.OnThemeSelectedListener() {
                        @Override
                        public void onThemeSelected(BackgroundOption option) {
                            if(option != null) {
                                applyTheme(option);
                            }
                        }
                    });
                    // The saved theme is applied directly at build time without analytics; later
                    // picks go through applyTheme, which also logs them.
                    BackgroundOption themeOption = themePicker.getSelectedOption();
                    if(puzzleBoardView != null && pieceInventory != null) {
                        puzzleBoardView.setBoardBackgroundImage(themeOption.getKey(), false);
                        pieceInventory.setInventoryBackgroundImage(themeOption.getKey());
                    }

                    // A toggle re-reads the music setting; a picked track is saved and playback
                    // restarts with it.
                    musicPicker = new MusicPicker(this, new MusicPicker.MusicListener() {
                        @Override
                        public void onMusicToggled() {
                            applyBackgroundMusic();
                        }

                        @Override
                        public void onMusicSelected(String musicFile) {
                            if(musicFile != null) {
                                playBackgroundMusic(musicFile);
                            }
                        }
                    });

                    // Each tool button delegates to one action; most wrap the call in try/catch so
                    // a failure is logged instead of ending the click handler with an exception.
                    btnOptionsMenu.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openOptionsMenu();
                        }
                    });

                    btnFocus.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                doFocus();
                            } catch (Exception e) {
                                AppUtils.logException(e);
                            }
                        }
                    });

                    btnPanLock.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                togglePanLock();
                            } catch (Exception e) {
                                AppUtils.logException(e);
                            }
                        }
                    });

                    btnGhostImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                toggleGhostImage();
                            } catch (Exception e) {
                                AppUtils.logException(e);
                            }
                        }
                    });
                    
                    btnPreviewImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                // The preview and sweep buttons play the click sound here; the
                                // same actions reached from the menu through onMenuAction play
                                // none.
                                playSound(50, "button_click");
                                togglePreviewImage();
                            } catch (Exception e) {
                                AppUtils.logException(e);
                            }
                        }
                    });

                    btnSweepTool.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                playSound(50, "button_click");
                                doSweep();
                            } catch (Exception e) {
                                AppUtils.logException(e);
                            }
                        }
                    });

                    btnEdgeFilter.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            doMenuEdgeFilterToggle();
                        }
                    });
                    
                    // Only on API 35 and above: the main container takes the system bar insets as
                    // its margins, and returning CONSUMED keeps them from reaching the child
                    // views, so the board lays out inside the bars.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM){
                        ViewCompat.setOnApplyWindowInsetsListener(pnlMainContainer,
                            new OnApplyWindowInsetsListener() {
                                @Override
                                public WindowInsetsCompat onApplyWindowInsets(View v,
                                                              WindowInsetsCompat insets) {
                                    Insets systemBars = insets.getInsets(
                                            WindowInsetsCompat.Type.systemBars());
                                    ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();

                                    mlp.leftMargin = systemBars.left;
                                    mlp.bottomMargin = systemBars.bottom;
                                    mlp.topMargin = systemBars.top;
                                    mlp.rightMargin = systemBars.right;

                                    v.setLayoutParams(mlp);
                                    // Consume the insets so they are not passed down to descendant views.
                                    return WindowInsetsCompat.CONSUMED;
                                }
                            });
                    }

                    // Build puzzle pieces
                    buildPuzzlePieces(boardRect, contentRect, new ResultCallback() {
                        @Override
                        public void onResult(Object obj) {
                            // The build only ever posts Boolean.TRUE or an Exception, and posts
                            // nothing when isLoading was cleared.
                            if(!(obj instanceof Exception)){
                                if((Boolean) obj) {
                                    AppUtils.logInfo(TAG, "buildPuzzlePieces callback");
                                    // When any piece lies outside the board, the view zooms fully
                                    // out so all pieces can be seen; otherwise it animates to the
                                    // default zoom over 1000 ms.
                                    if(puzzleBoardView.hasPieceOutsideBoard()) {
                                        zoomLayout.zoomOutFully(true);
                                    } else {
                                        zoomLayout.zoomToDefault(true, 1000);
                                    }

                                    hideLoading(); // after the puzzle board is built, hide the loading indicator and show the board

                                    // A restored game that is already complete goes straight to
                                    // the completion flow, so the preview fade, tutorial, start
                                    // analytics and ad loading are skipped for it.
                                    if(!checkAlreadyCompleted()) {
                                        fadeOutBackgroundPreview(1200);
                                        showTutorialDelayed(2000, false);
                                        logGameStart(); // Send usage only when puzzle is built successfully
                                        loadSideAds();
                                        preloadFullScreenAds();
                                    }

                                }
                            } else {
                                // error
                                AppUtils.logException((Exception) (obj));
                                // A failed build closes the activity; the exception came from the
                                // worker through runOnUiThread.
                                finish();
                            }
                        }
                    });
                } else {
                    AppUtils.logDebug(TAG, "puzzle image does NOT exist!");
                    // After 750 ms, logs the missing image and asks the menu fragment to go home,
                    // falling back to finish() when there is no fragment.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            logEvent("game_error", "NoPuzzleImage", "NoPuzzleImage");

                            if(menuFragment != null) {
                                AppUtils.logInfo(TAG, "home_request");
                                menuFragment.navigateToHome();
                            } else {
                                finish();
                            }
                        }
                    }, 750);
                }
            } else {
                // close current screen
                finish();
            }
        }catch(Exception e){
            AppUtils.logException(e);
            finish();
        }
    }
    
    /**
     * Shrinks the content rect, keeping its aspect ratio, until its area is at most half the board
     * area, then centres it. The height starts 100 dp smaller and drops 10 px more per pass.
     * Example: board 1000x2000 (limit 1,000,000), content 1000x1500, and 100 dp = 300 px: height
     * 1200, width 800, area 960,000 fits, so the result is (100, 150, 900, 1350). Returns null on
     * any exception.
     */
    private Rect computeSafeContentRect(Rect boardRect, Rect baseContentRect){
        try{
            int safeAreaMargin = AppUtils.dpToPx(this, 100);
            int maxAllowedArea = boardRect.width() * boardRect.height() / 2;
            boolean tooBig = true;
            
            float ratio = baseContentRect.width() * 1.0f / baseContentRect.height() * 1.0f;
            int newHeight = 0, newWidth = 0;
            
            while(tooBig){
                newHeight = baseContentRect.height() - safeAreaMargin;
                newWidth = (int) (newHeight * ratio);
                // Width follows height through the ratio, so each 10 px step shrinks both sides
                // until the area is under the limit.
                if((newHeight * newWidth) > maxAllowedArea){
                    safeAreaMargin += 10;
                }else{
                    tooBig = false;
                }
            }

            // center the safe rect inside the base content rect, keeping the newWidth and newHeight same
            int left = baseContentRect.left + (baseContentRect.width() - newWidth) / 2;
            int top = baseContentRect.top + (baseContentRect.height() - newHeight) / 2;

            int right = newWidth + left;
            int bottom = newHeight + top;

            return new Rect(left, top, right, bottom);
        }catch(Exception e){
            AppUtils.logException(e);
        }
        return null;
    }

    /**
     * Returns the content view's width and height, but only on API 28+ or test devices. Otherwise,
     * or when the view is missing or not yet laid out, the result stays {0, 0}.
     */
    private int[] getContentViewSize() {
        int[] viewSize = {0, 0};

        try {
            int sdk = Build.VERSION.SDK_INT;
            if(AppUtils.isTestDevice() || sdk >= 28) {
                View androidContent = findViewById(android.R.id.content);
                if (androidContent != null) {
                    viewSize[0] = androidContent.getWidth();
                    viewSize[1] = androidContent.getHeight();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return viewSize;
    }
    
    /**
     * Anchored at 0,0: the width is entry 0 plus entries 3 and 4, and the height is entry 1 plus
     * entries 5 and 6. Example: {1080, 2000, _, 0, 0, 60, 40} gives a 1080x2100 board.
     */
    private Rect getBoardRect(int[] viewDimension) {
        Rect boardRect = new Rect();
        int x1 = 0, y1 = 0, x2 = viewDimension[0], y2 = viewDimension[1];

        x2 = x2 + viewDimension[3] + viewDimension[4];
        y2 = y2 + viewDimension[5] + viewDimension[6];
        
        boardRect.left = x1;
        boardRect.top = y1;
        boardRect.right = x2;
        boardRect.bottom = y2;
        
        return boardRect;
    }

    /**
     * The content rect starts at entry 4 on x and entry 5 on y; its right edge adds entry 3 and
     * its bottom adds entry 6 to the base size. When entry 4 or 5 is positive, a 2 dp vertical
     * margin and a horizontal margin scaled by the width-to-height ratio are trimmed from each
     * side.
     */
    private Rect getContentRect(int[] viewDimension) {
        Rect contentRect = new Rect();

        int x1 = 0, y1 = 0, x2 = viewDimension[0], y2 = viewDimension[1];
        // If we are loaded in full screen mode, make sure to save for the safe area of status
        // bar and navigation bar
        int statusBarMarginY = 0, statusBarMarginX = 0;
        // Example: {1080, 2000, _, 0, 0, 60, 40} with 2 dp = 6 px gives ratio 0.54 and marginX
        // round(3.24) = 3, so the rect is (3, 66, 1077, 2034).
        if(viewDimension[4] > 0 || viewDimension[5] > 0) {
            float imageRatio = (float) viewDimension[0] / viewDimension[1];
            statusBarMarginY = AppUtils.dpToPx(this, 2);
            statusBarMarginX = Math.round(imageRatio * statusBarMarginY);
        }

        // put a full width rect containing current view dimension
        x1 = x1 + viewDimension[4] + statusBarMarginX;
        y1 = y1 + viewDimension[5] + statusBarMarginY;
        x2 = x2 + viewDimension[3] - statusBarMarginX;
        y2 = y2 + viewDimension[6] - statusBarMarginY;

        contentRect.left = x1;
        contentRect.top = y1;
        contentRect.right = x2;
        contentRect.bottom = y2;

        return contentRect;
    }
    
    /**
     * Runs doBuildPuzzlePieces on a new thread. Exceptions it throws reach the callback on the UI
     * thread from here, while success is posted by doBuildPuzzlePieces itself.
     */
    private void buildPuzzlePieces(Rect boardRect, Rect contentRect, ResultCallback callback) {
        AppUtils.logDebug(TAG, "buildPuzzlePieces");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    doBuildPuzzlePieces(boardRect, contentRect, callback);
                } catch (Exception ex) {
                    if(callback != null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onResult(ex);
                            }
                        });
                    }
                }
            }
        }).start();
    }
    
    /**
     * Sent once per successful build of an unfinished puzzle; templated puzzles use a separate
     * event name with the same fields.
     */
    private void logGameStart() {
        try{
            // Record usage for analysis
            Bundle bundle = new Bundle();
            bundle.putBoolean("history", fromHistory);
            bundle.putBoolean("rotating", rotationEnabled);
            bundle.putString("puzzle_id", puzzleUUID);
            bundle.putString("puzzle_cut", metaDataPath);
            bundle.putInt("piece_count", pieceCount);
            bundle.putInt("award_coins", coinAward);
            bundle.putInt("award_stars", starAward);
            bundle.putBoolean("isMystery", isMystery);
            bundle.putString("trayPosition", trayPosition.toString());
            bundle.putBoolean("reward_booster", SettingManager.getInstance(this).getBoolean("hasActiveRewardBooster", false));

            // If this is templated puzzle, track it differently!
            if(!isTemplated) {
                AppUtils.logAnalyticsEvent(getApplicationContext(), "game_play_start", bundle);
            } else {
                AppUtils.logAnalyticsEvent(getApplicationContext(), "templated_game_start", bundle);
            }
        }catch(Exception e){
            AppUtils.logException(e);
        }
    }
    
    /**
     * The icon shows the zoom action the next tap will take, based on whether the view is zoomed
     * now.
     */
    private void updateFocusButton(boolean isZoomed) {
        if(isZoomed) {
            btnFocus.setImageDrawableResource(R.drawable.ic_filter_center_focus_white_48dp);
        } else {
            btnFocus.setImageDrawableResource(R.drawable.ic_no_wallpaper_white_48dp);
        }
    }

    /**
     * Runs only with the piece flare animation on. When the last edge piece lands (an edge piece,
     * no edge pieces left in the tray, no ready piece on the board), board item 0 pulses if it is
     * an edge. Otherwise the placed piece's corner quarter is found, and a log marks when neither
     * the tray nor the board has other pieces there.
     */
    private void onBoardPiecePlaced(JigsawPiece piece) {
        try {
            if(AppUtils.isPieceFlareAnimEnabled(this)) {
                if(pieceInventory != null && puzzleBoardView != null && zoomLayout != null) {
                    if(piece.isEdge() && !pieceInventory.hasEdgePieces() && !puzzleBoardView.hasReadyPiece()) {
                        AppUtils.logInfo(TAG, "Last edge piece placed!");

                        // highlight the last piece played
                        JigsawPiece lastPlayedPieceOnBoard = null;
                        if(puzzleBoardView.getItemCount() > 0) lastPlayedPieceOnBoard = puzzleBoardView.getItem(0);

                        if(lastPlayedPieceOnBoard != null && lastPlayedPieceOnBoard.isEdge()) {
                            lastPlayedPieceOnBoard.fadeInWithPulse(1000, piece, AppUtils.getFlareFourBitmap(this));
                        }
                    } else {
                        Rect r1 = zoomLayout.getTopLeftZoomToMaxRect();
                        Rect r2 = zoomLayout.getTopRightZoomToMaxRect();
                        Rect r3 = zoomLayout.getBottomLeftZoomToMaxRect();
                        Rect r4 = zoomLayout.getBottomRightZoomToMaxRect();

                        // find the corner section that contains the placed piece
                        Rect activeRect = null;

                        // The checks stop at the first rect that holds the piece, so a piece
                        // inside overlapping rects counts for the earliest of top-left, top-right,
                        // bottom-left and bottom-right.
                        if(activeRect == null && puzzleBoardView.isPieceInRect(piece, r1, false, false, true, false)) { activeRect = r1; }
                        if(activeRect == null && puzzleBoardView.isPieceInRect(piece, r2, false, false, true, false)) { activeRect = r2; }
                        if(activeRect == null && puzzleBoardView.isPieceInRect(piece, r3, false, false, true, false)) { activeRect = r3; }
                        if(activeRect == null && puzzleBoardView.isPieceInRect(piece, r4, false, false, true, false)) { activeRect = r4; }

                        // check the areas on board
                        if(activeRect != null) {
                            if(pieceInventory.isAnyPieceInRect(activeRect, false, false, true, false)) {
                                // inventory still has pieces for this section
                            } else if(puzzleBoardView.hasPieceInRect(activeRect, false, false, true, false)) {
                                // another piece of this section is still loose on the board
                            } else {
                                AppUtils.logInfo(TAG, "Last section piece placed!");
                            }
                        }
                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Ignored until buildUI has found the zoom layout.
     */
    private void setPanLockState(boolean state) {
        //set pan lock state
        if(zoomLayout != null) {
            zoomLayout.setPanLockState(state);
        }
    }

    /**
     * Shows the description panel only for non-mystery puzzles with a description over 10
     * characters. The artist line is filled only for names over 5 characters, and the AI label
     * shows only when genAiFlag is 1. hideLoading hides the panel again, so it is seen only while
     * the board loads.
     */
    private void showImageInformation(){
        try{
            pnlImageInformation.setVisibility(View.GONE);

            String description = imageDescription;
            String artist = imageArtist;

            if (description != null && description.length() > 10 && !isMystery) {
                txtImageDesc.setText(description);
                if (artist != null && artist.length() > 5) {
                    txtImageArtist.setText("By: " + artist);
                }
                pnlImageInformation.setVisibility(View.VISIBLE);
                if(genAiFlag == 1) {
                    txtImageGenAI.setVisibility(View.VISIBLE);
                } else {
                    txtImageGenAI.setVisibility(View.GONE);
                }
            }
        }catch(Exception e){
            AppUtils.logException(e);
        }
    }
    
    /**
     * Clears both saved states and removes the puzzle from the paused list, passing isVoluntary on
     * to the database. Does nothing until both views exist.
     */
    private void deleteActiveHistory(boolean isVoluntary) {
        if(puzzleBoardView != null && pieceInventory != null) {
            AppUtils.logDebug(TAG, "deleteActiveHistory -> " + isVoluntary);
            pieceInventory.deleteSavedState();
            puzzleBoardView.deleteSavedState();

            // DELETE SAVED STATE (if any)
            PuzzleListDatabase.getInstance(this).removeFromPausedList(puzzleUUID, metaDataPath, rotationEnabled, false, isVoluntary);
        }
    }
    
    /**
     * Used after completion, so mystery puzzles are not excluded here. The panel fades in over the
     * given number of ms and hides when tapped; the same length limits apply as in
     * showImageInformation.
     */
    private void showImageInformationAlt(long delay) {
        try {
            pnlImageInformationAlt.setVisibility(View.GONE);

            String description = imageDescription;
            String artist = imageArtist;

            if (description != null && description.length() > 10) {
                txtImageDescAlt.setText(description);
                if (artist != null && artist.length() > 5) {
                    txtImageArtistAlt.setText("By: " + artist);
                }

                Animation anim = new AlphaAnimation(0.0f, 1.0f);
                anim.setDuration(delay);

                pnlImageInformationAlt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        playSound(0, "button_click");
                        pnlImageInformationAlt.setVisibility(View.GONE);
                    }
                });

                pnlImageInformationAlt.startAnimation(anim);
                pnlImageInformationAlt.setVisibility(View.VISIBLE);
                if(genAiFlag == 1) {
                    txtImageGenAIAlt.setVisibility(View.VISIBLE);
                } else {
                    txtImageGenAIAlt.setVisibility(View.GONE);
                }
            }
        }catch(Exception e){
            AppUtils.logException(e);
        }
    }
    
    /**
     * Moves every tray piece onto the board inside the visible zoom area, then runs
     * playRandomMoves on a new thread with the UI handler passed in.
     */
    private void doAutoPlay() {
        if(puzzleBoardView != null) {
            if(pieceInventory != null) {
                puzzleBoardView.importPieces(pieceInventory.takeAllItems(), zoomLayout.getArea(), trayPosition);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            puzzleBoardView.playRandomMoves(handler, false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        }
    }
    
    /**
     * Skipped for ad-free users. A banner wins over a native ad when both could show; the ad unit
     * IDs come from settings with built-in defaults, and useOwnBannerWaterfall switches to
     * loadSimpleBanner.
     */
    private void loadSideAds(){
        try{
            if(!PuzzleListDatabase.getInstance(this).isAdFree()){
                if (adManager != null && adManager.canShowBanner()) {
                    adViewBannerHolder.setVisibility(View.VISIBLE);
                    adViewNativeHolder.setVisibility(View.GONE);

                    String bannerAdId = SettingManager.getInstance(this).getString("adMobBannerAdUnitId", "ca-app-pub-0000000000000000/1111111111");
                    if (!SettingManager.getInstance(this).getBoolean("useOwnBannerWaterfall", false)) {
                        adManager.loadBannerAd(this, adViewBannerHolder, trayPosition, bannerAdId);
                    } else {
                        adManager.loadSimpleBanner(this, adViewBannerHolder);
                    }
                } else if (adManager != null && adManager.canShowNative()) {
                    adViewBannerHolder.setVisibility(View.GONE);
                    adViewNativeHolder.setVisibility(View.VISIBLE);

                    String nativeAdId = SettingManager.getInstance(this).getString("adMobNativeAdUnitId", "ca-app-pub-0000000000000000/2222222222");
                    adManager.loadNativeAd(this, adViewNativeHolder, trayPosition, nativeAdId);
                }
            }
        }catch(Exception e){
            AppUtils.logException(e);
        }
    }
    
    /**
     * Starts or stops board music from isInGameBackgroundMusicOn, which counts as on when unset.
     */
    private void applyBackgroundMusic(){
        if(SettingManager.getInstance(this).getBoolean("isInGameBackgroundMusicOn", true)) {
            puzzleBoardView.startBackgroundMusic();
        } else {
            puzzleBoardView.stopBackgroundMusic(null);
        }
    }
    
    /**
     * One-time bubble that points at the lock button, shown only while that button is visible; the
     * flag is written before showing, so it never repeats. A right tray and a bottom tray use the
     * same drawable.
     */
    private void showBoardLockHint() {
        try {
            if(!SettingManager.getInstance(this).getBoolean("isBoardLockHintSeen", false) && btnPanLock.getVisibility() == View.VISIBLE){
                SettingManager.getInstance(this).putSetting("isBoardLockHintSeen", "true");

                // Show tutorial speech bubbles
                if(trayPosition == AdPosition.LEFT) {
                    speechBubbleView.showAt(R.string.lock_board_hint, 114, 78, btnPanLock, 8, 1, 1000, 5500, true, true, R.drawable.speech_bubble_up_left);
                } else if(trayPosition == AdPosition.RIGHT) {
                    speechBubbleView.showAt(R.string.lock_board_hint, 114, 78, btnPanLock, 8, 1, 1000, 5500, true, true, R.drawable.speech_bubble_up_right);
                } else {
                    speechBubbleView.showAt(R.string.lock_board_hint, 114, 78, btnPanLock, 8, 1, 1000, 5500, true, true, R.drawable.speech_bubble_up_right);
                }
            }
        }catch(Exception e){
            AppUtils.logException(e);
        }
    }

    /**
     * The board slides loose pieces out and reports either the removed pieces as a list, which go
     * back into the tray, or a Boolean, where FALSE means nothing was found. With magic zoom on,
     * the visible-area filter is reapplied so the returned pieces are filtered like the rest.
     */
    private void doSweep(){
        if(puzzleBoardView != null && pieceInventory != null) {
            puzzleBoardView.slidePiecesOut(new ResultCallback() {
                @Override
                public void onResult(Object obj) {
                    if(obj != null && obj instanceof ArrayList) {
                        pieceInventory.importPieces((ArrayList) obj);
                        if(magicZoomOn) {
                            pieceInventory.setBoundingBoxInventoryFilter(zoomLayout.getArea());
                        }
                    } else if (obj instanceof Boolean) {
                        if(!((Boolean) obj)) {
                            showMessage(R.string.clean_board_no_piece_found);
                        }
                    }
                }
            }, false, trayPosition);
        }
    }

    /**
     * Returns true only when the bubble is shown: a non-templated game, neither the hint nor the
     * edge filter tutorial seen, and the views present. The flag is stored first, and the bubble
     * times are delay and delay + 5500.
     */
    private boolean showEdgeFilterHint(long delay){
        boolean success = false;
        try{
            boolean showHint = SettingManager.getInstance(this).getBoolean("isEdgeFilterHintSeen", false);
            boolean isTutorialSeen = SettingManager.getInstance(this).getBoolean("gameEdgeFilterTutorialSeen", false);

            if (!isTemplated && !showHint && !isTutorialSeen && speechBubbleView != null && btnEdgeFilter != null && puzzleBoardView != null) {
                SettingManager.getInstance(this).putSetting("isEdgeFilterHintSeen", "true");

                // Show tutorial speech bubbles
                if(trayPosition == AdPosition.LEFT) {
                    speechBubbleView.showAt(R.string.edge_filter_hint, 114, 78, btnEdgeFilter, 8, 1, delay, delay + 5500, true, true, R.drawable.speech_bubble_left);
                } else if(trayPosition == AdPosition.RIGHT) {
                    speechBubbleView.showAt(R.string.edge_filter_hint, 114, 78, btnEdgeFilter, 8, 1, delay, delay + 5500, true, true, R.drawable.speech_bubble_right);
                } else {
                    speechBubbleView.showAt(R.string.edge_filter_hint, 114, 78, btnEdgeFilter, 8, 1, delay, delay + 5500, true, true, R.drawable.speech_bubble_left);
                }
                
                success = true;
                AppUtils.logInfo(TAG, "showEdgeFilterHint");
            }                
        }catch(Exception e){
            AppUtils.logException(e);
        }
        return success;
    }
    
    /**
     * Worker-thread body of the build. It cuts the pieces, then either restores a saved game,
     * repairing missing or duplicated pieces, or starts a new one, and posts Boolean.TRUE to the
     * UI thread. Each isLoading check lets onDestroy stop the work between heavy steps without a
     * callback. Empty metadata or image paths throw IllegalArgumentException.
     */
    private void doBuildPuzzlePieces(Rect boardRect, Rect contentRect, ResultCallback callback) {
        Trace myTrace = PerformanceTracer.startTrace("PuzzlePlayPortraitActivity->doBuildPuzzlePieces");
        ArrayList pieces;
        
        // The saved state, not the launch extra, decides fromHistory; a fresh game first deletes
        // any stale saved state for this puzzle.
        if(metaDataPath.length() > 0 && puzzleImagePath.length() > 0){
            // if our inventory or board have a saved state, load from history
            if(pieceInventory.hasSavedState() || puzzleBoardView.hasSavedState()) {
                fromHistory = true;
            } else {
                fromHistory = false;
            }
            
            // delete the saved state for this puzzle if not history!
            if(!fromHistory){
                deleteActiveHistory(false);
            }
            
            // creates the pieces from the puzzle image
            pieces = PreBuildAssetHelper.buildPuzzlePiecesScaled(this, metaDataPath, puzzleImagePath, boardRect, contentRect, true, fromHistory ? false : rotationEnabled);
            // Rotation is passed as false when restoring, so restored pieces are cut unrotated;
            // pieceCount is the full cut size, taken before any restore.
            pieceCount = pieces.size();

            // Each of these checks returns without a callback when onDestroy has cleared
            // isLoading; the trace is stopped on every exit.
            if(!isLoading) {
                myTrace.stop();
                return;
            }

            if(fromHistory){
                // The sanity check may overwrite both saved states before they are restored below.
                runSavedStateSanityCheck(pieces, boardRect, rotationEnabled);

                // restore the saved pieces to the inventory and the board
                int[] inventoryState = pieceInventory.restoreSavedPieces(pieces, this);

                if(!isLoading) {
                    myTrace.stop();
                    return;
                }

                int[] boardState = puzzleBoardView.restoreSavedPieces(pieces);
                // Entry 0 of each restore result is summed as the outer count and entry 1 as the
                // inner count. An outer total below 1 means nothing was restored, so the history
                // is deleted and the fresh-game block runs instead.
                int totalOuterPieces = inventoryState[0] + boardState[0];
                int totalInnerPieces = inventoryState[1] + boardState[1];

                if(!isLoading) {
                    myTrace.stop();
                    return;
                }

                if(totalOuterPieces < 1) {
                    AppUtils.logDebug(TAG, "doBuildPuzzlePieces load from history request but no history found!");
                    deleteActiveHistory(false);
                } else {
                    // Example: 100 pieces with 60 inner in the tray and 38 on the board give
                    // 100-98(i:60,b:38), and +2 is added when two pieces are put back.
                    String changeLog = String.valueOf(pieceCount) + "-" + totalInnerPieces + "(i:" + inventoryState[1]+ ",b:" + boardState[1] + ")";

                    // Too few pieces: any cut piece that neither the board nor the tray holds is
                    // inserted at tray index 0, and the count is logged.
                    if(totalInnerPieces < pieceCount) {
                        int vital = 0;

                        // If total loaded up inner pieces is less than what it needs, insert the missing pieces back.
                        for (Object item : pieces) {
                            JigsawPiece p = (JigsawPiece) item;
                            // does this puzzle piece belong somewhere?
                            if (!puzzleBoardView.containsDuplicate(p) && !pieceInventory.containsPiece(p)) {
                                vital++;
                                pieceInventory.addItem(0, p, true, false);
                            }
                        }

                        changeLog = changeLog + "+" + String.valueOf(vital);
                        AppUtils.logDebug(TAG, "Inner pieces less than total " + changeLog);
                        logEvent("game_error", "loaded_less_pieces", changeLog);

                    } else if(totalInnerPieces > pieceCount) {
                        // if total inner count of pieces are higher than what it needs
                        int sideCount = pieceInventory.getVisibleItemsCount();
                        // Too many pieces: visible tray pieces that the board also holds are
                        // removed, scanning from the last index so earlier indexes stay valid.
                        int vital = 0;

                        int counter = sideCount - 1;
                        if(counter >= 0) {
                            // iterate backwards so removals keep the remaining indexes valid
                            for(int index = counter; index >= 0; index--) {
                                if(puzzleBoardView.containsDuplicate((JigsawPiece) pieceInventory.getAdapter().getVisibleItems().get(index))) {
                                    vital++;
                                    pieceInventory.getAdapter().removeItem(index, true);
                                }
                            }
                        }

                        changeLog = changeLog + "-" + String.valueOf(vital);
                        AppUtils.logDebug(TAG, "Inner pieces more than total " + changeLog);
                        logEvent("game_error", "loaded_more_pieces", changeLog);
                    }

                    if(!isLoading) {
                        myTrace.stop();
                        return;
                    }

                    // Pass callback upstream with result
                    if(callback != null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onResult(Boolean.TRUE);
                            }
                        });

                    }
                    // A restored game returns here, so the fresh-game block below runs only for
                    // fresh games or empty restores.
                    myTrace.stop();
                    return;
                } // LOAD FROM HISTORY BLOCK ENDS
            }

            // Fresh games and empty restores continue after one more isLoading check: every piece
            // goes to the tray and the board starts with an empty list.
            if(!isLoading) {
                myTrace.stop();
                return;
            }

            // NEW GAME BLOCK
            pieceInventory.setPieces(pieces, this);
            // we set to new ArrayList because there are no pre-placed pieces at this point
            puzzleBoardView.setItems(new ArrayList());

            if(callback != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(Boolean.TRUE);
                    }
                });
                
            }
        }else{
            // Thrown to buildPuzzlePieces' catch, which hands it to the callback as an exception
            // result, and that finishes the activity.
            IllegalArgumentException e = new IllegalArgumentException();
            myTrace.stop();
            throw e;
        }

        myTrace.stop();
    }
    
    /**
     * Shows the completion view with the awards, the board duration divided by 1000, the piece
     * count and the flare bitmap, then marks the game completed, deletes saved progress and starts
     * loading next puzzles. When the dialog closes, the menu slides in, the tray hides, and the
     * image details and next puzzles follow after 300 and 500 ms.
     */
    private void showCompletion(long delay, boolean shakeIfCompleted, Bitmap flareFourBitmap){
        try{
            pnlCompletionViewHolder.setVisibility(View.VISIBLE);
            completionView.showCompletion(shakeIfCompleted, delay, puzzleUUID, metaDataPath, puzzleImagePath, flareFourBitmap, coinAward, starAward, puzzleBoardView.getGamePlayDuration() / 1000, pieceCount, rotationEnabled, new PuzzleCompletionFullScreenView.CompletionListener() {
                @Override
                public void onShow() {
                    pnlCompletionViewHolder.setVisibility(View.VISIBLE);
                }

                @Override
                public void onClose() {
                    completionView.slideInMenu(200L, shakeIfCompleted, new ResultCallback() {
                        @Override
                        public void onResult(Object res) {
                            pnlInventoryWholeHolder.setVisibility(View.INVISIBLE);
                            showImageInformationAlt(300);

                            // show the next puzzles to play
                            showNextPuzzleToPlay(500);
                        }
                    });
                }

                @Override
                public void onOpen() {
                    pnlCompletionViewHolder.setVisibility(View.VISIBLE);
                    adViewBannerHolder.setVisibility(View.INVISIBLE);
                    adViewNativeHolder.setVisibility(View.INVISIBLE);
                    // Once the completion view opens, both ad holders are hidden and the ad
                    // manager is destroyed.
                    if(adManager != null) {
                        adManager.destroy();
                    }
                }
            });
            
            logGameFinish();
            puzzleCompleted = true;
            
            deleteActiveHistory(false);
            loadNextPuzzles();
        }catch(Exception e){
            AppUtils.logException(e);
        }
    }
    
    /**
     * Called from onDestroy before the views are released; it first waits for any pending save.
     * For an unfinished game with board pieces and more than one item in total, it checks the
     * database entry and, if that is missing and the state changed, forces a save and waits again
     * before reporting failure. For a completed game, any entry still present is deleted.
     */
    private void doEndGameSanityChecks() {
        try{
            awaitSave();
            if(puzzleBoardView != null && pieceInventory != null && !isLoading && !puzzleCompleted){
                if(puzzleBoardView.getItemCount() > 0 && (puzzleBoardView.getItemCount() + pieceInventory.getAllItemsCount()) > 1) {
                    // expected state is yes
                    boolean isDataAvailable = PuzzleListDatabase.getInstance(this).isMadeByUserPuzzle(puzzleUUID, metaDataPath, rotationEnabled);
                    if(isDataAvailable) {
                        // Yes data is available
                        AppUtils.logInfo(TAG, "We are good! game progress is saved!");
                    } else {
                        // NO Data is NOT available, lets force more save attempts!
                        AppUtils.logDebug(TAG, "Progress is NOT saved! b: " + puzzleBoardView.getItemCount() + ", " + puzzleBoardView.isChanged() + " i: " +  pieceInventory.getAllItemsCount() + ", " + pieceInventory.isStateChanged());

                        // Only a changed board or tray gets a forced save; awaitSave then waits
                        // for it before the database is read again.
                        if(puzzleBoardView.isChanged() || pieceInventory.isStateChanged()) {
                            onPuzzleBoardViewSaveRequest(true);
                            awaitSave();
                        }

                        isDataAvailable = PuzzleListDatabase.getInstance(this).isMadeByUserPuzzle(puzzleUUID, metaDataPath, rotationEnabled);
                        if(isDataAvailable) {
                            AppUtils.logDebug(TAG, "Progress data is NOW available");
                        } else {
                            AppUtils.logDebug(TAG, "Progress data is NOT available");

                            // Report the error
                            String isProgressSaved = "Progress is NOT saved! b: " + puzzleBoardView.getItemCount() + ", " + puzzleBoardView.isChanged() + " i: " +  pieceInventory.getAllItemsCount() + ", " + pieceInventory.isStateChanged();
                            logEvent("game_error", "doEndGameSanityChecks", isProgressSaved);
                            AppUtils.logError(TAG, isProgressSaved, new Exception(TAG + " -> doEndGameSanityChecks"));
                        }

                        AppUtils.logDebug(TAG, "Progress is NOT saved! b: " + puzzleBoardView.getItemCount() + ", " + puzzleBoardView.isChanged() + " i: " +  pieceInventory.getAllItemsCount() + ", " + pieceInventory.isStateChanged());
                    }
                }
            } else if (puzzleBoardView != null && pieceInventory != null && !isLoading && puzzleCompleted) {
                // this puzzle is finished!
                boolean isDataAvailable = PuzzleListDatabase.getInstance(this).isMadeByUserPuzzle(puzzleUUID, metaDataPath, rotationEnabled);
                if(isDataAvailable) {
                    // Yes data is available
                    AppUtils.logDebug(TAG, "Progress data is still available for a completed puzzle!");
                    // Deletes with isVoluntary true, as the forced deletes in saveActiveHistory
                    // do.
                    deleteActiveHistory(true);
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    
    /**
     * Menu hint; needs a stored hint count above 0. The piece comes from five sources in order:
     * the last wrong piece on the board, the tray piece named by the last wrong IDs, a loose board
     * piece in view, the first tray piece, then any loose board piece. hintSource records which
     * source supplied it.
     */
    private void showGameHint(boolean fromUI){
        if(puzzleBoardView != null && pieceInventory != null) {
            int availableHints = SettingManager.getInstance(this).getInt("availablePieceLocationHints", 0);
            if(availableHints > 0) {
                String hintSource = fromUI ? "Hint" : "NUI_Hint";

                // 1st available hint is the last incorrect piece in the board
                JigsawPiece pieceToPlay = puzzleBoardView.getLastIncorrectlyPlacedPuzzlePiece();

                if(pieceToPlay == null) {
                    pieceToPlay = pieceInventory.takeItemByName(puzzleBoardView.getLastIncorrectlyPlacedPuzzlePieceIds(), true);

                    if(pieceToPlay == null) {
                        // next hint is a loose piece in the board that is in view
                        pieceToPlay = puzzleBoardView.getLastLoosePuzzlePieceInVisibleArea();

                        if(pieceToPlay == null) {
                            // next hint is a piece in the inventory
                            pieceToPlay = pieceInventory.takeFirstItem(true);

                            if(pieceToPlay == null) {
                                // last hint is just a loose piece somewhere on the board
                                pieceToPlay = puzzleBoardView.getLastLoosePuzzlePieceInPlayArea();

                                if(pieceToPlay != null) {
                                    hintSource = hintSource + "_B_1stInBoard";
                                    AppUtils.logInfo(TAG, "showGameHint lastLoose on board");
                                }
                            } else {
                                hintSource = hintSource + "_I_1st";
                                AppUtils.logInfo(TAG, "showGameHint firstVisible on inventory");
                            }
                        } else {
                            hintSource = hintSource + "_B_1stInView";
                            AppUtils.logInfo(TAG, "showGameHint lastLoose in view");
                        }
                    } else {
                        hintSource = hintSource + "_I_LstBad";
                        AppUtils.logInfo(TAG, "showGameHint LastIncorrect on inventory");
                    }
                } else {
                    hintSource = hintSource + "_B_LstBad";
                    AppUtils.logInfo(TAG, "showGameHint LastIncorrect on board");
                }

                // Execute hint
                String finalHintSource = hintSource;
                // On success the stored count drops by one and hintsShownCount rises; a false
                // result logs the source with an _NF suffix, keeps the count and shows the
                // not-available message.
                puzzleBoardView.placeNewPieceCorrectly(pieceToPlay, trayPosition, 250, new ResultCallback() {
                    @Override
                    public void onResult(Object objSucc) {
                        if((Boolean) objSucc) {
                            // availableHints was read before the placement started, so the stored
                            // count becomes that earlier value minus 1.
                            SettingManager.getInstance(PuzzlePlayPortraitActivity.this).putSetting("availablePieceLocationHints", String.valueOf(availableHints - 1));
                            hintsShownCount++;

                            AppUtils.logInfo(TAG, "showGameHint true -> " + finalHintSource);
                            logEvent("PieceLocationHint1", finalHintSource, finalHintSource);
                        } else {
                            // log no hint
                            String notFoundSource = finalHintSource + "_NF";
                            AppUtils.logInfo(TAG, "showGameHint false -> " + notFoundSource);
                            logEvent("PieceLocationHint1", notFoundSource, notFoundSource);
                            showMessage(R.string.location_hint_currently_not_available);
                        }
                    }
                });
            } else {
                // log no hint
                String hintSource = fromUI ? "UI_noHint" : "NUI_noHint";
                logEvent("PieceLocationHint1", hintSource, hintSource);

                showMessage(R.string.no_more_location_hints_available);
            }
        }
    }
    
    /**
     * Reads allowPieceFlareAnim and pushes that stored value into AppUtils, then shows and logs
     * the matching state; the setting itself is not written here.
     */
    private void toggleFlareAnim() {
        boolean pieceFlareAnimOn = SettingManager.getInstance(this).getBoolean("allowPieceFlareAnim", false);
        AppUtils.setPieceFlareAnimState(pieceFlareAnimOn);

        if(pieceFlareAnimOn) {
            showMessage(R.string.flare_anim_on_toast);
        } else {
            showMessage(R.string.flare_anim_off_toast);
        }

        logEvent("game_options", "flare_anim", String.valueOf(pieceFlareAnimOn));
    }

    /**
     * Runs showTutorial on the UI handler after delay ms; exceptions are printed rather than
     * thrown.
     */
    private void showTutorialDelayed(long delay, boolean forceShow){
        try{
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try{
                        showTutorial(forceShow);
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }, delay);
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    
    /**
     * Moves every tray piece onto the board inside the visible zoom area, with none of the random
     * moves that auto play adds.
     */
    private void doScatter() {
        if(puzzleBoardView != null) {
            if (pieceInventory != null) {
                puzzleBoardView.importPieces(pieceInventory.takeAllItems(), zoomLayout.getArea(), trayPosition);
            }
        }
    }

    /**
     * With neither tutorial mode flag set, the full tutorial runs instead. Otherwise an unforced
     * call shows at most one step, in order: drag, rotate (rotation puzzles), zoom (magic zoom and
     * over 200 pieces), options menu, edge filter, focus, and board lock (over 200 pieces), each
     * marked seen as it starts. A forced call always uses showFullTutorial.
     */
    private void showTutorial(boolean forceShow){
        boolean isFirstTimeTutorial = SettingManager.getInstance(this).getBoolean("enableFirstTemplatedTutorial", false);
        boolean doStepByStepTutorial = SettingManager.getInstance(this).getBoolean("enableStepByStepTutorial", false);
        if(!isFirstTimeTutorial && !doStepByStepTutorial) {
            showFullTutorial(forceShow);
            return;
        }
        
        if(!forceShow){
            boolean tutorialSeen = SettingManager.getInstance(this).getBoolean("isGameTutorialSeen", false);
            boolean zoomOnlyTutorialSeen = SettingManager.getInstance(this).getBoolean("isGameZoomOnlyTutorialSeen", false), enableMagicZoom = SettingManager.getInstance(this).getBoolean("isInGameMagicZoomOn", true);
            boolean rotatingOnlyTutorialSeen = SettingManager.getInstance(this).getBoolean("isGameRotatingTutorialSeen", false);
            boolean gameDraggingTutorialSeen = SettingManager.getInstance(this).getBoolean("gameDraggingTutorialSeen", false);
            boolean gameEdgeFilterTutorialSeen = SettingManager.getInstance(this).getBoolean("gameEdgeFilterTutorialSeen", false);
            boolean gameBoardLockTutorialSeen = SettingManager.getInstance(this).getBoolean("gameBoardLockTutorialSeen", false);
            boolean gameOptionMenuTutorialSeen = SettingManager.getInstance(this).getBoolean("gameOptionMenuTutorialSeen", false);
            boolean gameBoardFocusTutorialSeen = SettingManager.getInstance(this).getBoolean("GameBoardFocusTutorialSeen", false);

            // Steps run only while the overall tutorial is still unseen.
            if(!tutorialSeen) {
                if(isFirstTimeTutorial) {
                    SettingManager.getInstance(this).putSetting("firstTemplatedTutorialSeen", "true");
                }

                PuzzleTutorialView.TutorialListener tl = new PuzzleTutorialView.TutorialListener() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onSkipped() {

                    }
                };

                // If user has not started dragging a piece, let's introduce them that first
                if(!gameDraggingTutorialSeen) {
                    logEvent("tutorial_begin", "tutorial", "started");

                    tutorialView.setTouchPassThrough(true);
                    tutorialView.setPuzzleAreaFrame(zoomLayout.getDefaultVisiblePuzzleTargetAreaRect());

                    // drag tutorial, with focus point on a piece when possible
                    if(pieceInventory.getAdapter().getItemCount() > 0) {
                        // pick first piece and use that as drag tutorial
                        JigsawPiece suggestedPiece = (JigsawPiece) pieceInventory.getAdapter().getVisibleItems().get(0);
                        if(suggestedPiece != null) {
                            Rect pieceRect = suggestedPiece.getBounds();
                            if(pieceRect != null) {
                                zoomLayout.getDefaultScale();
                                float currentScale = zoomLayout.getScale();
                                Rect currentArea =  zoomLayout.getArea();
                                int origTopM, origLeftM, focalX, focalY;
                                
                                // Turns the first visible tray piece's centre into view
                                // coordinates by scaling it and subtracting the scaled zoom-area
                                // offset. Example: centre (400, 600), scale 2 and area top-left
                                // (100, 200) give the focal point (600, 800).
                                origTopM = (int) (currentArea.top * currentScale);
                                origLeftM = (int) (currentArea.left * currentScale);
                                focalX = (int) (((pieceRect.centerX() * currentScale)) - origLeftM);
                                focalY = (int) (((pieceRect.centerY() * currentScale)) - origTopM);
                                tutorialView.startDragPieceHint(tl, focalX, focalY, suggestedPiece);
                            } else {
                                tutorialView.startDragPieceTutorial(tl);
                            }
                        } else {
                            tutorialView.startDragPieceTutorial(tl);
                        }
                    } else {
                        tutorialView.startDragPieceTutorial(tl);
                    }
                    SettingManager.getInstance(this).putSetting("gameDraggingTutorialSeen", "true");

                } else if(!rotatingOnlyTutorialSeen && rotationEnabled) {
                    tutorialView.setTouchPassThrough(true);
                    tutorialView.setPuzzleAreaFrame(zoomLayout.getDefaultVisiblePuzzleTargetAreaRect());
                    tutorialView.startRotateTutorial(tl);
                    
                    SettingManager.getInstance(this).putSetting("isGameRotatingTutorialSeen", "true");
                } else if(enableMagicZoom && !zoomOnlyTutorialSeen && pieceCount > 200) {
                    tutorialView.setTouchPassThrough(true);
                    tutorialView.setPuzzleAreaFrame(zoomLayout.getDefaultVisiblePuzzleTargetAreaRect());
                    tutorialView.startZoomTutorial(tl);

                    SettingManager.getInstance(this).putSetting("isGameZoomOnlyTutorialSeen", "true");
                } else if(!gameOptionMenuTutorialSeen) {
                    // Show Menu Options
                    tutorialView.setTouchPassThrough(true);
                    tutorialView.setPuzzleAreaFrame(zoomLayout.getDefaultVisiblePuzzleTargetAreaRect());
                    tutorialView.startFullOptionsTutorial(tl);
                    SettingManager.getInstance(this).putSetting("gameOptionMenuTutorialSeen", "true");
                } else if(!gameEdgeFilterTutorialSeen) {
                    // Show edge filter
                    tutorialView.setTouchPassThrough(true);
                    tutorialView.setPuzzleAreaFrame(zoomLayout.getDefaultVisiblePuzzleTargetAreaRect());
                    tutorialView.startEdgeFilterTutorial(tl);

                    SettingManager.getInstance(this).putSetting("gameEdgeFilterTutorialSeen", "true");
                } else if(!gameBoardFocusTutorialSeen) {
                    // Show Board Focus Tutorial
                    tutorialView.setTouchPassThrough(true);
                    tutorialView.setPuzzleAreaFrame(zoomLayout.getDefaultVisiblePuzzleTargetAreaRect());
                    tutorialView.startBoardFocusTutorial(tl);

                    SettingManager.getInstance(this).putSetting("GameBoardFocusTutorialSeen", "true");
                } else if(!gameBoardLockTutorialSeen && pieceCount > 200) {
                    // Lock board tutorial
                    showBoardLockHint();

                    SettingManager.getInstance(this).putSetting("gameBoardLockTutorialSeen", "true");
                }

                // Uses the flags as read at the start of this call, so isGameTutorialSeen is set
                // only on a call made after all seven steps were already recorded.
                if(gameDraggingTutorialSeen && rotatingOnlyTutorialSeen && zoomOnlyTutorialSeen && gameEdgeFilterTutorialSeen && gameOptionMenuTutorialSeen && gameBoardFocusTutorialSeen && gameBoardLockTutorialSeen) {
                    logEvent("tutorial_complete", "tutorial", "ended");

                    SettingManager.getInstance(this).putSetting("isGameTutorialSeen", "true");
                }
            }
        } else {
            showFullTutorial(forceShow);
        }
    }
    
    /**
     * Enabling filters nothing at once; the next qualifying scale change applies the visible-area
     * filter. Disabling clears the tray's bounding-box filter immediately.
     */
    private void toggleMagicZoom() {
        // Toggle magic zoom option
        if(!magicZoomOn) {
            // --- Option: enable magic zoom
            magicZoomOn = true;
            showMessageRes(R.string.magic_zoom_enabled, 7500);
        } else {
            // --- Option: disable magic zoom
            magicZoomOn = false;
            if(pieceInventory != null) {
                pieceInventory.setBoundingBoxInventoryFilter(null);
            }
            showMessageRes(R.string.magic_zoom_disabled, 7500);
        }

        logEvent("game_options", "magic_zoom", String.valueOf(magicZoomOn));
    }

    /**
     * When the tutorial and, for rotation puzzles, its rotate part were seen and the call is not
     * forced, only the zoom tutorial may run: magic zoom on, zoom tutorial unseen, over 200 pieces
     * and not a resumed game. Otherwise the steps start with touches blocked, and finishing or
     * skipping marks them seen and chains to the preview hint.
     */
    private void showFullTutorial(boolean forceShow){
        boolean tutorialSeen = SettingManager.getInstance(this).getBoolean("isGameTutorialSeen", false);
        boolean zoomOnlyTutorialSeen = SettingManager.getInstance(this).getBoolean("isGameZoomOnlyTutorialSeen", false), enableMagicZoom = SettingManager.getInstance(this).getBoolean("isInGameMagicZoomOn", true);
        boolean rotatingOnlyTutorialSeen = SettingManager.getInstance(this).getBoolean("isGameRotatingTutorialSeen", false), enableRotate = rotationEnabled;
        // the whole tutorial is shown when the user has not seen it, has not seen the rotating part, or when forced
        if(tutorialSeen && (rotatingOnlyTutorialSeen || !enableRotate) && !forceShow){
            // only the zoom hint is shown here
            if(enableMagicZoom && !zoomOnlyTutorialSeen && pieceCount > 200 && !fromHistory) {
                tutorialView.setTouchPassThrough(false);
                tutorialView.startZoomTutorial(new PuzzleTutorialView.TutorialListener() {
                    @Override
                    public void onCompleted() {
                        SettingManager.getInstance(PuzzlePlayPortraitActivity.this).putSetting("isGameZoomOnlyTutorialSeen", "true");
                        showPuzzlePreviewHint(forceShow);
                    }

                    @Override
                    public void onSkipped() {
                        SettingManager.getInstance(PuzzlePlayPortraitActivity.this).putSetting("isGameZoomOnlyTutorialSeen", "true");
                        showPuzzlePreviewHint(forceShow);
                    }
                });
            }
            return;
        }

        tutorialView.setTouchPassThrough(false);
        tutorialView.setPuzzleAreaFrame(zoomLayout.getDefaultVisiblePuzzleTargetAreaRect());
        // The first flag is true for an unseen or forced run, and pieceCount > 130 is passed as a
        // size flag.
        tutorialView.startTutorialSteps((!tutorialSeen || forceShow), true, rotationEnabled, pieceCount > 130, new PuzzleTutorialView.TutorialListener() {
            @Override
            public void onCompleted() {
                SettingManager.getInstance(PuzzlePlayPortraitActivity.this).putSetting("isGameTutorialSeen", "true");
                if(rotationEnabled){
                    SettingManager.getInstance(PuzzlePlayPortraitActivity.this).putSetting("isGameRotatingTutorialSeen", "true");
                }
                
                // Finish getting through this last step
                showPuzzlePreviewHint(forceShow);
            }

            @Override
            public void onSkipped() {
                SettingManager.getInstance(PuzzlePlayPortraitActivity.this).putSetting("isGameTutorialSeen", "true");
                if(rotationEnabled){
                    SettingManager.getInstance(PuzzlePlayPortraitActivity.this).putSetting("isGameRotatingTutorialSeen", "true");
                }
                
                // Finish getting through this last step
                showPuzzlePreviewHint(forceShow);
            }
        });
    }
    
    /**
     * Turns the edge filter off when it is active; otherwise turns it on only if the tray holds
     * edge pieces, so the tap changes nothing when none remain. Both paths set the icon in the
     * chosen style, then check for an empty tray.
     */
    private void doMenuEdgeFilterToggle() {
        if(pieceInventory != null) {
            AppUtils.logInfo(TAG, "doMenuEdgeFilterToggle -> current state: " + pieceInventory.isFilterActive());
            if(pieceInventory.isFilterActive()) {
                // Turn off edge filter
                pieceInventory.setFilterEnabled(false, true);

                if(useHighlightedEdgeFilter) {
                    btnEdgeFilter.setImageDrawableResource(R.drawable.ic_edge_filter_white_48dp);
                    btnEdgeFilter.setFrameDrawable(R.drawable.square_button_frame);
                    btnEdgeFilter.setImageTint(R.color.colorTransparent);
                } else {
                    btnEdgeFilter.setImageDrawableResource(R.drawable.ic_extension_white_48dp);
                }

            } else if(pieceInventory.getEdgeItemsCount() > 0) {
                // Display only edge pieces
                pieceInventory.setFilterEnabled(true, true);

                if(useHighlightedEdgeFilter) {
                    btnEdgeFilter.setImageDrawableResource(R.drawable.ic_edge_filter_white_48dp);
                    btnEdgeFilter.setFrameDrawable(R.drawable.square_button_frame_highlighted);
                    btnEdgeFilter.setImageTint(R.color.colorTinyGold);
                } else {
                    btnEdgeFilter.setImageDrawableResource(R.drawable.ic_extension_edge_white_48dp);
                }
            }

            clearBoardIfInventoryEmpty(500);
        }

        if(!isTemplated) {
            SettingManager.getInstance(this).putSetting("gameEdgeFilterTutorialSeen", "true");
        }
    }

    /**
     * One-time bubble about the ghost image for non-templated games where the preview was never
     * used. It points at the ghost button when that is visible, with fixed 1000 and 5500 ms times,
     * or else at the options menu with the given delay; success sets ghostImageHintShown.
     */
    private boolean showGhostImageHint(long delay){
        boolean success = false;
        try{
            boolean isGhostButtonVisible = btnGhostImage != null && btnGhostImage.getVisibility() == View.VISIBLE;
            boolean previewSeen = SettingManager.getInstance(this).getBoolean("inGameBackgroundPreviewSeen", false);

            if (!isTemplated && !previewSeen && speechBubbleView != null && btnOptionsMenu != null && puzzleBoardView != null) {
                SettingManager.getInstance(this).putSetting("isEdgeFilterHintSeen", "true");

                // Show tutorial speech bubbles
                if(trayPosition == AdPosition.LEFT) {
                    if(isGhostButtonVisible) {
                        speechBubbleView.showAt(R.string.show_ghost_image, 112, 78, btnGhostImage, 8, 1, 1000, 5500, true, true, R.drawable.speech_bubble_up_left);
                    } else {
                        speechBubbleView.showAt(R.string.show_ghost_image, 112, 78, btnOptionsMenu, 8, 1, delay, delay + 5500, true, true, R.drawable.speech_bubble_left);
                    }
                } else if(trayPosition == AdPosition.RIGHT) {
                    if(isGhostButtonVisible) {
                        speechBubbleView.showAt(R.string.show_ghost_image, 112, 78, btnGhostImage, 8, 1, 1000, 5500, true, true, R.drawable.speech_bubble_up_right);
                    } else {
                        speechBubbleView.showAt(R.string.show_ghost_image, 112, 78, btnOptionsMenu, 8, 1, delay, delay + 5500, true, true, R.drawable.speech_bubble_right);                        
                    }
                } else {
                    if(isGhostButtonVisible) {
                        speechBubbleView.showAt(R.string.show_ghost_image, 112, 78, btnGhostImage, 8, 1, 1000, 5500, true, true, R.drawable.speech_bubble_up_right);
                    } else {
                        speechBubbleView.showAt(R.string.show_ghost_image, 112, 78, btnOptionsMenu, 8, 1, delay, delay + 5500, true, true, R.drawable.speech_bubble_left);                        
                    }
                }

                success = true;
                ghostImageHintShown = true;
                AppUtils.logInfo(TAG, "showGhostImageHint");
            }
        }catch(Exception e){
            AppUtils.logException(e);
        }
        return success;
    }
    
    /**
     * Mystery puzzles disable the option. Otherwise hasBoardBitmap counts as the on state: on
     * turns the preview off, while off turns it on with the stored alpha, opens the alpha dialog
     * and highlights the button. Both paths record inGameBackgroundPreviewSeen and write the
     * on/off setting that fadeOutBackgroundPreview reads.
     */
    private void toggleGhostImage() {
        try{
            // ghost image is not available in mystery puzzles
            if(isMystery)  {
                if(menuFragment != null) menuFragment.disableGhostImage();
                showMessage(R.string.option_unavailable_in_mystery_puzzle);
                return;
            }

            if(puzzleBoardView != null) {
                SettingManager.getInstance(this).putSetting("inGameBackgroundPreviewSeen", "true");
                if(puzzleBoardView.hasBoardBitmap()) {
                    // --- Option: disable ghost image
                    puzzleBoardView.fadeOutPreview(0);
                    SettingManager.getInstance(this).putSetting("inGameBackgroundPreviewOn", "false");
                    if(btnGhostImage != null && btnGhostImage.getVisibility() == View.VISIBLE) {
                        btnGhostImage.setFrameDrawable(R.drawable.square_button_frame);
                        btnGhostImage.setImageTint(R.color.colorTransparent);
                    }
                } else {
                    // --- Option: enable ghost image
                    SettingManager.getInstance(this).putSetting("inGameBackgroundPreviewOn", "true");

                    // Handle background preview colors
                    int visibleColor = GhostImageDialog.getPreviewAlpha(this, false);
                    int alphaColorMode;

                    // Colour mode 2 with memory above 256, otherwise 3; fadeOutBackgroundPreview
                    // makes the same split through isLowMemory.
                    if(AppUtils.hasMemoryAbove(256)) {
                        alphaColorMode = 2;
                    } else {
                        AppUtils.isLowMemory();
                        alphaColorMode = 3;
                    }

                    puzzleBoardView.showPreview(visibleColor, alphaColorMode);

                    GhostImageDialog gid = new GhostImageDialog(this, 2500, trayPosition, new GhostImageDialog.AlphaListener() {
                        @Override
                        public void onAlphaChanged(int newAlphaValue) {
                            // Only alpha values 1 to 255 reach the board; 0 and values out of
                            // range are ignored.
                            if(newAlphaValue > 0 && newAlphaValue < 256 && puzzleBoardView != null) {
                                puzzleBoardView.setBackgroundPreviewAlpha(newAlphaValue);
                            }
                        }
                    });
                    gid.show();

                    if(btnGhostImage != null && btnGhostImage.getVisibility() == View.VISIBLE) {
                        btnGhostImage.setFrameDrawable(R.drawable.square_button_frame_highlighted);
                        btnGhostImage.setImageTint(R.color.colorTinyGold);
                    }
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    
    /**
     * GONE means closed. Opening loads the scaled board bitmap only once, sizes the window to the
     * zoom layout, draws the last tracked visible area and opens the size dialog; when the window
     * is already showing it is reset instead.
     */
    private void togglePreviewImage() {
        try {
            // preview image is not available in mystery puzzles
            if(isMystery)  {
                if(menuFragment != null) menuFragment.disablePreviewWindow();
                showMessage(R.string.option_unavailable_in_mystery_puzzle);
                return;
            }

            if(puzzleBoardView != null && previewWindow != null) {
                if(previewWindow.getVisibility() == View.GONE) {
                    int[] top = puzzleBoardView.getScaledSize(5);

                    // mr is 100 divided by the saved scale, so a saved value of 50 gives 2.0; the
                    // size dialog callback uses the same formula.
                    int scaleMultiplier = 100;
                    int scaleDivider = PreviewImageSizeDialog.loadSavedScale(this);
                    float mr = scaleMultiplier * 1.0f / scaleDivider;

                    if(!previewWindow.isImageLoaded()) {
                        int previewColorMode;

                        if(AppUtils.hasMemoryAbove(256)) {
                            previewColorMode = 3;
                        } else {
                            AppUtils.isLowMemory();
                            previewColorMode = 4;
                        }

                        Bitmap previewBitmap = puzzleBoardView.loadScaledBitmap(previewColorMode);
                        previewWindow.setPreviewBitmap(previewBitmap, 5.0f, mr, top[0], top[1]);
                    }

                    previewWindow.showWithSize(zoomLayout.getWidth(), zoomLayout.getHeight());

                    // Update ZoomBoundingBox
                    Rect r = getZoomBoundingBox(lastScrollX, lastScrollY, lastScale);
                    // Uses the last values tracked by the scale listener, which change only while
                    // magic zoom is on.
                    previewWindow.setZoomBoundingBox(r);

                    PreviewImageSizeDialog pisd = new PreviewImageSizeDialog(this, 2500, trayPosition, true, new PreviewImageSizeDialog.SizeListener() {
                        @Override
                        public void onScaleChanged(int newSizeMultiplier) {
                            if(newSizeMultiplier > 0 && previewWindow != null) {
                                previewWindow.updateImageScale(5.0f, 100.0f / newSizeMultiplier);
                            }
                        }
                    });

                    pisd.show();

                } else {
                    previewWindow.resetPreview();
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Runs only with a non-empty next list and the view still GONE, so it shows once. With
     * moveUpTheBoardOnCompletion the board shrinks upward first, and the last argument is the
     * negation of that setting.
     */
    private void showNextPuzzleToPlay(long delay) {
        try{
            if(nextPuzzles != null && nextPuzzles != null && nextPuzzles.size() > 0) {
                if(nextPuzzleToPlayView != null && nextPuzzleToPlayView.getVisibility() == View.GONE) {
                    boolean moveBoardUp = SettingManager.getInstance(this).getBoolean("moveUpTheBoardOnCompletion", false);
                    boolean showViewAll = SettingManager.getInstance(this).getBoolean("addViewAllToNextToPlayList", false);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(nextPuzzleToPlayView != null) {
                                if(moveBoardUp) {
                                    animateBoardUp(delay, 600);
                                }
                                nextPuzzleToPlayView.showNextPuzzles(delay, nextPuzzles, false, -1, showViewAll, !moveBoardUp);
                            }
                        }
                    });
                }
            }
        }catch(Exception e){
            AppUtils.logException(e);
        }
    }

    private void showThemePicker(){
        if(themePicker != null) {
            themePicker.show();
        }
    }
    
    /**
     * Hides any speech bubble, resets the button icon, opens the fragment's menu anchored at the
     * button, and marks the menu tutorial seen for non-templated games before checking for an
     * empty tray.
     */
    public void openOptionsMenu(){
        if(speechBubbleView != null) speechBubbleView.hideBubble(false, false);
        btnOptionsMenu.setImageDrawableResource(R.drawable.ic_menu_white_48dp);
        menuFragment.refreshMenu(btnOptionsMenu);

        // When option menu is triggered by User, mark info as seen!
        if(!isTemplated) {
            SettingManager.getInstance(this).putSetting("gameOptionMenuTutorialSeen", "true");
        }

        clearBoardIfInventoryEmpty(500);
    }

    private void showMusicPicker(){
        //show background music choice here
        if(musicPicker != null) musicPicker.show();
    }

    /**
     * Returns true when the dialog is shown: a non-templated game, a piece given, and the dialog
     * not turned off. Choosing to exit writes showPieceLocationHintDialog as false. A positive
     * answer dismisses the dialog, then places the piece and decrements the stored hints on
     * success; any other answer sets noMoreHints and dismisses.
     */
    private boolean showPieceLocationHint(JigsawPiece item, int availableHints){
        try{
            if(!isTemplated && puzzleBoardView != null) {
                // the dialog keeps reappearing unless "never" was selected
                boolean showDialog = SettingManager.getInstance(this).getBoolean("showPieceLocationHintDialog", true);
                if(item != null && showDialog){
                    pieceLocationHintDialog = new PieceLocationHintDialog(this, super.isInitialized(), new PieceLocationHintDialog.HintDialogListener() {
                        @Override
                        public void onResponse(String answer, boolean exit) {
                            if(pieceLocationHintDialog != null) {
                                if(exit) {
                                    logEvent("PieceLocationHint1", "Never", "Never");
                                }

                                SettingManager.getInstance(PuzzlePlayPortraitActivity.this).putSetting("showPieceLocationHintDialog", String.valueOf(!exit));
                                if(answer.equalsIgnoreCase("Positive")) {
                                    // Show hint
                                    if(puzzleBoardView != null) {
                                        pieceLocationHintDialog.dismissWithCallback(new ResultCallback() {
                                            @Override
                                            public void onResult(Object obj) {
                                                puzzleBoardView.placePieceCorrectly(item, 200, true, new ResultCallback() {
                                                    @Override
                                                    public void onResult(Object objSucc) {
                                                        if((Boolean) objSucc) {
                                                            SettingManager.getInstance(PuzzlePlayPortraitActivity.this).putSetting("availablePieceLocationHints", String.valueOf(availableHints - 1));
                                                            hintsShownCount++;

                                                            AppUtils.logInfo(TAG, "showPieceLocationHint");
                                                            logEvent("PieceLocationHint1", "ShowHint", "ShowHint");
                                                        }
                                                    }
                                                });
                                            }
                                        });

                                    }
                                } else {
                                    // ignore the hint!
                                    logEvent("PieceLocationHint1", "SkipHint", "SkipHint");
                                    noMoreHints = true;
                                    pieceLocationHintDialog.dismiss();
                                }
                            }
                        }

                        @Override
                        public void onDismissed() {

                        }
                    });
                    pieceLocationHintDialog.setAvailableHints(availableHints);
                    pieceLocationHintDialog.show();
                    return true;
                }
            }
            return false;
        }catch(Exception e){
            AppUtils.logException(e);
            return false;
        }
    }
    
    /**
     * Message-only dialog with a single OK button; the footer is set only when detail text is
     * given, and the callback receives TRUE when the dialog is dismissed.
     */
    private void showConfirmationDialog(String question, String optionalDetail, ResultCallback callback) {
        confirmationDialog = new ConfirmationDialog(this, super.isInitialized(), new ConfirmationDialog.ConfirmationListener() {
            @Override
            public void onResponse(String response) {
                if(confirmationDialog != null) {
                    confirmationDialog.dismiss();
                } else if(callback != null) {
                    callback.onResult(Boolean.TRUE);
                }
            }
            
            @Override
            public void onDismissed() {
                if(callback != null) {
                    callback.onResult(Boolean.TRUE);
                }
            }
        });
        
        confirmationDialog.configure(-1, -1, -1, R.string.ok_with_space,
                R.drawable.ic_check_gold_48dp,
                -1, -1, -1, -1);
        confirmationDialog.setQuestionPlainText(question);
        confirmationDialog.hideNegativeButtons();
        confirmationDialog.hideNeutralButtons();
        
        if(optionalDetail != null && optionalDetail != "") {
            confirmationDialog.setFooterPlainText(optionalDetail);
        }
        
        confirmationDialog.show();
    }
    
    
    /**
     * One-time bubble at the options menu, skipped on forced tutorial runs; the flag is written
     * before the bubble shows.
     */
    private void showPuzzlePreviewHint(boolean forceShow) {
        try{
            boolean showHint = SettingManager.getInstance(this).getBoolean("isPuzzlePreviewHintSeen", false);
            if (!forceShow && !showHint) {
                SettingManager.getInstance(this).putSetting("isPuzzlePreviewHintSeen", "true");

                // Show tutorial speech bubbles
                if(trayPosition == AdPosition.LEFT) {
                    speechBubbleView.showAt(R.string.show_puzzle_preview, 112, 78, btnOptionsMenu, 8, 1, 1000, 5500, true, true, R.drawable.speech_bubble_left);
                } else if(trayPosition == AdPosition.RIGHT) {
                    speechBubbleView.showAt(R.string.show_puzzle_preview, 112, 78, btnOptionsMenu, 8, 1, 1000, 5500, true, true, R.drawable.speech_bubble_right);
                } else {
                    speechBubbleView.showAt(R.string.show_puzzle_preview, 112, 78, btnOptionsMenu, 8, 1, 1000, 5500, true, true, R.drawable.speech_bubble_left);
                }
            }
        }catch(Exception e){
            AppUtils.logException(e);
        }
    }
    
    /**
     * Fades the toast in over 500 ms, then fades it out over delay ms and hides it when that
     * animation ends. Must run on the UI thread, which showMessage arranges.
     */
    private void showCustomToast(String message, long delay) {
        // Get custom toast
        lblToastMessage.setText(message);

        // Set up animation
        Animation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(500);

        pnlCustomToastHolder.startAnimation(anim);
        pnlCustomToastHolder.setVisibility(View.VISIBLE);
        anim.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                // Create fade out
                Animation endAnim = new AlphaAnimation(2.5f, 0.0f);
                endAnim.setDuration(delay);

                pnlCustomToastHolder.startAnimation(endAnim);

                endAnim.setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationEnd(Animation animation) {
                        pnlCustomToastHolder.setVisibility(View.GONE);
                    }

                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationStart(Animation animation) {

                    }
                });
            }

            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {

            }
        });
    }
    
    /**
     * Resolves the string resource and then uses the 4500 ms default of the String overload.
     */
    public void showMessage(int message) {
        String messageStr = getResources().getString(message);
        showMessage(messageStr);
    }
    
    /**
     * Malformed JSON is logged, and the image fields keep their defaults: not mystery, empty text,
     * genAiFlag -1.
     */
    private void parsePuzzleItem(String puzzleJSONData){
        if(puzzleJSONData != null) {
            try {
                // Set up mystery information here
                JSONObject puzzleJSON = new JSONObject(puzzleJSONData);
                CatalogItem pli = CatalogItem.fromJson(puzzleJSON);
                if (pli != null) {
                    isMystery = pli.unlockMystery();
                    imageArtist = pli.getArtist();
                    imageDescription = pli.getDescription();
                    genAiFlag = pli.getGenAi();
                }
            } catch (Exception e) {
                AppUtils.logException(e);
            }
        }
    }

    public void showMessage(String message) {
        showMessage(message, 4500);
    }

    /**
     * Skipped for mystery puzzles. Shows the full image on the board at alpha 225; after delay ms
     * it fades to the player's ghost alpha when inGameBackgroundPreviewOn is set, or fades out
     * otherwise, and updates the menu and ghost button to match.
     */
    private void fadeOutBackgroundPreview(long delay){
        if(puzzleBoardView != null && !isMystery) {
            try {
                int alphaColorMode = 2;

                if(AppUtils.isLowMemory()) {
                    alphaColorMode = 3;
                }

                puzzleBoardView.showPreview(225, alphaColorMode);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try{
                            if(puzzleBoardView != null) {
                                playSound(0, "puzzle_background_fade_out");
                                if (SettingManager.getInstance(PuzzlePlayPortraitActivity.this).getBoolean("inGameBackgroundPreviewOn", false)) {
                                    int visibleColor = GhostImageDialog.getPreviewAlpha(PuzzlePlayPortraitActivity.this, true);

                                    puzzleBoardView.fadePreviewTo(900L, visibleColor);
                                    menuFragment.enableGhostImage();
                                    if (btnGhostImage != null && btnGhostImage.getVisibility() == View.VISIBLE) {
                                        btnGhostImage.setFrameDrawable(R.drawable.square_button_frame_highlighted);
                                        btnGhostImage.setImageTint(R.color.colorTinyGold);
                                    }
                                } else {
                                    puzzleBoardView.fadeOutPreview(900L);
                                    menuFragment.disableGhostImage();
                                    if (btnGhostImage != null && btnGhostImage.getVisibility() == View.VISIBLE) {
                                        btnGhostImage.setFrameDrawable(R.drawable.square_button_frame);
                                        btnGhostImage.setImageTint(R.color.colorTransparent);
                                    }
                                }
                            }
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }, delay);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Lets the message methods run directly on the UI thread and post through runOnUiThread from
     * other threads.
     */
    private boolean isMainThread(){
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * min(base + (step - 1) * 5, ceiling). With base 15 and ceiling 20: step 0 gives 10, step 1
     * gives 15, step 2 or more gives 20.
     */
    private int getHintThreshold(int baseValue, int step, int ceiling) {
        return Math.min(baseValue + ((step - 1) * 5), ceiling);
    }

    /**
     * Ignored while loading. With the menu fragment, back opens the exit confirmation unless a
     * piece is being dragged; without the fragment the default back runs.
     */
    @Override
    public void onBackPressed() {
        if(!isLoading) {
            if(menuFragment != null) {
                boolean isDragging = dragContainer != null && dragContainer.isDragging();
                if (!isDragging) {
                    menuFragment.showConfirmDialog(true, true);
                    AppUtils.logInfo(TAG, "onBackPressed 1");
                } else {
                    AppUtils.logInfo(TAG, "no back button while dragging.");
                }
            } else {
                super.onBackPressed();
                AppUtils.logInfo(TAG, "onBackPressed 2");
            }
        }
    }

    @Override
    public boolean isHomeScreen() {
        return false;
    }

    /**
     * Goes back to the screen named by the callerActivity extra, and returns false when there is
     * none to go back to.
     */
    private boolean navigateToCaller() {
        if(!callerActivity.isEmpty()) {
            Intent intent = null;
            // Category callers get the section JSON, its UUID and its rank as the palette colour
            // when the section is found; history and daily callers get a plain intent. On success
            // the task is cleared with finishAffinity.
            if(callerActivity.startsWith("PuzzleCategoryActivity_ND")){
                // PuzzleCategoryActivity_ND_SPP names itself by its own tag.
                Class caller = callerActivity.equalsIgnoreCase("PuzzleCategoryActivity_ND_SPP") ? PuzzleCategoryActivity_ND_SPP.class : PuzzleCategoryActivity_ND.class;
                intent = new Intent(this, caller);

                CatalogItem sectionItem = PuzzleListDatabase.peekInstance().findPuzzle(parentSectionUUID, parentPackUUID);

                if (sectionItem != null) {
                    intent = new Intent(this, caller);
                    intent.putExtra("PuzzleListSectionItem", sectionItem.toJsonString());
                    intent.putExtra("parentSectionUUID", parentSectionUUID);
                    intent.putExtra("paletteColor", sectionItem.getRank());
                }
            } else if(callerActivity.equalsIgnoreCase("PuzzleHistoryActivity_ND")){
                intent = new Intent(this, PuzzleHistoryActivity_ND.class);
            } else if(callerActivity.equalsIgnoreCase("DailyPuzzlesActivity")){
                intent = new Intent(this, DailyPuzzlesActivity.class);
            }

            if (intent != null) {
                startActivity(intent);
                overridePendingTransition(R.anim.activity_slide_to_right, R.anim.activity_leave_to_right);
                ActivityCompat.finishAffinity(this);
                return true;
            }
        }
        return false;
    }

    /**
     * Forwarded to the completion view only after completion, so an unfinished game ignores these
     * events.
     */
    @Override
    public void onActivityEvent(String gameCompletionUUID) {
        try {
            if(puzzleCompleted && completionView != null) {
                completionView.onLeave(gameCompletionUUID);
            }
        } catch (Exception ex) {
            AppUtils.logException(ex);
        }
    }

    /**
     * Can be called from any thread; off the UI thread, the dialog is posted through
     * runOnUiThread.
     */
    @Override
    public void showMessageDialog(String question, String optionalDetail, ResultCallback callback) {
        if(isMainThread()) {
            showConfirmationDialog(question, optionalDetail, callback);
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showConfirmationDialog(question, optionalDetail, callback);
            }
        });
    }

    /**
     * Resolves the resource and shows it for the given duration through the thread-aware overload.
     */
    @Override
    public void showMessageRes(int message, long duration) {
        showMessage(getResources().getString(message), duration);
    }

    /**
     * Can be called from any thread; the toast always runs on the UI thread.
     */
    @Override
    public void showMessage(String message, long duration) {
        if(isMainThread()) {
            showCustomToast(message, duration);
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showCustomToast(message, duration);
            }
        });
    }

    /**
     * When the tray is completely empty, schedules one check after delay ms that highlights loose
     * board pieces if the tray is still empty; boardClearPending keeps repeated calls from
     * queueing more.
     */
    private void clearBoardIfInventoryEmpty(long delay) {
        if(pieceInventory != null && pieceInventory.getAllItemsCount() == 0 && !boardClearPending) {
            boardClearPending = true;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        if(pieceInventory != null && pieceInventory.getAllItemsCount() == 0) {
                            puzzleBoardView.highlightLoosePieces();
                        }
                        boardClearPending = false;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, delay);
        }
    }

    /**
     * Skipped on low memory. Requests 25 puzzles for this one; if the completion dialog is already
     * hidden they show at once, otherwise the dialog's close path shows them.
     */
    private void loadNextPuzzles() {
        if(!AppUtils.isLowMemory()) {
            PuzzleListDatabase.getInstance(this).loadPuzzlesAsync(puzzleUUID, 25, new ResultCallback() {
                @Override
                public void onResult(Object obj) {
                    if(obj != null && obj instanceof ArrayList && nextPuzzleToPlayView != null && completionView != null) {
                        try {
                            nextPuzzles = (ArrayList) obj;
                            if(completionView.isDialogHidden()) {
                                showNextPuzzleToPlay(0L);
                            }
                        } catch (Exception e) {
                            AppUtils.logException(e);
                        }
                    }
                }
            });
        }
    }

    /**
     * Shrinks the zoom view about its centre (the default pivot) and lifts it by the same amount,
     * so its top stays put and the next-puzzle strip fits below. Example: height 1600 and a strip
     * of 300 px plus 42 dp = 126 px: scale = 1174/1600 = 0.734, translationY = 1600 × -0.266 / 2 =
     * -213.
     */
    private void animateBoardUp(long delay, long duration) {
        try {
            if(zoomLayout != null && puzzleBoardView != null) {
                int extraMargin = AppUtils.dpToPx(this, 42);
                int nextToPlayHeight = (int) (getResources().getDimension(R.dimen.puzzle_next_to_play_height_dp) + extraMargin);
                float scale = (zoomLayout.getHeight() - nextToPlayHeight) * 1.0f / zoomLayout.getHeight() * 1.0f;
                float translationY = zoomLayout.getHeight() * (scale - 1.0f) / 2.0f;
                AnimatorSet set = new AnimatorSet();
                set.playTogether(ObjectAnimator.ofFloat(zoomLayout, "scaleX", new float[]{1.0f, scale}).setDuration(duration),
                        ObjectAnimator.ofFloat(zoomLayout, "scaleY", new float[]{1.0f, scale}).setDuration(duration),
                        ObjectAnimator.ofFloat(zoomLayout, "translationY", new float[]{0.0f, translationY}).setDuration(duration));
                set.setStartDelay(delay);
                set.start();
                puzzleBoardView.invalidate();
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    /**
     * After delay ms, opens the puzzle list and finishes this activity and those below it with the
     * same affinity.
     */
    private void navigateBackToHome(long delay) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    AppUtils.logInfo(TAG, "navigateBackToHome");
                    Intent intent = new Intent(PuzzlePlayPortraitActivity.this, PuzzleListActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.activity_slide_to_right, R.anim.activity_leave_to_right);
                    ActivityCompat.finishAffinity(PuzzlePlayPortraitActivity.this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, delay);
    }

    /**
     * Applies the chosen key to both the board and the tray and logs it; a null option or missing
     * view does nothing.
     */
    private void applyTheme(BackgroundOption option) {
        if(puzzleBoardView != null && pieceInventory != null && option != null) {
            puzzleBoardView.setBoardBackgroundImage(option.getKey(), false);
            pieceInventory.setInventoryBackgroundImage(option.getKey());
            logEvent("game_options", "background_theme", option.getKey());
        }
    }

    /**
     * Saves the track and turns music on, then restarts playback 500 ms after the board reports
     * that the old track stopped.
     */
    private void playBackgroundMusic(String musicFile) {
        if(puzzleBoardView != null) {
            SettingManager.getInstance(this).putSetting("isInGameBackgroundMusicOn", "true");
            SettingManager.getInstance(this).putSetting("board_background_music_path", musicFile);
            puzzleBoardView.stopBackgroundMusic(new ResultCallback() {
                @Override
                public void onResult(Object obj) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            puzzleBoardView.startBackgroundMusic();
                        }
                    }, 500L);
                }
            });
            logEvent("game_options", "background_music", musicFile);
        }
    }

    /**
     * When filters hide all remaining pieces, waits 1000 ms and checks again. An active edge
     * filter is turned off, and the button shows plain when no edges remain or the half-edge or
     * highlighted style when some do; a bounding-box filter that still hides everything is
     * removed. A truly empty tray highlights loose board pieces after 1000 ms.
     */
    private void onInventoryItemCountChanged(int visibleCount, int hiddenCount) {
        if(visibleCount == 0 && hiddenCount > 0 && !inventoryCheckPending) {
            AppUtils.logInfo(TAG, "onInventoryItemCountChanged " + visibleCount + " - " + hiddenCount);
            inventoryCheckPending = true;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(pieceInventory != null && pieceInventory.getVisibleItemsCount() == 0 && pieceInventory.getHiddenItemsCount() > 0) {
                        if(pieceInventory.isFilterActive()) {
                            // The second argument is true only when no edge pieces remain.
                            pieceInventory.setFilterEnabled(false, pieceInventory.getEdgeItemsCount() == 0);
                            if(pieceInventory.getEdgeItemsCount() == 0) {
                                if(useHighlightedEdgeFilter) {
                                    btnEdgeFilter.setImageDrawableResource(R.drawable.ic_edge_filter_white_48dp);
                                    btnEdgeFilter.setFrameDrawable(R.drawable.square_button_frame);
                                    btnEdgeFilter.setImageTint(R.color.colorTransparent);
                                } else {
                                    btnEdgeFilter.setImageDrawableResource(R.drawable.ic_extension_white_48dp);
                                }
                            } else if(useHighlightedEdgeFilter) {
                                btnEdgeFilter.setImageDrawableResource(R.drawable.ic_edge_filter_white_48dp);
                                btnEdgeFilter.setFrameDrawable(R.drawable.square_button_frame_highlighted);
                                btnEdgeFilter.setImageTint(R.color.colorTinyGold);
                            } else {
                                btnEdgeFilter.setImageDrawableResource(R.drawable.ic_extension_half_edge_white_48dp);
                            }
                        }
                        if(pieceInventory.hasBoundingBoxFilter() && pieceInventory.getVisibleItemsCount() == 0 && pieceInventory.getHiddenItemsCount() > 0) {
                            pieceInventory.setBoundingBoxInventoryFilter(null);
                        }
                    }
                    inventoryCheckPending = false;
                }
            }, 1000L);
            return;
        }
        if(visibleCount == 0 && hiddenCount == 0) {
            clearBoardIfInventoryEmpty(1000L);
        }
    }

    /**
     * Clears the menu's preview state, then togglePreviewImage resets the window if it is still
     * showing or reopens it if it is already GONE.
     */
    private void onPreviewClosed() {
        if(menuFragment != null) {
            menuFragment.disablePreviewWindow();
        }
        togglePreviewImage();
    }

    /**
     * Decides which hint to offer when the board reports the player is stuck, and returns true
     * when a hint UI was shown. The parameters follow the board's request: the piece, the wrong
     * moves in a row, the correct ones and whether pieces rotate. Templated games get none.
     */
    private boolean onHintRequest(JigsawPiece piece, int incorrectCount, int correctCount, boolean rotating) {
        // Order of offers: with extra hints off, noMoreHints is set. Early users (launch count up
        // to 2) first get the edge filter bubble; after 5 wrong moves, the ghost bubble; then a
        // location hint at the threshold. Later users get a location hint once wrong moves reach
        // their threshold. Reaching a threshold with no hints left ends hinting for this game.
        if(!noMoreHints && (!isTemplated)) {
            boolean extraHintsOn = SettingManager.getInstance(this).getBoolean("allowBoardExtraHints", false);
            if(extraHintsOn) {
                int launchCount = SettingManager.getInstance(this).getInt("appUsageCounter", 0);
                boolean autoHintSeen = SettingManager.getInstance(this).getBoolean("isEdgeFilterHintSeen", false);
                boolean edgeTutorialSeen = SettingManager.getInstance(this).getBoolean("gameEdgeFilterTutorialSeen", false);

                boolean tutorialUtilised = autoHintSeen || edgeTutorialSeen;

                boolean previewSeen = SettingManager.getInstance(this).getBoolean("inGameBackgroundPreviewSeen", false);
                int available = SettingManager.getInstance(this).getInt("availablePieceLocationHints", 0);

                // New users get the edge filter hint first
                if(!tutorialUtilised && launchCount <= 2) {
                    return showEdgeFilterHint(500);
                }

                if(incorrectCount >= 5) {
                    if(launchCount <= 2) {
                        // then the ghost image hint
                        if(!previewSeen && !ghostImageHintShown) {
                            return showGhostImageHint(500);
                        }

                        // For early users the threshold starts at 10 wrong moves (15 - 5 with no
                        // hints used) and rises by 5 per hint, up to 20.
                        if(incorrectCount >= getHintThreshold(15, hintsShownCount, 20)) {
                            if(available > 0) {
                                return showPieceLocationHint(piece, available);
                            }

                            // Give up
                            logEvent("PieceLocationHint1", "noHint", "noHint");
                            noMoreHints = true;
                            return false;
                        }
                    } else if(incorrectCount >= getHintThreshold(launchCount >= 10 ? 25 : 20, hintsShownCount, 30)) {
                        // Later users: base 20, or 25 from the tenth launch, capped at 30. With
                        // launch count 12 and no hints used, 20 wrong moves trigger a hint; after
                        // two hints, 30.
                        if(available > 0) {
                            return showPieceLocationHint(piece, available); 
                        }

                        // Give up
                        logEvent("PieceLocationHint1", "noHint", "noHint");
                        noMoreHints = true;
                        return false;
                    }
                }
            } else {
                // extra hints are disabled
                noMoreHints = true;
            }
        }
        return false;
    }
    
    /**
     * For rotation puzzles, counts each request in extraRotatingHintCounter across games and shows
     * the rotate tutorial, 10 ms later, only for the first three.
     */
    private void onRotationHintRequest(int nRotationCount){
        try{
            //When user is now working on rotating puzzle, show additional rotation tips
            if(rotationEnabled && tutorialView != null) {
                int extraRotatingHintCounter = SettingManager.getInstance(this).getInt("extraRotatingHintCounter", 0) + 1;
                SettingManager.getInstance(this).putSetting("extraRotatingHintCounter", String.valueOf(extraRotatingHintCounter));

                if(extraRotatingHintCounter <= 3){
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if(puzzleBoardView != null && tutorialView != null) {
                                AppUtils.logDebug(TAG, "onRotationHintRequest");

                                tutorialView.setTouchPassThrough(true);
                                tutorialView.setPuzzleAreaFrame(zoomLayout.getDefaultVisiblePuzzleTargetAreaRect());
                                tutorialView.startRotateTutorial(new PuzzleTutorialView.TutorialListener() {
                                    @Override
                                    public void onCompleted() {

                                    }

                                    @Override
                                    public void onSkipped() {

                                    }
                                });
                            }
                        }
                    }, 10);
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    
    /**
     * Completion requires an empty tray; otherwise it only considers preloading ads and returns
     * false. On completion it resets the zoom and preview, logs count mismatches, stops play,
     * takes the single board piece's bitmap, optionally pulses it and shows the completion view.
     * It returns true even when the completion views are missing.
     */
    private boolean onPuzzleBoardViewCompleted(JigsawPiece finishedPiece, long nDelay, boolean shouldScramble){
        if (pieceInventory.getAllItemsCount() == 0) {
            AppUtils.logDebug(TAG, "onPuzzleBoardViewCompleted");
            
            if (zoomLayout != null) {
                zoomLayout.resetZoom(true, 500);
            }

            if (previewWindow != null) {
                previewWindow.resetPreview();
            }

            if (completionView != null && puzzleBoardView != null) {
                if (pnlCompletionViewHolder != null && nextPuzzleToPlayView != null) {
                    try {
                        if(pieceInventory != null) {
                            int boardPieceCnt = puzzleBoardView.getItemCount();
                            int boardPieceInnerCnt = puzzleBoardView.getItemInnerCount();

                            int inventoryPieceCnt = pieceInventory.getAllItemsCount();
                            int inventoryPieceInnerCnt = pieceInventory.getAllInnerItemsCount();

                            // Example: a finished 100-piece game with one merged board item logs "
                            // b:100->1 i:0->0 t:100".
                            String expectedCount = " b:" + boardPieceInnerCnt + "->" + boardPieceCnt + " i:" + inventoryPieceInnerCnt + "->" + inventoryPieceCnt + " t:" + pieceCount;
                            AppUtils.logDebug(TAG, expectedCount);

                            // Just in case the total board + inventory are not correct 
                            if((boardPieceInnerCnt + inventoryPieceInnerCnt) != pieceCount && !dragContainer.forceDrop) {
                                // The !forceDrop test means the mismatch is reported only until
                                // dragContainer.forceDrop has been set once.
                                dragContainer.forceDrop = true;
                                logEvent("game_error", "completed_mismatch", "mismatch" + expectedCount);
                                AppUtils.logError(TAG, expectedCount, new Exception(TAG + " -> onPuzzleBoardViewCompleted"));
                            }
                        }
                    } catch (Exception e) {
                        AppUtils.logException(e);
                    }

                    // more than one piece left on the completed board
                    if(puzzleBoardView.getItemCount() > 1) {
                        AppUtils.logDebug(TAG, "onPuzzleBoardViewCompleted - > hasMoreThanOnePiece -> " + String.valueOf(puzzleBoardView.getItemCount()));
                        // More than one board item at completion is reported with the device state
                        // and the piece total.
                        logEvent("game_error", "completed_more_pieces", "cnt: " + String.valueOf(puzzleBoardView.getItemCount()) + " " + AppUtils.getDeviceState() + " t:" + pieceCount);
                    }

                    puzzleBoardView.stopPlay();

                    Bitmap boardBitmap = null;
                    // A bitmap is passed only when exactly one board item remains and its bitmap
                    // is not recycled; otherwise null is passed.
                    if(puzzleBoardView.getItemCount() == 1) {
                        JigsawPiece p = puzzleBoardView.getItem(0);
                        if(p != null && p.getBitmap() != null && !p.getBitmap().isRecycled()) {
                            boardBitmap = p.getBitmap();
                        }
                    }
                    
                    if(completionView != null) {
                        if(AppUtils.isPieceFlareAnimEnabled(PuzzlePlayPortraitActivity.this) && puzzleBoardView.getItemCount() == 1 && finishedPiece != null) {
                            // The flare lasts 3000 ms on tablets and 2500 ms on phones.
                            int flareAnimDuration = AppUtils.isTabletDevice(PuzzlePlayPortraitActivity.this) ? 3000 : 2500;
                            puzzleBoardView.getItem(0).fadeInWithPulse(flareAnimDuration, finishedPiece, AppUtils.getFlareFourBitmap(PuzzlePlayPortraitActivity.this));
                        }

                        showCompletion(nDelay, shouldScramble, boardBitmap);
                    }
                }
            }
            return true;
        } else {
            String itemsInInventory = String.valueOf(pieceInventory.getAllItemsCount());
            AppUtils.logDebug(TAG, "onPuzzleBoardViewCompleted -> itemsLeftInInventory -> " + itemsInInventory);
            preloadAdsNearEnd();
            return false;
        }
    }
    
    /**
     * Saves only during play (not loading, not completed) and with more than one item in total.
     * When the tray is empty and nothing on the board is unlocked, the save is skipped.
     * forcedUserRequest reaches the paused-list update and lets an empty save delete history.
     */
    private void onPuzzleBoardViewSaveRequest(boolean forcedUserRequest) {
        if(puzzleBoardView != null && pieceInventory != null && !isLoading && !puzzleCompleted) {
            if(puzzleBoardView.getItemCount() + pieceInventory.getAllItemsCount() > 1) {
                AppUtils.logDebug(TAG, "onPuzzleBoardViewSaveRequest -> " + forcedUserRequest);

                // If the inventory is empty and no board piece is unlocked, skip the save
                if(puzzleBoardView.getItemCount() > 0 && pieceInventory.getAllItemsCount() == 0 && !puzzleBoardView.hasUnlockedPiece()) {
                    AppUtils.logDebug(TAG, "saving_state -> hasUnlockedItem -> " + String.valueOf(puzzleBoardView.getItemCount()));
                } else {
                    saveActiveHistoryAsync(forcedUserRequest);
                }
                preloadAdsNearEnd();
            } else {
                if(forcedUserRequest) {
                    AppUtils.logDebug(TAG, "onPuzzleBoardViewSaveRequest -> used to deleteActiveHistory!");
                }
            }
        }
    }
    
    /**
     * Always hands the scale and offset to the drag container. With magic zoom on, a move beyond
     * the pixel threshold or a scale change over 0.15 refreshes the tray filter to the visible
     * board area, at most once per interval unless the change came from a drag. A skipped refresh
     * keeps the tracked values, so the next event is compared with the last applied one.
     */
    private void onZoomableLayoutScaleChanged(float scale, int dx, int dy, boolean fromDrag){
        dragContainer.setScaleAndCorner(scale, dx, dy);
        // Do not run the following if we don't have magic zoom enabled
        if (magicZoomOn) {
            //Does the zoom layout position needs to be updated?
            if (lastScale != scale || lastScrollX != dx || lastScrollY != dy) {

                // Lets do a quick delta comparison of the top left coordinate and zoom level
                float deltaChangeO = Math.abs(lastScale - scale);
                float deltaChangeX = Math.abs(lastScrollX - dx);
                float deltaChangeY = Math.abs(lastScrollY - dy);
                
                if (scrollDeltaThreshold == 0) {
                    scrollDeltaThreshold = AppUtils.dpToPx(this, (Build.VERSION.SDK_INT == Build.VERSION_CODES.N || Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1) ? 10 : 5);
                }

                if (filterRefreshInterval == 0) {
                    filterRefreshInterval = (Build.VERSION.SDK_INT == Build.VERSION_CODES.N || Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1) ? 1500 : 500;
                }
                
                // Example: with a 5 dp threshold of 15 px, a 20 px pan refreshes, while a 10 px
                // pan with a 0.1 scale change does not.
                if (deltaChangeX > scrollDeltaThreshold || deltaChangeY > scrollDeltaThreshold || deltaChangeO > 0.15) {
                    AppUtils.logInfo(TAG, "onZoomableLayoutScaleChanged -> " + scale + " " + dx + " " + dy + " " + fromDrag);

                    long timestamp = new Date().getTime();
                    if(timestamp - lastFilterRefreshTime <= filterRefreshInterval && !fromDrag) {
                        AppUtils.logInfo(TAG, "Skipped BoundingBoxFilter!!");
                    } else {
                        lastFilterRefreshTime = timestamp;

                        // Update original position
                        lastScale = scale;
                        lastScrollX = dx;
                        lastScrollY = dy;

                        // We will set the rect
                        if(pieceInventory != null && scale != 0) {

                            if(pieceInventory.isFilterActive()) {
                                if(useHighlightedEdgeFilter) {
                                    // Edge filter shows that it's also active
                                    btnEdgeFilter.setImageDrawableResource(R.drawable.ic_edge_filter_white_48dp);
                                    btnEdgeFilter.setFrameDrawable(R.drawable.square_button_frame_highlighted);
                                    btnEdgeFilter.setImageTint(R.color.colorTinyGold);
                                } else {
                                    btnEdgeFilter.setImageDrawableResource(R.drawable.ic_extension_edge_white_48dp);
                                }
                            } else {
                                if(useHighlightedEdgeFilter) {
                                    btnEdgeFilter.setImageDrawableResource(R.drawable.ic_edge_filter_white_48dp);
                                    btnEdgeFilter.setFrameDrawable(R.drawable.square_button_frame);
                                    btnEdgeFilter.setImageTint(R.color.colorTransparent);
                                } else {
                                    btnEdgeFilter.setImageDrawableResource(R.drawable.ic_extension_white_48dp);
                                }
                            }

                            // Visible board area in board coordinates. Example: a 1080x1600 view
                            // at scale 2 with offset (200, 300) gives (200, 300, 740, 1100).
                            Rect r = new Rect();
                            r.set(dx, dy, (int) (dx + zoomLayout.getWidth() / scale), (int) (dy + zoomLayout.getHeight() / scale));
                            pieceInventory.setBoundingBoxInventoryFilter(r);

                            // Make sure the zoom tutorial is marked as seen
                            if (!isTemplated) {
                                SettingManager.getInstance(this).putSetting("isGameZoomOnlyTutorialSeen", "true");
                            }

                            clearBoardIfInventoryEmpty(500);
                        }
                        // update timestamp
                        lastFilterRefreshTime = timestamp;
                    }
                }

                // The preview box follows each change that passes the first comparison, even when
                // the filter refresh was skipped.
                if(previewWindow != null) {
                    // also update the bounding box of the preview image
                    Rect r = getZoomBoundingBox(dx, dy, scale);
                    previewWindow.setZoomBoundingBox(r);
                }
            }
        }
        
        // Only drag-driven changes update the focus button icon.
        if(fromDrag){
            updateFocusButton(zoomLayout.isZoomed());
        }
    }

    /**
     * Same area as the filter rect but with the far edges rounded instead of truncated; an
     * exception leaves an empty rect.
     */
    private Rect getZoomBoundingBox(int dx, int dy, float scale) {
        Rect r = new Rect();
        try {
            float boundLeft, boundTop, boundWRight, boundHRight;

            boundLeft = dx;
            boundTop = dy;
            boundWRight = boundLeft + (this.zoomLayout.getWidth() / scale);
            boundHRight = boundTop + (this.zoomLayout.getHeight() / scale);
            r.set(dx, dy, Math.round(boundWRight), Math.round(boundHRight));
        } catch (Exception e) {
            AppUtils.logException(e);
        }
        return r;
    }

    /**
     * Called on zoom reset; shakes the lock button at most once per second, and only while that
     * button is visible.
     */
    private void onPanLockedTouch(){
        if(btnPanLock != null && (new Date().getTime() - lastPanLockShakeTime > 1000) && btnPanLock.getVisibility() == View.VISIBLE){
            lastPanLockShakeTime = new Date().getTime();
            btnPanLock.setImageDrawableResource(R.drawable.ic_lock_screen_white_48dp);
            btnPanLock.playAnimation(R.anim.single_shake_anim);
        }
    }

    private void playSound(long delay, String effectName){
        SoundManager.getInstance(this).playEffect(effectName, delay);
    }

    /**
     * Compares the cut pieces with both raw saved states. The check runs only when saved data
     * exists and the checker reports a mismatch, or always on test devices. A passing check
     * overwrites both saved states with the repaired lists; a failing one is only reported.
     */
    private void runSavedStateSanityCheck(ArrayList puzzlePieces, Rect boardRect, boolean rotation){
        try{
            JSONArray innerPiecesState = pieceInventory.getRawPuzzlePiecesFromSavedState();
            JSONArray outerPiecesState = puzzleBoardView.getRawPuzzlePiecesFromSavedState();
            
            SanityChecker sp = new SanityChecker(puzzlePieces, innerPiecesState, outerPiecesState);
            if(sp.hasSavedData()) {
                if(sp.isMismatch() || AppUtils.isTestDevice()) {
                    boolean passed = sp.check(boardRect.width(), boardRect.height(), rotation);
                    if (passed) {
                        AppUtils.logDebug(TAG, "GOOD SanityCheck");

                        // Save over the fixed versions
                        JSONArray repairedPieces = sp.getInventoryPieces().toJsonArray();
                        JSONArray repairedOuterPiece = sp.getBoardPieces().toJsonArray();

                        if(repairedPieces != null && repairedOuterPiece != null) {
                            pieceInventory.setFixedPuzzlePiecesAndSaveState(repairedPieces);
                            puzzleBoardView.setFixedPuzzlePiecesAndSaveState(repairedOuterPiece);

                            logEvent("game_error", "SanityCheck", "GOOD");
                        } else {
                            AppUtils.logDebug(TAG, "BAD SanityCheck JSON");
                            logEvent("game_error", "SanityCheck", "BAD JSON");
                        }
                    } else {
                        AppUtils.logDebug(TAG, "BAD SanityCheck");

                        // Report failure for further investigation
                        logEvent("game_error", "SanityCheck", "BAD");
                    }
                }
            }
        }catch(Exception e){
            AppUtils.logException(e);
        }
    }

    /**
     * A restored game whose board is a completion candidate goes straight to completion with no
     * finishing piece, a 1000 ms delay and no scramble. Returns true only when completion actually
     * ran, which needs an empty tray.
     */
    private boolean checkAlreadyCompleted(){
        if(puzzleBoardView != null && pieceInventory != null) {
            if(fromHistory && puzzleBoardView.isPuzzleCompletionCandidate()) {
                boolean result = onPuzzleBoardViewCompleted(null, 1000, false);
                if (result) {
                    // This puzzle was loaded in an already completed state
                    logEvent("game_error", "puzzle_loaded", "loaded_already_completed");
                }
                return result;
            }
        }
        return false;
    }

    /**
     * Preloads full-screen ads once per game, as soon as 15 or fewer items remain across the board
     * and the tray.
     */
    private void preloadAdsNearEnd() {
        try{
            if(!adsPreloaded && puzzleBoardView != null && pieceInventory != null) {
                if((puzzleBoardView.getItemCount() + pieceInventory.getAllItemsCount()) <= 15) {
                    adsPreloaded = true;
                    preloadFullScreenAds();
                }
            }
        }catch(Exception e){
            AppUtils.logException(e);
        }
    }

    private void preloadFullScreenAds() {
        if(adManager != null){
            // make sure the ads are warmed up when they show up
            adManager.loadRewardedVideo(this, null);
            adManager.loadInterstitial(this, null);
        }
    }

    /**
     * Test devices send nothing; each event carries action and actionValue.
     */
    private void logEvent(String event, String action, String value) {
        if(!AppUtils.isTestDevice()) {
            // Build Analytics
            Bundle bundle = new Bundle();
            bundle.putString("action", action);
            bundle.putString("actionValue", value);
            AppUtils.logAnalyticsEvent(getApplicationContext(), event, bundle);
        }
    }

    /**
     * Runs on the save thread. Writes both states; if either now has saved state, the puzzle goes
     * into the paused list with a progress percentage. Without a saved state, or without a catalog
     * entry, history is deleted only for forced requests.
     */
    private void saveActiveHistory(boolean forcedUserRequest) {
        if(!isSavingHistory) {
            isSavingHistory = true;

            long startTimeStamp = new Date().getTime();
            AppUtils.logDebug(TAG, "saveActiveHistory -> start");

            if (puzzleBoardView != null && pieceInventory != null) {
                // Sanity check inventory and board state
                pieceInventory.saveState();
                puzzleBoardView.saveCurrentState();

                boolean hasSavedState = (puzzleBoardView.hasSavedState() || pieceInventory.hasSavedState());

                //save else delete
                if (hasSavedState) {
                    try {
                        // updates percentage on puzzle played
                        int piecesLeft = puzzleBoardView.getItemCount() + pieceInventory.getAllItemsCount();
                        int perPiece = 0;
                        if (pieceCount > 0 && piecesLeft <= pieceCount) {
                            // Example: 100 pieces with 40 items left give (100 - 40 - 1) × 100 /
                            // 100 = 59. A fresh game with 100 left gives 0, raised to 1; the cap
                            // is 99. With pieceCount 0 or more items left than pieces, it stays 0.
                            perPiece = (int) (Math.max(pieceCount - piecesLeft - 1, 0) * 100.0f * 1.0f / pieceCount * 1.0f);
                            if (perPiece > 99) perPiece = 99;
                            if (perPiece < 1) perPiece = 1;
                        }

                        CatalogItem section = CatalogItem.fromJsonWithOverrides(puzzleItemJson, true, rotationEnabled, metaDataPath, perPiece);
                        if (section != null) {
                            PuzzleListDatabase.getInstance(this).addToPaused(section, forcedUserRequest);
                        } else {
                            AppUtils.logDebug(TAG, "saveActiveHistory -> deleteActiveHistory -> NoPuzzleListSectionItem");
                            if (forcedUserRequest) {
                                deleteActiveHistory(true);
                            }
                        }
                    } catch (Exception e) {
                        AppUtils.logException(e);
                    }
                } else {
                    AppUtils.logDebug(TAG, "saveActiveHistory -> deleteActiveHistory -> NoSavedState");
                    if (forcedUserRequest) {
                        deleteActiveHistory(true);
                    }
                }
            }

            long endTimeStamp = new Date().getTime();
            AppUtils.logDebug(TAG, "saveActiveHistory -> " + String.valueOf((endTimeStamp - startTimeStamp)));
            isSavingHistory = false;
        }
    }

    /**
     * Three-way toggle. Not zoomed: zooms to focus. Zoomed at the minimum default scale: zooms
     * into the first quarter (top-left, top-right, bottom-left, bottom-right) with tray pieces in
     * it, or else the centre. Zoomed otherwise: zooms fully out. The icon shows what the next tap
     * does.
     */
    private void doFocus() {
        // stop showing the talk bubble
        if(speechBubbleView != null) speechBubbleView.hideBubble(false, false);

        playSound(50, "button_click");

        //decide toggle
        if (!zoomLayout.isZoomed()) {
            btnFocus.setImageDrawableResource(R.drawable.ic_filter_center_focus_white_48dp);
            zoomLayout.zoomToFocus(true);
        } else {
            if (zoomLayout.getDefaultScale() == zoomLayout.getMinScale()) {
                btnFocus.setImageDrawableResource(R.drawable.ic_no_wallpaper_white_48dp);

                // Scroll to a corner with inventory items for that corner
                Rect topLeft = zoomLayout.getTopLeftZoomToMaxRect();
                Rect topRight = zoomLayout.getTopRightZoomToMaxRect();
                Rect bottomLeft = zoomLayout.getBottomLeftZoomToMaxRect();
                Rect bottomRight = zoomLayout.getBottomRightZoomToMaxRect();

                if (pieceInventory.isAnyPieceInRect(topLeft, false, false, true, false)) {
                    zoomLayout.zoomToTopLeft(true);
                } else if (pieceInventory.isAnyPieceInRect(topRight, false, false, true, false)) {
                    zoomLayout.zoomToTopRight(true);
                } else if (pieceInventory.isAnyPieceInRect(bottomLeft, false, false, true, false)) {
                    zoomLayout.zoomToBottomLeft(true);
                } else if (pieceInventory.isAnyPieceInRect(bottomRight, false, false, true, false)){
                    zoomLayout.zoomToBottomRight(true);
                } else {
                    zoomLayout.zoomToCenter(true);
                }
            } else {
                btnFocus.setImageDrawableResource(R.drawable.ic_no_wallpaper_white_48dp);
                zoomLayout.zoomOutFully(true);
            }

            //show the double tap hint while the double tap has not been used
            doubleTapUsageCounter = SettingManager.getInstance(this).getInt("gameBoardDoubleTapUsageCounter", doubleTapUsageCounter);
            // Only the double-tap listener writes this setting, so while it is 0 the message shows
            // on every zoom-out from here.
            if(doubleTapUsageCounter == 0) {
                showMessageRes(R.string.double_tap_to_zoom_in_out, 3500);
                doubleTapUsageCounter = 1;
            }
        }

        if(!isTemplated) {
            SettingManager.getInstance(this).putSetting("GameBoardFocusTutorialSeen", "true");
        }
    }
    
    /**
     * Starts the save on a new thread. The isSavingHistory check here is not atomic, and
     * saveActiveHistory checks it again.
     */
    // Waits for the last background save, so the checks read what it wrote.
    private void awaitSave() throws InterruptedException {
        // Blocks the calling thread, which is the UI thread when onDestroy calls it, until that
        // save ends; a null thread means no save was started.
        if(saveThread != null) saveThread.join();
    }

    /**
     * Each new thread first joins the previous one, so saves run one after another in call order.
     * The logged time covers only starting the thread.
     */
    private void saveActiveHistoryAsync(boolean forcedUserRequest){
        if(!isSavingHistory) {
            // Evaluate time it takes
            long startTimeStamp = new Date().getTime();
            final Thread previousSave = saveThread;
            (saveThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if(previousSave != null) previousSave.join();
                        saveActiveHistory(forcedUserRequest);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            })).start();

            long endTimeStamp = new Date().getTime();
            AppUtils.logDebug(TAG, "saveActiveHistoryAsync -> " + String.valueOf((endTimeStamp - startTimeStamp)));
        }
    }

    private boolean getPanLockState(){
        //get pan lock state
        boolean state = false;
        if(zoomLayout!=null){
            state = zoomLayout.getPanLockState();
        }            
        return state;
    }
    
    /**
     * Unlocked with confirmations on (and no tutorial showing): opens the confirmation dialog.
     * Unlocked otherwise: locks at once. Locked: unlocks. Each path updates the icon, the menu and
     * a message, and marks the lock tutorial seen for non-templated games.
     */
    private void togglePanLock() {
        // Get state and flip it!
        boolean lockedState = getPanLockState();
        boolean showPanLockConfirmation = false;

        if(!lockedState) {
            // If tutorial is on, do not show the confirmation dialog!
            if(tutorialView == null || tutorialView.getVisibility() != View.VISIBLE) {
                showPanLockConfirmation = SettingManager.getInstance(this).getBoolean("showPanLockConfirmation", true);
            }
        }

        if(!lockedState && showPanLockConfirmation) {
            // The dialog is built once; a positive answer locks the board, and choosing to exit
            // stops future confirmations.
            if (panLockDialog == null) {
                panLockDialog = new PanLockDialog(this, super.isInitialized(), new PanLockDialog.PanLockListener() {
                    @Override
                    public void onDismissed() {

                    }

                    @Override
                    public void onResponse(String answer, boolean exit) {
                        if (panLockDialog != null) {
                            if (answer.equalsIgnoreCase("Positive")) {
                                setPanLockState(true);
                                btnPanLock.setImageDrawableResource(R.drawable.ic_lock_screen_white_48dp);
                                if (menuFragment != null) menuFragment.lockBoard();

                                showMessageRes(R.string.board_panning_lock_enabled, 2500);
                                SettingManager.getInstance(PuzzlePlayPortraitActivity.this).putSetting("showPanLockConfirmation", String.valueOf(!exit));
                            }

                            panLockDialog.dismiss();
                        }
                    }
                });
            }
            panLockDialog.show();
        } else if(!lockedState) {
            // Toggle the ui option
            playSound(50, "button_click");
            setPanLockState(true);
            btnPanLock.setImageDrawableResource(R.drawable.ic_lock_screen_white_48dp);
            if(menuFragment!=null) menuFragment.lockBoard();
            showMessageRes(R.string.board_panning_lock_enabled, 2500);
        } else {
            // Toggle the ui option
            setPanLockState(false);
            playSound(50, "button_click");
            btnPanLock.setImageDrawableResource(R.drawable.ic_unlock_screen_white_48dp);
            if(menuFragment!=null) menuFragment.unlockBoard();
            showMessageRes(R.string.board_panning_lock_disabled, 2500);
        }

        if(!isTemplated) {
            SettingManager.getInstance(this).putSetting("gameBoardLockTutorialSeen", "true");
        }
    }
    
    /**
     * Non-templated finishes also report whether an ad was shown, split by tablet or phone. When
     * none was shown and all managers are ready, a no-ad event gives the reason in this order:
     * newUser under 3 launches, highANR, lowMem, noSideAds, or else the network and region flags.
     * Ad-free users keep adFree.
     */
    private void logGameFinish(){
        try{
            String premiumType = "adFree";// special group that is ad free

            // Record usage for analysis
            Bundle bundle = new Bundle();
            bundle.putBoolean("history", fromHistory);
            bundle.putBoolean("rotating", rotationEnabled);
            bundle.putString("puzzle_id", puzzleUUID);
            bundle.putString("puzzle_cut", metaDataPath);
            bundle.putInt("piece_count", pieceCount);
            bundle.putInt("award_coins", coinAward);
            bundle.putInt("award_stars", starAward);
            bundle.putBoolean("isMystery", isMystery);
            bundle.putLong("game_duration", puzzleBoardView.getGamePlayDuration() / 1000);
            bundle.putString("trayPosition", trayPosition.toString());
            bundle.putBoolean("reward_booster", SettingManager.getInstance(this).getBoolean("hasActiveRewardBooster", false));

            if(!isTemplated) {
                AppUtils.logAnalyticsEvent(getApplicationContext(), "game_play_finish", bundle);
                if(PuzzleListDatabase.isInitialized()) {
                    if(PuzzleListDatabase.getInstance(this).isAdShown()) {
                        if(AppUtils.isTabletDevice(this)) {
                            AppUtils.logAnalyticsEvent(getApplicationContext(), "ad_game_finish_tablet", bundle);
                        } else {
                            AppUtils.logAnalyticsEvent(getApplicationContext(), "ad_game_finish_mobile", bundle);
                        }
                    } else {
                        // report why no ads were shown at game finish
                        if(SettingManager.isInitialized() && PersonalizedAdsConsentManager.isCreated() && PuzzleListDatabase.isInitialized() && AdManager.isInitialized()) {
                            int appUsage = SettingManager.getInstance(this).getInt("appUsageCounter", 0);
                            String networkType = AppUtils.getNetworkType(this);
                            boolean isTablet = AppUtils.isTabletDevice(this);
                            boolean isLowMemory = AppUtils.isLowMemory();
                            boolean isHighAnrEnabled = AppUtils.isLowEndDevice(this);
                            boolean hasBannerAttached = AdManager.initialize(this).isBannerEnabled();
                            boolean hasNativeAttached = AdManager.initialize(this).isNativeEnabled();
                            boolean hasInterstitialAttached = AdManager.initialize(this).isInterstitialEnabled();
                            boolean hasRewardedAttached = AdManager.initialize(this).isRewardedEnabled();
                            boolean isAdFree = PuzzleListDatabase.getInstance(this).isAdFree();
                            int consentState = PersonalizedAdsConsentManager.getOrCreate(this).getAdsState(this);
                            boolean gdpr = AppUtils.isEuRegion(this);
                            boolean hasConsent = PersonalizedAdsConsentManager.getOrCreate(this).isPersonalizedAllowed(this);
                            
                            if(networkType.length() == 0) {
                                networkType = "noNetwork";
                            }

                            Bundle data = new Bundle();
                            data.putInt("appUsage", appUsage);
                            data.putString("network", networkType);
                            data.putInt("consentState", consentState);
                            data.putBoolean("isTablet", isTablet);
                            data.putBoolean("lowMem", isLowMemory);
                            data.putBoolean("highANR", isHighAnrEnabled);
                            data.putBoolean("banner", hasBannerAttached);
                            data.putBoolean("native", hasNativeAttached);
                            data.putBoolean("interstitial", hasInterstitialAttached);
                            data.putBoolean("rewarded", hasRewardedAttached);
                            data.putBoolean("adFree", isAdFree);
                            data.putBoolean("gdpr", gdpr);
                            data.putBoolean("consent", hasConsent);
                            
                            // Decide a value
                            String value = String.valueOf(consentState);
                            // The last case joins the network type, 1 or 0 for the EU region and 1
                            // or 0 for consent, for example type,1,0; actionValue is the consent
                            // state.
                            if(!isAdFree) {
                                if(appUsage < 3) {
                                    premiumType = "newUser";
                                } else if(isHighAnrEnabled){
                                    premiumType = "highANR";
                                } else if(isLowMemory){
                                    premiumType = "lowMem";
                                } else if(!hasBannerAttached && !hasNativeAttached){
                                    premiumType = "noSideAds";
                                } else {
                                    // map out various combinations
                                    premiumType = networkType + "," + (gdpr ? "1" : "0");
                                    premiumType = premiumType + "," + (hasConsent ? "1" : "0");
                                }
                            }

                            data.putString("action", premiumType);
                            data.putString("actionValue", value);

                            AppUtils.logAnalyticsEvent(getApplicationContext(), "no_ad_game_finish", data);
                        }
                    }
                }
            } else {
                AppUtils.logAnalyticsEvent(getApplicationContext(), "templated_game_finish", bundle);
            }

        }catch(Exception e){
            AppUtils.logException(e);
        }
    }

    /**
     * A duration of 1 shows the message for 5000 ms; any other value shows it for 4000 ms.
     */
    @Override
    public void showNotice(String message, int duration) {
        long selectedDuration = 5000;
        if(duration == 1) selectedDuration = 5000;
        else selectedDuration = 4000;

        try {
            showMessage(message, selectedDuration);
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    /**
     * The callback gets the watched flag on close, false on failure, and false at once when no
     * rewarded ad is available.
     */
    @Override
    public void showRewardedVideo(String displayText, String height, final ResultCallback callback) {
        if(adManager != null && adManager.canShowRewarded()) {
            adManager.showRewardedVideo(this, displayText, null, 0, 0, 0, new AdManager.RewardCallback() {
                @Override
                public void onRewardVideoClosed(String productId, Intent data, int rewardCoins, int rewardPuzzles, int position, boolean watched) {
                    if(callback != null) callback.onResult(watched);
                }

                @Override
                public void onRewardVideoFailed(String productId, Intent data, int rewardCoins, int rewardPuzzles, int position, Exception ex) {
                    if(callback != null) callback.onResult(false);
                }

                @Override
                public void onRewardEarned(String productId, Intent data, int rewardCoins, int rewardPuzzles, int position) { }
            });
        } else if(callback != null) {
            callback.onResult(false);
        }
    }

    /**
     * Shows an interstitial only when the ad manager reports one can be shown.
     */
    @Override
    public void showInterstitialAd(String displayText) {
        if(adManager != null && adManager.canShowInterstitial()) {
            adManager.showInterstitial(this, null);
        }
    }

    // True while the full-screen ad covers this screen, so the menus leave the screen to it.
    @Override
    public boolean hasRewardedVideo() {
        return adManager != null && adManager.isInterstitialShowing();
    }

    // Fades in the first tray tiles one after another.
    @Override
    public void animateRecyclerView(int tileCount, long duration) {
        if(pieceInventory != null) {
            // Stagger example: 5 tiles over 500 ms start at 0, 100, 200, 300 and 400 ms. A
            // tileCount of 0 runs no iterations, so nothing is divided by zero.
            for(int i = 0; i < Math.min(tileCount, pieceInventory.getChildCount()); i++) {
                View tile = pieceInventory.getChildAt(i);
                tile.setAlpha(0.0f);
                tile.animate().alpha(1.0f).setStartDelay(i * duration / tileCount).setDuration(duration);
            }
        }
    }

    /**
     * delayMs is passed on as the length of the toast's fade-out.
     */
    @Override
    public void showMessageDelayed(String message, long delayMs) {
        showMessage(message, delayMs);
    }

    /**
     * Each action is tested separately and runs its handler. HOME first tries navigateToCaller and
     * falls back to the menu's home navigation; any exception is logged.
     */
    @Override
    public void onMenuAction(MenuAction action) {
        try{
            if(action == MenuAction.SWEEP) {
                doSweep();
            }

            if(action == MenuAction.SCATTER) {
                doScatter();
            }

            if(action == MenuAction.AUTO_PLAY) {
                doAutoPlay();
            }

            if(action == MenuAction.PREVIEW_IMAGE) {
                togglePreviewImage();
            }

            if(action == MenuAction.GHOST_IMAGE) {
                toggleGhostImage();
            }

            if(action == MenuAction.BACKGROUND_IMAGE) {
                showThemePicker();
            }

            if(action == MenuAction.MUSIC_SOUND) {
                showMusicPicker();
            }

            if(action == MenuAction.MAGIC_ZOOM) {
                toggleMagicZoom();
            }

            if(action == MenuAction.TUTORIAL) {
                showTutorial(true);
            }

            if(action == MenuAction.HINT) {
                showGameHint(true);
            }

            if(action == MenuAction.FLARE_ANIM) {
                toggleFlareAnim();
            }

            if(action == MenuAction.BOARD_LOCK) {
                togglePanLock();
            }

            if(action == MenuAction.SHARE) {
                if (menuFragment != null) {
                    menuFragment.shareApp();
                }
            }

            if(action == MenuAction.RATE) {
                if (menuFragment != null) {
                    menuFragment.showRateDialog(true);
                }
            }

            if(action == MenuAction.HOME) {
                if (!navigateToCaller() && menuFragment != null) {
                    menuFragment.navigateToHome();
                }
            }

            if(action == MenuAction.EXIT) {
                if (menuFragment != null) {
                    menuFragment.showConfirmDialog(false, true);
                }
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    /**
     * Order matters: the sanity checks run while views and flags are intact, clearing isLoading
     * then stops any running build, and after that components are disposed, pending handler work
     * is dropped, references are set to null and settings are flushed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppUtils.logDebug(TAG, "onDestroy");
        // Must stay before puzzleCompleted is cleared, since it picks its branch from that flag.
        doEndGameSanityChecks();
        if (puzzleCompleted) {
            if (completionView != null) {
                completionView.sendVideoUsage("onDestroy");
                completionView.onLeave("destroy");
            }
        } else if (isTemplated) {
            logEvent("templated_game_skipped", "onDestroy", "PuzzleNotCompleted");
        }
        isLoading = false;
        puzzleCompleted = false;
        if (dragContainer != null) {
            dragContainer.finishDrag();
        }
        if (previewWindow != null) {
            previewWindow.clearImage();
        }
        if (puzzleBoardView != null) {
            puzzleBoardView.dispose();
        }
        if (pieceInventory != null) {
            pieceInventory.dispose();
        }
        if (musicPicker != null) {
            musicPicker.release();
        }
        if (themePicker != null) {
            themePicker.release();
        }
        if (nextPuzzleToPlayView != null) {
            nextPuzzleToPlayView.cancelPendingActions();
        }
        if (completionView != null) {
            completionView.reset();
        }
        if (adManager != null) {
            adManager.onDestroy();
            adManager = null;
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        previewWindow = null;
        puzzleBoardView = null;
        pieceInventory = null;
        musicPicker = null;
        themePicker = null;
        completionView = null;
        nextPuzzleToPlayView = null;
        nextPuzzles = null;
        if (SettingManager.isInitialized()) {
            SettingManager.getInstance(this).flush();
        }
    }

    /**
     * Stops play and forces a progress save every time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        try {
            super.onPause();
            AppUtils.logDebug(TAG, "onPause");
            if (puzzleBoardView != null) {
                puzzleBoardView.stopPlay();
                onPuzzleBoardViewSaveRequest(true);
            }
            if (adManager != null) {
                adManager.onPause();
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        AppUtils.logDebug(TAG, "onRestart");
    }

    /**
     * Resumes play and ads, and checks the near-end ad preload again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        AppUtils.logDebug(TAG, "onResume 1");
        if (puzzleBoardView != null) {
            puzzleBoardView.resumePlay();
            AppUtils.logDebug(TAG, "onResume 2");
        }
        if (adManager != null) {
            adManager.onResume();
            AppUtils.logDebug(TAG, "onResume 3");
            preloadAdsNearEnd();
            AppUtils.logDebug(TAG, "onResume 4");
        }
    }

    /**
     * onCreate of a recreated activity reads this flag and goes home instead of rebuilding a
     * finished puzzle.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        AppUtils.logInfo(TAG, "onSaveInstanceState");
        if (puzzleCompleted) {
            AppUtils.logInfo(TAG, "PuzzleCompletedSavedState -> true");
            outState.putBoolean("PuzzleCompletedSavedState", true);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        AppUtils.logDebug(TAG, "onStop");
    }
    
    // forwards multi touch gestures that started on the side view to the drag container
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Watches touches that reach the activity itself: a down on the banner placeholder arms
        // forwarding, and later extra fingers inside the drag container are sent to it again as
        // single-pointer events. Always returns false.
        try {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    View sideView = findViewById(R.id.banner_placeholder_view);
                    
                    Rect viewBounds = new Rect();
                    sideView.getGlobalVisibleRect(viewBounds);

                    // For ACTION_DOWN the action index is 0, so this reads the first finger and
                    // tests it against the placeholder's global visible rect.
                    int actionPoints = event.getActionIndex();
                    float touchGlobalX1 = event.getX(actionPoints), touchGlobalY1 = event.getY(actionPoints);

                    if (viewBounds.contains((int) touchGlobalX1, (int) touchGlobalY1)) {
                        actionDownIsOnSideView = true;
                        AppUtils.logInfo(TAG, "actionDownIsOnSideView -> true");
                    }

                    break;
                case MotionEvent.ACTION_UP: // whenever the last pointer is removed from screen
                case MotionEvent.ACTION_CANCEL:

                    if (actionDownIsOnSideView) {
                        AppUtils.logInfo(TAG, "actionDownIsOnSideView -> false");
                    }

                    // The gesture is over, so forwarding stops until a new down lands on the
                    // placeholder.
                    actionDownIsOnSideView = false;
                    trackedPointerId = -1;

                    break;

                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_POINTER_DOWN:
                case MotionEvent.ACTION_POINTER_UP:

                    if (actionDownIsOnSideView) {
                        int actionMasked = event.getActionMasked();
                        if (actionMasked == MotionEvent.ACTION_POINTER_DOWN || actionMasked == MotionEvent.ACTION_POINTER_UP) {
                            // Whichever finger goes down or up becomes the tracked pointer.
                            trackedPointerId = event.getPointerId(event.getActionIndex());
                        }

                        if (trackedPointerId != -1 && event.getPointerCount() > 1) {
                            // if pointer index we were watching is up, ignore this event
                            int targetedPIndex = event.findPointerIndex(trackedPointerId);

                            if (targetedPIndex != -1) {
                                // get the bounding box of the drag container
                                Rect containerBounds = new Rect();
                                this.dragContainer.getGlobalVisibleRect(containerBounds);

                                int x = (int) event.getX(targetedPIndex), y = (int) event.getY(targetedPIndex);

                                // Only pass event if the x and y are on the drag container
                                if (containerBounds.contains(x, y)) {
                                    int adjustedEventAction;
                                    if (actionMasked == MotionEvent.ACTION_POINTER_DOWN) {
                                        AppUtils.logInfo(TAG, "ACTION_POINTER_DOWN -> ACTION_DOWN");
                                        adjustedEventAction = MotionEvent.ACTION_DOWN;
                                    } else if (actionMasked == MotionEvent.ACTION_POINTER_UP) {
                                        AppUtils.logInfo(TAG, "ACTION_POINTER_UP -> ACTION_UP");
                                        adjustedEventAction = MotionEvent.ACTION_UP;
                                    } else {
                                        adjustedEventAction = actionMasked;
                                    }
                                    // POINTER_DOWN and POINTER_UP are rewritten as DOWN and UP, so
                                    // the container sees a new single-finger gesture at the
                                    // tracked finger's position; the copy is recycled after
                                    // dispatch.
                                    MotionEvent newEvent = MotionEvent.obtain(event.getDownTime(), event.getEventTime(), adjustedEventAction, x, y, event.getMetaState());
                                    this.dragContainer.dispatchTouchEvent(newEvent);
                                    newEvent.recycle();
                                }
                            }
                        }

                        // Tracking ends whenever a secondary finger lifts, and the method returns
                        // false at once.
                        if (actionMasked == MotionEvent.ACTION_POINTER_UP) {
                            trackedPointerId = -1; // reset identifier
                            return false;
                        }
                    }
                    break;
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }
        return false;
    }
}
