/*
 * Models one jigsaw puzzle piece: its bitmap, current board position, solved (origin) rectangle,
 * rotation, lock state and "|"-separated id string, and it does hit-testing, snapping, neighbour
 * matching and drawing for that piece. Every position passes through left/top, which getBounds
 * clamps to the board and copies into one reused Rect each time it is called. Drawing depends on
 * animation state: a running fade-in goes to drawGlow, a fade-out or alpha animation draws a
 * tinted bitmap, and otherwise drawPiece draws a drop shadow and then the bitmap. One of the
 * fade-in starters must run first, because it sets overlapRect and the glow, hint and dropping
 * flags that drawGlow reads.
 */
package puzzle.piece;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Build;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;

import anim.PieceInterpolator;
import app.config.AppUtils;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.AdPosition;

/**
 * Pieces are equal when their ids strings match, ignoring case, so a piece can be found in
 * collections by id alone.
 */
public class JigsawPiece {
    /**
     * One or more ids joined by "|"; parseIds reads them as integers, while matchesIds and equals
     * compare them as text.
     */
    private String ids;
    private Bitmap bitmap;
    /**
     * Alpha-only copy of bitmap, created on first use in drawPiece or drawGlow and discarded by
     * rotate, so it is rebuilt from the rotated bitmap.
     */
    private Bitmap shadowBitmap;
    /**
     * Current top-left on the board; getBounds pulls these back inside the board whenever it runs.
     */
    private int left;
    private int top;
    /**
     * rotate keeps this at 0, 90, 180 or 270 by wrapping at 360; setRotation writes it without
     * checks.
     */
    private int rotation;
    /**
     * Stays -1 until setGroup assigns a group.
     */
    private int group;
    private boolean locked;
    private boolean edge;
    /**
     * Limits used by getBounds for clamping; a value of zero or less turns off the right or bottom
     * clamp on that axis.
     */
    private int boardWidth;
    private int boardHeight;
    /**
     * Drawn size of the piece, which can differ from the bitmap's pixel size; isOpaqueAt scales
     * between the two.
     */
    private int pieceWidth;
    private int pieceHeight;
    /**
     * These defaults are overwritten from dimension resources by initialize or initWithSize.
     */
    private int overlapThreshold = 20;
    private int touchThreshold = 20;
    private int snapThreshold = 150;
    private int dragShadowThickness = 8;
    private int shadowThickness = 2;
    private int minTouchSize = 150;

    /**
     * Created on first draw and shared by the shadow, fade and glow paths, so each path sets its
     * own colour and shader before use.
     */
    private Paint shadowPaint = null;
    private Paint bitmapPaint = null;
    /**
     * Optional snap target; getSnapRect prefers it over originRect, and rotate turns it together
     * with the origin.
     */
    private Rect targetRect = null;
    /**
     * Reused by every getBounds call, so a Rect a caller got earlier changes when bounds are
     * computed again.
     */
    private Rect bounds;
    /**
     * The piece's solved position on the board; neighbour checks and alignWith measure
     * displacement from it.
     */
    private Rect originRect;
    /**
     * Ids that another piece's sharesIdWith accepts as shared with this piece.
     */
    private ArrayList idList;
    /**
     * Distance from the piece's top-left to the grab point, set by startDrag or setDragAnchor and
     * used by drop.
     */
    private int dragOffsetX = 0;
    private int dragOffsetY = 0;
    /**
     * These three flags choose the drawGlow branch; each fade-in starter sets all three.
     */
    private boolean glow = false;
    private boolean hint = false;
    private boolean dropping = false;
    private Bitmap highlightBitmap = null;
    /**
     * Each entry is a float[3] of x divisor, y divisor and rotation per unit of progress, filled
     * by generateRays and read by drawRays.
     */
    private ArrayList glowRays = new ArrayList();

    /**
     * Starts equal to the origin rect; expandBoundsTo can replace it, and snapToBounds and
     * isNearTarget use it as the home area.
     */
    private Rect boundingRect;
    /**
     * Overlap between this piece and another one, recorded when a fade-in starts; the glow and
     * rays are centred on it.
     */
    private Rect overlapRect = new Rect();

    /**
     * Start point of the movement during an alpha animation; -1 means the piece does not move, and
     * isAlphaAnimating resets both to -1 once no animation runs.
     */
    private float fadeFromX = -1;
    private float fadeFromY = -1;

    private int inventoryIndex = -1;
    private int screenX = -1;
    private int screenY = -1;

    /**
     * Takes the piece size from the bitmap and places both originRect and boundingRect at
     * originX/originY with that size. Dimension resources are rounded to the nearest pixel by
     * adding 0.5 before truncating; minTouchSize is only truncated.
     */
    private void initialize(Context context, String ids, Bitmap bitmap, int left, int top, int originX, int originY) {
        this.bitmap = bitmap;
        this.ids = ids;
        this.left = left;
        this.top = top;
        this.group = -1;
        this.pieceWidth = bitmap.getWidth();
        this.pieceHeight = bitmap.getHeight();
        this.locked = false;
        this.edge = false;
        this.originRect = new Rect();
        this.originRect.left = originX;
        this.originRect.top = originY;
        this.originRect.right = originX + this.pieceWidth;
        this.originRect.bottom = originY + this.pieceHeight;
        this.boundingRect = new Rect();
        this.boundingRect.left = originX;
        this.boundingRect.top = originY;
        this.boundingRect.right = originX + pieceWidth;
        this.boundingRect.bottom = originY + pieceHeight;
        this.overlapThreshold = (int) (context.getResources().getDimension(R.dimen.puzzle_piece_overlap_pixel_threshold) + 0.5);
        this.touchThreshold = (int) (context.getResources().getDimension(R.dimen.puzzle_piece_touch_pixel_threshold) + 0.5);
        this.snapThreshold = (int) (context.getResources().getDimension(R.dimen.puzzle_piece_snap_to_place_threshold) + 0.5);
        this.dragShadowThickness = (int) (context.getResources().getDimension(R.dimen.puzzle_piece_drop_shadow_drag_thickness) + 0.5);
        this.shadowThickness = (int) (context.getResources().getDimension(R.dimen.puzzle_piece_drop_shadow_thickness) + 0.5);
        this.minTouchSize = (int) (context.getResources().getDimension(R.dimen.puzzle_piece_smallest_touchable_size));
        // Caps snapping at half the larger side: a 120x80 piece allows at most 60, even if the
        // resource gives 150.
        if (this.snapThreshold > Math.max(pieceWidth, pieceHeight) / 2)
            this.snapThreshold = Math.max(pieceWidth, pieceHeight) / 2;
    }

    /**
     * Same setup as initialize, except the size comes from the arguments, so the bitmap is scaled
     * to pieceWidth x pieceHeight when drawn.
     */
    private void initWithSize(Context context, String ids, Bitmap bitmap, int left, int top, int originX, int originY, int pieceWidth, int pieceHeight) {
        this.bitmap = bitmap;
        this.ids = ids;
        this.left = left;
        this.top = top;
        this.group = -1;
        this.pieceWidth = pieceWidth;
        this.pieceHeight = pieceHeight;
        this.locked = false;
        this.edge = false;
        this.originRect = new Rect();
        this.originRect.left = originX;
        this.originRect.top = originY;
        this.originRect.right = originX + this.pieceWidth;
        this.originRect.bottom = originY + this.pieceHeight;
        this.boundingRect = new Rect();
        this.boundingRect.left = originX;
        this.boundingRect.top = originY;
        this.boundingRect.right = originX + this.pieceWidth;
        this.boundingRect.bottom = originY + this.pieceHeight;
        this.overlapThreshold = (int) (context.getResources().getDimension(R.dimen.puzzle_piece_overlap_pixel_threshold) + 0.5);
        this.touchThreshold = (int) (context.getResources().getDimension(R.dimen.puzzle_piece_touch_pixel_threshold) + 0.5);
        this.snapThreshold = (int) (context.getResources().getDimension(R.dimen.puzzle_piece_snap_to_place_threshold) + 0.5);
        this.dragShadowThickness = (int) (context.getResources().getDimension(R.dimen.puzzle_piece_drop_shadow_drag_thickness) + 0.5);
        this.shadowThickness = (int) (context.getResources().getDimension(R.dimen.puzzle_piece_drop_shadow_thickness) + 0.5);
        this.minTouchSize = (int) (context.getResources().getDimension(R.dimen.puzzle_piece_smallest_touchable_size));
        if (this.snapThreshold > Math.max(this.pieceWidth, this.pieceHeight) / 2)
            this.snapThreshold = Math.max(this.pieceWidth, this.pieceHeight) / 2;
    }

