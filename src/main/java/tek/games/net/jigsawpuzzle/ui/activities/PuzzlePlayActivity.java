/*
 * Runs one jigsaw puzzle game screen. onCreate picks a left- or right-handed layout and shows a
 * loading view. After a short delay, buildUI reads the puzzle's paths and flags from the launching
 * intent, wires the board view, the piece inventory tray, the zoomable layout, menus and pickers,
 * and builds the pieces on a worker thread. Pieces are either restored from saved board and
 * inventory state, with count reconciliation, or dealt fresh into the inventory. During play,
 * callbacks from the board, inventory and zoom layout drive hint bubbles, tutorials, the
 * viewport-based inventory filter, background progress saves and the completion flow. Shared flags
 * such as loading, puzzleCompleted and fromHistory gate saving, and onDestroy waits for pending
 * saves before disposing the views.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import android.content.Context;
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

import ads.AdManager;
import ads.PersonalizedAdsConsentManager;

import app.catalog.CatalogItem;
import app.catalog.PuzzleListDatabase;
import app.config.AppUtils;
import app.config.PreBuildAssetHelper;
import app.config.SettingManager;
import app.menu.HomeMenuFragment2;
import app.menu.OptionsMenuFragment;

import audio.SoundManager;

import com.google.firebase.perf.metrics.Trace;

import dialogs.ConfirmationDialog;
import dialogs.GhostImageDialog;
import dialogs.MusicPicker;
import dialogs.PanLockDialog;
import dialogs.PieceLocationHintDialog;
import dialogs.PreviewImageSizeDialog;
import dialogs.SlideDownDialog;
import dialogs.ThemePicker;

import java.util.ArrayList;
import java.util.Date;

import menuitems.MenuAction;
import menuitems.MenuActionListener;

import org.json.JSONArray;
import org.json.JSONObject;

import puzzle.piece.JigsawPiece;
import puzzle.piece.SanityChecker;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.puzzleEngine.NextPuzzleToPlayView;
import tek.games.net.jigsawpuzzle.puzzleEngine.PuzzleBoardView;
import tek.games.net.jigsawpuzzle.puzzleEngine.PuzzleCompletionFullScreenView;
import tek.games.net.jigsawpuzzle.puzzleEngine.PuzzlePieceInventory;
import tek.games.net.jigsawpuzzle.puzzleEngine.PuzzlePreviewWindow;
import tek.games.net.jigsawpuzzle.puzzleEngine.PuzzleTutorialView;
import tek.games.net.jigsawpuzzle.ui.components.BackgroundOption;
import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;
import tek.games.net.jigsawpuzzle.ui.components.DragContainer;
import tek.games.net.jigsawpuzzle.ui.components.PieceAdapter;
import tek.games.net.jigsawpuzzle.ui.components.InventoryTouchListener;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;
import tek.games.net.jigsawpuzzle.ui.components.LoadingView;
import tek.games.net.jigsawpuzzle.ui.components.PieceViewHolder;
import tek.games.net.jigsawpuzzle.ui.components.ResultCallback;
import tek.games.net.jigsawpuzzle.ui.components.SpeechBubbleView;
import tek.games.net.jigsawpuzzle.ui.components.ZoomableLayout;

import perf.PerformanceTracer;

/**
 * Implements the base class's message, dialog, ad and animation hooks, and receives menu choices
 * from both menu fragments through onMenuAction.
 */
public class PuzzlePlayActivity extends PuzzlePlayBase implements MenuActionListener {
    /**
     * Description and artist labels inside imageInfoHolder, the panel shown while the puzzle is
     * loading; hideLoading hides that panel again.
     */
    private LabelView imageDescLabel;
    private LabelView imageArtistLabel;
    /**
     * The Alt holder and labels form the second information panel, filled and faded in by
     * showImageInfoAlt after the completion view closes.
     */
    private RelativeLayout imageInfoAltHolder;
    private LabelView imageDescAltLabel;
    private LabelView imageArtistAltLabel;
    /**
     * Both gen-AI labels are made visible only when genAiFlag equals 1, and are hidden for any
     * other value, including the default -1.
     */
    private LabelView genAiLabel;
    private LabelView genAiAltLabel;
    private PuzzleCompletionFullScreenView completionView;
    /**
     * Home menu: used for going home, sharing, rating and the exit dialog, including the exit
     * dialog raised by the back button.
     */
    private HomeMenuFragment2 menuFragment;
    /**
     * Options menu: its ghost-image and preview toggles are switched back off by this activity
     * when those features are refused or closed.
     */
    private OptionsMenuFragment gameMenuFragment;
    private ThemePicker themePicker;
    private MusicPicker musicPicker;
    /**
     * Created in buildUI and destroyed and nulled in onDestroy; every use checks it for null,
     * because ad calls can arrive after teardown.
     */
    private AdManager adManager;
    private FrameLayout mainContainer;
    /**
     * Assigned only in showLoading from R.id.mainLayout, never in buildUI; it is hidden while
     * loading, receives the zoom scale and corner, and its forceDrop flag is raised on a
     * completion count mismatch.
     */
    private DragContainer dragContainer;
    /**
     * Source of scale/offset callbacks for magic zoom and the preview frame; it also holds the pan
     * lock state read by isPanLocked.
     */
    private ZoomableLayout zoomableLayout;
    private PuzzleBoardView boardView;
    private PuzzlePieceInventory pieceInventory;
    private RelativeLayout inventoryHolder;
    private CompositeButton edgeFilterButton;
    private CompositeButton optionsMenuButton;
    private CompositeButton homeMenuButton;
    private CompositeButton panLockButton;
    /**
     * Floating preview of the whole picture; built lazily on first open and bounded to the play
     * area by buildUI.
     */
    private PuzzlePreviewWindow previewWindow;
    /**
     * Looked up lazily in showLoading, because that runs from onCreate before buildUI assigns the
     * other views.
     */
    private LoadingView loadingView;
    private PanLockDialog panLockDialog;
    private RelativeLayout completionHolder;
    private NextPuzzleToPlayView nextPuzzleView;
    private RelativeLayout bannerAdHolder;
    private PieceLocationHintDialog pieceHintDialog;
    private RelativeLayout nativeAdHolder;
    /**
     * Container of the custom toast; doShowMessage fades it in and out and sets it to GONE at the
     * end.
     */
    private FrameLayout toastHolder;
    /**
     * Replaced by a new dialog on every doShowMessageDialog call; its listener reads this field to
     * decide whether to dismiss.
     */
    ConfirmationDialog promptDialog;
    private LabelView toastLabel;
    private PuzzleTutorialView tutorialView;
    private SpeechBubbleView speechBubble;
    private RelativeLayout imageInfoHolder;
    /**
     * A no-argument Handler binds to the looper of the thread that creates the activity, which is
     * the main thread, so every delayed runnable posted here touches views safely; onDestroy
     * removes all pending ones at once.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Last viewport applied to the inventory filter. It starts at scale 1 and offset 0,0, and is
     * updated only when a zoom change passes the tolerance and debounce checks.
     */
    private float zoomScale = 1.0F;
    private int zoomOffsetX = 0;
    private int zoomOffsetY = 0;
    /**
     * Read from isInGameMagicZoomOn in buildUI and flipped only in memory by toggleMagicZoom;
     * while true, zoom changes restrict the inventory to pieces inside the visible board area.
     */
    private boolean magicZoomOn = false;
    /**
     * True from showLoading until hideLoading; the piece builder re-checks it after each slow step
     * to stop quietly, and saves and the back button are ignored while it is set. onDestroy clears
     * it.
     */
    private boolean loading = false;
    /**
     * Raw JSON of the catalog entry passed in the intent; parsed in loadPuzzleItem and rebuilt
     * with a progress value on each history save.
     */
    private String puzzleItem = "";
    /**
     * Starts from the intent extra but is overwritten in buildPuzzlePieces by whether the board or
     * inventory actually has saved state.
     */
    private boolean fromHistory = false;
    private boolean templatedPuzzle = false;
    private boolean rotationEnabled = false;
    private String puzzleUuid = "";
    /**
     * Both paths must be non-empty, or buildPuzzlePieces throws IllegalArgumentException and the
     * screen finishes.
     */
    private String metaDataPath = "";
    private String puzzleImagePath = "";
    /**
     * Number of pieces built for this puzzle. It is the total for restore reconciliation,
     * completion checks and the progress percentage, and the size test for the zoom and board-lock
     * tutorials (over 200) and the tutorial's third argument (over 130).
     */
    private int pieceCount = 0;
    private int coinAward = 0;
    private int starAward = 0;
    private boolean mysteryPuzzle = false;
    private String artistName = "";
    private String imageDescription = "";
    /**
     * -1 until loadPuzzleItem copies the catalog value; only 1 turns on the gen-AI labels.
     */
    private int genAiFlag = -1;
    /**
     * Read once in onCreate. It chooses the layout, the side of the speech-bubble arrows, the ad
     * placement side and the swipe side of the inventory (RIGHT when true, LEFT otherwise).
     */
    private boolean leftHandedUi = false;
    /**
     * Timestamp in milliseconds of the last lock-icon update, limiting onPanLockTriggered to one
     * icon change per second.
     */
    private long lastLockIconTime = 0L;
    /**
     * Computed lazily on the first magic-zoom change: 5 dp, or 10 dp on the N and N_MR1 releases;
     * 0 means not yet computed.
     */
    int zoomTolerancePx = 0;
    /**
     * Minimum gap between two filter updates: 500 ms, or 1500 ms on N and N_MR1; 0 means not yet
     * computed.
     */
    long zoomDebounceMs = 0L;
    long lastFilterUpdateTime = 0L;
    /**
     * Set by showCompletionView. While true, requestSaveProgress saves nothing, and
     * onSaveInstanceState records it so a recreated screen goes straight home.
     */
    private boolean puzzleCompleted = false;
    /**
     * Raw list delivered by loadNextPuzzles; showNextPuzzle passes it unchanged to the next-puzzle
     * view.
     */
    private ArrayList nextPuzzleItems = null;
    /**
     * Set the first time preloadAdsIfNearlyDone preloads ads, so that preload happens at most once
     * per activity instance.
     */
    private boolean interstitialShown = false;
    /**
     * Once set, onPieceHintRequest offers no further hints for the rest of this screen's life. It
     * is set when hints are not allowed, none are left, or the player skips a hint.
     */
    private boolean pieceHintsDisabled = false;
    /**
     * Stops onInventoryItemCountChanged from queuing a second delayed filter check while one is
     * pending; the runnable clears it.
     */
    private boolean inventoryCountPending = false;
    /**
     * Same single-pending guard for scheduleInventoryRefill's delayed completion check.
     */
    boolean inventoryRefillPending = false;
    /**
     * Re-entrancy guard for saveActiveHistory; saveActiveHistoryAsync also starts no new worker
     * while it is true.
     */
    private boolean savingHistory = false;
    private boolean ghostHintShown = false;
    /**
     * Number of location hints used this session; each one raises the miss threshold in
     * getHintThreshold by 5.
     */
    private int pieceHintsUsed = 0;
    /**
     * Newest save worker. Each new worker joins the previous one first, so saves run one after
     * another in request order.
     */
    private Thread saveThread;


