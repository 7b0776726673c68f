/*
 * Holds the puzzle pieces on the play area as a z-ordered list, draws them over an optional fading
 * preview of the puzzle image, and turns presses, drops, taps and long presses into moves. A press
 * that passes the slop hands a piece to DragContainer. The drop returns through onDrag or onDrop,
 * where the piece is re-added and joinWithNeighbours snaps, locks and merges it in the shared
 * list. Each result drives sound, hint counters, the completion check and listeners. State is
 * saved as JSON per puzzle, and initBoard plus a piece list must be in place before drawing or
 * touch handling does anything.
 */
package tek.games.net.jigsawpuzzle.puzzleEngine;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Transformation;

import app.config.AppUtils;
import app.config.PreBuildAssetHelper;
import app.config.SettingManager;
import app.config.WidthClass;

import audio.SoundManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import puzzle.piece.JigsawPiece;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tek.games.net.jigsawpuzzle.ui.components.AdPosition;
import tek.games.net.jigsawpuzzle.ui.components.DragContainer;
import tek.games.net.jigsawpuzzle.ui.components.ResultCallback;
import tek.games.net.jigsawpuzzle.ui.components.zoomable.ZoomLayout;

/**
 * The view is its own drag, click and long-click listener (registered in initBoard) and a
 * DragContainer drop target. Because of this, platform drag events and container drops both end in
 * onPieceDragEnd.
 */
public class PuzzleBoardView extends View implements View.OnDragListener, View.OnLongClickListener, View.OnClickListener, DragContainer.DragTarget {

    public PuzzleBoardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private final static String TAG = "PuzzleBoardView";

    /**
     * Set by drops, random moves and restores. saveCurrentState writes only while this is true,
     * and nothing here resets it to false after a save.
     */
    private boolean             modified                                    = false;
    private boolean             rotating                                    = false;
    /**
     * metaDataPath, puzzleUuid and rotating together select the state file through
     * getPuzzleStateFilePath.
     */
    private String              metaDataPath                                = "";
    private String              puzzleUuid                                  = "";
    private String              imagePath                                   = "";
    /**
     * Index 0 is drawn first and lies at the bottom; the last element is drawn on top and is
     * hit-tested first. Locked pieces are moved to the front so loose pieces stay above them.
     * Stays null until onSizeChanged, restoreSavedPieces or setItems provides a list.
     */
    private ArrayList           pieces                                      = null;
    private Rect                targetAreaRect, playAreaRect;
    private MediaPlayer         backgroundMusic;
    private Paint               outlinePaint, fillPaint;
    /**
     * playDuration collects finished time, and playSegmentStart marks the open segment. A start of
     * 0 means play is paused and nothing accumulates.
     */
    private long                playSegmentStart                            = 0;
    private long                playDuration                                = 0;
    /**
     * Pixels a press must travel before it becomes a drag. initBoard replaces this default with 5
     * dp.
     */
    private int                 touchSlop                                   = 15;
    /**
     * Blocks a random move from starting while another is still being applied.
     */
    private boolean             busy                                        = false;
    /**
     * Ends the playRandomMoves loop. stopPlay sets it and playRandomMoves clears it.
     */
    private boolean             stopRequested                               = false;
    private JSONArray           randomMoveLog                               = new JSONArray();
    private boolean             hintEnabled                                 = true;
    /**
     * Set by any rotation. Once true, the rotation hint is never offered.
     */
    private boolean             hasRotated                                  = false;
    private DragContainer       dragContainer;
    private SaveRequestListener saveListener;
    private PiecePlacedListener pieceListener;
    private PuzzleCompleteListener completeListener;
    private BoardListener       boardListener;
    /**
     * Gesture state. pressedIndex is the piece under the current press (-1 for none), downIndex is
     * -1 when a new down may start a gesture, and activePointerId is the pointer being followed.
     */
    boolean             dragMoved                                   = false;
    float                       touchDownX                                  = -1, touchDownY                                  = -1;
    int                         pressedIndex                                = -1;
    int                         downIndex                                   = -1;
    long                        lastDownTime                                = new Date().getTime();
    int                         activePointerId                             = -1;
    private ZoomLayout          zoomLayout                                  = null;
    private boolean             zoomAwareTouch                              = false;

    /**
     * Moves counted since the last save request. Drops and random moves share this counter.
     */
    int saveTickCounter = 0;
    /**
     * The fades are never attached to the view. drawPreview samples them against wall-clock time
     * on each frame.
     */
    private AlphaAnimation fadeInAnimation;
    private AlphaAnimation fadeOutAnimation;
    private Transformation fadeInTransform;
    private Transformation fadeOutTransform;

    /**
     * Draws the tinted target area, then the preview, then each piece in list order so later
     * pieces cover earlier ones. While anything is animating, the view invalidates itself again,
     * which drives the animation frame by frame without a separate timer.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        try {
            super.onDraw(canvas);
            if (isReady()) {
                boolean hasAnimation = false;

                if (outlinePaint != null && fillPaint != null){
                    canvas.drawRect(targetAreaRect, fillPaint);
                    canvas.drawRect(targetAreaRect, outlinePaint);
                }

                // Draw preview - faded image from background board
                if (hasBoardBitmap()){
                    hasAnimation |= isFadeOutRunning() || isFadeInRunning();
                    drawPreview(canvas);
                }

                for (int i = 0; i < pieces.size(); i++) {
                    JigsawPiece p = (JigsawPiece) pieces.get(i);

                    // hasAnimation only grows during the loop. Once the preview or an earlier
                    // piece is animating, no later locked piece calls releaseShadow on this frame.
                    hasAnimation |= p.isAlphaAnimating() | p.isFadingIn() | p.isFadingOut();

                    if (p.isLocked() && !hasAnimation) p.releaseShadow(true);
                    p.draw(canvas, p.getLeft(), p.getTop());
                }
                // Schedules the next frame only while some fade or piece animation is still
                // running.
                if (hasAnimation) invalidate();
            }
        } catch (Exception ex) {
            AppUtils.logException(ex);
        }
    }

    /**
     * Starts a fade of the preview from full opacity to toAlpha (0..1). The first
     * getTransformation call fixes the start time and marks the animation as started, which
     * isFadeInRunning needs before the next draw.
     */
    private void startFadeIn(long duration, float toAlpha) {
        if (fadeInTransform == null)  fadeInTransform = new Transformation();
        fadeInAnimation = new AlphaAnimation(1, toAlpha);
        fadeInAnimation.setDuration(duration);
        fadeInAnimation.start();
        fadeInAnimation.getTransformation(System.currentTimeMillis(), fadeInTransform);
    }

    /**
     * While a fade runs, its alpha (0..1) is scaled to 0..255 and clamped. Below 50 for a fade-out
     * or below 20 for a fade-in it snaps to 0 and the animation is cancelled; above 225 it is
     * capped at 225. For example, a fade-out alpha of 0.18 gives 45, which becomes 0.
     */
    private void drawPreview(Canvas canvas) {
        if (this.boardBitmap != null && !boardBitmap.isRecycled()) {
            if (isFadeOutRunning()) {
                fadeOutAnimation.getTransformation(System.currentTimeMillis(), fadeOutTransform);
                int alpha = (int) (fadeOutTransform.getAlpha() * 255);
                if (alpha < 50) alpha = 0;
                if (alpha > 225) alpha = 225;
                if (alpha == 0) fadeOutAnimation.cancel();
                previewPaint.setAlpha(alpha);
            } else if (isFadeInRunning()) {
                fadeInAnimation.getTransformation(System.currentTimeMillis(), fadeInTransform);
                int alpha = (int) (fadeInTransform.getAlpha() * 255);
                if (alpha < 20) alpha = 0;
                if (alpha > 225) alpha = 225;
                if (alpha == 0) fadeInAnimation.cancel();
                previewPaint.setAlpha(alpha);
            }

            canvas.drawBitmap(boardBitmap, previewSrcRect, previewDstRect, previewPaint);
            // When the paint reaches zero alpha, fadeOutPreview(0) recycles and drops the bitmap,
            // so later frames skip the preview.
            if (previewPaint.getAlpha() == 0) fadeOutPreview(0);
        }
    }

    /**
     * A fade is running when it was created, sampled at least once, and has not yet ended or been
     * cancelled.
     */
    private boolean isFadeInRunning() {
        return (fadeInTransform != null && fadeInAnimation != null && fadeInAnimation.hasStarted() && !fadeInAnimation.hasEnded());
    }

    private boolean isFadeOutRunning() {
        return (fadeOutTransform != null && fadeOutAnimation != null && fadeOutAnimation.hasStarted() && !fadeOutAnimation.hasEnded());
    }

    /**
     * Drawing and touch handling stay off until both areas and the piece list exist.
     */
    private boolean isReady() {
        return playAreaRect != null & targetAreaRect != null & pieces != null;
    }

    /**
     * The tinted target rectangle is only prepared when the target area differs in size from the
     * play area. When the sizes match, both paints stay null and onDraw skips the rectangle.
     */
    private void setAreas(Rect playAreaRect, Rect targetAreaRect) {
        this.playAreaRect = playAreaRect;
        this.targetAreaRect = targetAreaRect;

        if (this.playAreaRect.width() != this.targetAreaRect.width() || this.playAreaRect.height() != this.targetAreaRect.height()) {
            int strokeWidth = AppUtils.dpToPx(getContext(), 4);
            outlinePaint = new Paint();
            outlinePaint.setStrokeWidth(strokeWidth);
            outlinePaint.setColor(Color.argb(100, 255, 255, 255));
            outlinePaint.setAntiAlias(false);
            outlinePaint.setStyle(Paint.Style.STROKE);

            fillPaint = new Paint();
            fillPaint.setColor(Color.argb(25, 255, 255, 255));
            fillPaint.setAntiAlias(false);
            fillPaint.setStyle(Paint.Style.FILL);
        }

        updateScreenWidthType();
    }