    /**
     * The current position and the origin both start at x+left, y+top, so the piece begins in its
     * solved place. Any angle is then applied by rotate, which also turns the origin; rotate
     * ignores angles other than 90, 180 and 270.
     */
    public JigsawPiece(Context context, String ids, boolean edge, int boardWidth, int boardHeight, Bitmap bitmap, int x, int y, int left, int top, int angle, ArrayList idList) {
        this.boardWidth = boardWidth;
        this.boardHeight = boardHeight;
        this.idList = idList;
        this.initialize(context, ids, bitmap, x + left, y + top, x + left, y + top);
        setEdge(edge);
        if (angle != 0)
            this.rotate(angle);
    }

    /**
     * Like the first constructor, but with an explicit drawn size and an optional target rect used
     * for snapping.
     */
    public JigsawPiece(Context context, String ids, boolean edge, int boardWidth, int boardHeight, Bitmap bitmap, int x, int y, int left, int top, int angle, ArrayList idList, int pieceWidth, int pieceHeight, Rect targetRect) {
        this.boardWidth = boardWidth;
        this.boardHeight = boardHeight;
        this.idList = idList;
        this.pieceWidth = pieceWidth;
        this.pieceHeight = pieceHeight;
        this.targetRect = targetRect;
        this.initWithSize(context, ids, bitmap, x + left, y + top, x + left, y + top, pieceWidth, pieceHeight);
        setEdge(edge);
        if (angle != 0)
            this.rotate(angle);
    }

    /**
     * Keeps the current position separate from the origin, and sets no edge flag and no rotation.
     */
    public JigsawPiece(Context context, String ids, int boardWidth, int boardHeight, Bitmap bitmap, int left, int top, int originX, int originY, int pieceWidth, int pieceHeight, Rect targetRect, ArrayList idList) {
        this.boardWidth = boardWidth;
        this.boardHeight = boardHeight;
        this.idList = idList;
        this.pieceWidth = pieceWidth;
        this.pieceHeight = pieceHeight;
        this.targetRect = targetRect;
        this.initWithSize(context, ids, bitmap, left, top, originX, originY, pieceWidth, pieceHeight);
    }

    /**
     * x and y are in drawn-piece coordinates and are scaled into bitmap pixels before sampling.
     * For example, a 200-pixel-wide bitmap drawn 100 wide gives sX = 2, so x = 30 reads pixel 60.
     * Points outside the bitmap return false instead of reaching getPixel.
     */
    private boolean isOpaqueAt(int x, int y) {
        float sX = ((float) this.getBitmap().getWidth()) / this.pieceWidth;
        float sY = ((float) this.getBitmap().getHeight()) / this.pieceHeight;
        x = Math.round(sX * x);
        y = Math.round(sY * y);
        return x > -1
                && x < this.getBitmap().getWidth()
                && y > -1
                && y < this.getBitmap().getHeight()
                && (Color.alpha(this.getBitmap().getPixel(x, y)) > 0);
    }

    /**
     * Returns true when the touch lands on an opaque pixel or near one. The bounds are first
     * enlarged so the shrunk size reaches at least minTouchSize, then grown by offset/2 on each
     * side. After that, nine points around the touch are sampled, each offset away.
     */
    private boolean hitTest(int x, int y, int offset, float shrink) {
        if (this.getBitmap() == null || this.getBitmap().isRecycled()) return false;
        Rect bounds = this.getBounds();
        Rect testRect = new Rect(bounds.left, bounds.top, bounds.right, bounds.bottom);
        // Example: a 100-wide piece, shrink 1 and minTouchSize 150 give ww = -50, so each side
        // moves out by 25 and the test rect becomes 150 wide.
        if (testRect.width() * shrink < minTouchSize || testRect.height() * shrink < minTouchSize) {
            int ww = (int) (testRect.width() * shrink) - minTouchSize;
            int hh = (int) (testRect.height() * shrink) - minTouchSize;
            // A side that already reaches the minimum gets zero here, so only the short axis
            // grows.
            if (ww > 0) ww = 0;
            if (hh > 0) hh = 0;
            testRect.inset(ww / 2, hh / 2);
        }
        // A negative inset grows the rect, so a touch up to offset/2 outside the bounds is still
        // tested.
        int inset = -offset / 2;
        testRect.inset(inset, inset);
        if (!testRect.contains(x, y)) return false;
        // Converts to piece-local coordinates, which isOpaqueAt expects.
        x -= this.left;
        y -= this.top;
        // sample the touch point and its eight neighbours at the given offset
        boolean test0 = this.isOpaqueAt(x, y);
        // Each test is ORed with the one before, so sampling stops at the first opaque point
        // found.
        boolean testA = test0 || this.isOpaqueAt(x + offset, y);
        boolean testB = testA || this.isOpaqueAt(x, y + offset);
        boolean testC = testB || this.isOpaqueAt(x - offset, y);
        boolean testD = testC || this.isOpaqueAt(x, y - offset);
        boolean testE = testD || this.isOpaqueAt(x - offset, y - offset);
        boolean testF = testE || this.isOpaqueAt(x + offset, y - offset);
        boolean testG = testF || this.isOpaqueAt(x - offset, y + offset);
        return testG || this.isOpaqueAt(x + offset, y + offset);
    }

    private Transformation fadeInTransform;
    private AlphaAnimation fadeInAnim;
    private Transformation fadeOutTransform;
    private AlphaAnimation fadeOutAnim;
    private Transformation alphaTransform;
    private AlphaAnimation alphaAnim;

    private boolean isFallbackDrawing() {
        return false;
    }

    /**
     * While a fade-in runs, its progress is scaled to 0..100 and passed to drawGlow. Otherwise the
     * piece is drawn with its normal thin shadow. Any drawing exception is logged and not
     * rethrown, so one bad frame does not stop the caller.
     */
    public void draw(Canvas canvas, int x, int y) {
        try {
            if (this.getBitmap() != null && !this.getBitmap().isRecycled()) {
                if (this.isFadingIn()) {
                    fadeInAnim.getTransformation(System.currentTimeMillis(), fadeInTransform);
                    int alpha = (int) (fadeInTransform.getAlpha() * 100);
                    this.drawGlow(canvas, x, y, alpha);
                } else {
                    this.drawPiece(canvas, x, y, this.shadowThickness, Color.argb(55, 0, 0, 0));
                }
            }
        } catch (Exception ex) {
            AppUtils.logException(ex);
        }
    }

    /**
     * Draws the piece with the thicker, lighter drag shadow, for a piece that is lifted.
     */
    public void drawShadow(Canvas canvas, int x, int y) {
        try {
            this.drawPiece(canvas, x, y, this.dragShadowThickness, Color.argb(45, 0, 0, 0));
        } catch (Exception ex) {
            AppUtils.logException(ex);
        }
    }