    /**
     * Called on a worker thread by buildPuzzlePiecesAsync. On success it posts
     * callback.onResult(true) to the UI thread. If either path is empty it throws, and the wrapper
     * forwards the exception to the callback. If loading has been cleared in the meantime it
     * returns without calling back at all.
     */
    private void buildPuzzlePieces(Rect boardArea, Rect playArea, ResultCallback callback) {
        // The trace is stopped on every exit, including just before the throw, so no trace is left
        // open.
        Trace t = PerformanceTracer.startTrace("PuzzlePlayActivity->doBuildPuzzlePieces");
        if (!(metaDataPath.length() > 0 && puzzleImagePath.length() > 0)) {
            IllegalArgumentException e = new IllegalArgumentException();
            t.stop();
            throw e;
        }

        //do we have a saved state
        if (pieceInventory.hasSavedState() || boardView.hasSavedState()) {
            fromHistory = true;
        } else {
            fromHistory = false;
        }

        // Fresh game: stale saved files and the paused-list entry are removed first, without
        // notifying listeners, so an old half-game cannot resurface.
        if (!fromHistory) {
            deleteActiveHistory(false);
        }

        // The last argument is rotationEnabled only for a fresh game; when restoring it is false.
        ArrayList<JigsawPiece> buildResult = PreBuildAssetHelper.buildPuzzlePiecesSimple(this,
                metaDataPath, puzzleImagePath, boardArea, playArea, true, fromHistory ? false : rotationEnabled);

        pieceCount = buildResult.size();

        // loading drops to false in hideLoading and onDestroy, so this and the later checks
        // abandon work for a screen that is already gone.
        if (!loading) {
            t.stop();
            return;
        }

        if (fromHistory) {
            // Runs before the two restore calls, so any corrected state it writes back is in place
            // when they read saved data.
            validateSavedState(buildResult, boardArea, rotationEnabled);

            // Each restore call returns two counts. Index 0 from both is summed to decide whether
            // anything was restored; index 1 from both is summed and compared with pieceCount.
            final int[] restorationCount = pieceInventory.restoreSavedPieces(buildResult, this);
            if (!loading) {
                t.stop();
                return;
            }

            final int[] restorationCountBoard = boardView.restoreSavedPieces(buildResult);
            final int powerUpPieceCount = restorationCount[0] + restorationCountBoard[0];
            final int restorationTotalCount = restorationCount[1] + restorationCountBoard[1];

            if (!loading) {
                t.stop();
                return;
            }

            // A sum of zero at index 0 means the saved files held nothing usable, so control drops
            // to the reset and fresh deal below.
            if (powerUpPieceCount >= 1) { //some puzzles have a saved state but 0 members
                // Diagnostic tag. For example, 100 built pieces with 60 restored to the inventory
                // and 38 to the board give "100-98(i:60,b:38)".
                final String tag = String.valueOf(pieceCount) + "-" + restorationTotalCount + "(i:" + restorationCount[1] + ",b:" + restorationCountBoard[1] + ")";

                // Fewer restored than built: each built piece found neither on the board nor in
                // the inventory is re-added at inventory position 0. Two such pieces would log
                // "100-98(i:60,b:38)+2".
                if (restorationTotalCount < pieceCount) {
                    int syncCount = 0;
                    //rare sync error fix
                    for (JigsawPiece localPiece : buildResult) {
                        if (!boardView.containsDuplicate(localPiece) && !pieceInventory.containsPiece(localPiece)) {
                            syncCount++;
                            pieceInventory.addItem(0, localPiece, true, false);
                        }
                    }

                    final String tagEx = tag + "+" + String.valueOf(syncCount);
                    AppUtils.logDebug("PuzzlePlayActivity", "Inner pieces less than total " + tagEx);
                    logEvent("game_error", "loaded_less_pieces", tagEx);

                } else if (restorationTotalCount > pieceCount) {
                    int syncCount = 0;
                    //rare sync error fix
                    for (int i = pieceInventory.getVisibleItemsCount() - 1; i >= 0; i--) {
                        if (boardView.containsDuplicate((JigsawPiece) pieceInventory.getAdapter().getVisibleItems().get(i))) {
                            syncCount++;
                            pieceInventory.getAdapter().removeItem(i, true);
                        }
                    }

                    final String tagEx = tag + "-" + String.valueOf(syncCount);
                    AppUtils.logDebug("PuzzlePlayActivity", "Inner pieces more than total " + tagEx);
                    logEvent("game_error", "loaded_more_pieces", tagEx);
                }
                if (!loading) {
                    t.stop();
                    return;
                }

                // Restore succeeded: the callback is posted to the UI thread, and the return skips
                // the fresh-deal path below.
                if (callback != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResult(true);
                        }
                    });
                }
                t.stop();
                return;
            } else {
                // Saved state existed but no piece was restored, so history is wiped and the
                // puzzle is dealt as new.
                AppUtils.logDebug("PuzzlePlayActivity", "doBuildPuzzlePieces load from history request but no history found!");
                // no restoration could be done and using the full reset
                deleteActiveHistory(false);
            }
        }

        if (!loading) {
            t.stop();
            return;
        }

        // Fresh deal: every piece goes to the inventory, and the board starts empty.
        pieceInventory.setPieces(buildResult, this);
        boardView.setItems(new ArrayList<JigsawPiece>());

        if (callback != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onResult(true);
                }
            });
        }
        t.stop();
    }

    /**
     * If neither the templated nor the step-by-step tutorial setting is on, or zoomOnly is
     * requested, this delegates to showTutorial. Otherwise each call shows at most one step: the
     * first unseen one in a fixed order. That step is marked seen as soon as it starts, so the
     * next call moves on to the following step.
     */
    private void showTutorialSequence(final boolean zoomOnly) {
        boolean templatedTutorialMode = SettingManager.getInstance(this).getBoolean("enableFirstTemplatedTutorial", false);
        boolean stepByStepTutorialMode = SettingManager.getInstance(this).getBoolean("enableStepByStepTutorial", false);
        if (templatedTutorialMode || stepByStepTutorialMode) {

            if (!zoomOnly) {
                boolean mainTutorialSeen = SettingManager.getInstance(this).getBoolean("isGameTutorialSeen", false);
                boolean zoomOnlyTutorialSeen = SettingManager.getInstance(this).getBoolean("isGameZoomOnlyTutorialSeen", false);
                // This local shadows the field and reflects the saved setting, not the in-game
                // toggle.
                boolean magicZoomOn = SettingManager.getInstance(this).getBoolean("isInGameMagicZoomOn", true);
                boolean rotatingTutorialSeen = SettingManager.getInstance(this).getBoolean("isGameRotatingTutorialSeen", false);

                boolean draggingTutorialSeen = SettingManager.getInstance(this).getBoolean("gameDraggingTutorialSeen", false);
                boolean edgeFilterTutorialSeen = SettingManager.getInstance(this).getBoolean("gameEdgeFilterTutorialSeen", false);
                boolean boardTutorialSeen = SettingManager.getInstance(this).getBoolean("gameBoardLockTutorialSeen", false);
                boolean optionMenuTutorialSeen = SettingManager.getInstance(this).getBoolean("gameOptionMenuTutorialSeen", false);
                boolean extraMenuTutorialSeen = SettingManager.getInstance(this).getBoolean("gameExtraMenuTutorialSeen", false);

                // Nothing is shown once isGameTutorialSeen is true.
                if (!mainTutorialSeen) {

                    if (templatedTutorialMode) {
                        SettingManager.getInstance(this).putSetting("firstTemplatedTutorialSeen", "true");
                    }

                    // The listener ignores completion and skipping, because each step's seen flag
                    // is already written when the step starts.
                    PuzzleTutorialView.TutorialListener listener = new PuzzleTutorialView.TutorialListener() {
                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onSkipped() {
                        }
                    };

                    // Step order: dragging, rotation (only for rotating puzzles), zoom (only with
                    // the magic-zoom setting on and more than 200 pieces), options menu, edge
                    // filter, app settings, then the board-lock bubble (more than 200 pieces).
                    if (!draggingTutorialSeen) {
                        logEvent("tutorial_begin", "tutorial", "started");

                        // Every step lets touches pass through the overlay, unlike showTutorial,
                        // so the player can act while the step is shown.
                        tutorialView.setTouchPassThrough(true);
                        tutorialView.setPuzzleAreaFrame(boardView.getPuzzleTargetArea());

                        if (pieceInventory.getAdapter().getItemCount() > 0) {
                            JigsawPiece somePiece = (JigsawPiece) pieceInventory.getAdapter().getVisibleItems().get(0);
                            if (somePiece != null) {
                                if (somePiece.getBoundingRect() != null) {
                                    tutorialView.startDragPieceTutorial(listener);
                                } else {
                                    tutorialView.startDragPieceTutorial(listener);
                                }
                            } else {
                                tutorialView.startDragPieceTutorial(listener);
                            }
                        } else {
                            tutorialView.startDragPieceTutorial(listener);
                        }

                        SettingManager.getInstance(this).putSetting("gameDraggingTutorialSeen", "true");
                    } else if (!rotatingTutorialSeen && rotationEnabled) {
                        tutorialView.setTouchPassThrough(true);
                        tutorialView.setPuzzleAreaFrame(boardView.getPuzzleTargetArea());

                        tutorialView.startRotateTutorial(listener);
                        SettingManager.getInstance(this).putSetting("isGameRotatingTutorialSeen", "true");
                    } else if (magicZoomOn && !zoomOnlyTutorialSeen && pieceCount > 200) {
                        tutorialView.setTouchPassThrough(true);
                        tutorialView.setPuzzleAreaFrame(boardView.getPuzzleTargetArea());

                        tutorialView.startZoomTutorial(listener);
                        SettingManager.getInstance(this).putSetting("isGameZoomOnlyTutorialSeen", "true");
                    } else if (!optionMenuTutorialSeen) {
                        tutorialView.setTouchPassThrough(true);
                        tutorialView.setPuzzleAreaFrame(boardView.getPuzzleTargetArea());

                        tutorialView.startModeOptionsTutorial(listener);
                        SettingManager.getInstance(this).putSetting("gameOptionMenuTutorialSeen", "true");
                    } else if (!edgeFilterTutorialSeen) {
                        tutorialView.setTouchPassThrough(true);
                        tutorialView.setPuzzleAreaFrame(boardView.getPuzzleTargetArea());

                        tutorialView.startEdgeFilterTutorial(listener);
                        SettingManager.getInstance(this).putSetting("gameEdgeFilterTutorialSeen", "true");
                    } else if (!extraMenuTutorialSeen) {
                        tutorialView.setTouchPassThrough(true);
                        tutorialView.setPuzzleAreaFrame(boardView.getPuzzleTargetArea());

                        tutorialView.startAppSettingsTutorial(listener);
                        SettingManager.getInstance(this).putSetting("gameExtraMenuTutorialSeen", "true");
                    } else if (!boardTutorialSeen && pieceCount > 200) {
                        showBoardLockHint();
                        SettingManager.getInstance(this).putSetting("gameBoardLockTutorialSeen", "true");
                    }

                    // Uses the flags as read at entry, so the step started in this call is not
                    // counted yet. The completion event is logged on a later call, when all seven
                    // flags were already true.
                    if (draggingTutorialSeen && rotatingTutorialSeen
                            && zoomOnlyTutorialSeen && edgeFilterTutorialSeen
                            && optionMenuTutorialSeen && extraMenuTutorialSeen && boardTutorialSeen) {
                        logEvent("tutorial_complete", "tutorial", "ended");
                        SettingManager.getInstance(this).putSetting("isGameTutorialSeen", "true");
                    }
                }
            } else {
                showTutorial(zoomOnly);
            }

        } else {
            showTutorial(zoomOnly);
        }
    }

    /**
     * Called from onDestroy. It first waits for any running save. For an unfinished game with at
     * least one board item and more than one item in total, it checks through isMadeByUserPuzzle
     * that progress is recorded; if not, it forces one more save when board or inventory report
     * changes, checks again and logs the outcome. For a completed game, any record still found is
     * deleted. All exceptions, including an interrupted wait, are swallowed.
     */
    private void checkProgressSaved() {
        try {
            // Must come first, so the database check sees the result of a save that may still be
            // running on the worker.
            awaitSave();
            if (boardView != null && pieceInventory != null && !loading && !puzzleCompleted) {
                // Example: one board item and an empty inventory give a total of 1, so the check
                // is skipped, just as requestSaveProgress skips totals of 1 or less.
                if (boardView.getItemCount() > 0 && boardView.getItemCount() + pieceInventory.getAllItemsCount() > 1) {
                    if (PuzzleListDatabase.getInstance(this).isMadeByUserPuzzle(puzzleUuid, metaDataPath, rotationEnabled)) {
                        AppUtils.logInfo("PuzzlePlayActivity", "We are good! game progress is saved!");
                    } else {
                        AppUtils.logDebug("PuzzlePlayActivity", "Progress is NOT saved! b: " + boardView.getItemCount() + ", " + boardView.isChanged() + " i: " + pieceInventory.getAllItemsCount() + ", " + pieceInventory.isStateChanged());
                        if (boardView.isChanged() || pieceInventory.isStateChanged()) {
                            // Forced save goes through saveActiveHistoryAsync; the check that
                            // follows waits for its worker thread.
                            requestSaveProgress(true);
                            awaitSave();
                        }

                        //test again
                        if (PuzzleListDatabase.getInstance(this).isMadeByUserPuzzle(puzzleUuid, metaDataPath, rotationEnabled)) {
                            AppUtils.logDebug("PuzzlePlayActivity", "Progress data is NOW available");
                        } else {
                            AppUtils.logDebug("PuzzlePlayActivity", "Progress data is NOT available");
                            final String errorTag = "Progress is NOT saved! b: " + boardView.getItemCount() + ", " + boardView.isChanged() + " i: " + pieceInventory.getAllItemsCount() + ", " + pieceInventory.isStateChanged();
                            logEvent("game_error", "doEndGameSanityChecks", errorTag);
                            String fullReport = "PuzzlePlayActivity -> doEndGameSanityChecks";
                            Exception exception = new Exception(fullReport);
                            AppUtils.logError("PuzzlePlayActivity", errorTag, exception);
                        }

                        // Logs the counts and change flags again, after the forced save, for
                        // comparison with the earlier line.
                        AppUtils.logDebug("PuzzlePlayActivity", "Progress is NOT saved! b: " + boardView.getItemCount() + ", " + boardView.isChanged() + " i: " + pieceInventory.getAllItemsCount() + ", " + pieceInventory.isStateChanged());
                    }
                }
            } else if (boardView != null && pieceInventory != null && !loading && puzzleCompleted) {
                if (PuzzleListDatabase.getInstance(this).isMadeByUserPuzzle(puzzleUuid, metaDataPath, rotationEnabled)) {
                    AppUtils.logDebug("PuzzlePlayActivity", "Progress data is still available for a completed puzzle!");
                    deleteActiveHistory(true);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Once the main tutorial is seen, and rotation is either already covered or not in use, only
     * the optional zoom tutorial can appear (magic zoom on, more than 200 pieces, fresh game), and
     * the method returns. Otherwise the full tutorial runs. Its first argument is true when the
     * main tutorial is unseen or zoomOnly was asked for, and its third is true for more than 130
     * pieces.
     */
    private void showTutorial(final boolean zoomOnly) {
        boolean mainTutorialSeen = SettingManager.getInstance(this).getBoolean("isGameTutorialSeen", false);
        boolean zoomTutorialSeen = SettingManager.getInstance(this).getBoolean("isGameZoomOnlyTutorialSeen", false);
        boolean magicZoomOn = SettingManager.getInstance(this).getBoolean("isInGameMagicZoomOn", true);
        boolean rotatingTutorialSeen = SettingManager.getInstance(this).getBoolean("isGameRotatingTutorialSeen", false);

        if (mainTutorialSeen) {
            if ((rotatingTutorialSeen || !rotationEnabled) && !zoomOnly) {
                if (magicZoomOn && !zoomTutorialSeen && pieceCount > 200 && !fromHistory) {
                    // This path blocks touches, unlike the step-by-step sequence.
                    tutorialView.setTouchPassThrough(false);

                    //optional zoom tutorial
                    tutorialView.startZoomTutorial(new PuzzleTutorialView.TutorialListener() {
                        @Override
                        public void onCompleted() {
                            SettingManager.getInstance(PuzzlePlayActivity.this).putSetting("isGameZoomOnlyTutorialSeen", "true");
                            PuzzlePlayActivity.this.showPreviewHint(zoomOnly);
                        }

                        @Override
                        public void onSkipped() {
                            SettingManager.getInstance(PuzzlePlayActivity.this).putSetting("isGameZoomOnlyTutorialSeen", "true");
                            PuzzlePlayActivity.this.showPreviewHint(zoomOnly);
                        }
                    });
                }
                // Also returns when the zoom tutorial does not apply, so a player who has seen
                // everything gets no tutorial at all.
                return;
            }
        }

        tutorialView.setTouchPassThrough(false);
        tutorialView.setPuzzleAreaFrame(boardView.getPuzzleTargetArea());

        // Completion and skipping are handled the same way: both mark the tutorial seen, mark the
        // rotation part seen on rotating puzzles, then chain to showPreviewHint.
        tutorialView.startTutorial(!mainTutorialSeen || zoomOnly, rotationEnabled, pieceCount > 130, new PuzzleTutorialView.TutorialListener() {
            @Override
            public void onCompleted() {
                SettingManager.getInstance(PuzzlePlayActivity.this).putSetting("isGameTutorialSeen", "true");
                if (PuzzlePlayActivity.this.rotationEnabled) {
                    SettingManager.getInstance(PuzzlePlayActivity.this).putSetting("isGameRotatingTutorialSeen", "true");
                }
                PuzzlePlayActivity.this.showPreviewHint(zoomOnly);
            }

            @Override
            public void onSkipped() {
                SettingManager.getInstance(PuzzlePlayActivity.this).putSetting("isGameTutorialSeen", "true");
                if (PuzzlePlayActivity.this.rotationEnabled) {
                    SettingManager.getInstance(PuzzlePlayActivity.this).putSetting("isGameRotatingTutorialSeen", "true");
                }
                PuzzlePlayActivity.this.showPreviewHint(zoomOnly);
            }
        });
    }

    /**
     * SCATTER action: empties the inventory onto the board within the zoom layout's current area;
     * the handedness flag is passed along with the pieces.
     */
    private void placeAllPiecesOnBoard() {
        if (boardView != null && pieceInventory != null) {
            boardView.importPiecesFromSide(pieceInventory.takeAllItems(), zoomableLayout.getArea(), leftHandedUi);
        }
    }

    /**
     * Returns true only when the bubble was scheduled. It also marks the edge-filter hint as seen,
     * so that bubble will not compete with this one. The bubble is anchored to the options button
     * from delayMs until delayMs plus 5500.
     */
    private boolean showGhostImageHint(long delayMs) {
        boolean shown = false;
        try {
            boolean seen = SettingManager.getInstance(this).getBoolean("inGameBackgroundPreviewSeen", false);

            if (!templatedPuzzle && !seen && speechBubble != null && optionsMenuButton != null && boardView != null) {
                SettingManager.getInstance(this).putSetting("isEdgeFilterHintSeen", "true");

                if (leftHandedUi) {
                    speechBubble.showAt(R.string.show_ghost_image, 112, 78, optionsMenuButton, 8, 1,
                            delayMs, delayMs + 5500L, true, true, R.drawable.speech_bubble_left);
                } else {
                    speechBubble.showAt(R.string.show_ghost_image, 112, 78, optionsMenuButton, 8, 1,
                            delayMs, delayMs + 5500L, true, true, R.drawable.speech_bubble_right);
                }

                shown = true;
                // Remembered for this session, so onPieceHintRequest falls through to location
                // hints instead of repeating this bubble.
                ghostHintShown = true;
                AppUtils.logInfo("PuzzlePlayActivity", "showGhostImageHint");
            }
            return shown;
        } catch (Exception e) {
            AppUtils.logException(e);
            return shown;
        }
    }

    /**
     * The toggle lives only in memory. Turning it off clears the viewport filter, so every
     * inventory piece shows again. Turning it on filters nothing until the next zoom change that
     * passes the thresholds.
     */
    private void toggleMagicZoom() {
        if (!magicZoomOn) {
            magicZoomOn = true;
            showMessageRes(R.string.magic_zoom_enabled, 7500L);
        } else {
            magicZoomOn = false;
            if (pieceInventory != null) {
                pieceInventory.setBoundingBoxInventoryFilter(null);
            }

            showMessageRes(R.string.magic_zoom_disabled, 7500L);
        }
        logEvent("game_options", "magic_zoom", String.valueOf(magicZoomOn));
    }

    /**
     * Hides any hint bubble, resets the button icon and refreshes the home menu anchored to its
     * button. Outside templated puzzles it also counts as having seen the extra-menu tutorial
     * step.
     */
    private void onHomeMenuClicked() {
        if (speechBubble != null) {
            speechBubble.hideBubble(false, false);
        }
        homeMenuButton.setImageDrawableResource(R.drawable.ic_home_menu_white_48dp);
        menuFragment.refreshMenu(homeMenuButton);

        if (!templatedPuzzle) {
            SettingManager.getInstance(this).putSetting("gameExtraMenuTutorialSeen", "true");
        }
    }

    /**
     * Turning the filter off always works. Turning it on happens only while at least one edge
     * piece is left in the inventory; otherwise nothing changes.
     */
    private void toggleEdgeFilter() {
        if (pieceInventory != null) {
            AppUtils.logInfo("PuzzlePlayActivity", "doMenuEdgeFilterToggle -> current state: " + pieceInventory.isFilterActive());

            if (pieceInventory.isFilterActive()) {
                pieceInventory.setFilterEnabled(false, true);
                edgeFilterButton.setImageDrawableResource(R.drawable.ic_extension_white_48dp);
            } else {
                if (pieceInventory.getEdgeItemsCount() > 0) {
                    pieceInventory.setFilterEnabled(true, true);
                    edgeFilterButton.setImageDrawableResource(R.drawable.ic_extension_edge_white_48dp);
                }
            }

            // An emptied inventory after a filter change may mean the puzzle is done, so the
            // delayed completion check is queued; it does nothing if the inventory is not empty.
            scheduleInventoryRefill(500L);
        }

        if (!templatedPuzzle) {
            SettingManager.getInstance(this).putSetting("gameEdgeFilterTutorialSeen", "true");
        }
    }

    /**
     * Runs from onCreate before buildUI, which never looks up these two views, so they are
     * assigned here.
     */
    private void showLoading() {
        loading = true;

        if (loadingView == null) {
            loadingView = findViewById(R.id.loadingView);
        }
        if (dragContainer == null) {
            dragContainer = findViewById(R.id.mainLayout);
        }

        dragContainer.setVisibility(View.GONE);
        loadingView.show();
    }

    /**
     * Mystery puzzles refuse the ghost image and switch the menu toggle back off. Otherwise it
     * hides a shown ghost image at once and stores "off". If none is shown, it stores "on", shows
     * the picture at the saved alpha and opens a slider dialog that changes the alpha live.
     */
    private void toggleBackgroundPreview() {
        try {
            if (mysteryPuzzle) {
                if (gameMenuFragment != null) {
                    gameMenuFragment.disableGhostImage();
                }
                showMessageRes(R.string.option_unavailable_in_mystery_puzzle);
                return;
            }

            if (boardView != null) {
                SettingManager.getInstance(this).putSetting("inGameBackgroundPreviewSeen", "true");

                if (boardView.hasBoardBitmap()) {
                    boardView.fadeOutPreview(0L);

                    SettingManager.getInstance(this).putSetting("inGameBackgroundPreviewOn", "false");
                } else {
                    SettingManager.getInstance(this).putSetting("inGameBackgroundPreviewOn", "true");

                    int alpha = GhostImageDialog.getPreviewAlpha(this, false);

                    int sampleSize;

                    // Downsampling for the preview bitmap: 2 when more than 256 memory units are
                    // reported, 3 otherwise.
                    if (AppUtils.hasMemoryAbove(256)) {
                        sampleSize = 2;
                    } else if (AppUtils.isLowMemory()) {
                        sampleSize = 3;
                    } else {
                        sampleSize = 3;
                    }

                    boardView.showPreview(alpha, sampleSize);

                    GhostImageDialog ghostImageDialog = new GhostImageDialog(this, 2500L, leftHandedUi, new GhostImageDialog.AlphaListener() {
                        @Override
                        public void onAlphaChanged(int alpha) {
                            // Only values from 1 to 255 reach the board; 0 and anything above 255
                            // are ignored.
                            if (alpha > 0 && alpha < 256) {
                                if (boardView != null) {
                                    boardView.setBackgroundPreviewAlpha(alpha);
                                }
                            }
                        }
                    });

                    ghostImageDialog.show();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs only when the next-puzzle list is non-empty and the view is still GONE. Calls from both
     * the load callback and the completion-close path therefore start it once. The work is posted
     * with runOnUiThread, so this can be called from any thread.
     */
    private void showNextPuzzle(final long delayMs) {
        try {
            if (nextPuzzleItems != null && nextPuzzleItems != null && nextPuzzleItems.size() > 0 && nextPuzzleView != null && nextPuzzleView.getVisibility() == View.GONE) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (nextPuzzleView != null) {
                            nextPuzzleView.showNextPuzzles(delayMs, nextPuzzleItems, false, -1L, false, true);
                        }
                    }
                });
            }

        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    /**
     * Mystery puzzles refuse the preview and switch its menu toggle off. Otherwise a hidden window
     * is shown and a visible one is reset.
     */
    private void togglePreviewWindow() {
        try {
            if (mysteryPuzzle) {
                if (gameMenuFragment != null) {
                    gameMenuFragment.disablePreviewImage();
                }
                showMessageRes(R.string.option_unavailable_in_mystery_puzzle);
                return;
            }

            if (boardView != null && previewWindow != null) {
                if (previewWindow.getVisibility() == View.GONE) {

                    // The 5 passed here matches the 5.0F scale given to setPreviewBitmap and
                    // updateImageScale below.
                    final int[] size = boardView.getScaledSize(5);

                    // Display zoom is 100 divided by the saved size setting; for example, 50 gives
                    // 2.0 and 100 gives 1.0.
                    float zoom = 100f / PreviewImageSizeDialog.loadSavedScale(this);

                    //check first
                    if (!previewWindow.isImageLoaded()) {
                        int sampleIndex;
                        if (AppUtils.hasMemoryAbove(256)) {
                            sampleIndex = 3;
                        } else {
                            AppUtils.isLowMemory();
                            sampleIndex = 4;
                        }

                        final Bitmap bmp = boardView.loadScaledBitmap(sampleIndex);
                        previewWindow.setPreviewBitmap(bmp, 5.0F, zoom, size[0], size[1]);
                    }

                    previewWindow.showPreview();

                    // The frame drawn over the preview marks the board area currently visible in
                    // the zoom layout.
                    Rect bBox = buildViewportRect(zoomOffsetX, zoomOffsetY, zoomScale);
                    previewWindow.setZoomBoundingBox(bBox);

                    PreviewImageSizeDialog previewImageSizeDialog = new PreviewImageSizeDialog(this, 2500L, leftHandedUi, new PreviewImageSizeDialog.SizeListener() {
                        @Override
                        public void onScaleChanged(int savedScale) {
                            // Non-positive sizes are ignored, which also keeps the
                            // 100-divided-by-size calculation from dividing by zero.
                            if (savedScale > 0) {
                                if (previewWindow != null) {
                                    previewWindow.updateImageScale(5.0F, 100f / savedScale);
                                }
                            }
                        }
                    });

                    previewImageSizeDialog.show();

                } else {
                    previewWindow.resetPreview();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Public so the base class or fragments can open the menu too. Besides refreshing the menu, it
     * counts as having seen the options tutorial step and queues the inventory completion check.
     */
    public void openOptionsMenu() {
        if (speechBubble != null) {
            speechBubble.hideBubble(false, false);
        }

        optionsMenuButton.setImageDrawableResource(R.drawable.ic_menu_white_48dp);

        gameMenuFragment.refreshMenu(optionsMenuButton);

        if (!templatedPuzzle) {
            SettingManager.getInstance(this).putSetting("gameOptionMenuTutorialSeen", "true");
        }

        //refresh inventory
        scheduleInventoryRefill(500L);
    }

    private void showBackgroundPicker() {
        SlideDownDialog picker = themePicker;
        if (picker != null) {
            picker.show();
        }
    }

    /**
     * Returns true when the hint dialog was shown. Positive dismisses the dialog, then asks the
     * board to place the piece. Only when the board reports it placed does the stored hint count
     * drop to availableHints minus 1 (for example 3 becomes "2"), along with the session counter.
     * Any other button disables hints for the session.
     */
    private boolean showPieceLocationHint(final JigsawPiece piece, final int availableHints) {
        try {
            if (!templatedPuzzle && boardView != null) {
                boolean showDialog = SettingManager.getInstance(this).getBoolean("showPieceLocationHintDialog", true);
                if (piece != null && showDialog) {
                    (pieceHintDialog = new PieceLocationHintDialog(this, super.isInitialized(), new PieceLocationHintDialog.HintDialogListener() {
                        @Override
                        public void onDismissed() {
                        }

                        @Override
                        public void onResponse(String button, boolean neverAgain) {
                            if (PuzzlePlayActivity.this.pieceHintDialog != null) {
                                if (neverAgain) {
                                    PuzzlePlayActivity.this.logEvent("PieceLocationHint1", "Never", "Never");
                                }
                                // The dialog keeps showing while "never again" is unticked,
                                // because the negation of that tick is stored.
                                SettingManager.getInstance(PuzzlePlayActivity.this).putSetting("showPieceLocationHintDialog", String.valueOf(!neverAgain));
                                if (button.equalsIgnoreCase("Positive")) {
                                    if (PuzzlePlayActivity.this.boardView != null) {
                                        PuzzlePlayActivity.this.pieceHintDialog.dismissWithCallback(new ResultCallback() {
                                            @Override
                                            public void onResult(Object result) {
                                                PuzzlePlayActivity.this.boardView.placePieceCorrectly(piece, 200, true, new ResultCallback() {
                                                    @Override
                                                    public void onResult(Object shown) {
                                                        if ((Boolean) shown) {
                                                            SettingManager.getInstance(PuzzlePlayActivity.this)
                                                                    .putSetting("availablePieceLocationHints",
                                                                            String.valueOf(availableHints - 1));
                                                            PuzzlePlayActivity.this.pieceHintsUsed++;
                                                            AppUtils.logInfo("PuzzlePlayActivity", "showPieceLocationHint");
                                                            PuzzlePlayActivity.this.logEvent("PieceLocationHint1", "ShowHint",
                                                                    "ShowHint");
                                                        }
                                                    }
                                                });
                                            }
                                        });
                                        return;
                                    }
                                } else {
                                    PuzzlePlayActivity.this.logEvent("PieceLocationHint1", "SkipHint", "SkipHint");
                                    PuzzlePlayActivity.this.pieceHintsDisabled = true;
                                    PuzzlePlayActivity.this.pieceHintDialog.dismiss();
                                }
                            }
                        }
                    })).setAvailableHints(availableHints);
                    // show is called after setAvailableHints, so the dialog opens already showing
                    // the count.
                    pieceHintDialog.show();
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            AppUtils.logException(e);
            return false;
        }
    }

    private void showMusicPicker() {
        SlideDownDialog picker = musicPicker;
        if (picker != null) {
            picker.show();
        }
    }

    /**
     * Shown once ever, after the first tutorial, with a bubble anchored to the options button
     * whose arrow side follows handedness. zoomOnly calls never show it.
     */
    private void showPreviewHint(boolean zoomOnly) {
        try {
            boolean seen = SettingManager.getInstance(this).getBoolean("isPuzzlePreviewHintSeen", false);
            if (!zoomOnly && !seen) {
                SettingManager.getInstance(this).putSetting("isPuzzlePreviewHintSeen", "true");
                if (leftHandedUi) {
                    speechBubble.showAt(R.string.show_puzzle_preview, 112, 78, optionsMenuButton, 8, 1, 1000L, 5500L, true,
                            true, R.drawable.speech_bubble_left);
                    return;
                }
                speechBubble.showAt(R.string.show_puzzle_preview, 112, 78, optionsMenuButton, 8, 1, 1000L, 5500L, true, true,
                        R.drawable.speech_bubble_right);
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    /**
     * Builds a non-cancelable dialog with no close button and a single OK button; the footer is
     * set only for a non-empty message. The callback always receives TRUE.
     */
    private void doShowMessageDialog(String title, String message, final ResultCallback callback) {
        (promptDialog = new ConfirmationDialog(this, super.isInitialized(), new ConfirmationDialog.ConfirmationListener() {
            @Override
            public void onDismissed() {
                if (callback != null) {
                    callback.onResult(Boolean.TRUE);
                }
            }

            @Override
            public void onResponse(String button) {
                // While the field still holds the dialog, a button press only dismisses it, and
                // onDismissed is the listener method that calls the callback; the callback is
                // called here only when the field is null.
                ConfirmationDialog dialog = PuzzlePlayActivity.this.promptDialog;
                if (dialog != null) {
                    dialog.dismiss();
                    return;
                }
                if (callback != null) {
                    callback.onResult(Boolean.TRUE);
                }
            }
        })).configure(-1, -1, -1, R.string.ok_with_space,
                R.drawable.ic_check_gold_48dp, -1, -1, -1, -1);
        promptDialog.setQuestionPlainText(title);
        promptDialog.setCloseVisible(false);
        promptDialog.setCancelable(false);
        if (message != null && message.length() > 0) {
            promptDialog.setFooterPlainText(message);
        }
        promptDialog.show();
    }

    /**
     * Must run on the UI thread, which showMessage guarantees. The toast fades in over 500 ms;
     * when that ends, a fade-out lasting the given duration starts, and at its end the holder is
     * set to GONE.
     */
    private void doShowMessage(String message, final long duration) {
        toastLabel.setText(message);
        Animation fadeIn = new AlphaAnimation(0.0F, 1.0F);
        fadeIn.setDuration(500L);
        toastHolder.startAnimation(fadeIn);
        toastHolder.setVisibility(View.VISIBLE);
        fadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                Animation fadeOut = new AlphaAnimation(2.5F, 0.0F);
                fadeOut.setDuration(duration);
                PuzzlePlayActivity.this.toastHolder.startAnimation(fadeOut);
                fadeOut.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        PuzzlePlayActivity.this.toastHolder.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }
                });
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
    }

    /**
     * Parses the catalog JSON and copies the mystery flag, artist, description and gen-AI flag. On
     * null input or a parse failure the fields keep their defaults: empty strings, false and -1.
     */
    private void loadPuzzleItem(String json) {
        if (json != null) {
            try {
                CatalogItem item = CatalogItem.fromJson(new JSONObject(json));
                if (item != null) {
                    mysteryPuzzle = item.unlockMystery();
                    artistName = item.getArtist();
                    imageDescription = item.getDescription();
                    genAiFlag = item.getGenAi();
                }
            } catch (Exception e) {
                AppUtils.logException(e);
            }
        }
    }

    /**
     * Not used for mystery puzzles. Shows the full picture on the board at alpha 225. After
     * delayMs it fades either to the player's ghost alpha, when the ghost setting is on, with the
     * menu toggle enabled, or out completely with the toggle disabled; both fades take 900 ms.
     */
    private void fadeOutBackgroundPreview(long delayMs) {
        PuzzleBoardView board = boardView;
        if (board != null && !mysteryPuzzle) {
            try {
                board.showPreview(225, AppUtils.isLowMemory() ? 3 : 2);
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (PuzzlePlayActivity.this.boardView != null) {
                                PuzzlePlayActivity.this.playSound(0L, "puzzle_background_fade_out");
                                if (SettingManager.getInstance(PuzzlePlayActivity.this).getBoolean("inGameBackgroundPreviewOn", false)) {
                                    int alpha = GhostImageDialog.getPreviewAlpha(PuzzlePlayActivity.this, true);
                                    PuzzlePlayActivity.this.boardView.fadePreviewTo(900L, alpha);
                                    PuzzlePlayActivity.this.gameMenuFragment.enableGhostImage();
                                    return;
                                }
                                PuzzlePlayActivity.this.boardView.fadeOutPreview(900L);
                                PuzzlePlayActivity.this.gameMenuFragment.disableGhostImage();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, delayMs);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Returns {0, 0} unless running on a test device or on P and later, and the content view is
     * found. Before layout, the view's width and height can also be 0.
     */
    private int[] getContentViewSize() {
        int[] size = {0, 0};
        try {
            if (AppUtils.isTestDevice() || Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                View view = findViewById(android.R.id.content);
                if (view != null) {
                    int width = view.getWidth();
                    int height = view.getHeight();
                    size[0] = width;
                    size[1] = height;
                }
            }
            return size;
        } catch (Exception e) {
            e.printStackTrace();
            return size;
        }
    }

    /**
     * Miss threshold that grows by 5 for each hint used, capped at max. For base 10 and cap 15: 0
     * hints used gives 5, 1 gives 10, 2 or more give 15.
     */
    private int getHintThreshold(int base, int hintsUsed, int max) {
        return Math.min(base + (hintsUsed - 1) * 5, max);
    }

    private boolean isPanLocked() {
        ZoomableLayout layout = zoomableLayout;
        if (layout != null) {
            return layout.getPanLockState();
        }
        return false;
    }

    /**
     * The board rectangle starts at 0,0. Its width is metrics[0]+metrics[3]+metrics[4] and its
     * height is metrics[1]+metrics[5]+metrics[6]. For example, {1000,600,_,40,20,10,30} gives a
     * rectangle from 0,0 to 1060,640.
     */
    private Rect buildBoardRect(int[] metrics) {
        Rect rect = new Rect();
        rect.left = 0;
        rect.top = 0;
        rect.right = metrics[0] + metrics[3] + metrics[4];
        rect.bottom = metrics[1] + metrics[5] + metrics[6];
        return rect;
    }

    private Rect buildPlayAreaRect(int[] metrics) {
        int marginX;
        int marginY;
        // The inset applies only when metrics[4] or metrics[5] is positive. Its vertical part is 2
        // dp, and its horizontal part is that value times metrics[0]/metrics[1]. With 2 dp equal
        // to 4 px and 1000 by 600, marginX is round(6.67), which is 7.
        if (metrics[4] <= 0 && metrics[5] <= 0) {
            marginX = 0;
            marginY = 0;
        } else {
            float ratio = (float) metrics[0] / metrics[1];
            marginY = AppUtils.dpToPx(this, 2);
            marginX = Math.round(marginY * ratio);
        }
        Rect rect = new Rect();
        rect.left = metrics[4] + marginX;
        rect.top = metrics[5] + marginY;
        rect.right = metrics[0] + metrics[3] - marginX;
        rect.bottom = metrics[1] + metrics[6] - marginY;
        return rect;
    }

    /**
     * Converts the zoom state to the visible region in board coordinates. Offset 100,50 at scale 2
     * on an 800 by 600 layout gives 100,50 to 500,350. If zoomableLayout is null, the exception is
     * logged and an empty rect is returned.
     */
    private Rect buildViewportRect(int offsetX, int offsetY, float scale) {
        Rect rect = new Rect();
        float left = offsetX;
        try {
            rect.set(offsetX, offsetY, Math.round(left + zoomableLayout.getWidth() / scale), Math.round(offsetY + zoomableLayout.getHeight() / scale));
            return rect;
        } catch (Exception e) {
            AppUtils.logException(e);
            return rect;
        }
    }

    /**
     * Used without an activity instance: a game counts as saved when either the board or the
     * inventory has a state file for this cut, rotation mode and puzzle id.
     */
    public static boolean hasSavedGame(Context context, String metaDataPath, boolean rotationEnabled, String puzzleUuid) {
        return PuzzleBoardView.savedStateExists(context, metaDataPath, rotationEnabled, puzzleUuid)
                || PuzzlePieceInventory.hasSavedStateFor(context, metaDataPath, rotationEnabled, puzzleUuid);
    }

    /**
     * Clears loading before anything else, so the builder's next check sees it. The view changes
     * run only when loadingView exists; the loading-time image info panel is hidden too.
     */
    private void hideLoading() {
        loading = false;
        LoadingView view = loadingView;
        if (view != null) {
            view.hide();
            imageInfoHolder.setVisibility(View.GONE);
            dragContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Queues at most one delayed check, and only while the inventory is empty. When it fires, the
     * inventory is checked again, and if it is still empty and the board calls itself a completion
     * candidate, the completion flow runs with animation.
     */
    private void scheduleInventoryRefill(long delayMs) {
        PuzzlePieceInventory inventory = pieceInventory;
        if (inventory != null && inventory.getAllItemsCount() == 0 && !inventoryRefillPending) {
            inventoryRefillPending = true;
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (PuzzlePlayActivity.this.pieceInventory != null && PuzzlePlayActivity.this.pieceInventory.getAllItemsCount() == 0) {
                            if (PuzzlePlayActivity.this.boardView.isPuzzleCompletionCandidate()) PuzzlePlayActivity.this.onPuzzleBoardViewCompleted(500L, true);
                        }
                        PuzzlePlayActivity.this.inventoryRefillPending = false;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, delayMs);
        }
    }

    /**
     * Skipped on low-memory devices. Asks the database for next puzzles, passing 25. When the list
     * arrives, it is shown right away only if the completion dialog is already hidden; otherwise
     * showNextPuzzle picks it up when the completion view closes.
     */
    private void loadNextPuzzles() {
        if (!AppUtils.isLowMemory()) {
            PuzzleListDatabase.getInstance(this).loadPuzzlesAsync(puzzleUuid, 25, new ResultCallback() {
                @Override
                public void onResult(Object result) {
                    if (result != null && result instanceof ArrayList && PuzzlePlayActivity.this.nextPuzzleView != null
                            && PuzzlePlayActivity.this.completionView != null) {
                        try {
                            PuzzlePlayActivity.this.nextPuzzleItems = (ArrayList) result;
                            if (PuzzlePlayActivity.this.completionView.isDialogHidden()) {
                                PuzzlePlayActivity.this.showNextPuzzle(0L);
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
     * After the delay, opens the puzzle list with a slide-right transition. finishAffinity then
     * finishes this activity and those below it in the same task, so back does not return here.
     */
    private void navigateBackToHome(long delayMs) {
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    AppUtils.logInfo("PuzzlePlayActivity", "navigateBackToHome");
                    Intent intent = new Intent(PuzzlePlayActivity.this, PuzzleListActivity.class);
                    PuzzlePlayActivity.this.startActivity(intent);
                    PuzzlePlayActivity.this.overridePendingTransition(R.anim.activity_slide_to_right,
                            R.anim.activity_leave_to_right);
                    ActivityCompat.finishAffinity(PuzzlePlayActivity.this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, delayMs);
    }

    /**
     * Applies the chosen theme key to both the board and the inventory background and logs it; a
     * null option or missing view does nothing.
     */
    private void applyBackgroundOption(BackgroundOption option) {
        PuzzleBoardView board = boardView;
        if (board != null && pieceInventory != null && option != null) {
            board.setBoardBackgroundImage(option.getKey(), false);
            pieceInventory.setInventoryBackgroundImage(option.getKey());
            logEvent("game_options", "background_theme", option.getKey());
        }
    }

    /**
     * Stores the chosen track and turns music on. Playback restarts only after the board reports
     * the old track stopped, plus a 500 ms pause.
     */
    private void playBackgroundMusic(String music) {
        if (boardView != null) {
            SettingManager.getInstance(this).putSetting("isInGameBackgroundMusicOn", "true");
            SettingManager.getInstance(this).putSetting("board_background_music_path", music);
            boardView.stopBackgroundMusic(new ResultCallback() {
                @Override
                public void onResult(Object result) {
                    PuzzlePlayActivity.this.uiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            PuzzlePlayActivity.this.boardView.startBackgroundMusic();
                        }
                    }, 500L);
                }
            });
            logEvent("game_options", "background_music", music);
        }
    }

    /**
     * When every remaining piece is hidden by filters, a single delayed check runs after 1 s. It
     * turns the edge filter off, then drops the viewport filter if still nothing is visible. When
     * the inventory is truly empty, the completion check is queued instead.
     */
    private void onInventoryItemCountChanged(int visibleCount, int hiddenCount) {
        if (visibleCount == 0 && hiddenCount > 0 && !inventoryCountPending) {
            AppUtils.logInfo("PuzzlePlayActivity", "onInventoryItemCountChanged " + visibleCount + " - " + hiddenCount);
            inventoryCountPending = true;
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    PuzzlePieceInventory inventory = PuzzlePlayActivity.this.pieceInventory;
                    if (inventory != null && inventory.getVisibleItemsCount() == 0
                            && inventory.getHiddenItemsCount() > 0) {
                        if (inventory.isFilterActive()) {
                            // The second argument is true only when no edge pieces remain. The
                            // icon shows the plain tray in that case and the half-edge symbol
                            // otherwise.
                            inventory.setFilterEnabled(false, inventory.getEdgeItemsCount() == 0);
                            if (inventory.getEdgeItemsCount() == 0) {
                                PuzzlePlayActivity.this.edgeFilterButton.setImageDrawableResource(R.drawable.ic_extension_white_48dp);
                            } else {
                                PuzzlePlayActivity.this.edgeFilterButton.setImageDrawableResource(R.drawable.ic_extension_half_edge_white_48dp);
                            }
                        }
                        if (inventory.hasBoundingBoxFilter() && inventory.getVisibleItemsCount() == 0
                                && inventory.getHiddenItemsCount() > 0) {
                            inventory.setBoundingBoxInventoryFilter(null);
                        }
                    }
                    PuzzlePlayActivity.this.inventoryCountPending = false;
                }
            }, 1000L);
            return;
        }
        if (visibleCount == 0 && hiddenCount == 0) {
            scheduleInventoryRefill(1000L);
        }
    }

    /**
     * Closing from the window itself: the menu toggle is reset, and togglePreviewWindow sees the
     * window visible and resets it.
     */
    private void onPreviewWindowClicked() {
        OptionsMenuFragment fragment = gameMenuFragment;
        if (fragment != null) {
            fragment.disablePreviewImage();
        }
        togglePreviewWindow();
    }

    /**
     * Board callback for a piece that keeps missing; returns true when some hint UI was shown. The
     * order is: edge-filter bubble for new users who have not seen it, then nothing below 5
     * misses. Users with 2 or fewer app uses get the ghost bubble first, then location hints at
     * getHintThreshold(10, used, 15). Others get them at base 15 (or 20 from 10 uses up), capped
     * at 20.
     */
    private boolean onPieceHintRequest(JigsawPiece piece, int missCount, int correctCount, boolean rotating) {
        if (!pieceHintsDisabled && !templatedPuzzle) {
            if (SettingManager.getInstance(this).getBoolean("allowBoardExtraHints", false)) {
                int appUsage = SettingManager.getInstance(this).getInt("appUsageCounter", 0);
                boolean edgeHintSeen = SettingManager.getInstance(this).getBoolean("isEdgeFilterHintSeen", false);
                boolean edgeTutorialSeen = SettingManager.getInstance(this).getBoolean("gameEdgeFilterTutorialSeen", false);
                int edgeHintState = !edgeHintSeen && !edgeTutorialSeen ? 0 : 1;
                boolean ghostPreviewSeen = SettingManager.getInstance(this).getBoolean("inGameBackgroundPreviewSeen", false);
                int availableHints = SettingManager.getInstance(this).getInt("availablePieceLocationHints", 0);
                // Example: on the second app use, with neither edge flag set, the very first
                // request shows the edge bubble whatever the miss count.
                if (edgeHintState == 0 && appUsage <= 2) {
                    return showEdgeFilterHint(500L);
                }
                if (missCount >= 5) {
                    int baseThreshold = 15;
                    if (appUsage <= 2) {
                        if (!ghostPreviewSeen && !ghostHintShown) {
                            return showGhostImageHint(500L);
                        }
                        if (missCount >= getHintThreshold(10, pieceHintsUsed, 15)) {
                            if (availableHints > 0) {
                                return showPieceLocationHint(piece, availableHints);
                            }
                            // No hints left: logged once, then the session stops asking, because
                            // pieceHintsDisabled short-circuits later calls.
                            logEvent("PieceLocationHint1", "noHint", "noHint");
                            pieceHintsDisabled = true;
                            return false;
                        }
                    } else if (missCount >= getHintThreshold(appUsage >= 10 ? 20 : baseThreshold, pieceHintsUsed, 20)) {
                        if (availableHints > 0) {
                            return showPieceLocationHint(piece, availableHints);
                        }
                        logEvent("PieceLocationHint1", "noHint", "noHint");
                        pieceHintsDisabled = true;
                        return false;
                    }
                }
            } else {
                pieceHintsDisabled = true;
            }
        }
        return false;
    }

    /**
     * Rotating puzzles only. A lifetime counter in settings goes up on every call, but the
     * rotation tutorial is replayed only for the first three.
     */
    private void onRotationHintRequest(int count) {
        try {
            if (rotationEnabled && tutorialView != null) {
                int hintCounter = SettingManager.getInstance(this).getInt("extraRotatingHintCounter", 0) + 1;
                SettingManager.getInstance(this).putSetting("extraRotatingHintCounter", String.valueOf(hintCounter));
                if (hintCounter <= 3) {
                    uiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (PuzzlePlayActivity.this.boardView != null && PuzzlePlayActivity.this.tutorialView != null) {
                                AppUtils.logDebug("PuzzlePlayActivity", "onRotationHintRequest");
                                PuzzlePlayActivity.this.tutorialView.setTouchPassThrough(true);
                                PuzzlePlayActivity.this.tutorialView.setPuzzleAreaFrame(PuzzlePlayActivity.this.boardView.getPuzzleTargetArea());
                                PuzzlePlayActivity.this.tutorialView.startRotateTutorial(new PuzzleTutorialView.TutorialListener() {
                                    @Override
                                    public void onCompleted() {
                                    }

                                    @Override
                                    public void onSkipped() {
                                    }
                                });
                            }
                        }
                    }, 10L);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true whenever the inventory is empty, even if some views are missing. It resets zoom
     * and preview, runs count diagnostics, stops play and shows the completion view. With pieces
     * still in the inventory it only checks the ad preload and returns false.
     */
    private boolean onPuzzleBoardViewCompleted(long delayMs, boolean animate) {
        if (pieceInventory.getAllItemsCount() == 0) {
            AppUtils.logDebug("PuzzlePlayActivity", "onPuzzleBoardViewCompleted");
            ZoomableLayout layout = zoomableLayout;
            if (layout != null) {
                layout.resetTransform();
            }
            PuzzlePreviewWindow preview = previewWindow;
            if (preview != null) {
                preview.resetPreview();
            }
            if (completionView != null) {
                PuzzleBoardView board = boardView;
                if (board != null && completionHolder != null && nextPuzzleView != null) {
                    try {
                        if (pieceInventory != null) {
                            int itemCount = board.getItemCount();
                            int itemInnerCount = boardView.getItemInnerCount();
                            int allItemsCount = pieceInventory.getAllItemsCount();
                            int allInnerItemsCount = pieceInventory.getAllInnerItemsCount();
                            String countInfo = " b:" + itemInnerCount + "->" + itemCount + " i:" + allInnerItemsCount + "->"
                                    + allItemsCount + " t:" + pieceCount;
                            AppUtils.logDebug("PuzzlePlayActivity", countInfo);
                            // Inner counts from board and inventory should add up to pieceCount.
                            // On a mismatch, forceDrop is set on the drag container, and the error
                            // is logged only the first time it is set.
                            if (itemInnerCount + allInnerItemsCount != pieceCount) {
                                DragContainer container = dragContainer;
                                if (!container.forceDrop) {
                                    container.forceDrop = true;
                                    logEvent("game_error", "completed_mismatch", "mismatch" + countInfo);
                                    AppUtils.logError("PuzzlePlayActivity", countInfo,
                                            new Exception("PuzzlePlayActivity -> onPuzzleBoardViewCompleted"));
                                }
                            }
                        }
                    } catch (Exception e) {
                        AppUtils.logException(e);
                    }
                    if (boardView.getItemCount() > 1) {
                        AppUtils.logDebug("PuzzlePlayActivity",
                                "onPuzzleBoardViewCompleted - > hasMoreThanOnePiece -> "
                                        + String.valueOf(boardView.getItemCount()));
                        logEvent("game_error", "completed_more_pieces",
                                "cnt: " + String.valueOf(boardView.getItemCount()) + " " + AppUtils.getDeviceState() + " t:" + pieceCount);
                    }
                    boardView.stopPlay();
                    JigsawPiece lastPiece;
                    Bitmap bitmap;
                    // When the board holds exactly one item with a live bitmap, that merged
                    // picture is passed to the completion view; otherwise null is passed.
                    if (boardView.getItemCount() == 1 && (lastPiece = boardView.getItem(0)) != null && lastPiece.getBitmap() != null && !lastPiece.getBitmap().isRecycled()) {
                        bitmap = lastPiece.getBitmap();
                    } else {
                        bitmap = null;
                    }
                    if (completionView != null) {
                        showCompletionView(delayMs, animate, bitmap);
                    }
                }
            }
            return true;
        }
        AppUtils.logDebug("PuzzlePlayActivity",
                "onPuzzleBoardViewCompleted -> itemsLeftInInventory -> " + String.valueOf(pieceInventory.getAllItemsCount()));
        preloadAdsIfNearlyDone();
        return false;
    }

    /**
     * Saves nothing while loading, after completion, or when board plus inventory hold 1 item or
     * fewer. force is passed on as deleteIfEmpty, so forced saves may also clear empty history.
     */
    private void requestSaveProgress(boolean force) {
        PuzzleBoardView board = boardView;
        if (board != null && pieceInventory != null && !loading && !puzzleCompleted) {
            if (board.getItemCount() + pieceInventory.getAllItemsCount() > 1) {
                AppUtils.logDebug("PuzzlePlayActivity", "onPuzzleBoardViewSaveRequest -> " + force);
                // An empty inventory with an unlocked board piece is left unsaved; the save is
                // skipped and the state is only logged.
                if (boardView.getItemCount() > 0 && pieceInventory.getAllItemsCount() == 0 && boardView.hasUnlockedPiece()) {
                    AppUtils.logDebug("PuzzlePlayActivity",
                            "saving_state -> hasUnlockedItem -> " + String.valueOf(boardView.getItemCount()));
                } else {
                    saveActiveHistoryAsync(force);
                }
                preloadAdsIfNearlyDone();
                return;
            }
            // Forced requests with too few items only log; history is not deleted here.
            if (force) {
                AppUtils.logDebug("PuzzlePlayActivity", "onPuzzleBoardViewSaveRequest -> used to deleteActiveHistory!");
            }
        }
    }

    /**
     * Always forwards the zoom to the drag container. With magic zoom on, an offset change above
     * zoomTolerancePx or a scale change above 0.15 re-filters the inventory to the visible region,
     * unless the last update was within zoomDebounceMs and the change is not forced. The preview
     * frame follows every change.
     */
    private void onZoomableLayoutScaleChanged(float scale, int offsetX, int offsetY, boolean forced) {
        dragContainer.setScaleAndCorner(scale, offsetX, offsetY);
        if (magicZoomOn) {
            float lastScale = zoomScale;
            if (lastScale != scale || zoomOffsetX != offsetX || zoomOffsetY != offsetY) {
                float scaleDelta = Math.abs(lastScale - scale);
                float deltaX = Math.abs(zoomOffsetX - offsetX);
                float deltaY = Math.abs(zoomOffsetY - offsetY);
                if (zoomTolerancePx == 0) {
                    int sdk = Build.VERSION.SDK_INT;
                    zoomTolerancePx = AppUtils.dpToPx(this, sdk != Build.VERSION_CODES.N && sdk != Build.VERSION_CODES.N_MR1 ? 5 : 10);
                }
                if (zoomDebounceMs == 0L) {
                    int sdk = Build.VERSION.SDK_INT;
                    zoomDebounceMs = sdk != Build.VERSION_CODES.N && sdk != Build.VERSION_CODES.N_MR1 ? 500L : 1500L;
                }
                int tolerance = zoomTolerancePx;
                if (deltaX > tolerance || deltaY > tolerance || scaleDelta > 0.15) {
                    AppUtils.logInfo("PuzzlePlayActivity",
                            "onZoomableLayoutScaleChanged -> " + scale + " " + offsetX + " " + offsetY + " " + forced);
                    long time = new Date().getTime();
                    // A skipped update leaves zoomScale and the offsets unchanged, so the next
                    // event is compared with the last applied viewport, not with the skipped one.
                    if (time - lastFilterUpdateTime <= zoomDebounceMs && !forced) {
                        AppUtils.logInfo("PuzzlePlayActivity", "Skipped BoundingBoxFilter!!");
                    } else {
                        lastFilterUpdateTime = time;
                        zoomScale = scale;
                        zoomOffsetX = offsetX;
                        zoomOffsetY = offsetY;
                        PuzzlePieceInventory inventory = pieceInventory;
                        // Scale 0 would divide by zero when the rect is built, so no filter is
                        // set; the stored zoom values are still updated.
                        if (inventory != null && scale != 0.0F) {
                            if (inventory.isFilterActive()) {
                                edgeFilterButton.setImageDrawableResource(R.drawable.ic_extension_edge_white_48dp);
                            } else {
                                edgeFilterButton.setImageDrawableResource(R.drawable.ic_extension_white_48dp);
                            }
                            Rect rect = new Rect();
                            rect.set(offsetX, offsetY, (int) (offsetX + zoomableLayout.getWidth() / scale), (int) (offsetY + zoomableLayout.getHeight() / scale));
                            pieceInventory.setBoundingBoxInventoryFilter(rect);
                            if (!templatedPuzzle) {
                                // Outside templated puzzles, zooming counts as having seen the
                                // zoom tutorial.
                                SettingManager.getInstance(this).putSetting("isGameZoomOnlyTutorialSeen", "true");
                            }
                            scheduleInventoryRefill(500L);
                        }
                        lastFilterUpdateTime = time;
                    }
                }
                if (previewWindow != null) {
                    Rect rect = buildViewportRect(offsetX, offsetY, scale);
                    previewWindow.setZoomBoundingBox(rect);
                }
            }
        }
    }

    /**
     * Zoom-layout reset callback. It shows the locked icon, at most once per second, based on
     * wall-clock time.
     */
    private void onPanLockTriggered() {
        if (panLockButton != null && new Date().getTime() - lastLockIconTime > 1000L) {
            lastLockIconTime = new Date().getTime();
            panLockButton.setImageDrawableResource(R.drawable.ic_lock_screen_white_48dp);
        }
    }

    private void playSound(long delayMs, String sound) {
        SoundManager.getInstance(this).playEffect(sound, delayMs);
    }

    /**
     * Checked only when saved data exists and the checker reports a mismatch; test devices are
     * checked every time. A passing check writes corrected JSON back to both stores. Every outcome
     * is logged, and exceptions are swallowed so the restore goes on with whatever state exists.
     */
    private void validateSavedState(ArrayList pieces, Rect area, boolean rotation) {
        try {
            JSONArray inventoryState = pieceInventory.getRawPuzzlePiecesFromSavedState();
            JSONArray boardState = boardView.getRawPuzzlePiecesFromSavedState();
            SanityChecker checker = new SanityChecker(pieces, inventoryState, boardState);
            if (checker.hasSavedData() && (checker.isMismatch() || AppUtils.isTestDevice())) {
                if (checker.check(area.width(), area.height(), rotation)) {
                    AppUtils.logDebug("PuzzlePlayActivity", "GOOD SanityCheck");
                    JSONArray fixedInventory = checker.getInventoryPieces().toJsonArray();
                    JSONArray fixedBoard = checker.getBoardPieces().toJsonArray();
                    if (fixedInventory != null && fixedBoard != null) {
                        pieceInventory.setFixedPuzzlePiecesAndSaveState(fixedInventory);
                        boardView.setFixedPuzzlePiecesAndSaveState(fixedBoard);
                        logEvent("game_error", "SanityCheck", "GOOD");
                        return;
                    }
                    AppUtils.logDebug("PuzzlePlayActivity", "BAD SanityCheck JSON");
                    logEvent("game_error", "SanityCheck", "BAD JSON");
                    return;
                }
                AppUtils.logDebug("PuzzlePlayActivity", "BAD SanityCheck");
                logEvent("game_error", "SanityCheck", "BAD");
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    /**
     * Only restored games are checked. A restored board that is already complete goes straight to
     * the completion view without animation after 1 s, and buildUI then skips the start-of-game
     * steps.
     */
    private boolean checkAlreadyCompleted() {
        PuzzleBoardView board = boardView;
        if (board != null && pieceInventory != null && fromHistory && board.isPuzzleCompletionCandidate()) {
            boolean completed = onPuzzleBoardViewCompleted(1000L, false);
            if (completed) {
                logEvent("game_error", "puzzle_loaded", "loaded_already_completed");
            }
            return completed;
        }
        return false;
    }

    /**
     * Preloads interstitial and rewarded ads once, as soon as 15 or fewer items remain across
     * board and inventory. For example, 5 on the board plus 10 in the inventory qualifies.
     */
    private void preloadAdsIfNearlyDone() {
        try {
            if (!interstitialShown) {
                PuzzleBoardView board = boardView;
                if (board != null && pieceInventory != null && board.getItemCount() + pieceInventory.getAllItemsCount() <= 15) {
                    interstitialShown = true;
                    preloadAds();
                }
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    private void preloadAds() {
        AdManager manager = adManager;
        if (manager != null) {
            manager.loadInterstitial(this, null);
            adManager.loadRewardedVideo(this, null);
        }
    }

    /**
     * Synchronous save, run on a save worker. Both stores save their state. If neither keeps any,
     * history is deleted only when deleteIfEmpty is set. Otherwise the catalog entry is rebuilt
     * with a progress percentage and added to the paused list.
     */
    private void saveActiveHistory(boolean deleteIfEmpty) {
        if (!savingHistory) {
            savingHistory = true;
            long time = new Date().getTime();
            AppUtils.logDebug("PuzzlePlayActivity", "saveActiveHistory -> start");
            if (boardView != null) {
                PuzzlePieceInventory inventory = pieceInventory;
                if (inventory != null) {
                    inventory.saveState();
                    boardView.saveCurrentState();
                    if (!boardView.hasSavedState() && !pieceInventory.hasSavedState()) {
                        AppUtils.logDebug("PuzzlePlayActivity", "saveActiveHistory -> deleteActiveHistory -> NoSavedState");
                        if (deleteIfEmpty) {
                            deleteActiveHistory(true);
                        }
                    } else {
                        try {
                            int remaining = boardView.getItemCount() + pieceInventory.getAllItemsCount();
                            int total = pieceCount;
                            int progress;
                            if (total > 0 && remaining <= total) {
                                // Example: 100 pieces with 30 board items and 20 inventory items
                                // gives (100-50-1)*100/100 = 49. The result is clamped to 1..99,
                                // and it is 0 when the remaining count exceeds the total.
                                progress = (int) (Math.max(total - remaining - 1, 0) * 100.0F * 1.0F / pieceCount * 1.0F);
                                if (progress > 99) {
                                    progress = 99;
                                }
                                if (progress < 1) {
                                    progress = 1;
                                }
                            } else {
                                progress = 0;
                            }
                            CatalogItem historyItem = CatalogItem.fromJsonWithOverrides(puzzleItem, true, rotationEnabled, metaDataPath, progress);
                            if (historyItem != null) {
                                PuzzleListDatabase.getInstance(this).addToPaused(historyItem, deleteIfEmpty);
                            } else {
                                AppUtils.logDebug("PuzzlePlayActivity",
                                        "saveActiveHistory -> deleteActiveHistory -> NoPuzzleListSectionItem");
                                if (deleteIfEmpty) {
                                    deleteActiveHistory(true);
                                }
                            }
                        } catch (Exception e) {
                            AppUtils.logException(e);
                        }
                    }
                }
            }
            AppUtils.logDebug("PuzzlePlayActivity", "saveActiveHistory -> " + String.valueOf(new Date().getTime() - time));
            savingHistory = false;
        }
    }

    /**
     * Waits for the last save thread, so teardown neither races it nor releases views under it.
     */
    private void awaitSave() throws InterruptedException {
        // Joining only the newest worker is enough, because each worker joins its predecessor
        // before saving.
        Thread thread = saveThread;
        if (thread != null) {
            thread.join();
        }
    }

    /**
     * Starts nothing while a save is already running. Otherwise the new worker waits for the
     * previous one, so two saves never write state at the same time.
     */
    private void saveActiveHistoryAsync(final boolean deleteIfEmpty) {
        if (!savingHistory) {
            long time = new Date().getTime();
            final Thread previousSave = saveThread;
            (saveThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (previousSave != null) previousSave.join();
                        PuzzlePlayActivity.this.saveActiveHistory(deleteIfEmpty);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            })).start();
            AppUtils.logDebug("PuzzlePlayActivity", "saveActiveHistoryAsync -> " + String.valueOf(new Date().getTime() - time));
        }
    }

    /**
     * Templated puzzles log only templated_game_finish. Other games log game_play_finish plus one
     * ad event. If an ad was shown, that is the tablet or mobile variant. If not, it is
     * no_ad_game_finish, whose action gives the reason: adFree, newUser (under 3 uses), highANR,
     * lowMem, noSideAds, or "network,gdpr,consent", for example "noNetwork,0,1".
     */
    private void logGameFinish() {
        try {
            String action = "adFree";
            Bundle bundle = new Bundle();
            bundle.putBoolean("history", fromHistory);
            bundle.putBoolean("rotating", rotationEnabled);
            bundle.putString("puzzle_id", puzzleUuid);
            bundle.putString("puzzle_cut", metaDataPath);
            bundle.putInt("piece_count", pieceCount);
            bundle.putInt("award_coins", coinAward);
            bundle.putInt("award_stars", starAward);
            bundle.putBoolean("isMystery", mysteryPuzzle);
            bundle.putLong("game_duration", boardView.getGamePlayDuration() / 1000L);
            bundle.putBoolean("leftHandedUI", leftHandedUi);
            bundle.putBoolean("reward_booster", SettingManager.getInstance(this).getBoolean("hasActiveRewardBooster", false));
            if (!templatedPuzzle) {
                AppUtils.logAnalyticsEvent(getApplicationContext(), "game_play_finish", bundle);
                if (PuzzleListDatabase.isInitialized()) {
                    if (PuzzleListDatabase.getInstance(this).isAdShown()) {
                        if (AppUtils.isTabletDevice(this)) {
                            AppUtils.logAnalyticsEvent(getApplicationContext(), "ad_game_finish_tablet", bundle);
                            return;
                        }
                        AppUtils.logAnalyticsEvent(getApplicationContext(), "ad_game_finish_mobile", bundle);
                        return;
                    }
                    // The no-ad report needs all four singletons to exist; otherwise nothing
                    // beyond game_play_finish is logged.
                    if (SettingManager.hasInstance() && PersonalizedAdsConsentManager.isCreated() && PuzzleListDatabase.isInitialized() && AdManager.isInitialized()) {
                        int appUsage = SettingManager.getInstance(this).getInt("appUsageCounter", 0);
                        String network = AppUtils.getNetworkType(this);
                        boolean tablet = AppUtils.isTabletDevice(this);
                        boolean lowMemory = AppUtils.isLowMemory();
                        boolean highAnr = AppUtils.isLowEndDevice(this);
                        boolean bannerEnabled = AdManager.getInstance().isBannerEnabled();
                        boolean nativeEnabled = AdManager.getInstance().isNativeEnabled();
                        boolean interstitialEnabled = AdManager.getInstance().isInterstitialEnabled();
                        boolean rewardedEnabled = AdManager.getInstance().isRewardedEnabled();
                        boolean adFree = PuzzleListDatabase.getInstance(this).isAdFree();
                        int consentState = PersonalizedAdsConsentManager.getOrCreate(this).getAdsState(this);
                        boolean gdpr = AppUtils.isEuRegion(this);
                        boolean consent = PersonalizedAdsConsentManager.getOrCreate(this).isPersonalizedAllowed(this);
                        String networkName = network.length() == 0 ? "noNetwork" : network;
                        Bundle adBundle = new Bundle();
                        adBundle.putInt("appUsage", appUsage);
                        adBundle.putString("network", networkName);
                        adBundle.putInt("consentState", consentState);
                        adBundle.putBoolean("isTablet", tablet);
                        adBundle.putBoolean("lowMem", lowMemory);
                        adBundle.putBoolean("highANR", highAnr);
                        adBundle.putBoolean("banner", bannerEnabled);
                        adBundle.putBoolean("native", nativeEnabled);
                        adBundle.putBoolean("interstitial", interstitialEnabled);
                        adBundle.putBoolean("rewarded", rewardedEnabled);
                        adBundle.putBoolean("adFree", adFree);
                        adBundle.putBoolean("gdpr", gdpr);
                        adBundle.putBoolean("consent", consent);
                        String actionValue = String.valueOf(consentState);
                        if (!adFree) {
                            if (appUsage >= 3) {
                                if (!highAnr) {
                                    if (!lowMemory) {
                                        if (!bannerEnabled && !nativeEnabled) {
                                            action = "noSideAds";
                                        } else {
                                            String networkInfo = new StringBuilder().append(networkName).append(",")
                                                    .append(gdpr ? "1" : "0").toString();
                                            action = new StringBuilder().append(networkInfo).append(",").append(consent ? "1" : "0")
                                                    .toString();
                                        }
                                    } else {
                                        action = "lowMem";
                                    }
                                } else {
                                    action = "highANR";
                                }
                            } else {
                                action = "newUser";
                            }
                        }
                        adBundle.putString("action", action);
                        adBundle.putString("actionValue", actionValue);
                        AppUtils.logAnalyticsEvent(getApplicationContext(), "no_ad_game_finish", adBundle);
                    }
                }
                return;
            }
            AppUtils.logAnalyticsEvent(getApplicationContext(), "templated_game_finish", bundle);
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    /**
     * Events are dropped on test devices. The action and value are sent as two string parameters.
     */
    private void logEvent(String event, String action, String actionValue) {
        if (!AppUtils.isTestDevice()) {
            Bundle bundle = new Bundle();
            bundle.putString("action", action);
            bundle.putString("actionValue", actionValue);
            AppUtils.logAnalyticsEvent(getApplicationContext(), event, bundle);
        }
    }

    private void logGameStart() {
        try {
            Bundle bundle = new Bundle();
            bundle.putBoolean("history", fromHistory);
            bundle.putBoolean("rotating", rotationEnabled);
            bundle.putString("puzzle_id", puzzleUuid);
            bundle.putString("puzzle_cut", metaDataPath);
            bundle.putInt("piece_count", pieceCount);
            bundle.putInt("award_coins", coinAward);
            bundle.putInt("award_stars", starAward);
            bundle.putBoolean("isMystery", mysteryPuzzle);
            bundle.putBoolean("leftHandedUI", leftHandedUi);
            bundle.putBoolean("reward_booster", SettingManager.getInstance(this).getBoolean("hasActiveRewardBooster", false));
            if (!templatedPuzzle) {
                AppUtils.logAnalyticsEvent(getApplicationContext(), "game_play_start", bundle);
                return;
            }
            AppUtils.logAnalyticsEvent(getApplicationContext(), "templated_game_start", bundle);
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    /**
     * Locking asks for confirmation when the confirmation setting is on and the tutorial overlay
     * is not visible; otherwise it locks at once with a click sound. Unlocking is always
     * immediate. Any use counts as having seen the board-lock tutorial step.
     */
    private void togglePanLock() {
        boolean locked = isPanLocked();
        boolean skipConfirmation = false;
        if (!locked) {
            View tutorial = tutorialView;
            // While the tutorial view is visible, the ternary yields skipConfirmation, which is
            // false, so the dialog is bypassed.
            if (tutorial == null || tutorial.getVisibility() != View.VISIBLE ? SettingManager.getInstance(this).getBoolean("showPanLockConfirmation", true) : skipConfirmation) {
                if (panLockDialog == null) {
                    // The dialog is created once and reused. Its Positive answer locks, and
                    // unticking "never again" keeps the confirmation on.
                    panLockDialog = new PanLockDialog(this, super.isInitialized(), new PanLockDialog.PanLockListener() {

                        @Override
                        public void onDismissed() {
                        }

                        @Override
                        public void onResponse(String button, boolean neverAgain) {
                            if (PuzzlePlayActivity.this.panLockDialog != null) {
                                if (button.equalsIgnoreCase("Positive")) {
                                    PuzzlePlayActivity.this.setPanLockState(true);
                                    PuzzlePlayActivity.this.panLockButton.setImageDrawableResource(R.drawable.ic_lock_screen_white_48dp);
                                    PuzzlePlayActivity.this.showMessageRes(R.string.board_panning_lock_enabled,
                                            2500L);
                                    SettingManager.getInstance(PuzzlePlayActivity.this).putSetting("showPanLockConfirmation", String.valueOf(!neverAgain));
                                }
                                PuzzlePlayActivity.this.panLockDialog.dismiss();
                            }
                        }
                    });
                }
                panLockDialog.show();
            } else {
                playSound(50L, "button_click");
                setPanLockState(true);
                panLockButton.setImageDrawableResource(R.drawable.ic_lock_screen_white_48dp);
                showMessageRes(R.string.board_panning_lock_enabled, 2500L);
            }
        } else {
            setPanLockState(false);
            playSound(50L, "button_click");
            panLockButton.setImageDrawableResource(R.drawable.ic_unlock_screen_white_48dp);
            showMessageRes(R.string.board_panning_lock_disabled, 2500L);
        }
        if (!templatedPuzzle) {
            SettingManager.getInstance(this).putSetting("gameBoardLockTutorialSeen", "true");
        }
    }

    private void setPanLockState(boolean locked) {
        ZoomableLayout layout = zoomableLayout;
        if (layout != null) {
            layout.setPanLockState(locked);
        }
    }

    /**
     * Any exception from the builder, including the empty-path IllegalArgumentException, becomes
     * the callback result on the UI thread. A successful build calls back with true from inside
     * buildPuzzlePieces.
     */
    private void buildPuzzlePiecesAsync(final Rect boardArea, final Rect playArea, final ResultCallback callback) {
        AppUtils.logDebug("PuzzlePlayActivity", "buildPuzzlePieces");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    PuzzlePlayActivity.this.buildPuzzlePieces(boardArea, playArea, callback);
                } catch (final Exception e) {
                    if (callback != null) {
                        PuzzlePlayActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onResult(e);
                            }
                        });
                    }
                }
            }
        }).start();
    }

    /**
     * Shows the loading-time info panel only for non-mystery puzzles whose description has more
     * than 10 characters. The artist line is added when the name has more than 5 characters.
     */
    private void showImageInfo() {
        try {
            imageInfoHolder.setVisibility(View.GONE);
            String description = imageDescription;
            String artist = artistName;
            if (description != null && description.length() > 10 && !mysteryPuzzle) {
                imageDescLabel.setText(description);
                if (artist != null && artist.length() > 5) {
                    imageArtistLabel.setText("By: " + artist);
                }
                imageInfoHolder.setVisibility(View.VISIBLE);
                if (genAiFlag == 1) {
                    genAiLabel.setVisibility(View.VISIBLE);
                    return;
                }
                genAiLabel.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    /**
     * Runs on the UI thread 300 ms after onCreate. Null extras or any exception finishes the
     * screen. It finds views, adds both menu fragments, reads the extras and leaves if the image
     * is missing. It then computes the layout rectangles, wires all listeners, applies the saved
     * theme and builds the pieces in the background.
     */
    private void buildUI(Bundle extras) {
        AppUtils.logDebug("PuzzlePlayActivity", "buildUI");
        if (extras != null) {
            try {
                adManager = AdManager.initialize(this);
                mainContainer = findViewById(R.id.pnlMainContainer);
                edgeFilterButton = findViewById(R.id.btnEdgeFilter);
                zoomableLayout = findViewById(R.id.zoomableLayout);
                boardView = findViewById(R.id.puzzleBoardView);
                optionsMenuButton = findViewById(R.id.btnOptionsMenu);
                homeMenuButton = findViewById(R.id.btnHomeMenu);
                panLockButton = findViewById(R.id.btnPanLock);
                pieceInventory = findViewById(R.id.pieceInventory);
                previewWindow = findViewById(R.id.pnlPreviewHolder);
                inventoryHolder = findViewById(R.id.pnlInventoryWholeHolder);
                completionHolder = findViewById(R.id.pnlCompletionViewHolder);
                nextPuzzleView = findViewById(R.id.nextPuzzleToPlayView);
                bannerAdHolder = findViewById(R.id.adViewBannerHolder);
                nativeAdHolder = findViewById(R.id.adViewNativeHolder);
                toastHolder = findViewById(R.id.pnlCustomToastHolder);
                toastLabel = findViewById(R.id.lblToastMessage);
                tutorialView = findViewById(R.id.puzzleTutorialView);
                speechBubble = findViewById(R.id.speechBubbleBoardView);
                imageInfoHolder = findViewById(R.id.pnlImageInformation);
                imageDescLabel = findViewById(R.id.txtImageDesc);
                imageArtistLabel = findViewById(R.id.txtImageArtist);
                imageInfoAltHolder = findViewById(R.id.pnlImageInformationAlt);
                imageDescAltLabel = findViewById(R.id.txtImageDescAlt);
                imageArtistAltLabel = findViewById(R.id.txtImageArtistAlt);
                genAiLabel = findViewById(R.id.txtImageGenAI);
                genAiAltLabel = findViewById(R.id.txtImageGenAIAlt);
                completionView = findViewById(R.id.completionViewAlt);
                // Both fragments go into the same holder and receive the base class's
                // initialization flag.
                menuFragment = HomeMenuFragment2.newInstance(super.isInitialized());
                gameMenuFragment = OptionsMenuFragment.newInstance(super.isInitialized());
                getSupportFragmentManager().beginTransaction().add(R.id.optionsMenuFragmentHolder, menuFragment).commit();
                getSupportFragmentManager().beginTransaction().add(R.id.optionsMenuFragmentHolder, gameMenuFragment).commit();
                puzzleItem = extras.getString("puzzleItem", "");
                fromHistory = extras.getBoolean("fromHistory", false);
                templatedPuzzle = extras.getBoolean("templatedPuzzle", false);
                rotationEnabled = extras.getBoolean("rotationEnabled", false);
                puzzleUuid = extras.getString("puzzleUUID", "");
                metaDataPath = extras.getString("metaDataPath", "");
                puzzleImagePath = extras.getString("puzzleImagePath", "");
                coinAward = extras.getInt("puzzleCoinAward", 0);
                starAward = extras.getInt("puzzleStarAward", 0);
                loadPuzzleItem(puzzleItem);
                // A missing image leaves after 750 ms, through the home menu when it exists and by
                // finishing otherwise.
                if (!AppUtils.assetExists(this, puzzleImagePath)) {
                    AppUtils.logDebug("PuzzlePlayActivity", "puzzle image does NOT exist!");
                    uiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            PuzzlePlayActivity.this.logEvent("game_error", "NoPuzzleImage", "NoPuzzleImage");
                            if (PuzzlePlayActivity.this.menuFragment != null) {
                                AppUtils.logInfo("PuzzlePlayActivity", "home_request");
                                PuzzlePlayActivity.this.menuFragment.goHome();
                                return;
                            }
                            PuzzlePlayActivity.this.finish();
                        }
                    }, 750L);
                    return;
                }
                // Both rectangles come from the same metrics and go to the preview window, the
                // board and the piece builder, so pieces and board share one geometry.
                int[] metrics = AppUtils.computeLayout(this, getContentViewSize());
                Rect playArea = buildPlayAreaRect(metrics);
                Rect boardArea = buildBoardRect(metrics);
                showImageInfo();
                previewWindow.setBoundsAndListener(playArea, new PuzzlePreviewWindow.PreviewCloseListener() {
                    @Override
                    public void onClose() {
                        PuzzlePlayActivity.this.onPreviewWindowClicked();
                    }
                });
                dragContainer.setLeftHandedUI(leftHandedUi);
                // Board callbacks feed the rotation hint and the stuck-piece hint logic;
                // onPieceStuck returns whether a hint was shown.
                boardView.initBoard(dragContainer, metaDataPath, puzzleImagePath, puzzleUuid, boardArea, playArea, rotationEnabled, new PuzzleBoardView.BoardListener() {
                    @Override
                    public void onRotationsReached(int count) {
                        PuzzlePlayActivity.this.onRotationHintRequest(count);
                    }

                    @Override
                    public boolean onPieceStuck(JigsawPiece piece, int missCount, int correctCount, boolean rotating) {
                        return PuzzlePlayActivity.this.onPieceHintRequest(piece, missCount, correctCount, rotating);
                    }
                });
                // Every inventory count change runs the filter and completion checks; templated
                // games also log the remaining total.
                pieceInventory.init(dragContainer, metaDataPath, puzzleImagePath, puzzleUuid, rotationEnabled, new PieceAdapter.PieceAdapterCallback() {
                    @Override
                    public void onCountChanged(int visibleCount, int hiddenCount) {
                        PuzzlePlayActivity.this.onInventoryItemCountChanged(visibleCount, hiddenCount);
                        if (PuzzlePlayActivity.this.templatedPuzzle) {
                            PuzzlePlayActivity.this.logEvent("templated_game_progress", "drag", String.valueOf(visibleCount + hiddenCount));
                        }
                    }
                });
                magicZoomOn = SettingManager.getInstance(this).getBoolean("isInGameMagicZoomOn", true);
                zoomableLayout.setOnScaleChangedListener(new ZoomableLayout.OnScaleChangedListener() {
                    @Override
                    public void onScaleChanged(float scale, int offsetX, int offsetY, boolean forced) {
                        try {
                            PuzzlePlayActivity.this.onZoomableLayoutScaleChanged(scale, offsetX, offsetY, forced);
                        } catch (Exception e) {
                            AppUtils.logException(e);
                        }
                    }

                    @Override
                    public void onReset() {
                        try {
                            PuzzlePlayActivity.this.onPanLockTriggered();
                        } catch (Exception e) {
                            AppUtils.logException(e);
                        }
                    }

                    @Override
                    public void onVisibleAreaChanged(Rect area) {
                    }
                });
                boardView.setOnPuzzleBoardCompleteListener(new PuzzleBoardView.PuzzleCompleteListener() {
                    @Override
                    public boolean onCompletionCheck(JigsawPiece piece) {
                        return PuzzlePlayActivity.this.onPuzzleBoardViewCompleted(500L, true);
                    }
                });
                boardView.setOnPuzzleBoardSaveRequestListener(new PuzzleBoardView.SaveRequestListener() {
                    @Override
                    public void onSaveRequested() {
                        PuzzlePlayActivity.this.requestSaveProgress(false);
                        PuzzlePlayActivity.this.showEdgeFilterHint(500L);
                    }
                });
                // A piece dropped with no owner goes back into the inventory at its old position,
                // unless the board already holds it, so a piece never exists in both places.
                pieceInventory.setOnItemDragEndWithNoOwnerListener(new PuzzlePieceInventory.OnItemDragEndListener() {
                    @Override
                    public void onItemDragEnd(int position, JigsawPiece piece, boolean first, boolean second) {
                        if (PuzzlePlayActivity.this.boardView != null) {
                            if (PuzzlePlayActivity.this.boardView.containsDuplicate(piece)) {
                                AppUtils.logDebug("PuzzlePlayActivity", "This item is already available on the board ..");
                                return;
                            }
                            if (PuzzlePlayActivity.this.pieceInventory != null) {
                                PuzzlePlayActivity.this.pieceInventory.addItem(position, piece, first, second);
                                AppUtils.logDebug("PuzzlePlayActivity", "setOnItemDragEndWithNoOwnerListener addItem 1");
                            }
                        } else if (PuzzlePlayActivity.this.pieceInventory != null) {
                            PuzzlePlayActivity.this.pieceInventory.addItem(position, piece, first, second);
                            AppUtils.logDebug("PuzzlePlayActivity", "setOnItemDragEndWithNoOwnerListener addItem 2");
                        }
                    }
                });
                // Swipes are read on the side opposite the handedness: RIGHT for left-handed
                // layouts and LEFT otherwise.
                InventoryTouchListener.Side side = leftHandedUi
                        ? InventoryTouchListener.Side.RIGHT
                        : InventoryTouchListener.Side.LEFT;
                pieceInventory.setOnTouchListener(new InventoryTouchListener(this, side,
                        new InventoryTouchListener.Callback() {
                            @Override
                            public RectF getTargetBounds() {
                                if (PuzzlePlayActivity.this.boardView != null) {
                                    int[] location = new int[2];
                                    PuzzlePlayActivity.this.boardView.getLocationOnScreen(location);
                                    int left;
                                    return new RectF(left = location[0], location[1], left + PuzzlePlayActivity.this.boardView.getWidth(),
                                            location[1] + PuzzlePlayActivity.this.boardView.getHeight());
                                }
                                return new RectF();
                            }

                            @Override
                            public void onSwipe(PieceViewHolder holder, int direction) {
                                if (holder != null && PuzzlePlayActivity.this.pieceInventory != null) {
                                    holder.onSwipe(holder.itemView, PuzzlePlayActivity.this.leftHandedUi, direction);
                                }
                            }

                            @Override
                            public PieceViewHolder findViewHolder(MotionEvent event) {
                                if (PuzzlePlayActivity.this.pieceInventory != null) {
                                    return PuzzlePlayActivity.this.pieceInventory.getPieceViewHolderAt(event.getX(), event.getY());
                                }
                                return null;
                            }
                        }));
                // The picker's current selection is applied immediately, so the saved theme shows
                // before any choice is made.
                BackgroundOption option = (themePicker = new ThemePicker(this, leftHandedUi, new ThemePicker.OnThemeSelectedListener() {
                    @Override
                    public void onThemeSelected(BackgroundOption option) {
                        if (option != null) {
                            PuzzlePlayActivity.this.applyBackgroundOption(option);
                        }
                    }
                })).getSelectedOption();
                PuzzleBoardView board = boardView;
                if (board != null && pieceInventory != null) {
                    board.setBoardBackgroundImage(option.getKey(), false);
                    pieceInventory.setInventoryBackgroundImage(option.getKey());
                }
                musicPicker = new MusicPicker(this, new MusicPicker.MusicListener() {
                    @Override
                    public void onMusicToggled() {
                        PuzzlePlayActivity.this.toggleBackgroundMusic();
                    }

                    @Override
                    public void onMusicSelected(String music) {
                        if (music != null) {
                            PuzzlePlayActivity.this.playBackgroundMusic(music);
                        }
                    }
                });
                optionsMenuButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        PuzzlePlayActivity.this.openOptionsMenu();
                    }
                });
                homeMenuButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            PuzzlePlayActivity.this.onHomeMenuClicked();
                        } catch (Exception e) {
                            AppUtils.logException(e);
                        }
                    }
                });
                panLockButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            PuzzlePlayActivity.this.togglePanLock();
                        } catch (Exception e) {
                            AppUtils.logException(e);
                        }
                    }
                });
                edgeFilterButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        PuzzlePlayActivity.this.toggleEdgeFilter();
                    }
                });
                // On VANILLA_ICE_CREAM and later, the system bar insets become margins on the main
                // container and are consumed, so child views receive none.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                    ViewCompat.setOnApplyWindowInsetsListener(mainContainer, new OnApplyWindowInsetsListener() {
                        @Override
                        public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat windowInsets) {
                            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
                            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                            layoutParams.leftMargin = insets.left;
                            layoutParams.bottomMargin = insets.bottom;
                            layoutParams.topMargin = insets.top;
                            layoutParams.rightMargin = insets.right;
                            view.setLayoutParams(layoutParams);
                            return WindowInsetsCompat.CONSUMED;
                        }
                    });
                }
                // On true: hide loading, then, unless the restored game is already complete, fade
                // the preview after 1.2 s, queue the tutorial at 2 s, log the start and load and
                // preload ads. An exception result finishes the screen.
                buildPuzzlePiecesAsync(boardArea, playArea, new ResultCallback() {
                    @Override
                    public void onResult(Object result) {
                        if (!(result instanceof Exception)) {
                            if ((Boolean) result) {
                                AppUtils.logInfo("PuzzlePlayActivity", "buildPuzzlePieces callback");
                                PuzzlePlayActivity.this.hideLoading();
                                if (!PuzzlePlayActivity.this.checkAlreadyCompleted()) {
                                    PuzzlePlayActivity.this.fadeOutBackgroundPreview(1200L);
                                    PuzzlePlayActivity.this.scheduleTutorial(2000L, false);
                                    PuzzlePlayActivity.this.logGameStart();
                                    PuzzlePlayActivity.this.loadAds();
                                    PuzzlePlayActivity.this.preloadAds();
                                }
                            }
                            return;
                        }
                        AppUtils.logException((Exception) result);
                        PuzzlePlayActivity.this.finish();
                    }
                });
                return;
            } catch (Exception e) {
                AppUtils.logException(e);
                finish();
                return;
            }
        }
        finish();
    }

    /**
     * Completion-time twin of showImageInfo. Mystery puzzles are not excluded here, since it runs
     * only after the completion view closes. It fades in over durationMs, and a tap hides it with
     * a click sound.
     */
    private void showImageInfoAlt(long durationMs) {
        try {
            imageInfoAltHolder.setVisibility(View.GONE);
            String description = imageDescription;
            String artist = artistName;
            if (description != null && description.length() > 10) {
                imageDescAltLabel.setText(description);
                if (artist != null && artist.length() > 5) {
                    imageArtistAltLabel.setText("By: " + artist);
                }
                Animation animation = new AlphaAnimation(0.0F, 1.0F);
                animation.setDuration(durationMs);
                imageInfoAltHolder.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        PuzzlePlayActivity.this.playSound(0L, "button_click");
                        PuzzlePlayActivity.this.imageInfoAltHolder.setVisibility(View.GONE);
                    }
                });
                imageInfoAltHolder.startAnimation(animation);
                imageInfoAltHolder.setVisibility(View.VISIBLE);
                if (genAiFlag == 1) {
                    genAiAltLabel.setVisibility(View.VISIBLE);
                    return;
                }
                genAiAltLabel.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    /**
     * Removes both state files and the paused-list entry for a game without needing an activity;
     * the last argument asks the paused list to notify.
     */
    public static void deleteSavedGame(Context context, String metaDataPath, boolean rotationEnabled, String puzzleUuid) {
        PuzzleBoardView.deleteStateFile(context, metaDataPath, rotationEnabled, puzzleUuid);
        PuzzlePieceInventory.deleteSavedStateFor(context, metaDataPath, rotationEnabled, puzzleUuid);
        PuzzleListDatabase.getInstance(context).removeFromPausedList(puzzleUuid, metaDataPath, rotationEnabled, false, true);
    }

    /**
     * Nothing loads for ad-free users. A banner is preferred when allowed; otherwise a native ad
     * is shown. The two holders are toggled so only the one in use is visible. Ad unit ids come
     * from settings, and useOwnBannerWaterfall chooses which banner loader is used.
     */
    private void loadAds() {
        try {
            if (!PuzzleListDatabase.getInstance(this).isAdFree()) {
                AdManager manager = adManager;
                if (manager != null && manager.canShowBanner()) {
                    bannerAdHolder.setVisibility(View.VISIBLE);
                    nativeAdHolder.setVisibility(View.GONE);
                    String adUnitId = SettingManager.getInstance(this).getString("adMobBannerAdUnitId", "ca-app-pub-0000000000000000/0000000000");
                    if (!SettingManager.getInstance(this).getBoolean("useOwnBannerWaterfall", false)) {
                        adManager.loadBannerAdSide(this, bannerAdHolder, leftHandedUi, adUnitId);
                        return;
                    }
                    adManager.loadSimpleBanner(this, bannerAdHolder);
                    return;
                }
                AdManager nativeManager = adManager;
                if (nativeManager != null && nativeManager.canShowNative()) {
                    bannerAdHolder.setVisibility(View.GONE);
                    nativeAdHolder.setVisibility(View.VISIBLE);
                    String adUnitId = SettingManager.getInstance(this).getString("adMobNativeAdUnitId", "ca-app-pub-0000000000000000/1111111111");
                    adManager.loadNativeAdSide(this, nativeAdHolder, leftHandedUi, adUnitId);
                }
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    /**
     * Clears both stores' saved state and the paused-list entry. notify is forwarded only to the
     * paused-list removal.
     */
    private void deleteActiveHistory(boolean notify) {
        if (boardView != null && pieceInventory != null) {
            AppUtils.logDebug("PuzzlePlayActivity", "deleteActiveHistory -> " + notify);
            pieceInventory.deleteSavedState();
            boardView.deleteSavedState();
            PuzzleListDatabase.getInstance(this).removeFromPausedList(puzzleUuid, metaDataPath, rotationEnabled, false, notify);
        }
    }

    /**
     * Shown once ever, anchored to the pan lock button with an upward-pointing bubble whose side
     * follows handedness.
     */
    private void showBoardLockHint() {
        try {
            if (!SettingManager.getInstance(this).getBoolean("isBoardLockHintSeen", false)) {
                SettingManager.getInstance(this).putSetting("isBoardLockHintSeen", "true");
                if (leftHandedUi) {
                    speechBubble.showAt(R.string.lock_board_hint, 114, 78, panLockButton, 8, 1, 1000L, 5500L, true, true,
                            R.drawable.speech_bubble_up_left);
                    return;
                }
                speechBubble.showAt(R.string.lock_board_hint, 114, 78, panLockButton, 8, 1, 1000L, 5500L, true, true,
                        R.drawable.speech_bubble_up_right);
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    /**
     * Moves every inventory piece onto the board, then starts random moves on a new thread,
     * handing over uiHandler.
     */
    private void autoPlay() {
        PuzzleBoardView board = boardView;
        if (board != null) {
            PuzzlePieceInventory inventory = pieceInventory;
            if (inventory != null) {
                board.importPiecesFromSide(inventory.takeAllItems(), zoomableLayout.getArea(), leftHandedUi);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            PuzzlePlayActivity.this.boardView.playRandomMoves(PuzzlePlayActivity.this.uiHandler, false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        }
    }

    /**
     * Shown once ever, and never after the edge-filter tutorial step was seen. It is called on
     * every save request, so it appears at the first save that qualifies. Returns true only when
     * the bubble was scheduled.
     */
    private boolean showEdgeFilterHint(long delayMs) {
        boolean shown = false;
        try {
            boolean edgeHintSeen = SettingManager.getInstance(this).getBoolean("isEdgeFilterHintSeen", false);
            boolean edgeTutorialSeen = SettingManager.getInstance(this).getBoolean("gameEdgeFilterTutorialSeen", false);
            if (!templatedPuzzle && !edgeHintSeen && !edgeTutorialSeen && speechBubble != null && edgeFilterButton != null && boardView != null) {
                SettingManager.getInstance(this).putSetting("isEdgeFilterHintSeen", "true");
                if (leftHandedUi) {
                    speechBubble.showAt(R.string.edge_filter_hint, 114, 78, edgeFilterButton, 8, 1, delayMs, delayMs + 5500L, true,
                            true, R.drawable.speech_bubble_left);
                } else {
                    speechBubble.showAt(R.string.edge_filter_hint, 114, 78, edgeFilterButton, 8, 1, delayMs, delayMs + 5500L, true,
                            true, R.drawable.speech_bubble_right);
                }
                shown = true;
                AppUtils.logInfo("PuzzlePlayActivity", "showEdgeFilterHint");
            }
            return shown;
        } catch (Exception e) {
            AppUtils.logException(e);
            return shown;
        }
    }

    /**
     * Follows the stored music flag: on starts the board's music, off stops it with no callback.
     */
    private void toggleBackgroundMusic() {
        if (SettingManager.getInstance(this).getBoolean("isInGameBackgroundMusicOn", true)) {
            boardView.startBackgroundMusic();
            return;
        }
        boardView.stopBackgroundMusic(null);
    }

    /**
     * Opens the completion view with the merged bitmap, rewards, duration and piece count. Then it
     * logs the finish, marks the puzzle completed, deletes history quietly and loads next puzzles.
     * Opening hides and destroys the ads. Closing slides in the menu, hides the inventory and
     * shows the image info and next puzzles.
     */
    private void showCompletionView(long delayMs, final boolean animate, Bitmap bitmap) {
        try {
            completionHolder.setVisibility(View.VISIBLE);
            completionView.showCompletion(animate, delayMs, puzzleUuid, metaDataPath, puzzleImagePath, bitmap, coinAward, starAward, boardView.getGamePlayDuration() / 1000L, pieceCount, rotationEnabled,
                    new PuzzleCompletionFullScreenView.CompletionListener() {
                        @Override
                        public void onShow() {
                            PuzzlePlayActivity.this.completionHolder.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onClose() {
                            PuzzlePlayActivity.this.completionView.slideInMenu(200L, animate, new ResultCallback() {
                                @Override
                                public void onResult(Object result) {
                                    PuzzlePlayActivity.this.inventoryHolder.setVisibility(View.INVISIBLE);
                                    PuzzlePlayActivity.this.showImageInfoAlt(300L);
                                    PuzzlePlayActivity.this.showNextPuzzle(500L);
                                }
                            });
                        }

                        @Override
                        public void onOpen() {
                            PuzzlePlayActivity.this.completionHolder.setVisibility(View.VISIBLE);
                            PuzzlePlayActivity.this.bannerAdHolder.setVisibility(View.INVISIBLE);
                            PuzzlePlayActivity.this.nativeAdHolder.setVisibility(View.INVISIBLE);
                            if (PuzzlePlayActivity.this.adManager != null) {
                                PuzzlePlayActivity.this.adManager.destroy();
                            }
                        }
                    });
            logGameFinish();
            // Set before the history is deleted, so later requestSaveProgress calls, such as the
            // one in onPause, no longer write the game back.
            puzzleCompleted = true;
            deleteActiveHistory(false);
            loadNextPuzzles();
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    /**
     * SWEEP action: the board slides its pieces out and returns them as a list, which goes into
     * the inventory. Under magic zoom the viewport filter is reapplied to the zoom area.
     */
    private void sweepPieces() {
        PuzzleBoardView board = boardView;
        if (board != null && pieceInventory != null) {
            board.slidePiecesOutSide(new ResultCallback() {
                @Override
                public void onResult(Object result) {
                    if (result != null && result instanceof ArrayList) {
                        PuzzlePlayActivity.this.pieceInventory.importPieces((ArrayList) result);
                        if (PuzzlePlayActivity.this.magicZoomOn) {
                            PuzzlePlayActivity.this.pieceInventory.setBoundingBoxInventoryFilter(PuzzlePlayActivity.this.zoomableLayout.getArea());
                        }
                    }
                }
            }, false, leftHandedUi);
        }
    }

    /**
     * Delays the tutorial through uiHandler, so onDestroy cancels it if the screen closes first.
     */
    private void scheduleTutorial(long delayMs, final boolean zoomOnly) {
        try {
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        PuzzlePlayActivity.this.showTutorialSequence(zoomOnly);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, delayMs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the default 4.5 s toast duration.
     */
    public void showMessageRes(int resId) {
        showMessage(getResources().getString(resId));
    }

    public void showMessage(String message) {
        showMessage(message, 4500L);
    }

    @Override
    public boolean isHomeScreen() {
        return false;
    }

    /**
     * Forwards activity events to the completion view only after the puzzle is completed.
     */
    @Override
    public void onActivityEvent(String event) {
        try {
            if (puzzleCompleted) {
                PuzzleCompletionFullScreenView view = completionView;
                if (view != null) {
                    view.onLeave(event);
                }
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    @Override
    public void showMessageDialog(final String title, final String message, final ResultCallback callback) {
        // Dialogs must be built on the UI thread, so calls from other threads are posted there.
        if (isMainThread()) {
            doShowMessageDialog(title, message, callback);
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PuzzlePlayActivity.this.doShowMessageDialog(title, message, callback);
            }
        });
    }

    @Override
    public void showMessageRes(int resId, long durationMs) {
        showMessage(getResources().getString(resId), durationMs);
    }

    @Override
    public void showMessage(final String message, final long durationMs) {
        if (isMainThread()) {
            doShowMessage(message, durationMs);
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PuzzlePlayActivity.this.doShowMessage(message, durationMs);
            }
        });
    }

    /**
     * The if-chain is not exclusive, but one action value matches at most one branch. TUTORIAL
     * replays the tutorial in zoomOnly mode. Exceptions from any handler are logged and swallowed.
     */
    @Override
    public void onMenuAction(MenuAction action) {
        try {
            if (action == MenuAction.SWEEP) {
                sweepPieces();
            }
            if (action == MenuAction.SCATTER) {
                placeAllPiecesOnBoard();
            }
            if (action == MenuAction.AUTO_PLAY) {
                autoPlay();
            }
            if (action == MenuAction.PREVIEW_IMAGE) {
                togglePreviewWindow();
            }
            if (action == MenuAction.GHOST_IMAGE) {
                toggleBackgroundPreview();
            }
            if (action == MenuAction.BACKGROUND_IMAGE) {
                showBackgroundPicker();
            }
            if (action == MenuAction.MUSIC_SOUND) {
                showMusicPicker();
            }
            if (action == MenuAction.MAGIC_ZOOM) {
                toggleMagicZoom();
            }
            if (action == MenuAction.TUTORIAL) {
                showTutorialSequence(true);
            }
            if (action == MenuAction.SHARE) {
                HomeMenuFragment2 fragment = menuFragment;
                if (fragment != null) {
                    fragment.shareApp();
                }
            }
            if (action == MenuAction.RATE) {
                HomeMenuFragment2 fragment = menuFragment;
                if (fragment != null) {
                    fragment.showRateDialog(true);
                }
            }
            if (action == MenuAction.HOME) {
                HomeMenuFragment2 fragment = menuFragment;
                if (fragment != null) {
                    fragment.goHome();
                }
            }
            if (action == MenuAction.EXIT) {
                HomeMenuFragment2 fragment = menuFragment;
                if (fragment != null) {
                    fragment.showExitDialog(false, true);
                }
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    @Override
    public void onBackPressed() {
        // Ignored while loading. During a drag nothing happens. With the home menu present, the
        // exit dialog is shown instead of closing; super runs only when the fragment is missing.
        if (!loading) {
            if (menuFragment != null) {
                DragContainer container = dragContainer;
                if (container != null && container.isDragging()) {
                    AppUtils.logInfo("PuzzlePlayActivity", "no back button while dragging.");
                    return;
                }
                menuFragment.showExitDialog(true, true);
                AppUtils.logInfo("PuzzlePlayActivity", "onBackPressed 1");
                return;
            }
            super.onBackPressed();
            AppUtils.logInfo("PuzzlePlayActivity", "onBackPressed 2");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // When isContentAllowed is false, nothing else runs; no layout is set and no build is
        // scheduled.
        super.onCreate(savedInstanceState);
        if (!isContentAllowed()) {
            return;
        }
        String alignment;
        // The handedness setting is stored in the field and chooses the layout in one expression.
        if (leftHandedUi = SettingManager.getInstance(this).getBoolean("showLeftHandedView", leftHandedUi)) {
            setContentView(R.layout.activity_puzzle_play_left_handed);
            alignment = "left_handed";
        } else {
            setContentView(R.layout.activity_puzzle_play);
            alignment = "right_handed";
        }
        AppUtils.logInfo("PuzzlePlayActivity", "inventory_alignment -> " + alignment);
        AppUtils.logDebug("PuzzlePlayActivity", "onCreate");
        showLoading();
        // A fresh start, or a recreation of an unfinished game, builds the UI after 300 ms. A
        // recreated completed game goes home after 200 ms to handle pending rewards there.
        if (savedInstanceState != null ? !savedInstanceState.getBoolean("PuzzleCompletedSavedState", false) : true) {
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    PuzzlePlayActivity activity = PuzzlePlayActivity.this;
                    activity.buildUI(activity.getIntent().getExtras());
                }
            }, 300L);
            return;
        }
        AppUtils.logInfo("PuzzlePlayActivity", "returning To Already Completed Puzzle");
        AppUtils.logDebug("PuzzlePlayActivity", "Going back to home screen to handle any pending rewards there");
        navigateBackToHome(200L);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppUtils.logDebug("PuzzlePlayActivity", "onDestroy");
        // Runs before the views are disposed and nulled, because it waits for the save worker,
        // which still uses the board and inventory.
        checkProgressSaved();
        if (puzzleCompleted) {
            PuzzleCompletionFullScreenView view = completionView;
            if (view != null) {
                view.sendVideoUsage("onDestroy");
                completionView.onLeave("destroy");
            }
        } else if (templatedPuzzle) {
            logEvent("templated_game_skipped", "onDestroy", "PuzzleNotCompleted");
        }
        // Clearing loading stops any builder still running at its next check.
        loading = false;
        puzzleCompleted = false;
        DragContainer container = dragContainer;
        if (container != null) {
            container.finishDrag();
        }
        PuzzlePreviewWindow preview = previewWindow;
        if (preview != null) {
            preview.clearImage();
        }
        PuzzleBoardView board = boardView;
        if (board != null) {
            board.dispose();
        }
        PuzzlePieceInventory inventory = pieceInventory;
        if (inventory != null) {
            inventory.dispose();
        }
        MusicPicker music = musicPicker;
        if (music != null) {
            music.release();
        }
        ThemePicker theme = themePicker;
        if (theme != null) {
            theme.release();
        }
        NextPuzzleToPlayView nextView = nextPuzzleView;
        if (nextView != null) {
            nextView.cancelPendingActions();
        }
        PuzzleCompletionFullScreenView view = completionView;
        if (view != null) {
            view.reset();

        }
        AdManager manager = adManager;
        if (manager != null) {
            manager.destroy();
            adManager = null;
        }
        Handler handler = uiHandler;
        if (handler != null) {
            // Drops every pending runnable, including tutorial, hint, refill and navigation
            // timers, so none runs against the nulled views.
            handler.removeCallbacksAndMessages(null);
        }
        previewWindow = null;
        boardView = null;
        pieceInventory = null;
        musicPicker = null;
        themePicker = null;
        completionView = null;
        nextPuzzleView = null;
        nextPuzzleItems = null;
        // Flushes settings only if the singleton exists, so teardown does not create it.
        if (SettingManager.hasInstance()) {
            SettingManager.getInstance(this).flush();
        }
    }

    @Override
    public void onPause() {
        try {
            super.onPause();
            AppUtils.logDebug("PuzzlePlayActivity", "onPause");
            PuzzleBoardView board = boardView;
            if (board != null) {
                // Play is stopped and a forced save requested, with empty history allowed to be
                // deleted, each time the screen leaves the foreground.
                board.stopPlay();
                requestSaveProgress(true);
            }
            AdManager manager = adManager;
            if (manager != null) {
                manager.onPause();
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        AppUtils.logDebug("PuzzlePlayActivity", "onRestart");
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppUtils.logDebug("PuzzlePlayActivity", "onResume 1");
        PuzzleBoardView board = boardView;
        if (board != null) {
            // Resumes board play, then lets the ads resume and re-checks the near-completion ad
            // preload.
            board.resumePlay();
            AppUtils.logDebug("PuzzlePlayActivity", "onResume 2");
        }
        AdManager manager = adManager;
        if (manager != null) {
            manager.onResume();
            AppUtils.logDebug("PuzzlePlayActivity", "onResume 3");
            preloadAdsIfNearlyDone();
            AppUtils.logDebug("PuzzlePlayActivity", "onResume 4");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        AppUtils.logInfo("PuzzlePlayActivity", "onSaveInstanceState");
        // Only completed games write the flag that onCreate reads to skip rebuilding.
        if (puzzleCompleted) {
            AppUtils.logInfo("PuzzlePlayActivity", "PuzzleCompletedSavedState -> true");
            outState.putBoolean("PuzzleCompletedSavedState", true);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        AppUtils.logDebug("PuzzlePlayActivity", "onStop");
    }

    @Override
    public void showNotice(String message, int type) {
        // Type 1 notices stay for 5 s; any other type stays for 4 s.
        long durationMs = type == 1 ? 5000L : 4000L;
        try {
            showMessage(message, durationMs);
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    @Override
    public void showRewardedVideo(String displayText, String height, final ResultCallback callback) {
        AdManager manager = adManager;
        // The callback receives the watched flag when the video closes, and false when it fails or
        // no rewarded ad is available.
        if (manager != null && manager.canShowRewarded()) {
            manager.showRewardedVideo(this, displayText, null, 0, 0, 0, new AdManager.RewardCallback() {
                @Override
                public void onRewardVideoClosed(String productId, Intent data, int rewardCoins, int rewardPuzzles, int position, boolean watched) {
                    if (callback != null) callback.onResult(watched);
                }

                @Override
                public void onRewardVideoFailed(String productId, Intent data, int rewardCoins, int rewardPuzzles, int position, Exception ex) {
                    if (callback != null) callback.onResult(false);
                }

                @Override
                public void onRewardEarned(String productId, Intent data, int rewardCoins, int rewardPuzzles, int position) {
                }
            });
        } else if (callback != null) {
            callback.onResult(false);
        }
    }

    @Override
    public void showInterstitialAd(String displayText) {
        AdManager manager = adManager;
        if (manager != null && manager.canShowInterstitial()) {
            manager.showInterstitial(this, null);
        }
    }

    /**
     * True while the full-screen ad covers this screen, so menus leave the screen to it.
     */
    @Override
    public boolean hasRewardedVideo() {
        return adManager != null && adManager.isInterstitialShowing();
    }

    /**
     * Fades in the first tray tiles one after another.
     */
    @Override
    public void animateRecyclerView(int tileCount, long duration) {
        PuzzlePieceInventory inventory = pieceInventory;
        if (inventory != null) {
            // Iterates over the smaller of tileCount and the attached children, so a zero or
            // negative tileCount skips the loop, along with the division below. With 4 tiles and
            // 400 ms, the start delays are 0, 100, 200 and 300 ms, each fade lasting 400 ms.
            for (int i = 0; i < Math.min(tileCount, inventory.getChildCount()); i++) {
                View tile = inventory.getChildAt(i);
                tile.setAlpha(0.0F);
                tile.animate().alpha(1.0F).setStartDelay(i * duration / tileCount).setDuration(duration);
            }
        }
    }

    @Override
    public void showMessageDelayed(String message, long delayMs) {
        // delayMs is forwarded as the toast's display duration; the message is shown immediately.
        showMessage(message, delayMs);
    }
}