    /**
     * Classifies the screen while the stored class is UNKNOWN. The spare width (play width minus
     * target width), as a percentage from AppUtils.toPercentOfDp, picks WIDEST at 60 or more,
     * WIDER at 40, WIDE at 20, and OKAY below that; no spare width gives COMPACT. For example, 30
     * percent gives WIDE. The class is stored and sent as an analytics property, and later calls
     * only resend the stored value.
     */
    private void updateScreenWidthType() {
        try {
            SettingManager setMgr = SettingManager.getInstance(this.getContext());
            WidthClass screenWidthType = WidthClass.fromName(setMgr.getString("currentScreenWidthType", WidthClass.UNKNOWN.toString()));

            if (screenWidthType.matchesLabel(WidthClass.UNKNOWN)) {
                // Board Width type used for tracking statistics
                if (this.playAreaRect.width() > this.targetAreaRect.width()) {
                    int widthDiff = this.playAreaRect.width() - this.targetAreaRect.width();
                    int widthDiffPercentOfDPWidth = AppUtils.toPercentOfDp(this.getContext(), widthDiff);

                    if (widthDiffPercentOfDPWidth >= 60 ) {
                        screenWidthType = WidthClass.WIDEST;
                    } else if (widthDiffPercentOfDPWidth >= 40 ) {
                        screenWidthType = WidthClass.WIDER;
                    } else if (widthDiffPercentOfDPWidth >= 20 ) {
                        screenWidthType = WidthClass.WIDE;
                    } else {
                        screenWidthType = WidthClass.OKAY;
                    }
                } else {
                    screenWidthType = WidthClass.COMPACT;
                }

                SettingManager.getInstance(this.getContext()).putSetting("currentScreenWidthType", screenWidthType.toString());
                AppUtils.setAnalyticsUserProperty(this.getContext(), "SCREEN_WIDTH_TYPE", screenWidthType.toString() );
            } else {
                AppUtils.setAnalyticsUserProperty(this.getContext(), "SCREEN_WIDTH_TYPE", screenWidthType.toString() );
            }
        } catch (Exception ex) {
            AppUtils.logException(ex);
        }
    }

    /**
     * Must run before the board is usable. It records the puzzle identity used for the state file
     * path, installs the view as its own listener, sets the areas, and starts timing and music. It
     * creates no pieces; those come from onSizeChanged, setItems or restoreSavedPieces.
     */
    public void initBoard(DragContainer dragContainer, String metaDataPath, final String actualImagePath, String puzzleUuid, Rect playAreaRect, Rect targetAreaRect, boolean rotating, BoardListener listener) {
        AppUtils.logInfo(TAG, "init");

        this.dragContainer = dragContainer;
        this.metaDataPath = metaDataPath;
        this.imagePath = actualImagePath;
        this.puzzleUuid = puzzleUuid;
        this.modified = false;
        this.rotating = rotating;
        // Replaces the 15 px default slop with 5 dp in device pixels.
        this.touchSlop = AppUtils.dpToPx(this.getContext(), 5);
        this.boardListener = listener;

        setOnDragListener(this);
        setOnClickListener(this);
        setLongClickable(true);
        setOnLongClickListener(this);

        setAreas(playAreaRect, targetAreaRect);

        resumePlay();
    }

    /**
     * Opens a new timing segment; accumulatePlayTime later adds the time since this point to
     * playDuration.
     */
    public void resumePlay() {
        startBackgroundMusic();
        playSegmentStart = new Date().getTime();
    }

    /**
     * Builds historyDir/<metaDataPath>/<rotating|noneRotating>/<uuid>/puzzleBoard.tmp, with
     * slashes and dots in the path and the uuid turned into underscores. For example, "a/b.json"
     * becomes "a_b_json". Each puzzle and rotation mode therefore gets its own file.
     */
    private static String getPuzzleStateFilePath(Context context, String metaDataPath, boolean rotating, String puzzleUuid) {
        String historyDir = AppUtils.getPuzzleHistoryDir(context);
        metaDataPath = metaDataPath.replace("/", "_").replace(".", "_");

        return historyDir + "/" + metaDataPath + "/" + (rotating ? "rotating" : "noneRotating") + "/" + puzzleUuid.replace("/", "_").replace(".", "_") + "/puzzleBoard.tmp";
    }