    /**
     * Draws the fade or alpha-animation frame if one is running; otherwise draws the offset shadow
     * first and the full bitmap on top.
     */
    private void drawPiece(Canvas canvas, int x, int y, int shadowThickness, int shadowColor) {
        if (this.getBitmap() == null || this.getBitmap().isRecycled()) return;

        if (shadowPaint == null) {
            shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            shadowPaint.setDither(true);
        }
        if (shadowBitmap == null)
            shadowBitmap = this.getBitmap().extractAlpha();

        shadowPaint.setColor(shadowColor);
        // drawGlow can leave a gradient on the shared shadowPaint, so it is cleared before the
        // plain shadow colour is used.
        shadowPaint.setShader(null);

        // Here the piece bitmap itself is drawn with shadowPaint. For a full-colour bitmap only
        // the paint's alpha matters, so these branches change the piece's opacity, not its colour.
        if (this.isFadingOut() || this.isAlphaAnimating()) {
            int alpha;
            if (this.isFadingOut()) {
                fadeOutAnim.getTransformation(System.currentTimeMillis(), fadeOutTransform);
                // Fold around the midpoint: transform alpha 1 to 0 becomes 200 to 0, then |x-100|
                // gives 100, 0, 100, and scaling by 2.55 gives 255, 0, 255. For example, 0.75
                // gives 150, then 50, then 127, so the piece dims and then recovers.
                alpha = (int) (fadeOutTransform.getAlpha() * 200);
                alpha = (alpha > 100) ? (alpha - 100) : (100 - alpha);
                alpha *= 2.55d;
            } else if (this.isAlphaAnimating()) {
                alphaAnim.getTransformation(System.currentTimeMillis(), alphaTransform);
                alpha = (int) (alphaTransform.getAlpha() * 255);


                if (fadeFromX != -1 && fadeFromY != -1) {
                    float per = alphaTransform.getAlpha() * 100;
                    // Moves linearly from the fade start point toward the draw position as per
                    // goes from 0 to 100. Example: fadeFromX 500, x 100 and per 25 give 500 - 4*25
                    // = 400. For a fade-out per runs from 100 to 0, so the movement runs in
                    // reverse.
                    x = (int) (fadeFromX - ((fadeFromX - x) / 100 * per));
                    y = (int) (fadeFromY - ((fadeFromY - y) / 100 * per));
                }

            } else {
                alpha = 255;
            }

            // Clamped so the piece never fully vanishes or turns fully opaque during these
            // animations.
            if (alpha < 75) alpha = 75;
            if (alpha > 225) alpha = 225;
            shadowPaint.setColor(Color.argb(alpha, 0, 0, 0));

            Rect origin = new Rect(0, 0, this.getBitmap().getWidth(), this.getBitmap().getHeight());
            Rect moved = new Rect(x, y, x + pieceWidth, y + pieceHeight);
            canvas.drawBitmap(this.getBitmap(), origin, moved, shadowPaint);
        } else {
            if (getShadowBitmap() != null && !getShadowBitmap().isRecycled()) {
                if (!this.isFallbackDrawing()) {
                    Rect origin = new Rect(0, 0, this.getShadowBitmap().getWidth(), this.getShadowBitmap().getHeight());
                    // The shadow is shifted right by the thickness and down by two thirds of it;
                    // thickness 8 gives 8 right and 5 down, because 16/3 truncates.
                    Rect moved = new Rect(x + shadowThickness, y + (shadowThickness * 2 / 3), x + pieceWidth + shadowThickness, y + pieceHeight + (shadowThickness * 2 / 3));
                    canvas.drawBitmap(this.getShadowBitmap(), origin, moved, shadowPaint);
                } else {
                    Rect origin = new Rect(0, 0, this.getBitmap().getWidth(), this.getBitmap().getHeight());
                    Rect moved = new Rect(x + shadowThickness, y + shadowThickness, x + pieceWidth, y + pieceHeight);
                    canvas.drawBitmap(this.getBitmap(), origin, moved, shadowPaint);
                }
            }
            Rect origin = new Rect(0, 0, this.getBitmap().getWidth(), this.getBitmap().getHeight());
            Rect moved = new Rect(x, y, x + pieceWidth, y + pieceHeight);
            if (bitmapPaint == null) {
                bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
                bitmapPaint.setDither(true);
            }
            // Drawn after the shadow so the piece covers it.
            canvas.drawBitmap(this.getBitmap(), origin, moved, bitmapPaint);
        }
    }

