/*
 * The state is the bitmap, the frame rectangle in view pixels, zoom, and offsetX/offsetY, which
 * give the photo's top-left corner relative to the frame's top-left. getScale is the scale that
 * just covers the frame, times zoom. onDraw places the photo with that scale and offset, and
 * saveCropped inverts the same mapping to find the frame's bitmap pixels. Rotating, flipping and
 * saving run on a new thread and hand their result back on the UI thread through post, which is
 * also the only thread that replaces the bitmap field.
 */
package tek.games.net.jigsawpuzzle.ui.components.imageCropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import app.config.AppUtils;
import tek.games.net.jigsawpuzzle.ui.components.ResultCallback;

/**
 * Shows a picked photo behind a crop frame of the puzzle board's shape. The photo always covers
 * the frame; it is dragged with a finger, zoomed, rotated and flipped, and the part inside the
 * frame is saved as the puzzle image.
 */
public class CropperImageView extends View {

    /**
     * Zoom stays between 1, where the photo just covers the frame, and this value.
     */
    private static final float MAX_ZOOM = 4f;
    private Bitmap bitmap;
    /**
     * These hold only a ratio, because refresh scales the frame to fit the view.
     */
    private int frameRatioW = 3, frameRatioH = 2;
    private final RectF frame = new RectF();
    /**
     * The offsets are never positive and are at least the frame size minus the scaled photo size.
     * lastX and lastY hold the previous touch point.
     */
    private float zoom = 1f, offsetX, offsetY, lastX, lastY;
    private final Paint shadePaint = new Paint(), framePaint = new Paint(), bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public CropperImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        shadePaint.setColor(0xAA000000);
        framePaint.setColor(Color.WHITE);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(AppUtils.dpToPx(context, 2));
    }

    /**
     * Sets the shape of the crop frame: the size of the board the puzzle will be played on.
     */
    public void setViewSize(int width, int height) {
        // Non-positive sizes keep the previous ratio, but the frame is still laid out again.
        if (width > 0 && height > 0) {
            frameRatioW = width;
            frameRatioH = height;
        }
        refresh();
    }

    public void setImageUri(Uri uri) {
        // If loading throws, the error is logged and bitmap keeps its previous value. Zoom is
        // reset in either case.
        try {
            int[] sampled = AppUtils.getUriSampledSize(getContext(), uri, 2048, 2048);
            bitmap = AppUtils.loadUriBitmap(getContext(), uri, sampled[0], Bitmap.Config.ARGB_8888);
        } catch (Exception e) {
            AppUtils.logException(e);
        }
        zoom = 1f;
        refresh();
    }

    /**
     * Lays the frame out again for the current view size and centres the photo in it.
     */
    public void refresh() {
        float pad = AppUtils.dpToPx(getContext(), 12);
        float w = getWidth() - 2 * pad, h = getHeight() - 2 * pad;
        // Before layout the view size is 0, so the frame keeps its old rectangle; onSizeChanged
        // calls refresh again. An example: with a 3:2 ratio and 900 x 900 free after padding,
        // scale = min(300, 450) = 300, giving a 900 x 600 frame centred vertically.
        if (w > 0 && h > 0) {
            float scale = Math.min(w / frameRatioW, h / frameRatioH);
            float fw = frameRatioW * scale, fh = frameRatioH * scale;
            frame.set((getWidth() - fw) / 2, (getHeight() - fh) / 2, (getWidth() + fw) / 2, (getHeight() + fh) / 2);
        }
        if (bitmap != null) {
            // A negative offset of half the overflow centres the photo. An example: a 900 x 600
            // frame with a 1200 x 600 photo gives scale max(0.75, 1) = 1, so offsetX = -150 and
            // offsetY = 0.
            offsetX = (frame.width() - bitmap.getWidth() * getScale()) / 2;
            offsetY = (frame.height() - bitmap.getHeight() * getScale()) / 2;
        }
        invalidate();
    }

    /**
     * The larger ratio makes the photo cover the frame in both directions. The caller must make
     * sure bitmap is not null.
     */
    private float getScale() {
        return Math.max(frame.width() / bitmap.getWidth(), frame.height() / bitmap.getHeight()) * zoom;
    }

    /**
     * Moves the photo, keeping the frame covered.
     */
    private void moveBy(float dx, float dy) {
        if (bitmap == null) return;
        float s = getScale();
        // The lower bound aligns the photo's right edge with the frame and 0 aligns its left edge;
        // in the example above offsetX stays within [-300, 0].
        offsetX = Math.min(0, Math.max(frame.width() - bitmap.getWidth() * s, offsetX + dx));
        offsetY = Math.min(0, Math.max(frame.height() - bitmap.getHeight() * s, offsetY + dy));
        invalidate();
    }

    private void setZoom(float newZoom) {
        if (bitmap == null) return;
        newZoom = Math.max(1f, Math.min(MAX_ZOOM, newZoom));
        // Zooms about the centre of the frame.
        float ratio = newZoom / zoom;
        float cx = frame.width() / 2, cy = frame.height() / 2;
        // This keeps the photo point under the frame centre fixed. An example: going from zoom 1
        // to 1.25 with cx = 450 and offsetX = -150 gives 450 - 600 * 1.25 = -825.
        offsetX = cx - (cx - offsetX) * ratio;
        offsetY = cy - (cy - offsetY) * ratio;
        zoom = newZoom;
        // Zooming out about the centre can leave an edge of the frame uncovered, so the offsets
        // are clamped again; this also redraws the view.
        moveBy(0, 0);
    }

    public void zoomIn() {
        setZoom(zoom * 1.25f);
    }

    public void zoomOut() {
        setZoom(zoom / 1.25f);
    }

    public void rotateCw(ResultCallback callback) {
        transform(callback, 90, 1, 1);
    }

    public void rotateCcw(ResultCallback callback) {
        transform(callback, -90, 1, 1);
    }

    public void flipHorizontal(ResultCallback callback) {
        transform(callback, 0, -1, 1);
    }

    public void flipVertical(ResultCallback callback) {
        transform(callback, 0, 1, -1);
    }

    /**
     * Turns or mirrors the photo off the main thread; the callback gets true when it is done.
     */
    private void transform(final ResultCallback callback, final float degrees, final float sx, final float sy) {
        // The bitmap is captured now. The result is applied only if the field still holds this
        // same bitmap, so a photo loaded or released in the meantime is not overwritten.
        final Bitmap source = bitmap;
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap result = null;
                try {
                    if (source != null) {
                        Matrix matrix = new Matrix();
                        // createBitmap fits the result to the transformed bounds, so a 90-degree
                        // turn swaps the width and height.
                        matrix.postRotate(degrees);
                        matrix.postScale(sx, sy);
                        result = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
                    }
                } catch (Throwable e) {
                    AppUtils.logException(new Exception(e));
                }
                final Bitmap transformed = result;
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (transformed != null && bitmap == source) {
                            bitmap = transformed;
                            zoom = 1f;
                            refresh();
                        }
                        // The callback runs even when the result is dropped because the bitmap
                        // changed, and it still gets true in that case.
                        callback.onResult(transformed != null);
                    }
                });
            }
        }).start();
    }

    /**
     * Saves the part of the photo inside the frame as a JPEG at path, scaled so that its height
     * is at most maxHeight and, where the photo allows less, at least minHeight. The callback
     * gets true once the file is written.
     */
    public void saveCropped(final String path, final int maxHeight, final int minHeight, final ResultCallback callback) {
        // With no photo the failure is reported at once, on the calling thread.
        if (bitmap == null) {
            callback.onResult(false);
            return;
        }
        final Bitmap source = bitmap;
        final float s = getScale();
        // This inverts onDraw: bitmap x = (view x - frame.left - offsetX) / s. An example: offsetX
        // = -300, s = 1.25 and a frame 900 wide give source x from 240 to 960. It is computed
        // here, on the UI thread, so later gestures do not change the crop.
        final Rect src = new Rect(Math.round(-offsetX / s), Math.round(-offsetY / s),
                Math.round((frame.width() - offsetX) / s), Math.round((frame.height() - offsetY) / s));
        final float ratio = frame.width() / frame.height();
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean saved = false;
                try {
                    // minHeight is applied last, so it wins when it is larger than maxHeight. An
                    // example: a source 480 high with max 1024 and min 600 becomes 600 high and
                    // round(600 * 1.5) = 900 wide at a 3:2 ratio, scaled up from the source.
                    int outH = Math.max(minHeight, Math.min(maxHeight, src.height()));
                    int outW = Math.round(outH * ratio);
                    Bitmap out = Bitmap.createBitmap(outW, outH, Bitmap.Config.ARGB_8888);
                    new Canvas(out).drawBitmap(source, src, new Rect(0, 0, outW, outH), bitmapPaint);
                    File file = new File(path);
                    // Missing parent folders are created. A failure here only shows when the
                    // stream is opened, which then throws and is reported as false.
                    file.getParentFile().mkdirs();
                    FileOutputStream stream = new FileOutputStream(file);
                    saved = out.compress(Bitmap.CompressFormat.JPEG, 90, stream);
                    stream.close();
                    out.recycle();
                } catch (Throwable e) {
                    AppUtils.logException(new Exception(e));
                }
                final boolean result = saved;
                post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(result);
                    }
                });
            }
        }).start();
    }

    /**
     * After this, bitmap is null, so moves and zooms do nothing and saveCropped reports false.
     */
    public void release() {
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The frame follows the new view size, and the photo is centred again, which drops any
        // panning.
        refresh();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The down event only records its position below, so the first move is measured from the
        // touch-down point. Returning true keeps the move events coming.
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            moveBy(event.getX() - lastX, event.getY() - lastY);
        }
        lastX = event.getX();
        lastY = event.getY();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap != null && !bitmap.isRecycled()) {
            Matrix matrix = new Matrix();
            // This is the same scale and offset that saveCropped inverts.
            matrix.postScale(getScale(), getScale());
            matrix.postTranslate(frame.left + offsetX, frame.top + offsetY);
            canvas.drawBitmap(bitmap, matrix, bitmapPaint);
        }
        // The top and bottom strips span the full width and the side strips lie only between them,
        // so no area is shaded twice.
        canvas.drawRect(0, 0, getWidth(), frame.top, shadePaint);
        canvas.drawRect(0, frame.bottom, getWidth(), getHeight(), shadePaint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, shadePaint);
        canvas.drawRect(frame.right, frame.top, getWidth(), frame.bottom, shadePaint);
        canvas.drawRect(frame, framePaint);
    }
}