    /**
     * Posts one random move to runner every 20 ms until one piece is left or stopRequested is set.
     * It blocks with Thread.sleep, so it must run on a thread other than the runner's, or none of
     * the posted moves could run. The move log is saved before and after the loop.
     */
    public void playRandomMoves(Handler runner, final boolean logMoves) throws InterruptedException {
        if (pieces != null && pieces.size() > 0) {
            this.stopRequested = false;
            this.busy = false;

            saveRandomMoveLog();

            while (pieces.size() > 1 && !stopRequested) {
                runner.post(new Runnable() {
                    @Override
                    public void run() {
                        if (pieces != null) {
                            // Picks any index from 0 to size-1 and any point in the play area. For
                            // example, with 5 pieces a random value of 0.9 gives round(3.6) = 4.
                            int randomIndex = (int) Math.round(Math.random() * (pieces.size() - 1));
                            int randomX = (int) Math.round(Math.random() * playAreaRect.width());
                            int randomY = (int) Math.round(Math.random() * playAreaRect.height());

                            try {
                                if (logMoves) {
                                    JSONObject jsonPlay = new JSONObject();
                                    jsonPlay.put("randomPieceIndex", randomIndex);
                                    jsonPlay.put("randomX", randomX);
                                    jsonPlay.put("randomY", randomY);
                                    randomMoveLog.put(jsonPlay);
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            placeRandomPiece(randomIndex, randomX, randomY);
                        }
                    }
                });

                Thread.sleep(20);
            }

            saveRandomMoveLog();
        }
    }

    /**
     * Moves one unlocked piece to (x, y) and treats it like a drop. On a miss in rotating mode it
     * also rotates the piece, which makes one more join attempt. Locked pieces, out-of-range
     * indexes and calls made while busy are ignored.
     */
    private void placeRandomPiece(int randomIndex, int x, int y) {
        if (randomIndex >= 0 && randomIndex < pieces.size()) {
            JigsawPiece p = (JigsawPiece) pieces.get(randomIndex);
            if (!p.isLocked() && !busy) {
                busy = true;
                modified = true;

                p.setTop(y);
                p.setLeft(x);
                p.drop(x, y);

                JigsawPiece jp = joinWithNeighbours(p);
                if (jp != null) {
                    acknowledgeCorrectPlacement(jp, p);
                    if (!tryCompletePuzzle(p))
                        notifyPiecePlaced(p);
                } else {
                    if (rotating) rotatePiece((JigsawPiece) pieces.get(randomIndex), false);
                }

                // Requests a save on every 250th counted move.
                requestSaveEvery(250);

                invalidate();
                busy = false;
            }
        }
    }

    /**
     * Stores the whole move log as one JSON string, written synchronously with commit().
     */
    private synchronized void saveRandomMoveLog() {
        Context ctx =getContext();
        SharedPreferences prefs = ctx.getSharedPreferences("tek.games.net.jigsawpuzzle", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("RandomPuzzleMoves", randomMoveLog.toString());
        editor.commit();
    }

    /**
     * The field is cleared and the callback fired once SoundManager reports the release. With no
     * player held, the callback is never called; on an exception it gets false.
     */
    public void stopBackgroundMusic(final ResultCallback callback) {
        try {
            if (backgroundMusic != null) {
                SoundManager.getInstance(this.getContext()).releasePlayer(backgroundMusic, new ResultCallback()
                {
                    @Override
                    public void onResult(Object value)
                    {
                        backgroundMusic = null;
                        if (callback != null) callback.onResult(value);
                    }
                });
            }
        } catch (Exception ex) {
            AppUtils.logInfo(TAG, "turnBackgroundMusicOff Error");
            backgroundMusic = null;
            if (callback != null) callback.onResult(false);

        }
    }

    public void deleteSavedState() {
        AppUtils.deleteRecursive(this.getStateHistoryFilePath());
    }

    public static void deleteStateFile(Context context, String metaDataPath, boolean rotating, String puzzleUuid) {
        AppUtils.deleteRecursive(PuzzleBoardView.getPuzzleStateFilePath(context, metaDataPath, rotating, puzzleUuid));
    }

    /**
     * A state counts as saved only if the file exists, is not empty, and its itemCount is above
     * zero. Unreadable or malformed files are logged and treated as absent.
     */
    public static boolean savedStateExists(Context context, String metaDataPath, boolean rotating, String puzzleUuid) {
        String sJSON = "";
        String filePath = PuzzleBoardView.getPuzzleStateFilePath(context, metaDataPath, rotating, puzzleUuid);

        try {
            File stateFile = new File(filePath);
            if (stateFile.exists()) {
                sJSON = AppUtils.readFileText(filePath);
                if (sJSON != null && sJSON.length() > 0) {
                    JSONObject json = new JSONObject(sJSON);
                    return json.getInt("itemCount") > 0;
                }
            }
        } catch (Exception ex) {
            AppUtils.logDebug(TAG, "hasSavedState (static) -> " + sJSON);
            AppUtils.logException(ex);
        }

        return false;
    }

    public boolean hasSavedState() {
        return savedStateExists(this.getContext(), this.metaDataPath, this.rotating, this.puzzleUuid);
    }

    /**
     * Replaces the piece list with the saved pieces, rebuilt by PreBuildAssetHelper against
     * currentSet and the play area, and returns {piece count, sum of countIds}. rotating and
     * playDuration come from the file. With no saved state, or on any parse error, the list is
     * empty and the result is {0, 0}.
     */
    public int[] restoreSavedPieces(ArrayList currentSet) {
        pieces = new ArrayList();

        if (hasSavedState()) {
            String filePath = "";
            String sJSON = "";

            try {
                // Marked modified as soon as a saved state is found, even if parsing then fails.
                modified = true;

                filePath = this.getStateHistoryFilePath();
                sJSON = AppUtils.readFileText(filePath);

                JSONObject json = new JSONObject(sJSON);
                rotating = json.getBoolean("rotating");
                playDuration = json.optLong("playDuration");

                JSONArray jPieces = json.getJSONArray("pieceList");

                pieces = PreBuildAssetHelper.readPuzzlePieceListFromJSONArray(getContext(), jPieces, currentSet, playAreaRect);

                // invalidate() is only allowed on the main thread; postInvalidate() covers calls
                // from other threads.
                if (isMainThread()) {
                    invalidate();
                } else {
                    postInvalidate();
                }
            } catch (Exception ex) {
                AppUtils.logException(ex);
                pieces = new ArrayList();
            }
        }

        int itemCount = pieces.size();
        int innerCount = 0;
        for (Object objPiece : pieces) {
           innerCount += ((JigsawPiece)objPiece).countIds();
        }

        return new int[] { itemCount, innerCount };
    }

    private boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Returns the saved JSON, or, when nothing is saved, a skeleton with zero items, an empty
     * list, the current rotating flag and playDuration 1. On a read error it returns an empty
     * object.
     */
    private JSONObject getSavedStateJSONObject() {
        JSONObject json = new JSONObject();
        String sJSON;

        try {
            if (hasSavedState()) {
                sJSON = AppUtils.readFileText(this.getStateHistoryFilePath());
                return new JSONObject(sJSON);
            } else {
                json.put("itemCount", 0);
                json.put("pieceList", new JSONArray());
                json.put("rotating", rotating);
                json.put("playDuration", 1);
                return json;
            }
        } catch (Exception ex) {
            AppUtils.logDebug(TAG, "Error in getSavedStateJSONObject");
            return new JSONObject();
        }
    }

    private String getStateHistoryFilePath() {
        return PuzzleBoardView.getPuzzleStateFilePath(this.getContext(), this.metaDataPath, this.rotating, this.puzzleUuid);
    }

    /**
     * Returns the saved pieceList as raw JSON, or an empty array when nothing is saved or the file
     * cannot be parsed.
     */
    public JSONArray getRawPuzzlePiecesFromSavedState() {
        JSONArray jPieces = new JSONArray();

        if (hasSavedState()) {
            try {
                String sJSON = AppUtils.readFileText(this.getStateHistoryFilePath());
                return new JSONObject(sJSON).getJSONArray("pieceList");
            } catch (Exception ex) {
                AppUtils.logException(ex);
                return new JSONArray();
            }
        }

        return jPieces;
    }

    /**
     * Replaces pieceList in the saved state, or in the skeleton, and sets itemCount to its length
     * while keeping the other fields. A null array writes nothing.
     */
    public void setFixedPuzzlePiecesAndSaveState(JSONArray jPieces) {
        if (jPieces != null) {
            try {
                JSONObject json = getSavedStateJSONObject();
                json.put("itemCount", jPieces.length());
                json.put("pieceList", jPieces);
                String sJSON = json.toString();

                if (sJSON != null && sJSON.length() > 0) {
                    AppUtils.writeTextFile(this.getStateHistoryFilePath(), sJSON);
                    return;
                }
            } catch (Exception ex) {
                AppUtils.logException(ex);
            }
        }
    }

    /**
     * Frees piece and preview bitmaps and drops the list. isReady is then false, so drawing and
     * touches do nothing until pieces are set again.
     */
    public void dispose() {
        AppUtils.logInfo(TAG, "dispose");

        if (this.pieces != null) {
            for (int i = 0; i < this.pieces.size(); i++) {
                JigsawPiece p = (JigsawPiece) this.pieces.get(i);
                p.clearBitmaps(true);
            }
            this.pieces.clear();
            this.pieces = null;
        }
        if (this.boardBitmap != null) {
            this.boardBitmap.recycle();
            this.boardBitmap = null;
        }
        this.boardListener = null;

        this.setBackground(null);

        zoomLayout = null;

        PreBuildAssetHelper.resetDensity();
    }

    /**
     * The preview bitmap is drawn from previewSrcRect (the whole bitmap) into previewDstRect (the
     * target area). showPreview sets all three fields.
     */
    Bitmap   boardBitmap  = null;
    Paint    previewPaint = null;
    Rect     previewSrcRect, previewDstRect;

    /**
     * Loads the puzzle image at the target size divided by mres, with the AppUtils sample size
     * capped at 3. For example, a 900x600 target with mres 2 requests 450x300.
     */
    public Bitmap loadScaledBitmap(int mres) {
        int scaledPreviewSampleWidth  = targetAreaRect.width() / mres;
        int scaledPreviewSampleHeight = targetAreaRect.height() / mres;

        int[] previewBounds = AppUtils.getSampledSize(getContext(), this.imagePath, scaledPreviewSampleWidth, scaledPreviewSampleHeight);
        if (previewBounds[0] > 3) previewBounds[0] = 3;
        return AppUtils.loadBitmapScaled(getContext(), this.imagePath, scaledPreviewSampleWidth, scaledPreviewSampleHeight, previewBounds[0], Bitmap.Config.ARGB_8888);
    }

    /**
     * Gives the same sizes loadScaledBitmap would request, without loading anything.
     */
    public int[] getScaledSize(int mres) {
        int[] size = { 0, 0 };

        size[0] = targetAreaRect.width() / mres;
        size[1] = targetAreaRect.height() / mres;

        return size;
    }

    public boolean hasBoardBitmap() {
        return this.boardBitmap != null;
    }

    /**
     * An alpha of -1 selects the default of 95 out of 255. Each call loads a new bitmap and
     * stretches it over the target area.
     */
    public void showPreview(int alpha, int mres) {
        int previewAlpha = (alpha == -1) ? 95 : alpha;

        this.previewPaint = new Paint();
        this.previewPaint.setAlpha(previewAlpha);
        this.boardBitmap = loadScaledBitmap(mres);
        this.previewDstRect = new Rect(this.targetAreaRect.left, this.targetAreaRect.top, this.targetAreaRect.right, this.targetAreaRect.bottom);
        this.previewSrcRect = new Rect(0, 0, this.boardBitmap.getWidth(), this.boardBitmap.getHeight());

        invalidate();
    }

    /**
     * Only 1..255 is accepted, so 0 cannot be set here. While a fade runs, drawPreview overwrites
     * this alpha on each frame.
     */
    public void setBackgroundPreviewAlpha(int alpha) {
        try {
            if (alpha > 0 && alpha < 256) {
                this.previewPaint = new Paint();
                this.previewPaint.setAlpha(alpha);
                this.invalidate();
            }
        } catch (Exception ex) {
            AppUtils.logException(ex);
        }
    }

    /**
     * The sample size starts from a fit to the target area and then grows under memory pressure.
     * On low memory, anything under 8 becomes max(4x, 8); on mid memory, anything under 4 becomes
     * max(2x, 4); otherwise a tiled image gets at least 8. For example, 1 becomes 8 and 3 becomes
     * 12 on a low-memory device. On failure the error is logged and the background is left as it
     * was.
     */
    public void setBoardBackgroundImage(String path, boolean tiled) {
        try {
            int sampleSize = AppUtils.getSampledSize(getContext(), path, targetAreaRect.width(), targetAreaRect.height())[0];

            if (AppUtils.isLowMemory()) {
                if (sampleSize < 8) sampleSize = Math.max(sampleSize * 4, 8);
            } else if (AppUtils.isMidMemory()) {
                if (sampleSize < 4) sampleSize = Math.max(sampleSize * 2, 4);
            } else if (tiled) {
                sampleSize = Math.max(sampleSize, 8);
            }

            BitmapDrawable drawable;
            if (tiled) {
                drawable = new BitmapDrawable(getResources(), AppUtils.loadBitmap(getContext(), path, sampleSize, Bitmap.Config.ARGB_8888));
                Shader.TileMode mode = Shader.TileMode.REPEAT;
                drawable.setTileModeXY(mode, mode);
            } else {
                drawable = new BitmapDrawable(getResources(), AppUtils.loadBitmap(getContext(), path, sampleSize, Bitmap.Config.ARGB_8888));
            }

            setBackground(drawable);
        } catch (Exception ex) {
            AppUtils.logDebug(TAG, "setBoardBackgroundImage -> " + ex.getMessage());
        }
    }

    public void clearBoardBackground() {
        setBackground(null);
    }

    /**
     * alpha (0..255) becomes a 0..1 target; for example, 128 gives about 0.502. A duration of zero
     * or less drops the preview at once instead of fading.
     */
    public void fadePreviewTo(long duration, int alpha) {
        if (hasBoardBitmap()) {
            if (duration > 0) {
                startFadeIn(duration, alpha * 100.0f / 255.0f / 100.0f);
            } else {
                this.boardBitmap.recycle();
                this.boardBitmap = null;
            }

            this.invalidate();
        }
    }

    /**
     * Fades the preview to transparent over duration. A duration of zero or less recycles the
     * bitmap immediately.
     */
    public void fadeOutPreview(long duration) {
        if (hasBoardBitmap()) {
            if (duration > 0) {
                startFadeOut(duration);
            } else {
                this.boardBitmap.recycle();
                this.boardBitmap = null;
            }

            this.invalidate();
        }
    }

    private void startFadeOut(long duration) {
        if (fadeOutTransform == null)  fadeOutTransform = new Transformation();
        fadeOutAnimation = new AlphaAnimation(1, 0);
        fadeOutAnimation.setDuration(duration);
        fadeOutAnimation.start();
        fadeOutAnimation.getTransformation(System.currentTimeMillis(), fadeOutTransform);
    }

    public void disableHints() {
        hintEnabled = false;
    }

    /**
     * Acts only during a press that hit no unlocked piece (pressedIndex -1 with a pointer down).
     * It finds the topmost locked piece at the press point, revalidates its lock, fades it out
     * over duration and plays a sound. Returns whether a piece was flashed.
     */
    public boolean flashLockedPiece(int duration) {
        if (pressedIndex == -1 && pieces != null && activePointerId != -1) {
            int lockedPieceIndex = findPieceAt((int) touchDownX, (int) touchDownY, -1, true);
            if (lockedPieceIndex > -1 && ((JigsawPiece) pieces.get(lockedPieceIndex)).isLocked()) {
                AppUtils.logInfo(TAG, "Flash locked item");
                ((JigsawPiece) pieces.get(lockedPieceIndex)).revalidateLock();
                ((JigsawPiece) pieces.get(lockedPieceIndex)).fadeOut(duration);

                playSound(50, "puzzle_game_fade_in_out");

                invalidate();

                return true;
            }
        }

        return false;
    }

    /**
     * Reached from a quick second tap in onTouchEvent; disableHints turns it off for good.
     */
    private void maybeShowHint() {
        if (hintEnabled) {
            flashLockedPiece(2000);
        }
    }

    /**
     * Returns null for an index at or past the end of the list.
     */
    public JigsawPiece getItem(int idx) {
        if (this.getItemCount() > idx) {
            return (JigsawPiece) pieces.get(idx);
        }

        return null;
    }

    public int getItemCount() {
        return pieces == null ? 0 : pieces.size();
    }

    /**
     * Sum of countIds over all pieces, so a merged piece contributes more than one.
     */
    public int getItemInnerCount() {
        if (pieces == null) return 0;
        int innerCount = 0;
        for (Object objPiece : pieces) {
            innerCount += ((JigsawPiece)objPiece).countIds();
        }
        return innerCount;
    }

    public boolean hasUnlockedPiece() {
        if (pieces != null) {
            for (Object objPiece : pieces) {
                if (!((JigsawPiece)objPiece).isLocked()) return true;
            }
        }
        return false;
    }

    /**
     * True when some unlocked piece reports isEdge().
     */
    public boolean hasReadyPiece() {
        if (pieces != null) {
            for (Object objPiece : pieces) {
                if (!((JigsawPiece)objPiece).isLocked() && ((JigsawPiece)objPiece).isEdge()) return true;
            }
        }
        return false;
    }

    /**
     * Checks every piece, locked or not, against the target area grown by 5 px on each side.
     */
    public boolean hasPieceOutsideBoard() {
        if (pieces != null && targetAreaRect != null) {
            Rect outerRect = new Rect(targetAreaRect.left, targetAreaRect.top, targetAreaRect.right, targetAreaRect.bottom);
            outerRect.inset(-5, -5); // Expand a bit

            for (Object objPiece : pieces) {
                if (!outerRect.contains(((JigsawPiece)objPiece).getBounds())) return true;
            }
        }

        return false;
    }

    /**
     * Compares with matchesIds against every piece on the board. onPieceDragEnd uses this to
     * ignore a drop of a piece that is already present.
     */
    public boolean containsDuplicate(JigsawPiece p) {
        if (pieces != null && pieces.size() > 0) {
            for (Object objPiece : this.pieces) {
                if (((JigsawPiece)objPiece).matchesIds(p)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Looks only at unlocked pieces and applies only the first flag that is true: fullyInside,
     * then mostlyInside, then centerInside, then intersects. mostlyInside tests the box shrunk by
     * a quarter on each side; for example, a 100x80 box becomes its central 50x40.
     */
    public boolean hasPieceInRect(Rect rect, boolean fullyInside, boolean mostlyInside, boolean centerInside, boolean intersects) {
        if (pieces != null && rect != null) {
            for (Object objPiece : pieces) {
                JigsawPiece p = (JigsawPiece) objPiece;

                if (!p.isLocked()) {
                    // A copy, so the inset does not change the piece's own rectangle.
                    Rect pRect = new Rect(p.getBoundingRect());

                    if (fullyInside) {
                        if (rect.contains(pRect)) return true;
                        continue;
                    }

                    if (mostlyInside) {
                        pRect.inset(pRect.width() / 4, pRect.height() / 4);
                        if (rect.contains(pRect)) return true;
                        continue;
                    }

                    if (centerInside) {
                        if (rect.contains(pRect.centerX(), pRect.centerY())) return true;
                        continue;
                    }

                    if (intersects && rect.intersects(pRect.left, pRect.top, pRect.right, pRect.bottom)) return true;
                }
            }
        }

        return false;
    }

    /**
     * Applies the same first-true-flag rule as hasPieceInRect to one piece, whether locked or not.
     */
    public boolean isPieceInRect(JigsawPiece p, Rect rect, boolean fullyInside, boolean mostlyInside, boolean centerInside, boolean intersects) {
        if (p != null && rect != null) {
            Rect pRect = new Rect(p.getBoundingRect());

            if (fullyInside) {
                if (rect.contains(pRect)) return true;
            } else if (mostlyInside) {
                pRect.inset(pRect.width() / 4, pRect.height() / 4);
                if (rect.contains(pRect)) return true;
            } else if (centerInside) {
                if (rect.contains(pRect.centerX(), pRect.centerY())) return true;
            } else if (intersects && rect.intersects(pRect.left, pRect.top, pRect.right, pRect.bottom)) {
                return true;
            }
        }

        return false;
    }

    public boolean isChanged() {
        return modified;
    }

    public Rect getPuzzleTargetArea() {
        return targetAreaRect;
    }

    /**
     * True only when a single locked piece remains, or when 2 to 9 pieces remain and none of them
     * is unlocked.
     */
    public boolean isPuzzleCompletionCandidate() {
        boolean isCompletionCandidate = false;

        if (pieces != null) {
            if (pieces.size() == 1 &&  ((JigsawPiece) pieces.get(0)).isLocked()) {
                isCompletionCandidate = true;
            } else if (pieces.size() > 1 && pieces.size() < 10) {
                if (!hasUnlockedPiece()) {
                    AppUtils.logDebug(TAG, "isPuzzleCompletionCandidate -> hasMultipleLockedItems -> " + String.valueOf(pieces.size()));
                    isCompletionCandidate = true;
                }
            }
        }

        AppUtils.logDebug(TAG, "isPuzzleCompletionCandidate -> itemsLeftOnBoard -> " + String.valueOf(pieces.size()));
        return isCompletionCandidate;
    }

    /**
     * Searches from the top of the z-order down, skipping excludeIndex, and considers only
     * unlocked pieces, or only locked ones when lockedOnly is set. A touch level of 1 is a hit and
     * returns that index at once. Level 2 records -2 but the search goes on, so a lower level-1
     * hit still wins. Negative coordinates or no match give -1.
     */
    private int findPieceAt(int touchX, int touchY, int excludeIndex, boolean lockedOnly) {
        int pieceLoc = -1;

        if (isValidPoint(touchX, touchY)) {
            if (pieces != null) {
                for (int i = pieces.size() - 1; i >= 0; i--) {
                    if (i != excludeIndex) {
                        if ((!((JigsawPiece) pieces.get(i)).isLocked() && !lockedOnly) || (((JigsawPiece) pieces.get(i)).isLocked() && lockedOnly)) {
                            // dragContainer comes from initBoard; its scale factor is passed along
                            // so the hit test can account for zoom.
                            int touchLevel = ((JigsawPiece) pieces.get(i)).getTouchLevel(touchX, touchY, dragContainer.getScaleFactor(), zoomAwareTouch);

                            if (touchLevel == 1) {
                                pieceLoc = i;
                                break;
                            } else {
                                if (touchLevel == 2) {
                                    pieceLoc = -2;
                                }
                            }
                        }
                    }
                }
            }
        }

        return pieceLoc;
    }

    private boolean isValidPoint(int x, int y) {
        return x >= 0 && y >= 0;
    }

    /**
     * Accepts only drags whose local state is a JigsawPiece. Every phase except the drop just
     * returns true so the events keep coming.
     */
    @Override
    public boolean onDrag(View v, DragEvent evt) {
        try {
            int action = evt.getAction();
            if (!(evt.getLocalState() instanceof JigsawPiece)) return false;
            JigsawPiece jp = (JigsawPiece) evt.getLocalState();

            switch (action) {
                case DragEvent.ACTION_DRAG_STARTED:
                case DragEvent.ACTION_DRAG_ENTERED:
                case DragEvent.ACTION_DRAG_EXITED:
                case DragEvent.ACTION_DRAG_LOCATION:
                case DragEvent.ACTION_DRAG_ENDED:
                    return true;
                case DragEvent.ACTION_DROP:
                    return onPieceDragEnd(jp);
            }
        } catch (Exception ex) {
            AppUtils.logException(ex);
        }

        return false;
    }

    /**
     * Same phase handling as onDrag, for drags run by DragContainer; a missing piece is refused.
     */
    @Override
    public boolean onDrop(DragContainer.DragInfo dragInfo) {
        try {
            // The drag phase carries the action: 1 start, 2 move, 3 drop, 4 end (DragEvent codes).
            int action = dragInfo.getPhase();
            JigsawPiece jp = dragInfo.getPiece();
            if (jp == null) return false;

            switch (action) {
                case DragEvent.ACTION_DRAG_STARTED:
                case DragEvent.ACTION_DRAG_ENTERED:
                case DragEvent.ACTION_DRAG_EXITED:
                case DragEvent.ACTION_DRAG_LOCATION:
                case DragEvent.ACTION_DRAG_ENDED:
                    return true;
                case DragEvent.ACTION_DROP:
                    return onPieceDragEnd(jp);
            }
        } catch (Exception ex) {
            AppUtils.logException(ex);
        }

        return false;
    }

    /**
     * Re-adds a dropped piece at its current top-left corner. A piece already on the board is
     * ignored but still reported as handled. Drops before the list exists, or at a negative
     * coordinate, return false.
     */
    private boolean onPieceDragEnd(JigsawPiece jp) {
        int x = jp.getLeft();
        int y = jp.getTop();
        boolean handled = true;

        if (pieces != null && isValidPoint(x, y)) {
            PreBuildAssetHelper.captureDensity(jp);
            AppUtils.logDebug(TAG, "activePuzzlePieceDragEnd IN " + describePiece(jp));

            modified = true;

            if (containsDuplicate(jp)) {
                AppUtils.logDebug(TAG, "activePuzzlePieceDragEnd ignored duplicated item");
                return handled;
            }

            // The piece must be in the list before joinWithNeighbours, which removes and reorders
            // entries in it. Adding to the end also puts it on top.
            pieces.add(jp);
            jp.drop(x, y);

            JigsawPiece joinedPieces = joinWithNeighbours(jp);

            if (joinedPieces != null) {
                acknowledgeCorrectPlacement(joinedPieces, jp);
                if (!tryCompletePuzzle(jp))
                    notifyPiecePlaced(jp);
            } else {
                // A miss here feeds the hint logic. Moves from rotation or random play skip this
                // step.
                acknowledgeIncorrectPlacement(jp);
            }

            lastMoveTime = new Date().getTime();
            // Requests a save on every 10th counted move.
            requestSaveEvery(10);

        } else {
            handled = false;
            AppUtils.logDebug(TAG, "activePuzzlePieceDragEnd OUT");
        }

        invalidate();

        return handled;
    }

    /**
     * Builds a debug summary of size, density, byte counts and the bitmap-to-piece scale. Returns
     * "NA" without a bitmap.
     */
    private String describePiece(JigsawPiece jp) {
        try {
            if (jp != null && jp.getBitmap() != null) {
                int w = jp.getPieceWidth();
                int h = jp.getPieceHeight();
                int bw = jp.getBitmap().getWidth();
                int bh = jp.getBitmap().getHeight();

                return "w: " + w + " h: " + h + " d: " + jp.getBitmap().getDensity() + " bc: " + jp.getBitmap().getByteCount() + " bca: " + jp.getBitmap().getAllocationByteCount() + " bxs: " + (bw / (float) w) + " bys: " + (bh / (float) h);
            }
        }catch (Exception ex) {
            AppUtils.logException(ex);
        }

        return "NA";
    }

    /**
     * Merges testPiece, which must already be in the list, with the pieces it touches. Near its
     * home position, it is snapped there; an edge piece is also locked and moved to the bottom,
     * and any neighbour, locked or not, is merged in. That branch never returns null: it returns
     * the merged piece, or testPiece itself when nothing joined, which callers treat as a correct
     * placement. Away from home, only unlocked neighbours are aligned and merged, and null means
     * nothing joined.
     */
    final JigsawPiece joinWithNeighbours(JigsawPiece testPiece) {
        if (pieces == null) return null;
        // Moving an edge piece to the front removes one entry and adds one, so this count stays
        // valid for the loop.
        int pieceCount = pieces.size();
        JigsawPiece joinedPiece = null;

        if (testPiece.isNearTargetDefault()) {
            JigsawPiece jp;
            testPiece.snapToBounds();

            if (testPiece.isEdge()) {
                testPiece.setLocked(true);
                pieces.remove(testPiece);
                pieces.add(0, testPiece);
            }

            // Walking down from the top while removing index j leaves the lower indexes still to
            // visit unchanged.
            for (int j = pieceCount - 1; j >= 0; j--) {
                jp = (JigsawPiece) pieces.get(j);

                if (jp != testPiece) {
                    if (joinedPiece == null) {
                        // The first neighbour starts the merged piece and later ones merge into
                        // it. A neighbour is only taken if it touches the merged piece at the
                        // moment it is visited.
                        if (testPiece.isNeighborOf(jp)) {
                            jp.snapToBounds();
                            joinedPiece = PreBuildAssetHelper.mergePuzzlePieces(getContext(), testPiece, jp, true);

                            pieces.remove(j);
                        }
                    } else {
                        if (joinedPiece.isNeighborOf(jp)) {
                            jp.snapToBounds();
                            joinedPiece = PreBuildAssetHelper.mergePuzzlePieces(getContext(), joinedPiece, jp, true);

                            pieces.remove(j);
                        }
                    }
                }
            }

            if (joinedPiece != null) {
                pieces.remove(testPiece);

                // A locked result goes to the bottom so loose pieces stay drawn and hit above it;
                // an unlocked result goes on top.
                if (joinedPiece.isLocked()) {
                    pieces.add(0, joinedPiece);
                } else {
                    pieces.add(joinedPiece);
                }
            } else {
                return testPiece;
            }
        } else {
            JigsawPiece jp;

            for (int j = pieces.size() - 1; j >= 0; j--) {
                jp = (JigsawPiece) pieces.get(j);

                if (!jp.isLocked() && jp != testPiece) {
                    if (joinedPiece == null) {
                        if (testPiece.isNeighborOf(jp)) {
                            // Moves the dropped piece into exact contact with the neighbour before
                            // merging, since it is not at its home position.
                            testPiece.alignWith(jp);
                            joinedPiece = PreBuildAssetHelper.mergePuzzlePieces(getContext(), testPiece, jp, true);
                            pieces.remove(j);
                        }
                    } else {
                        if (joinedPiece.isNeighborOf(jp)) {
                            joinedPiece.alignWith(jp);
                            joinedPiece = PreBuildAssetHelper.mergePuzzlePieces(getContext(), joinedPiece, jp, true);
                            pieces.remove(j);
                        }
                    }
                }
            }

            if (joinedPiece != null) {
                pieces.remove(testPiece);
                pieces.add(joinedPiece);
            } else {
                return null;
            }
        }

        return joinedPiece;
    }

    /**
     * Time of the last drop, settle or highlight. highlightLoosePieces waits until 2 s after it,
     * and pauseHighlights pushes it forward.
     */
    long lastMoveTime = new Date().getTime();

    /**
     * Writes itemCount, rotating, the serialized pieces and the play time, but only when pieces
     * exist and the board is modified; it returns true then. An existing but empty list deletes
     * the state file instead. All other cases return false.
     */
    public boolean saveCurrentState() {
        if (getItemCount() > 0 && isChanged()) {
            try {
                JSONObject json = new JSONObject();

                json.put("itemCount", pieces.size());
                json.put("rotating", rotating);
                json.put("pieceList", PreBuildAssetHelper.toJsonArray(pieces));
                json.put("playDuration", getGamePlayDuration());
                String sJSON = json.toString();

                if (sJSON != null && sJSON.length() > 0) {
                    AppUtils.writeTextFile(this.getStateHistoryFilePath(), sJSON);
                }

                return true;
            } catch (Exception ex) {
                AppUtils.logException(ex);

                return false;
            }
        } else if (pieces != null && getItemCount() == 0) {
            AppUtils.logDebug(TAG, "saveCurrentState -> deleteSavedState");
            deleteSavedState();
        }

        return false;
    }

    /**
     * The counter is shared by drops (every 10th) and random moves (every 250th). For example, a
     * count of 9 plus a drop gives 10, which is divisible by 10, so a save is requested and the
     * count resets to 0. Nothing is counted without a save listener or a list.
     */
    private void requestSaveEvery(int number) {
        if (saveListener != null && pieces != null) {
            saveTickCounter++;

            if (pieces.size() > 0 && saveTickCounter % number == 0) {
                saveTickCounter = 0;
                saveListener.onSaveRequested();
            }
        }
    }

    /**
     * Clears the last miss, highlights the result with a flare coming from the source piece, and
     * plays the connect sound. It then counts a success, resets the miss streak, and in rotating
     * mode resets the rotation streak too.
     */
    final void acknowledgeCorrectPlacement(JigsawPiece resultItem, JigsawPiece sourceItem) {
        lastIncorrectIds = "";

        AppUtils.logDebug(TAG, "acknowledgeCorrectlyPlacedPiece " + describePiece(resultItem));

        resultItem.fadeInWithHighlight(450, sourceItem, AppUtils.getFlareOneBitmap(getContext()));
        playSound(50, "puzzle_piece_connect_1");

        correctCount++;
        incorrectCount = 0;
        if (rotating) rotatedCount = 0;
    }

    private void playSound(long delay, String id) {
        SoundManager.getInstance(this.getContext()).playEffect(id, delay);
    }

    /**
     * Hint bookkeeping. incorrectCount is the current miss streak, rotatedCount counts misses with
     * a turned piece, correctCount counts all successes, lastHintTime is when the listener last
     * accepted a stuck hint, and lastIncorrectIds holds the ids of the last missed piece.
     */
    private int                     incorrectCount       = 0;
    private int                     rotatedCount         = 0;
    /**
     * Set when the rotation hint fires, so it fires at most once per board.
     */
    private boolean                 hintShown            = false;
    private long                    lastHintTime         = 0;
    private int                     correctCount         = 0;
    private String                  lastIncorrectIds     = "";

    /**
     * Records the missed piece's ids, plays the drop sound and logs how long that took. In
     * rotating mode, a miss with the piece still turned counts toward the rotation hint. If that
     * hint is not shown, stuck-piece help is offered instead.
     */
    private void acknowledgeIncorrectPlacement(JigsawPiece resultItem)
    {
        lastIncorrectIds = resultItem.getIds();

        long t1 = new Date().getTime();

        playSound(0, "puzzle_piece_put");

        long t2 = new Date().getTime();

        AppUtils.logDebug(TAG, "acknowledgeIncorrectlyPlacedPiece " + String.valueOf(t2 - t1));

        incorrectCount++;

        boolean hintDisplayed = false;

        if (rotating && resultItem.getRotation() != 0) {
            rotatedCount++;
            hintDisplayed = tryRotationHint();
        }

        if (!hintDisplayed) {
            offerHelp(resultItem);
        }
    }

    private void offerHelp(JigsawPiece stuckItem) {
        long t1 = new Date().getTime();

        // Needs at least 3 misses in a row and more than 10 s since the last accepted hint. Only a
        // true answer from the listener resets the streak and stamps the time, so a declined offer
        // is asked again on the next miss.
        if (incorrectCount >= 3 && t1 - lastHintTime > 10000) {
            if (boardListener != null) {
                if (boardListener.onPieceStuck(stuckItem, incorrectCount, correctCount, rotating))
                {
                    lastHintTime = new Date().getTime();
                    incorrectCount = 0;
                }
            }
        }
    }

    /**
     * Fires at the 9th rotated miss since the last success, only if no piece was ever rotated and
     * a listener exists. hintShown is set only in that case.
     */
    private boolean tryRotationHint() {
        if (rotating && !hintShown && rotatedCount >= 9 && !hasRotated) {
            if (boardListener != null) {
                hintShown = true;
                boardListener.onRotationsReached(rotatedCount);
                return true;
            }
        }

        return false;
    }


    /**
     * With 2 to 5 pieces left and no move for over 2 s, flashes every unlocked piece and restarts
     * the 2 s wait. Exceptions are printed and swallowed.
     */
    public void highlightLoosePieces() {
        try {
            if (pieces != null && pieces.size() > 1 && pieces.size() <= 5) {
                long t1 = new Date().getTime();

                if (t1 - lastMoveTime > 2000) {
                    ArrayList lastPieces = getLoosePieces(true);
                    if (lastPieces.size() > 0) {
                        for (Object obj : lastPieces) {
                            ((JigsawPiece)obj).fadeInFrom(200, (JigsawPiece)obj);
                        }
                        lastMoveTime = new Date().getTime();

                        AppUtils.logInfo( "PuzzleBoardView", "highlightLoosePiece");

                        invalidate();
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Collects unlocked pieces in list order, since it adds to the front while walking backwards.
     * When allLooseItems is false, pieces near their target are left out. The board list is not
     * changed.
     */
    private ArrayList getLoosePieces(boolean allLooseItems) {
        ArrayList lastPieces = new ArrayList();

        if (pieces != null && pieces.size() > 0) {
            for (int i = pieces.size() - 1; i >= 0; i--) {
                JigsawPiece p = (JigsawPiece) pieces.get(i);

                if (!p.isLocked()) {
                    if (allLooseItems) {
                        lastPieces.add(0, (JigsawPiece) pieces.get(i));
                    } else if (!p.isNearTarget(1)) {
                        lastPieces.add(0, (JigsawPiece) pieces.get(i));
                    }
                }
            }
        }

        return lastPieces;
    }

    public JigsawPiece getLastIncorrectlyPlacedPuzzlePiece() {
        // Compares with equalsIgnoreCase against the last missed ids. If the matching piece has
        // since been locked or moved home, the search stops and returns null.
        if (pieces != null && lastIncorrectIds != null && lastIncorrectIds != "") {
            AppUtils.logInfo( "PuzzleBoardView", "getLastIncorrectPuzzlePiece");

            for (Object objPiece : this.pieces) {
                if (((JigsawPiece)objPiece).getIds().equalsIgnoreCase(lastIncorrectIds)) {
                    JigsawPiece p = (JigsawPiece)objPiece;

                    if (!p.isLocked() && !p.isNearTargetDefault()) {
                        AppUtils.logInfo( "PuzzleBoardView", "lastIncorrectPuzzlePiece found");
                        return p;
                    } else {
                        AppUtils.logInfo( "PuzzleBoardView", "lastIncorrectPuzzlePiece is in place");
                        break;
                    }
                }
            }
        }

        return null;
    }

    public String getLastIncorrectlyPlacedPuzzlePieceIds() {
        return lastIncorrectIds;
    }

    public JigsawPiece getLastLoosePuzzlePieceInPlayArea() {
        AppUtils.logInfo( "PuzzleBoardView", "getLastLoosePuzzlePieceInPlayArea");

        return findLastLoosePiece(false);
    }

    public JigsawPiece getLastLoosePuzzlePieceInVisibleArea() {
        AppUtils.logInfo( "PuzzleBoardView", "getLastLoosePuzzlePieceInVisibleArea");

        return findLastLoosePiece(true);
    }

    /**
     * Returns the topmost unlocked piece that is not near its home. With checkInVisibleArea and a
     * zoom layout, the centre of its bounding box must also be visible; without a zoom layout,
     * that check is skipped.
     */
    private JigsawPiece findLastLoosePiece(boolean checkInVisibleArea) {
        if (pieces != null) {
            AppUtils.logInfo( "PuzzleBoardView", "getLastLoosePuzzlePieceInRect");

            for (int i = pieces.size() - 1; i >= 0; i--) {
                JigsawPiece p = (JigsawPiece) pieces.get(i);
                if (!p.isLocked() && !p.isNearTargetDefault()) {
                    if (!checkInVisibleArea || zoomLayout == null) {
                        AppUtils.logInfo( "PuzzleBoardView", "lastLoosePuzzlePiece found " + String.valueOf(checkInVisibleArea));

                        return p;
                    } else { // Check only visible items
                        Rect pRect = p.getBoundingRect();
                        if (pRect != null) {
                            if (zoomLayout.isPointVisible(pRect.centerX(), pRect.centerY())) {
                                AppUtils.logInfo( "PuzzleBoardView", "lastLoosePuzzlePiece found " + String.valueOf(checkInVisibleArea));

                                return p;
                            }
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * togglePanLeft selects the LEFT edge; otherwise pieces come from the RIGHT.
     */
    public void importPiecesFromSide(ArrayList importedPieces, Rect importRect, boolean togglePanLeft) {
        importPieces(importedPieces, importRect, togglePanLeft ? AdPosition.LEFT : AdPosition.RIGHT);
    }

    /**
     * Puts pieces back on the board at spread-out spawn points and adds each one on top of the
     * z-order. Each piece also gets animateAlpha with a random point on the edge given by
     * adPosition and a duration of 100 to 450 ms. Does nothing for a null or empty list.
     */
    public void importPieces(ArrayList importedPieces, Rect importRect, AdPosition adPosition) {
        if (pieces != null && importedPieces != null && importedPieces.size() > 0) {
            playSound(50, "puzzle_inventory_import");

            Rect autoImportRect;
            Rect autoDropRect = new Rect( targetAreaRect.left, targetAreaRect.top, targetAreaRect.right, targetAreaRect.bottom );

            // The drop zone is the target area shrunk by 1/20 on each side. If importRect covers
            // it, spawning uses the whole play area but avoids a central box inset by 1/6, and the
            // zoom layout shows the full board. Otherwise pieces spawn anywhere in importRect,
            // because an empty ignore rect turns avoidance off.
            autoDropRect.inset(autoDropRect.width() / 20, autoDropRect.height() / 20);

            if (importRect.contains(autoDropRect)) {
                autoImportRect = new Rect(0, 0, playAreaRect.width(), playAreaRect.height());
                autoDropRect = new Rect(0, 0, playAreaRect.width(), playAreaRect.height());
                autoDropRect.inset(playAreaRect.width() / 6, playAreaRect.height() / 6);

                if (zoomLayout != null) zoomLayout.showFullBoard(true);
            } else {
                autoImportRect = new Rect(importRect.left, importRect.top, importRect.right, importRect.bottom);
                autoDropRect = new Rect();
            }

            int octantIndex = 0;

            for (Object objPiece : importedPieces) {
                JigsawPiece p = (JigsawPiece)objPiece;
                int size = Math.max(p.getPieceWidth(), p.getPieceHeight());

                // Cycles 1..10 (the first piece gets 1), so consecutive pieces land in different
                // regions around the avoided box.
                octantIndex = octantIndex >= 10 ? 1 : octantIndex + 1;

                Point autoPoint = findSpawnPoint(autoImportRect, autoDropRect, size, octantIndex);

                p.setLeft(autoPoint.x);
                p.setTop(autoPoint.y);
                p.drop(autoPoint.x, autoPoint.y);

                int destX = (adPosition == AdPosition.LEFT) ? 0 : this.playAreaRect.width();
                int destY = (int) Math.round(Math.random() * this.playAreaRect.height());

                if (adPosition == AdPosition.BOTTOM) {
                    destX = (int) Math.round(Math.random() * this.playAreaRect.width());
                    destY = this.playAreaRect.height();
                }

                int duration = 100 + ((int) Math.round(Math.random() * 350));

                p.animateAlpha(duration, destX, destY, true);

                pieces.add(p);
            }

            invalidate();
        }
    }

    /**
     * outerSpacing is half the smaller margin between importRect and ignoreRect, and a piece
     * larger than that is treated as 3/4 of it. For example, import 1000x800 and ignore 600x480
     * give min(400, 320)/2 = 160, so a 200 px piece counts as 120. Octants 1/5/9 use the left
     * band, 2/6/10 the right band, 3/7 the band above and 4/8 the band below.
     */
    private Point findSpawnPoint(Rect importRect, Rect ignoreRect, int minimumSpace, int octant) {
        int outerSpacing = Math.min(importRect.width() - ignoreRect.width(), importRect.height() - ignoreRect.height()) / 2;
        if (minimumSpace > outerSpacing) minimumSpace = outerSpacing * 3 / 4;
        int x = 0, y = 0;

        // A width of at most 1 means there is no box to avoid, so the point is anywhere in
        // importRect, less the piece size.
        if (ignoreRect.width() <= 1) {
            x = randomInRange(importRect.left, importRect.right - minimumSpace);
            y = randomInRange(importRect.top, importRect.bottom - minimumSpace);
        } else {
            if (octant == 1 || octant == 5 || octant == 9) {
                x = randomInRange(importRect.left, ignoreRect.left - minimumSpace/2);
                y = randomInRange(importRect.top, importRect.bottom - minimumSpace);
            } else if (octant == 2 || octant == 6 || octant == 10) {
                x = randomInRange(ignoreRect.right - minimumSpace/2, importRect.right - minimumSpace);
                y = randomInRange(importRect.top, importRect.bottom - minimumSpace);
            } else if (octant == 3 || octant == 7) {
                x = randomInRange(ignoreRect.left - minimumSpace/2, ignoreRect.right - minimumSpace/2);
                y = randomInRange(importRect.top, ignoreRect.top - minimumSpace/2);
            } else if (octant == 4 || octant == 8) {
                x = randomInRange(ignoreRect.left - minimumSpace/2, ignoreRect.right - minimumSpace/2);
                y = randomInRange(ignoreRect.bottom - minimumSpace/2, importRect.bottom - minimumSpace);
            }
        }

        return new Point(x, y);
    }

    /**
     * Uniform from min up to but not including max, cast to int. For example, (10, 20) gives
     * 10..19.
     */
    private int randomInRange(int min, int max) {
        double range = max - min;
        return (int) (min + (Math.random() * range));
    }

    public void slidePiecesOutSide(final ResultCallback callback, boolean allLooseItems, boolean togglePanLeft) {
        AdPosition adPosition = (togglePanLeft) ? AdPosition.LEFT : AdPosition.RIGHT;
        slidePiecesOut(callback, allLooseItems, adPosition);
    }

    /**
     * Slides every unlocked piece not near its target toward a random point on the chosen edge
     * over 450 ms. After 300 ms, the loose pieces are removed and passed to the callback as an
     * ArrayList. If nothing moved, the callback gets false. Removal uses allLooseItems, so with
     * true it also takes near-target pieces that did not slide.
     */
    public void slidePiecesOut(final ResultCallback callback, final boolean allLooseItems, AdPosition slidePosition) {
        if (pieces != null && pieces.size() > 0) {
            boolean startedAnimation = false;

            for (int i = pieces.size() - 1; i >= 0; i--) {
                JigsawPiece p = (JigsawPiece) pieces.get(i);
                if (p.isLocked()) continue;

                if (!p.isNearTarget(1)) {
                    int randomX = 0, randomY = (int) Math.round(Math.random() * this.playAreaRect.height());

                    if (slidePosition == AdPosition.LEFT) {
                        randomX = 0;
                    } else {
                        randomX = this.playAreaRect.width();
                    }

                    if (slidePosition == AdPosition.BOTTOM) {
                        randomX = (int) Math.round(Math.random() * this.playAreaRect.width());
                        randomY = this.playAreaRect.height();
                    }

                    ((JigsawPiece) pieces.get(i)).animateAlpha(450, randomX, randomY, false);

                    startedAnimation = true;
                }
            }

            if (startedAnimation) {
                invalidate();
                this.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(takeLoosePieces(allLooseItems));
                    }
                }, 300);
            } else {
                callback.onResult(false);
            }
        } else {
            callback.onResult(false);
        }
    }

    /**
     * Same selection as getLoosePieces, but each chosen piece is also removed from the board.
     */
    private ArrayList takeLoosePieces(boolean allLooseItems) {
        ArrayList lastPieces = new ArrayList();

        if (pieces != null && pieces.size() > 0) {
            for (int i = pieces.size() - 1; i >= 0; i--) {
                JigsawPiece p = (JigsawPiece) pieces.get(i);

                if (!p.isLocked()) {
                    if (allLooseItems) {
                        lastPieces.add(0, (JigsawPiece) pieces.remove(i));
                    } else if (!p.isNearTarget(1)) {
                        lastPieces.add(0, (JigsawPiece) pieces.remove(i));
                    }
                }
            }

            if (lastPieces.size() > 0) invalidate();
        }

        return lastPieces;
    }

    /**
     * Auto-places an unlocked piece that is already on the board. It moves the piece to its origin
     * at once, then animates from the old position. When the animation ends,
     * PieceAnimationListener and PieceSettleTask run the join and answer the callback. A piece
     * that is not in the list, is locked, or has no bounding rect reports false.
     */
    public void placePieceCorrectly(JigsawPiece piece, final int duration, boolean revealPartialBoard, final ResultCallback callback) {
        if (pieces != null && piece != null) {
            AppUtils.logInfo( "PuzzleBoardView", "placePuzzlePieceInCorrectPlace");
            int newDuration = duration;
            Rect boundingRect;

            for (Object objPiece : pieces) {
                if (!((JigsawPiece)objPiece).equals(piece)) continue;

                if (!piece.isLocked()) {
                    boundingRect = piece.getBoundingRect();
                    if (boundingRect != null) {
                        // If the piece is off screen, the view zooms out and the animation gets
                        // 150 ms more.
                        if (revealPartialBoard && zoomLayout != null && !zoomLayout.isRectVisible(boundingRect)) {
                            zoomLayout.zoomOut(true);
                            newDuration += 150;
                        }

                        float startX = piece.getLeft();
                        float startY = piece.getTop();

                        // The rotation is reset before reading the origin, so the piece arrives
                        // home in its correct orientation.
                        piece.resetRotation();

                        int originX = piece.getOriginX();
                        int originY = piece.getOriginY();

                        piece.setLeft(originX);
                        piece.setTop(originY);
                        piece.drop(originX, originY);

                        int distanceX = Math.abs((int) startX - originX);
                        int distanceY = Math.abs((int) startY - originY);
                        int distance = (int) Math.sqrt((distanceX * distanceX) + (distanceY * distanceY));

                        // The duration scales with distance relative to a third of the target
                        // area's geometric mean side, using integer division, and is capped at
                        // twice the base and floored at the base. For example, a 900x400 target
                        // gives sqrt(360000)/3 = 200. A distance of 300 at a 400 ms base then
                        // gives 600 ms, under the 800 ms cap.
                        int totalDistance = (int) (Math.sqrt(this.targetAreaRect.width() * this.targetAreaRect.height()) / 3);

                        int scaledDuration = Math.round(distance * newDuration / totalDistance);
                        scaledDuration = Math.min(scaledDuration, newDuration * 2);
                        newDuration = Math.max(scaledDuration, newDuration);

                        piece.animateAlphaWithListener(newDuration, startX, startY, true, new PieceAnimationListener(this, piece, callback));
                        invalidate();
                    } else if (callback != null) {
                        callback.onResult(false);
                    }

                    return;
                }
                break;
            }

            if (callback != null) callback.onResult(false);
        } else if (callback != null) {
            callback.onResult(false);
        }
    }

    /**
     * A piece already on the board goes straight to placePieceCorrectly. A new piece starts at the
     * chosen edge, keeping its current top (or left, for BOTTOM) when that lies inside the play
     * area; otherwise it gets a random spot in the first quarter. It is then added on top and
     * auto-placed.
     */
    public void placeNewPieceCorrectly(JigsawPiece piece, AdPosition adPosition, int duration, final ResultCallback callback) {
        if (pieces != null && piece != null) {
            AppUtils.logInfo( "PuzzleBoardView", "placeNewPuzzlePieceInCorrectPlace");

            for (Object objPiece : pieces) {
                if (((JigsawPiece)objPiece).equals(piece)) {
                    placePieceCorrectly(piece, duration, true, callback);
                    return;
                }
            }

            int destX = (adPosition == AdPosition.LEFT) ? 0 : this.playAreaRect.width();
            int destY = (int) Math.round(Math.random() * this.playAreaRect.height() / 4);

            if (piece.getTop() > 0 && piece.getTop() < this.playAreaRect.height())
                destY = piece.getTop();

            if (adPosition == AdPosition.BOTTOM) {
                destX = (int) Math.round(Math.random() * this.playAreaRect.width() / 4);
                destY = this.playAreaRect.height();

                if (piece.getLeft() > 0 && piece.getLeft() < this.playAreaRect.width())
                    destX = piece.getLeft();
            }

            piece.setLeft(destX);
            piece.setTop(destY);
            piece.drop(destX, destY);
            pieces.add(piece);

            placePieceCorrectly(piece, duration, true, callback);

            return;
        } else if (callback != null) {
            callback.onResult(false);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent evt) {
        try {
            // Runs first so click and long-click detection see every event. The return value only
            // tells whether the board claims the gesture.
            super.onTouchEvent(evt);

            if (isReady()) {
                int action = evt.getAction();
                int actionIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                int pointerId = evt.getPointerId(actionIndex);

                switch (action & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_POINTER_DOWN:
                        AppUtils.logInfo( TAG, "ACTION_POINTER_DOWN");
                    case MotionEvent.ACTION_DOWN:
                        // A down during an ongoing gesture, such as a second finger, does not
                        // restart it.
                        if (downIndex == -1) {
                            float dragDeltaX = evt.getX(actionIndex) - touchDownX;
                            float dragDeltaY = evt.getY(actionIndex) - touchDownY;

                            // Quick second tap near the last one shows a hint
                            if (Math.max(Math.abs(dragDeltaX), Math.abs(dragDeltaY)) < touchSlop * 3 && (new Date().getTime()) - lastDownTime < 300) {
                                maybeShowHint();
                                return false;
                            }

                            touchDownX = evt.getX(actionIndex);
                            touchDownY = evt.getY(actionIndex);
                            dragMoved = false;
                            lastDownTime = new Date().getTime();
                            activePointerId = pointerId;
                            pressedIndex = findPieceAt((int) touchDownX, (int) touchDownY, -1, false);

                            // -2 is a near miss on a piece. No piece is pressed, and with
                            // zoom-aware touch the zoom layout stops scrolling.
                            if (pressedIndex == -2) {
                                pressedIndex = -1;
                                if (zoomAwareTouch && zoomLayout != null) zoomLayout.suspendScroll();
                            }

                            downIndex = pressedIndex;
                        }

                        if (pressedIndex > -1) {
                            return true;
                        }

                        if (action == MotionEvent.ACTION_DOWN) {
                            // Consume lost touches
                            int[] boardXY = new int[]{(int) touchDownX, (int) touchDownY};
                            // The visible window is the container's corner plus the view size
                            // divided by the scale factor, shrunk by 4 slops. A first down outside
                            // it, close to the edges, is claimed by the board.
                            Rect boardRect = new Rect(dragContainer.getLeftCorner(), dragContainer.getTopCorner(), dragContainer.getLeftCorner() + (int) (this.getWidth() / dragContainer.getScaleFactor()), dragContainer.getTopCorner() + (int) (this.getHeight() / dragContainer.getScaleFactor()));
                            boardRect.inset((int) (4 * touchSlop / dragContainer.getScaleFactor()), (int) (4 * touchSlop / dragContainer.getScaleFactor()));

                            if (!boardRect.contains(boardXY[0], boardXY[1])) {
                                AppUtils.logInfo(TAG, "ACTION_DOWN CONSUMED!");
                                return true;
                            }
                        }
                        return false;
                    case MotionEvent.ACTION_POINTER_UP:
                        AppUtils.logInfo( TAG, "ACTION_POINTER_UP");
                        // Only lifting the followed pointer ends the gesture; other pointers leave
                        // it running.
                        if (pointerId == activePointerId && pointerId != -1) {
                            activePointerId = -1;
                            downIndex = -1;
                        }
                        return false;
                    case MotionEvent.ACTION_UP:
                        downIndex = -1;
                        activePointerId = -1;
                        return false;
                    case MotionEvent.ACTION_MOVE:
                        // Only the first move past the slop on either axis matters. dragMoved then
                        // stays true, so a drag the container refuses is not retried until the
                        // next down.
                        if (activePointerId != -1 && !dragMoved) {
                            int idx = evt.findPointerIndex(activePointerId);
                            if (idx != -1) {
                                float dragDeltaX = evt.getX(idx) - touchDownX;
                                float dragDeltaY = evt.getY(idx) - touchDownY;

                                if (pressedIndex > -1 && pressedIndex < pieces.size()) {
                                    dragMoved |= Math.abs(dragDeltaX) > touchSlop;
                                    dragMoved |= Math.abs(dragDeltaY) > touchSlop;

                                    if (dragMoved) {
                                        JigsawPiece touchPiece = (JigsawPiece) pieces.get(pressedIndex);
                                        // The offsets are read before startDrag so the old anchor
                                        // can be restored if DragContainer refuses the drag.
                                        int dx = touchPiece.getDragOffsetX();
                                        int dy = touchPiece.getDragOffsetY();

                                        touchPiece.startDrag((int) touchDownX, (int) touchDownY);

                                        if (dragContainer.beginDrag(this, null, touchPiece, 0, "b", activePointerId)) {
                                            // The container now owns the piece, so it leaves the
                                            // board list until the drop adds it back.
                                            pieces.remove(pressedIndex);
                                            pressedIndex = -1;
                                            downIndex = -1;

                                            AppUtils.logDebug(TAG, "item drag start");
                                            invalidate();
                                            return true;
                                        } else {
                                            touchPiece.startDrag(touchPiece.getLeft() + dx, touchPiece.getTop() + dy);
                                        }
                                    }
                                }
                            }
                        }
                        return false;
                    case MotionEvent.ACTION_CANCEL:
                        AppUtils.logInfo( TAG, "ACTION_CANCEL");
                        downIndex = -1;
                        activePointerId = -1;
                        return false;
                }
            } else return false;
        } catch (Exception ex) {
            AppUtils.logException(ex);
        }

        return false;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Creates an empty list once the view has a size, which satisfies one of the conditions
        // isReady needs.
        if (pieces == null) pieces = new ArrayList();
    }

    @Override
    public boolean onLongClick(View view) {
        // Long-pressing where another unlocked piece lies under the pressed one moves that lower
        // piece to the top and makes it the pressed piece.
        if (pressedIndex > -1 && pieces != null) {
            int topPieceIndex = findPieceAt((int) touchDownX, (int) touchDownY, pressedIndex, false);

            if (topPieceIndex > -1) {
                AppUtils.logDebug(TAG, "onLongClick");
                pieces.add((JigsawPiece) pieces.remove(topPieceIndex));
                pressedIndex = pieces.size() - 1;

                playSound(0, "puzzle_piece_put");
                invalidate();

                return true;
            }
        }

        return false;
    }

    @Override
    public void onClick(View view) {
        // In rotating mode, a tap on an unlocked piece rotates it.
        if (pressedIndex > -1 && rotating && pieces != null && pressedIndex < pieces.size()) {
            JigsawPiece touchPiece = (JigsawPiece) pieces.get(pressedIndex);

            if (!touchPiece.isLocked()) {
                AppUtils.logDebug(TAG, "onClick");
                rotatePiece(touchPiece, true);
            }
        }
    }

    /**
     * Rotates clockwise and retries the join. Unlike a drop, a miss here gives no feedback and
     * does not count toward hints. The "no_sound" id is passed when no effect is wanted.
     */
    private void rotatePiece(JigsawPiece pieceToRotate, boolean playSoundEffect) {
        if (pieceToRotate != null && rotating && !pieceToRotate.isLocked()) {
            hasRotated = true;

            pieceToRotate.rotateClockwise();
            playSound(0, playSoundEffect ? "puzzle_piece_rotate" : "no_sound");

            JigsawPiece joinedPieces = joinWithNeighbours(pieceToRotate);

            if (joinedPieces != null) {
                acknowledgeCorrectPlacement(joinedPieces, pieceToRotate);

                if (!tryCompletePuzzle(pieceToRotate))
                    notifyPiecePlaced(pieceToRotate);
            }

            invalidate();
        }
    }

    public void prepareBoard() {
        invalidate();
    }

    // Holds off highlightLoosePieces for the given time, as a move does.
    public void pauseHighlights(int millis) {
        // Sets the time to now + millis - 2000, so the 2 s idle check passes only after millis ms.
        // For example, 5000 gives now + 3000.
        lastMoveTime = new Date().getTime() + millis - 2000;
    }

    public void setZoomLayout(ZoomLayout zoomLayout, boolean zoomAwareTouch) {
        this.zoomAwareTouch = zoomAwareTouch;
        this.zoomLayout = zoomLayout;
    }

    /**
     * Closes the current timing segment and sets the start to 0, so no time accumulates while
     * paused. It also stops any running random-move loop.
     */
    public void stopPlay() {
        stopBackgroundMusic(null);

        accumulatePlayTime();

        playSegmentStart = 0;
        stopRequested = true;
    }

    /**
     * Adds the time since the segment start and begins a new segment now. For example, a segment
     * begun 30 s ago adds 30000 ms.
     */
    private void accumulatePlayTime() {
        if (playSegmentStart > 0 && playSegmentStart < new Date().getTime()) {
            playDuration += new Date().getTime() - playSegmentStart;
            playSegmentStart = new Date().getTime();
        }
    }

    public long getGamePlayDuration() {
        accumulatePlayTime();

        return playDuration;
    }

    /**
     * The given list becomes the board list itself, so the caller and the board share it.
     */
    public void setItems(ArrayList<JigsawPiece> items) {
        this.pieces = items;
    }

    public void setOnPuzzleBoardSaveRequestListener(SaveRequestListener listener) {
        saveListener = listener;
    }

    public void setOnPuzzleBoardCompleteListener(PuzzleCompleteListener listener) {
        completeListener = listener;
    }

    public void setOnPiecePlacedListener(PiecePlacedListener listener) {
        pieceListener = listener;
    }

    /**
     * Does nothing while a player is held or when music is turned off in settings. With
     * allowAsyncMusic, which defaults to on, the player is prepared asynchronously and stored once
     * ready, so backgroundMusic stays null until then.
     */
    public void startBackgroundMusic() {
        try {
            if (backgroundMusic == null) {
                if (SettingManager.getInstance(this.getContext()).getBoolean("isInGameBackgroundMusicOn", true)) {
                    String bgMusicName = SettingManager.getInstance(this.getContext()).getString("board_background_music_path", "music_game_background_1");

                    if (!SettingManager.getInstance(this.getContext()).getBoolean("allowAsyncMusic", true)) {
                        backgroundMusic = SoundManager.getInstance(this.getContext())
                            .playMusic(bgMusicName, true);
                    } else {
                        SoundManager.getInstance(this.getContext())
                            .prepareMusic(bgMusicName, true, new MediaPlayer.OnPreparedListener() {
                                @Override
                                public void onPrepared(MediaPlayer mp) {
                                    backgroundMusic = mp;
                                }
                            });
                    }
                }
            }

            if (backgroundMusic == null) backgroundMusic = null;
        } catch (Exception ex) {
            AppUtils.logInfo(TAG, "turnBackgroundMusicOn Error");
            backgroundMusic = null;
        }
    }

    /**
     * Asks the listener only when isPuzzleCompletionCandidate holds. Callers send a plain
     * piece-placed notice when this returns false.
     */
    final boolean tryCompletePuzzle(JigsawPiece resultItem) {
        if (completeListener != null && this.isPuzzleCompletionCandidate()) {
            return completeListener.onCompletionCheck(resultItem);
        }

        return false;
    }

    final void notifyPiecePlaced(JigsawPiece resultItem) {
        if (pieceListener != null) {
            pieceListener.onPiecePlaced(resultItem);
        }
    }

    /**
     * Called from requestSaveEvery when the move count reaches the interval.
     */
    public interface SaveRequestListener {
        void onSaveRequested();
    }

    public interface PiecePlacedListener {
        void onPiecePlaced(JigsawPiece resultItem);
    }

    /**
     * Returning true means completion was handled, and callers then skip the piece-placed notice.
     */
    public interface PuzzleCompleteListener {
        boolean onCompletionCheck(JigsawPiece resultItem);
    }

    /**
     * onPieceStuck returning true resets the miss streak and starts the 10 s hint pause.
     * onRotationsReached gets the rotated-miss count when the one-time rotation hint fires.
     */
    public interface BoardListener {
        boolean onPieceStuck(JigsawPiece stuckItem, int incorrectCount, int correctCount, boolean isRotating);
        void onRotationsReached(int rotationCount);
    }
}