    /**
     * alpha is fade-in progress from 0 to 100. The piece is drawn first, then a gradient is
     * painted through the alpha-only shadow bitmap, so only the piece's opaque pixels glow, and
     * rays may follow. glowR..glowRt are overlapRect moved into piece-local coordinates.
     */
    private void drawGlow(Canvas canvas, int x, int y, int alpha) {
        if (this.getBitmap() == null || this.getBitmap().isRecycled()) return;

        int glowR = (overlapRect.left - this.left);
        int glowT = (overlapRect.top - this.top);
        int glowB = glowT + overlapRect.height();
        int glowRt = glowR + overlapRect.width();

        int glowRed = 255;
        int glowGreen = 255;
        int glowBlue = 255;
        // The glow weakens as the fade goes on: 220 at progress 0 and 70 at progress 100.
        int glowAlpha = 220 - (int) ((alpha) * 1.5d);

        // Drop mode slides the piece down from half a touch threshold above its top. Example: top
        // 300 and threshold 20 give originY 290, so at progress 50 with y 300 it is drawn at 295.
        if (this.dropping) {
            glowRed = 249;
            glowGreen = 244;
            glowBlue = 193;
            float originY = this.getTop() - (this.touchThreshold / 2);
            glowAlpha = 175 - (int) ((alpha) * 1.5d);
            float per = alpha;
            y = (int) (originY - ((originY - y) / 100 * per));
        }
        if (bitmapPaint == null) {
            bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            bitmapPaint.setDither(true);
        }
        Rect origin = new Rect(0, 0, this.getBitmap().getWidth(), this.getBitmap().getHeight());
        Rect moved = new Rect(x, y, x + pieceWidth, y + pieceHeight);
        canvas.drawBitmap(this.getBitmap(), origin, moved, bitmapPaint);

        if (glowAlpha > 0) {
            if (shadowPaint == null) {
                shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
                shadowPaint.setDither(true);
            }
            if (shadowBitmap == null)
                shadowBitmap = this.getBitmap().extractAlpha();

            shadowPaint.setColor(Color.WHITE);
            Shader radialGradient = null;

            int rCenter = overlapRect.centerX();
            int tCenter = overlapRect.centerY();
            // On releases before Android P the gradient centre uses the piece-local overlap; from
            // P on it uses board coordinates.
            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                rCenter = (glowR + glowRt) / 2;
                tCenter = (glowT + glowB) / 2;
            }
            // With no overlap or no shadow bitmap, the piece has been drawn but gets no glow.
            if (overlapRect.height() <= 0 || getShadowBitmap() == null || getShadowBitmap().isRecycled())
                return;

            if (!this.isFallbackDrawing()) {
                // Pulse mode has three stages. Up to progress 35 a radial ring grows; from 36 to
                // 45 no shader is set; above 45 a diagonal linear band sweeps across. Example
                // above 45: progress 60 gives glowSpread 20; a 90-wide piece gives rayWidth 60,
                // range 360 and pos 72-30 = 42, which is at most 150, so the band runs from x 12
                // to 72.
                if (glow && hint) {
                    int glowSpread;

                    if (alpha > 35) {
                        if (alpha > 45) {
                            glowSpread = ((alpha - 45) * 135) / 100;
                            int rayWidth = ((pieceWidth * 2) / 3);
                            int range = pieceWidth * 4;
                            int pos = (range * glowSpread / 100);
                            pos = pos - (rayWidth / 2);
                            int startX = pos;
                            int endX = startX;
                            if (startX <= pieceWidth + rayWidth) {
                                startX -= (rayWidth / 2);
                                endX += (rayWidth / 2);
                                int startY = 0;
                                int endY = rayWidth / 4;
                                float[] gradStops = new float[]{0f, 0.5f, 1f};
                                int[] gradColors = new int[]{android.graphics.Color.argb(40 - (int) (0.1f * glowSpread), 249, 244, 229), android.graphics.Color.argb(140 - (int) (0.1f * glowSpread), 249, 244, 229), android.graphics.Color.TRANSPARENT};
                                Shader lineGradient = new LinearGradient(startX, startY, endX, endY, gradColors, gradStops, Shader.TileMode.CLAMP);
                                radialGradient = lineGradient;
                            }
                        }
                        // drawRays only draws when alpha is above 0, so setting it to 0 here stops
                        // rays during the sweep stage.
                        alpha = 0;
                    } else {
                        // Example: progress 20 gives glowSpread 50, and the ray alpha becomes
                        // max(50, 20) * 1.8 = 90.
                        glowSpread = (alpha * 5) / 2;
                        int minR = Math.min(overlapRect.height(), overlapRect.width());
                        int maxR = Math.max(pieceHeight, pieceWidth);
                        int radius = (maxR * glowSpread / 100) + (minR / 5);
                        float[] gradStops = new float[]{0f, 0.6f, 1f};
                        int[] gradColors = new int[]{android.graphics.Color.TRANSPARENT, android.graphics.Color.TRANSPARENT, android.graphics.Color.argb(120 - (int) (1f * glowSpread), 249, 244, 229)};
                        radialGradient = new RadialGradient(rCenter, tCenter, radius, gradColors, gradStops, Shader.TileMode.CLAMP);
                        alpha = (int) (Math.max(glowSpread, 20) * 1.8d);
                        // Values from 110 to 120 are mirrored downward (115 becomes 105), and
                        // anything above 120 hides the rays.
                        if (alpha >= 110 && alpha <= 120) alpha = 220 - alpha;
                        else alpha = (alpha > 120) ? 0 : alpha;
                    }
                } else if (glow) {
                    // The band sweeps across four piece widths and reflects back once past
                    // pieceWidth + rayWidth. With pieceWidth 90 and rayWidth 60: progress 50 gives
                    // startX 150, which is not reflected; progress 60 gives 186, which becomes 90
                    // - 96 + 120 = 114.
                    int pos = pieceWidth * 4 * alpha / 100;
                    int rayWidth = ((pieceWidth * 2) / 3);
                    int startX = pos - (rayWidth / 2);
                    if (startX > pieceWidth + rayWidth)
                        startX = (pieceWidth - (startX - pieceWidth)) + (rayWidth * 2);

                    int endX = startX;
                    startX -= (rayWidth / 2);
                    endX += (rayWidth / 2);
                    int startY = 0;
                    int endY = rayWidth / 4;
                    float[] gradStops = new float[]{0f, 0.5f, 1f};
                    int[] gradColors = new int[]{android.graphics.Color.argb(40 - (int) (0.1f * alpha), 249, 244, 239), android.graphics.Color.argb(140 - (int) (0.1f * alpha), 249, 244, 239), android.graphics.Color.TRANSPARENT};
                    Shader lineGradient = new LinearGradient(startX, startY, endX, endY, gradColors, gradStops, Shader.TileMode.CLAMP);
                    radialGradient = lineGradient;
                } else {
                    // Hint-only mode draws an expanding ring. The ray alpha is scaled by 1.15,
                    // mirrored between 100 and 110, and set to 0 above 110.
                    if (hint) {
                        int minR = Math.min(overlapRect.height(), overlapRect.width());
                        int maxR = Math.max(pieceHeight, pieceWidth);
                        int radius = (maxR * alpha / 100) + (minR / 2);
                        float[] gradStops = new float[]{0f, 0.6f, 1f};
                        int[] gradColors = new int[]{android.graphics.Color.TRANSPARENT, android.graphics.Color.TRANSPARENT, android.graphics.Color.argb(120 - (int) (1f * alpha), glowRed, glowGreen, glowBlue)};
                        radialGradient = new RadialGradient(rCenter, tCenter, radius, gradColors, gradStops, Shader.TileMode.CLAMP);

                        alpha = (int) (alpha * 1.15d);
                        if (alpha >= 100 && alpha <= 110) {
                            alpha = 200 - alpha;
                        } else {
                            alpha = (alpha > 110) ? 0 : alpha;
                        }
                    } else {
                        // Default highlight or drop glow: the radius starts at half the overlap
                        // height and grows with progress, capped at the full height. Height 80 at
                        // progress 25 gives 40 + 20 = 60.
                        radialGradient = new RadialGradient(rCenter, tCenter, Math.min((overlapRect.height() / 2) + (alpha * overlapRect.height() / 100), overlapRect.height()),
                                Color.argb(glowAlpha, glowRed, glowGreen, glowBlue), Color.TRANSPARENT, Shader.TileMode.CLAMP);
                    }
                }
            } else {
                // Fallback draws three concentric translucent circles instead of a shader and
                // returns without drawing rays.
                shadowPaint.setColor(Color.argb(glowAlpha / 4, glowRed, glowGreen, glowBlue - 10));
                canvas.drawCircle(overlapRect.centerX(), overlapRect.centerY(), overlapRect.height() / 6, shadowPaint);
                shadowPaint.setColor(Color.argb(glowAlpha / 5, glowRed, glowGreen, glowBlue - 5));
                canvas.drawCircle(overlapRect.centerX(), overlapRect.centerY(), overlapRect.height() / 3, shadowPaint);
                shadowPaint.setColor(Color.argb(glowAlpha / 8, glowRed, glowGreen, glowBlue));
                canvas.drawCircle(overlapRect.centerX(), overlapRect.centerY(), overlapRect.height() / 2, shadowPaint);
                return;
            }
            // When a mode leaves no gradient (such as the pulse gap between 36 and 45), neither
            // the glow nor the rays are drawn this frame.
            if (radialGradient != null) {
                shadowPaint.setShader(radialGradient);
                origin = new Rect(0, 0, this.getShadowBitmap().getWidth(), this.getShadowBitmap().getHeight());
                moved = new Rect(x, y, x + pieceWidth, y + pieceHeight);
                canvas.drawBitmap(this.getShadowBitmap(), origin, moved, shadowPaint);
                drawRays(canvas, alpha);
            }
        }
    }

    /**
     * Maps the ray bitmap into a square around (px, py) whose half-size is minTouchSize/3, or 2/3
     * in hint mode. The square is scaled by width and rotated about that centre, then moved by
     * dx/dy. The canvas matrix is replaced for the draw and set back to identity afterwards.
     */
    private void drawRay(Canvas canvas, Bitmap bitmap, int px, int py, float width, float rotation, int dx, int dy, Paint shadowPaint) {
        try {
            int touchThreshold = this.minTouchSize / 3;
            if (this.hint) touchThreshold = (this.minTouchSize * 2) / 3;

            Rect origin = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            Rect moved = new Rect(px - touchThreshold, py - touchThreshold, px + touchThreshold, py + touchThreshold);

            Matrix matrix = new Matrix();
            matrix.postScale(width, width, px, py);
            matrix.postRotate(rotation, px, py);
            canvas.setMatrix(matrix);
            if (dx != 0 || dy != 0)
                moved.offset(dx, dy);
            canvas.drawBitmap(bitmap, origin, moved, shadowPaint);

            canvas.setMatrix(null);
        } catch (Exception ex) {
            AppUtils.logException(ex);
        }
    }

    /**
     * Draws three rays in hint mode and four otherwise, which matches how many entries
     * generateRays adds for each mode. Each ray's scale, spin and drift depend on progress, with
     * all rays centred on overlapRect.
     */
    private void drawRays(Canvas canvas, int alpha) {
        try {
            if (highlightBitmap != null && glowRays.size() > 0 && overlapRect != null && alpha > 0) {
                int glowAlpha = 255;
                if (alpha <= 35) {
                    // Early in the animation the rays fade in: progress 20 gives 225, and from
                    // about 35 on they are near full strength.
                    glowAlpha = Math.min(185 + (alpha * 2), 255);
                }

                shadowPaint.setColor(android.graphics.Color.argb(glowAlpha, 255, 255, 255));
                int touchThreshold = this.minTouchSize;
                // Ray drift is limited by the smaller of minTouchSize and the overlap's shorter
                // side, then halved.
                touchThreshold = Math.min(touchThreshold, Math.min(overlapRect.width(), overlapRect.height()));
                touchThreshold /= 2;

                // how far the rays drift from the centre as the animation progresses
                float rayOffset = touchThreshold * ((float) alpha) / 100;
                // Larger overlaps get bigger rays through scaleBoost, chosen from the overlap's
                // longer side relative to minTouchSize.
                int piece = Math.max(overlapRect.width(), overlapRect.height());
                float scaleBoost = 1.4f;
                if (piece >= minTouchSize * 2) {
                    scaleBoost = 1.4f;
                } else if (piece >= minTouchSize) {
                    scaleBoost = 1f;
                } else if (piece >= (minTouchSize)) {
                    scaleBoost = 0.95f;
                } else if (piece >= (minTouchSize * 0.8)) {
                    scaleBoost = 0.9f;
                } else {
                    scaleBoost = 0.85f;
                }

                // Scale never falls below the value at progress 45. Example: progress 90 with
                // boost 1 gives 90/90 = 1.0 for this ray; the next rays divide by 100, 105 and 95,
                // so they differ slightly in size.
                float scale = Math.max(alpha, 45);
                scale *= scaleBoost;
                scale = scale / 90;
                // Rotation is the ray's factor times progress, so the ray spins as the fade goes
                // on. Each offset is the drift divided by the ray's divisor, and the divisor's
                // sign sets the direction: drift 37.5 with divisor -2 gives -18.
                float rotation = ((float[]) glowRays.get(0))[2] * alpha;
                int offsetX = (int) (rayOffset / ((float[]) glowRays.get(0))[0]);
                int offsetY = (int) (rayOffset / ((float[]) glowRays.get(0))[1]);
                drawRay(canvas, highlightBitmap, overlapRect.centerX(), overlapRect.centerY(), scale, rotation, offsetX, offsetY, shadowPaint);

                scale = Math.max(alpha, 45);
                scale *= scaleBoost;
                scale = scale / 100;
                rotation = ((float[]) glowRays.get(1))[2] * alpha;
                offsetX = (int) (rayOffset / ((float[]) glowRays.get(1))[0]);
                offsetY = (int) (rayOffset / ((float[]) glowRays.get(1))[1]);
                drawRay(canvas, highlightBitmap, overlapRect.centerX(), overlapRect.centerY(), scale, rotation, offsetX, offsetY, shadowPaint);

                scale = Math.max(alpha, 45);
                scale *= scaleBoost;
                scale = scale / 105;
                rotation = ((float[]) glowRays.get(2))[2] * alpha;
                offsetX = (int) (rayOffset / ((float[]) glowRays.get(2))[0]);
                offsetY = (int) (rayOffset / ((float[]) glowRays.get(2))[1]);
                drawRay(canvas, highlightBitmap, overlapRect.centerX(), overlapRect.centerY(), scale, rotation, offsetX, offsetY, shadowPaint);

                if (!hint) {
                    scale = Math.max(alpha, 45);
                    scale *= scaleBoost;
                    scale = scale / 95;
                    rotation = ((float[]) glowRays.get(3))[2] * alpha;
                    offsetX = (int) (rayOffset / ((float[]) glowRays.get(3))[0]);
                    offsetY = (int) (rayOffset / ((float[]) glowRays.get(3))[1]);
                    drawRay(canvas, highlightBitmap, overlapRect.centerX(), overlapRect.centerY(), scale, rotation, offsetX, offsetY, shadowPaint);
                }
            }
        } catch (Exception ex) {
            AppUtils.logException(ex);
        }
    }

    private Bitmap getShadowBitmap() {
        return this.shadowBitmap;
    }

    /**
     * Returns a new Rect grown by offset on every side; the argument is left unchanged.
     */
    private Rect expandRect(Rect rect, int offset) {
        Rect tmp = new Rect();
        tmp.left = rect.left - offset;
        tmp.top = rect.top - offset;
        tmp.right = rect.right + offset;
        tmp.bottom = rect.bottom + offset;
        return tmp;
    }

    /**
     * Only unlocked pieces turn, and only by 90, 180 or 270. Bounds rotate about their own centre,
     * so the piece turns in place; 90 and 270 swap width and height. Example: 100x60 at (0,0)
     * turned 90 about (50,30) maps to left 20, top -20, 60x100, and getBounds then clamps top to
     * 0.
     */
    private void rotate(int rotation) {
        if (!this.isLocked() && (rotation == 90 || rotation == 180 || rotation == 270)) {
            this.rotation += rotation;
            // Keeps the stored angle below 360: 270 + 180 becomes 90.
            if (this.rotation >= 360) this.rotation -= 360;

            Matrix matrix = new Matrix();
            Rect bounds = this.getBounds();
            matrix.setRotate(rotation, bounds.exactCenterX(), bounds.exactCenterY());
            RectF rectF = new RectF(bounds);
            matrix.mapRect(rectF);

            this.top = (int) rectF.top;
            this.left = (int) rectF.left;
            this.bitmap = AppUtils.rotateBitmap(this.getBitmap(), rotation);
            if (rotation == 90 || rotation == 270) {
                int cache = this.pieceWidth;
                this.pieceWidth = this.pieceHeight;
                this.pieceHeight = cache;
            }

            // Origin and target rotate about the board's (0,0) point, not their own centres. Every
            // piece turned by the same angle keeps the same relative layout, which the
            // displacement checks in isNeighborOf and alignWith rely on.
            matrix.setRotate(rotation, 0, 0);
            rectF = new RectF(this.getOriginRect());
            matrix.mapRect(rectF);
            rectF.round(this.getOriginRect());

            if (this.targetRect != null) {
                matrix.setRotate(rotation, 0, 0);
                rectF = new RectF(this.targetRect);
                matrix.mapRect(rectF);
                rectF.round(this.targetRect);
            }

            // Re-clamps the new position, since turning can push a side off the board.
            this.getBounds();

            // The old shadow matches the previous orientation, so it is dropped and rebuilt on the
            // next draw.
            this.releaseShadow(true);
        }
    }

    /**
     * Straight-line distance between the centres, truncated; dx 3 and dy 4 give 5.
     */
    private int centerDistance(Rect sRect, Rect dRect) {
        int dx = Math.abs(sRect.centerX() - dRect.centerX());
        int dy = Math.abs(sRect.centerY() - dRect.centerY());
        return (int) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * startRot is (2 + 0..9) * 0.1, so it ranges over 0.2..1.1. Hint mode gets three rays with
     * halved spin; other modes get four, from one of three sets chosen by startRot. The list is
     * shuffled so the order in which drawRays uses them varies.
     */
    private void generateRays() {
        this.glowRays.clear();
        SecureRandom random = new SecureRandom();
        float startRot = (2.0f + ((int) random.nextInt(10))) * 0.1f;

        if (hint) {
            this.glowRays.add(new float[]{-1, -1, (startRot / 2) + 0.15f});
            this.glowRays.add(new float[]{2, 2, (startRot / 2) - 0.05f});
            this.glowRays.add(new float[]{-2, 2, (startRot / 2) - 0.1f});
        } else if (startRot <= 0.6) {
            this.glowRays.add(new float[]{-1, -2, startRot + 0.15f});
            this.glowRays.add(new float[]{1, -1, startRot + 0.25f});
            this.glowRays.add(new float[]{2, 1, startRot - 0.05f});
            this.glowRays.add(new float[]{-1, 1, startRot - 0.1f});
        } else if (startRot <= 0.9) {
            this.glowRays.add(new float[]{2, 1, startRot});
            this.glowRays.add(new float[]{-1, 2, startRot + 0.15f});
            this.glowRays.add(new float[]{2, -2, startRot + 0.3f});
            this.glowRays.add(new float[]{-1, -1, startRot + 0.6f});
        } else {
            this.glowRays.add(new float[]{-1, -2, startRot + 0.15f});
            this.glowRays.add(new float[]{2, -1, startRot + 0.25f});
            this.glowRays.add(new float[]{2, 1, startRot - 0.05f});
            this.glowRays.add(new float[]{-1, 2, startRot - 0.1f});
        }
        Collections.shuffle(this.glowRays);
    }

    /**
     * True when the pieces' solved rects touch or overlap, both have the same rotation, and this
     * piece sits within snapThreshold of where it belongs given the neighbour's current
     * displacement from its origin. The corrected spot must fit on the board (1 pixel of slack),
     * contain this piece's centre, and the pieces must share an id.
     */
    public boolean isNeighborOf(JigsawPiece nPiece) {
        if (this.getRotation() != nPiece.getRotation())
            return false;

        Rect bounds = this.getBounds();
        Rect nBounds = nPiece.getBounds();
        Rect nOrigin = nPiece.getOriginRect();

        int thresh = this.snapThreshold;
        // Growing by 1 makes pieces that only share an edge count as intersecting; intersect only
        // changes this copy, not the origin rect.
        Rect myExpandedRect = this.expandRect(this.getOriginRect(), 1);
        if (myExpandedRect.intersect(nOrigin)) {
            Rect corrected = new Rect();
            // Example: neighbour origin left 100, bounds left 300, so its displacement is 200 and
            // corrected.left becomes this origin's left + 200.
            corrected.left = this.getOriginRect().left - (nOrigin.left - nBounds.left);
            corrected.top = this.getOriginRect().top - (nOrigin.top - nBounds.top);
            corrected.right = this.getOriginRect().right - (nOrigin.left - nBounds.left);
            corrected.bottom = this.getOriginRect().bottom - (nOrigin.top - nBounds.top);
            return (corrected.left >= 0
                    && corrected.top >= 0
                    && ((corrected.left + pieceWidth) <= (boardWidth + 1))
                    && ((corrected.top + pieceHeight) <= (boardHeight + 1))
                    && corrected.contains(bounds.centerX(), bounds.centerY())
                    && (centerDistance(corrected, bounds) < thresh)
                    && (this.sharesIdWith(nPiece)));
        }
        return false;
    }

    /**
     * Equal id strings match, ignoring case. Otherwise every non-empty segment of the other piece
     * must appear among this piece's segments. For example, this "3|5" against "5" matches, but
     * against "5|7" fails because 7 is missing. An argument whose segments are all empty leaves
     * match false.
     */
    public boolean matchesIds(JigsawPiece myPiece) {
        if (myPiece != null) {
            if (this.getIds().equalsIgnoreCase(myPiece.getIds()))
                return true;

            // When neither string has a separator, this comparison is the same as the one above,
            // so the result here is false.
            if (this.getIds().indexOf("|") == -1 && myPiece.getIds().indexOf("|") == -1)
                return (this.getIds().equalsIgnoreCase(myPiece.getIds()));

            String[] localArr = this.getIds().split("\\|");
            String[] remoteArr = myPiece.getIds().split("\\|");
            boolean match = false;
            for (String remote : remoteArr) {
                if (remote != null && remote.length() > 0) {
                    match = false;
                    for (String local : localArr) {
                        if (local != null && local.length() > 0) {
                            if (remote.equalsIgnoreCase(local)) {
                                match = true;
                                break;
                            }
                        }
                    }
                    if (!match) break;
                }
            }
            return match;
        }
        return false;
    }

    /**
     * Needs equal rotation and a non-null idList on the other piece. Returns true as soon as any
     * numeric id of this piece is in the other's idList or in its own parsed ids.
     */
    public boolean sharesIdWith(JigsawPiece myPiece) {
        if (this.rotation == myPiece.rotation && myPiece.idList != null) {
            ArrayList localIds = this.parseIds();
            ArrayList pieceIds = myPiece.parseIds();
            for (Object object : localIds) {
                Integer nId = ((Integer) object);
                if (myPiece.idList.contains(nId) || pieceIds.contains(nId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Moves this piece by the same displacement from its origin that the given piece has, so both
     * keep their solved layout relative to each other, then clamps.
     */
    public void alignWith(JigsawPiece myPiece) {
        Rect bounds = myPiece.getBounds();
        Rect origin = myPiece.getOriginRect();
        this.left = (this.getOriginRect().left - (origin.left - bounds.left));
        this.top = (this.getOriginRect().top - (origin.top - bounds.top));
        this.refreshBounds();
    }

    /**
     * Remembers where inside the piece it was grabbed, so drop keeps that point under the finger.
     */
    public void startDrag(int x, int y) {
        this.dragOffsetX = x - this.left;
        this.dragOffsetY = y - this.top;
    }

    /**
     * A locked piece ignores the drop point and returns to its bounding rect. Otherwise the drag
     * offset from startDrag is applied and then reset to 0.
     */
    public void drop(int x, int y) {
        if (!this.isLocked()) {
            // Example: grab offset (30,40) dropped at (500,400) gives top-left (470,360) before
            // clamping.
            this.left = (x - this.dragOffsetX);
            this.top = (y - this.dragOffsetY);
            this.dragOffsetX = 0;
            this.dragOffsetY = 0;
            this.refreshBounds();
        } else {
            this.snapToBounds();
        }
    }

    /**
     * Moves the piece to the top-left of boundingRect; refreshBounds then keeps it inside the
     * board.
     */
    public void snapToBounds() {
        this.top = this.getBoundingRect().top;
        this.left = this.getBoundingRect().left;
        refreshBounds();
    }

    /**
     * The AlphaAnimation is reused. Calling getTransformation right after start fixes the start
     * time to now and marks the animation started, which isFadingOut checks.
     */
    public void fadeOut(int duration) {
        if (fadeOutTransform == null)
            fadeOutTransform = new Transformation();
        if (fadeOutAnim == null)
            fadeOutAnim = new AlphaAnimation(1f, 0f);

        fadeOutAnim.setDuration(duration);
        fadeOutAnim.start();
        fadeOutAnim.getTransformation(System.currentTimeMillis(), fadeOutTransform);
    }

    /**
     * Starts only when this piece overlaps the given one, recording the overlap for the glow
     * centre; with no overlap nothing starts and the piece draws normally. All three flags are
     * cleared, which selects drawGlow's default radial glow. A highlight bitmap adds rays and sets
     * PieceInterpolator on the shared fadeInAnim, which keeps that interpolator for later starts.
     */
    public void fadeInWithHighlight(int duration, JigsawPiece myPiece, Bitmap highlightBitmap) {
        if (this.overlapRect.setIntersect(this.getBounds(), myPiece.getBounds())) {
            if (fadeInTransform == null)
                fadeInTransform = new Transformation();
            if (fadeInAnim == null)
                fadeInAnim = new AlphaAnimation(0f, 1f);

            fadeInAnim.setDuration(duration);
            this.dropping = false;
            this.hint = false;
            this.glow = false;
            this.highlightBitmap = highlightBitmap;
            if (this.highlightBitmap != null) {
                fadeInAnim.setInterpolator(new PieceInterpolator());
                generateRays();
            }
            fadeInAnim.start();
            fadeInAnim.getTransformation(System.currentTimeMillis(), fadeInTransform);
        }
    }

    /**
     * Pulse mode sets glow and hint together, and a highlight bitmap gets a linear interpolator,
     * so the ring, gap and sweep stages come at even speed.
     */
    public void fadeInWithPulse(int duration, JigsawPiece myPiece, Bitmap highlightBitmap) {
        if (this.overlapRect.setIntersect(this.getBounds(), myPiece.getBounds())) {
            if (fadeInTransform == null)
                fadeInTransform = new Transformation();
            if (fadeInAnim == null)
                fadeInAnim = new AlphaAnimation(0f, 1f);

            fadeInAnim.setDuration(duration);
            this.dropping = false;
            this.glow = true;
            this.hint = true;
            this.highlightBitmap = highlightBitmap;
            if (this.highlightBitmap != null) {
                fadeInAnim.setInterpolator(new LinearInterpolator());
                generateRays();
            }
            fadeInAnim.start();
            fadeInAnim.getTransformation(System.currentTimeMillis(), fadeInTransform);
        }
    }

    /**
     * Hint mode shows the expanding ring, and the shorter three-ray set when a highlight bitmap is
     * given.
     */
    public void showHint(int duration, JigsawPiece myPiece, Bitmap highlightBitmap) {
        if (this.overlapRect.setIntersect(this.getBounds(), myPiece.getBounds())) {
            if (fadeInTransform == null)
                fadeInTransform = new Transformation();
            if (fadeInAnim == null)
                fadeInAnim = new AlphaAnimation(0f, 1f);

            fadeInAnim.setDuration(duration);
            this.dropping = false;
            this.glow = false;
            this.hint = true;
            this.highlightBitmap = highlightBitmap;
            if (this.highlightBitmap != null) {
                fadeInAnim.setInterpolator(new PieceInterpolator());
                generateRays();
            }
            fadeInAnim.start();
            fadeInAnim.getTransformation(System.currentTimeMillis(), fadeInTransform);
        }
    }

    /**
     * Drop mode: the piece slides down into place with a tinted glow and no rays, since
     * highlightBitmap is cleared.
     */
    public void fadeInFrom(int duration, JigsawPiece myPiece) {
        if (this.overlapRect.setIntersect(this.getBounds(), myPiece.getBounds())) {
            if (fadeInTransform == null)
                fadeInTransform = new Transformation();
            if (fadeInAnim == null)
                fadeInAnim = new AlphaAnimation(0f, 1f);
            fadeInAnim.setDuration(duration);
            this.dropping = true;
            this.hint = false;
            this.glow = false;
            this.highlightBitmap = null;
            fadeInAnim.start();
            fadeInAnim.getTransformation(System.currentTimeMillis(), fadeInTransform);
        }
    }

    public boolean hasBitmap() {
        return this.getBitmap() != null && !this.getBitmap().isRecycled();
    }

    /**
     * True from the first getTransformation after start until the animation ends.
     */
    public boolean isFadingIn() {
        if (fadeInTransform != null && fadeInAnim != null) {
            return fadeInAnim.hasStarted() && !fadeInAnim.hasEnded();
        }
        return false;
    }

    public boolean isFadingOut() {
        if (fadeOutTransform != null && fadeOutAnim != null) {
            return fadeOutAnim.hasStarted() && !fadeOutAnim.hasEnded();
        }
        return false;
    }

    /**
     * Also clears the fade start point whenever no alpha animation is running, so a later
     * animation without a start point does not move the piece.
     */
    public boolean isAlphaAnimating() {
        if (alphaTransform != null && alphaAnim != null) {
            if (alphaAnim.hasStarted() && !alphaAnim.hasEnded())
                return true;
        }
        fadeFromX = -1;
        fadeFromY = -1;
        return false;
    }

    /**
     * The listener is attached after animateAlpha has started the animation and cleared any
     * earlier listener.
     */
    public void animateAlphaWithListener(int duration, float via1, float via2, boolean in, Animation.AnimationListener listener) {
        animateAlpha(duration, via1, via2, in);
        alphaAnim.setAnimationListener(listener);
    }

    /**
     * Creates a fresh animation on each call: in fades 0 to 1, otherwise 1 to 0. via1/via2 set
     * where the movement starts in drawPiece; pass -1 for no movement.
     */
    public void animateAlpha(int duration, float via1, float via2, boolean in) {
        fadeFromX = via1;
        fadeFromY = via2;
        if (alphaTransform == null)
            alphaTransform = new Transformation();
        if (!in)
            alphaAnim = new AlphaAnimation(1f, 0f);
        else
            alphaAnim = new AlphaAnimation(0f, 1f);
        alphaAnim.setDuration(duration);
        alphaAnim.setAnimationListener(null);
        alphaAnim.start();
        alphaAnim.getTransformation(System.currentTimeMillis(), alphaTransform);
    }

    /**
     * With recycle false the reference is only dropped, leaving the bitmap usable by any other
     * holder.
     */
    private void releaseBitmap(boolean recycle) {
        if (this.bitmap != null) {
            if (recycle)
                this.bitmap.recycle();
            this.bitmap = null;
        }
    }

    /**
     * Public so callers can force the shadow to be rebuilt after the bitmap changes.
     */
    public void releaseShadow(boolean recycle) {
        if (this.shadowBitmap != null) {
            if (recycle)
                this.shadowBitmap.recycle();
            this.shadowBitmap = null;
        }
    }

    public void clearBitmaps(boolean recycle) {
        this.releaseBitmap(recycle);
        this.releaseShadow(recycle);
    }

    private void refreshBounds() {
        this.getBounds();
    }

    public Bitmap getBitmap() {
        return this.bitmap;
    }

    public int getOriginX() {
        return this.getOriginRect().left;
    }

    public int getOriginY() {
        return this.getOriginRect().top;
    }

    public Rect getOriginRect() {
        return this.originRect;
    }

    /**
     * Clamps left/top into the board and writes the result back to the fields. The negative checks
     * run before the right/bottom checks, so a piece larger than the board ends with a negative
     * left or top. Example: board width 1000, piece 120, left 950 gives left 880.
     */
    public Rect getBounds() {
        if (this.bounds == null)
            this.bounds = new Rect();

        if (this.left < 0)
            this.left = 0;
        if (this.top < 0)
            this.top = 0;
        if ((this.left + this.pieceWidth) > this.boardWidth) {
            if (this.boardWidth > 0)
                this.left = (this.boardWidth - this.pieceWidth);
        }
        if ((this.top + this.pieceHeight) > this.boardHeight) {
            if (this.boardHeight > 0)
                this.top = (this.boardHeight - this.pieceHeight);
        }
        this.bounds.left = this.left;
        this.bounds.top = this.top;
        this.bounds.right = this.left + this.pieceWidth;
        this.bounds.bottom = this.top + this.pieceHeight;

        return this.bounds;
    }

    public int getRotation() {
        return rotation;
    }

    public int getLeft() {
        return left;
    }

    public int getTop() {
        return top;
    }

    public int getGroup() {
        return group;
    }

    public int getPieceHeight() {
        return this.pieceHeight;
    }

    public int getPieceWidth() {
        return this.pieceWidth;
    }

    public boolean isEdge() {
        return edge;
    }

    public boolean isLocked() {
        return locked;
    }

    public String getIds() {
        return ids;
    }

    public int getDragOffsetX() {
        return dragOffsetX;
    }

    public int getDragOffsetY() {
        return dragOffsetY;
    }

    public Rect getBoundingRect() {
        return boundingRect;
    }

    public int getBoardHeight() {
        return boardHeight;
    }

    public int getBoardWidth() {
        return boardWidth;
    }

    public ArrayList getIdList() {
        return this.idList;
    }

    /**
     * Snapping uses targetRect when one was supplied, otherwise the solved origin.
     */
    public Rect getSnapRect() {
        if (targetRect != null) return targetRect;
        return this.originRect;
    }

    /**
     * The horizontal anchor is the centre, moved to 65% or 135% of half the width for LEFT or
     * RIGHT. The vertical anchor is near the bottom and moves up for taller pieces. Example: width
     * 200 gives 100, 65 or 135; height 400 with minTouchSize 150 falls in the 300..450 band and
     * gives 380.
     */
    public void setDragAnchor(AdPosition pos) {
        int cDragX = this.getPieceWidth() / 2;
        this.dragOffsetX = cDragX;
        if (pos == AdPosition.LEFT) {
            this.dragOffsetX = (int) (cDragX * 0.65);
        } else if (pos == AdPosition.RIGHT) {
            this.dragOffsetX = (int) (cDragX * 1.35);
        }
        int cDragY = this.getPieceHeight();
        this.dragOffsetY = cDragY;
        if (cDragY <= minTouchSize * 2) {
            // small pieces keep the full height as anchor
        } else if (cDragY < minTouchSize * 3) {
            this.dragOffsetY = (int) (cDragY * 0.95);
        } else if (cDragY < minTouchSize * 4) {
            this.dragOffsetY = (int) (cDragY * 0.90);
        } else if (cDragY < minTouchSize * 5) {
            this.dragOffsetY = (int) (cDragY * 0.85);
        } else {
            this.dragOffsetY = (int) (cDragY * 0.80);
        }
    }

    /**
     * Returns 1 for a direct hit, 2 for a hit inside the wider 2.5x threshold when extendedTouch
     * is set, and 0 otherwise. Threshold 20 widens to 50.
     */
    public int getTouchLevel(int x, int y, float shrink, boolean extendedTouch) {
        if (this.hitTest(x, y, this.touchThreshold, shrink))
            return 1;
        if (extendedTouch && this.hitTest(x, y, (this.touchThreshold * 5) / 2, shrink))
            return 2;
        return 0;
    }

    public boolean isNearTargetDefault() {
        return this.isNearTarget(this.snapThreshold);
    }

    /**
     * Rotated pieces never count as near. Compares the centre of the home area (boundingRect) with
     * the current bounds.
     */
    public boolean isNearTarget(int snapThreshold) {
        if (this.rotation != 0) return false;
        Rect bounds = this.getBounds();
        return (this.centerDistance(this.getBoundingRect(), bounds) < snapThreshold);
    }

    /**
     * Finishes the full turn: 90 rotates by 270 to reach 360, which wraps to 0. A locked piece
     * keeps its rotation, because rotate ignores it.
     */
    public void resetRotation() {
        if (this.rotation != 0)
            this.rotate(360 - this.rotation);
    }

    public void rotateClockwise() {
        this.rotate(90);
    }

    public void setLeft(int left) {
        this.left = left;
    }

    public void setGroup(int group) {
        this.group = group;
    }

    public void setTop(int top) {
        this.top = top;
    }

    /**
     * A lock is only accepted for an edge piece close to its target. Locking again re-checks the
     * existing lock, and a refused lock is logged and leaves the piece unlocked.
     */
    public void setLocked(boolean locked) {
        if (locked) {
            if (this.locked) {
                this.revalidateLock();
                return;
            }
            if (this.isEdge() && this.isNearTargetDefault()) {
                this.locked = true;
            } else {
                this.locked = false;
                AppUtils.logDebug("PuzzlePiece", "locked piece must be edge and in correct area! isEdge:" + this.isEdge() + " ids:" + this.getIds());
            }
        } else
            this.locked = false;
    }

    /**
     * Drops an existing lock if the piece is no longer an edge near its target.
     */
    public void revalidateLock() {
        if (this.locked) {
            if (this.isEdge() && this.isNearTargetDefault()) {
                this.locked = true;
            } else {
                this.locked = false;
                AppUtils.logDebug("PuzzlePiece", "locked piece must be edge and in correct area! isEdge:" + this.isEdge() + " ids:" + this.getIds());
            }
        }
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public void setEdge(boolean edge) {
        this.edge = edge;
    }

    public int getInventoryIndex() {
        return inventoryIndex;
    }

    public void setInventoryIndex(int inventoryIndex) {
        this.inventoryIndex = inventoryIndex;
    }

    public void setScreenX(int screenX) {
        this.screenX = screenX;
    }

    public void setScreenY(int screenY) {
        this.screenY = screenY;
    }

    /**
     * Replaces boundingRect with the union of the two rects, not including the old bounding rect;
     * neither argument is changed.
     */
    public void expandBoundsTo(Rect cBounds, Rect oRect) {
        this.boundingRect.left = Math.min(cBounds.left, oRect.left);
        this.boundingRect.top = Math.min(cBounds.top, oRect.top);
        this.boundingRect.right = Math.max(cBounds.right, oRect.right);
        this.boundingRect.bottom = Math.max(cBounds.bottom, oRect.bottom);
    }

    /**
     * Zero is skipped here; other values are filtered by rotate.
     */
    public void applyRotation(int rotation) {
        if (rotation != 0)
            this.rotate(rotation);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof JigsawPiece) {
            JigsawPiece piece = (JigsawPiece) obj;
            return this.getIds().equalsIgnoreCase(piece.getIds());
        }
        return false;
    }

    @Override
    public int hashCode() {
        return this.getIds().hashCode();
    }


    /**
     * Splits on "|", trims each part and keeps the first occurrence of each integer in order.
     * Non-numeric parts are skipped, so " 4|x|4|7" gives [4, 7]. Null or blank ids give an empty
     * list.
     */
    public ArrayList parseIds() {
        Set<Integer> tmp = new LinkedHashSet<Integer>();
        if (getIds() != null && !getIds().trim().isEmpty()) {
            String[] strArray = getIds().split("\\|");
            for (String str : strArray) {
                try {
                    tmp.add(Integer.parseInt(str.trim()));
                } catch (NumberFormatException ex) {
                    // non-numeric entries are skipped
                }
            }
        }
        ArrayList tmpList = new ArrayList(tmp);
        return tmpList;
    }

    /**
     * Counts non-empty segments, numeric or not; "3||5" gives 2.
     */
    public int countIds() {
        int result = 0;
        String[] strArray = getIds().split("\\|");
        for (String str : strArray) {
            if (str != null && str.length() > 0) {
                result += 1;
            }
        }
        return result;
    }

    /**
     * Saves only ids, lock state, position and rotation (stored under "angle"); the bitmap, origin
     * and group are not included.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject jObj = new JSONObject();
        jObj.put("ids", this.ids);
        jObj.put("locked", this.locked);
        jObj.put("left", this.left);
        jObj.put("top", this.top);
        jObj.put("angle", this.rotation);
        return jObj;
    }
}
