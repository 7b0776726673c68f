/*
 * Adds a zoom of its own, a scale plus the board point shown at the top left, on top of the pinch
 * and pan inherited from ZoomableLayout. The public zoom methods work out a target scale and
 * top-left corner and pass them to zoomTo. zoomTo first drops the inherited transform, then clamps
 * the scale to the min/max range and the corner to the board. It applies the result at once or
 * animates toward it. dispatchDraw draws with this zoom, dispatchTouchEvent maps touches back to
 * board coordinates, and getScale, getArea and the scale listener report both zooms combined.
 * Double taps are only handled after initGestures() has been called.
 */
package tek.games.net.jigsawpuzzle.ui.components.zoomable;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewParent;

import tek.games.net.jigsawpuzzle.ui.components.ZoomableLayout;

/**
 * Pan and zoom container of the puzzle board. Pinch and pan come from ZoomableLayout; on top of
 * them this layout zooms by itself to named areas of the board (default view, puzzle area,
 * corners, centre, a double-tapped point), and tells the board what part of it is on screen.
 */
public class ZoomLayout extends ZoomableLayout {

    /**
     * Length in milliseconds of animated zooms when no duration is passed.
     */
    private static final long ZOOM_DURATION = 300;

    /**
     * The layout's own zoom: scale and the board point shown at the top left corner.
     */
    private float zoomScale = 1f;
    private float zoomLeft = 0f;
    private float zoomTop = 0f;
    /**
     * Raw screen position of the previous one-finger event. Raw values don't move with the zoom,
     * so their difference is the finger's true travel.
     */
    private float lastRawX;
    private float lastRawY;
    /**
     * At most one zoom animation runs; zoomTo cancels the previous one before starting another.
     */
    private ValueAnimator zoomAnimator;

    /**
     * Scale of the default view, set by setBoardLayout. Until then it stays 1.
     */
    private float defaultScale = 1f;
    /**
     * Null until setBoardLayout is called; the methods that need it fall back to the whole view.
     */
    private Rect contentRect = null;

    /**
     * Set for the rest of one gesture: the touch is not read as a pan or a zoom.
     */
    private boolean scrollSuspended = false;

    private OnZoomStartListener zoomStartListener;
    private OnDoubleTapListener doubleTapListener;
    /**
     * Null until initGestures() runs, so until then no double tap is detected.
     */
    private GestureDetector gestureDetector;

    public ZoomLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * scale is always the combined getScale(). For a double tap, x and y are board coordinates.
     * For a zoom start, they are view coordinates, read before the touch is remapped.
     */
    public static class ZoomInfo {
        public final float scale;
        public final float x;
        public final float y;

        ZoomInfo(float scale, float x, float y) {
            this.scale = scale;
            this.x = x;
            this.y = y;
        }
    }

    public interface OnZoomStartListener {
        void onZoomStart(ZoomLayout layout, ZoomInfo zoomInfo);
    }

    /**
     * Returning true consumes the double tap; false lets the layout toggle its zoom.
     */
    public interface OnDoubleTapListener {
        boolean onDoubleTap(ZoomLayout layout, ZoomInfo zoomInfo);
    }

    public void setOnZoomStartListener(OnZoomStartListener listener) {
        this.zoomStartListener = listener;
    }

    public void setOnDoubleTapListener(OnDoubleTapListener listener) {
        this.doubleTapListener = listener;
    }

    public void initGestures() {
        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Turns the tap's view point into a board point using only this layout's zoom. For
                // example, a tap at x 300 with zoomScale 2 and zoomLeft 100 gives 300 / 2 + 100 =
                // 250.
                float x = e.getX() / zoomScale + zoomLeft;
                float y = e.getY() / zoomScale + zoomTop;
                // The listener is asked first; if it returns true, the layout does not change its
                // zoom.
                if (doubleTapListener != null && doubleTapListener.onDoubleTap(ZoomLayout.this, new ZoomInfo(getScale(), x, y)))
                    return true;
                if (isZoomed()) {
                    zoomToDefault(true, ZOOM_DURATION);
                } else {
                    float scale = getMaxScale();
                    // Zooms to the maximum scale with the tapped point centred. With a max scale
                    // of 3 and a width of 900, the visible width is 300, so left = x - 150.
                    zoomTo(scale, x - getWidth() / scale / 2, y - getHeight() / scale / 2, true, ZOOM_DURATION);
                }
                return true;
            }
        });
    }

    /**
     * The default view shows contentRect at gridScale; the margins around it are not used here.
     */
    public void setBoardLayout(float gridScale, Rect contentRect, int marginV, int marginH) {
        // gridScale is clamped to the allowed range. For example, a min of 1, a max of 4 and a
        // gridScale of 6 give a default scale of 4.
        this.defaultScale = Math.max(getMinScale(), Math.min(gridScale, getMaxScale()));
        this.contentRect = new Rect(contentRect);
    }

    public float getDefaultScale() {
        return defaultScale;
    }

    public float getScale() {
        // The combined scale: this layout's zoom times the inherited pinch scale.
        return zoomScale * getCurrentScale();
    }

    public boolean isZoomed() {
        // The 0.01 margin keeps rounding left after an animation to the default scale from
        // counting as zoomed.
        return getScale() > defaultScale + 0.01f;
    }

    @Override
    public Rect getArea() {
        Rect area = super.getArea();
        // Keeps the inherited left and top but sizes the area by the combined scale. A 1080-wide
        // view at scale 2 shows 540 board units.
        area.right = area.left + (int) (getWidth() / getScale());
        area.bottom = area.top + (int) (getHeight() / getScale());
        return area;
    }

    public boolean isPointVisible(int x, int y) {
        return getArea().contains(x, y);
    }

    public boolean isRectVisible(Rect rect) {
        // True only if the whole rect lies inside the visible area.
        return getArea().contains(rect);
    }

    /**
     * Where the puzzle area shows on screen in the default view.
     */
    public Rect getDefaultVisiblePuzzleTargetAreaRect() {
        if (contentRect == null) return new Rect(0, 0, getWidth(), getHeight());
        // Uses the same centred and clamped corner that zoomToDefault reaches through zoomTo, so
        // this rect matches what the default view will really show.
        float left = clampLeft(contentRect.centerX() - getWidth() / defaultScale / 2, defaultScale);
        float top = clampTop(contentRect.centerY() - getHeight() / defaultScale / 2, defaultScale);
        // Board coordinates become screen pixels by subtracting the corner and multiplying by the
        // scale. For example, contentRect.left 300, left 100 and scale 2 give 400.
        return new Rect(Math.round((contentRect.left - left) * defaultScale), Math.round((contentRect.top - top) * defaultScale),
                Math.round((contentRect.right - left) * defaultScale), Math.round((contentRect.bottom - top) * defaultScale));
    }

    public Rect getTopLeftZoomToMaxRect() {
        return maxRect(0, 0);
    }

    public Rect getTopRightZoomToMaxRect() {
        return maxRect(1, 0);
    }

    public Rect getBottomLeftZoomToMaxRect() {
        return maxRect(0, 1);
    }

    public Rect getBottomRightZoomToMaxRect() {
        return maxRect(1, 1);
    }

    /**
     * right and bottom are 0 or 1 and choose the edge. With a width of 1000 and a max scale of 4,
     * w is 250, and right = 1 gives a left of 750.
     */
    private Rect maxRect(int right, int bottom) {
        int w = (int) (getWidth() / getMaxScale());
        int h = (int) (getHeight() / getMaxScale());
        int left = right * (getWidth() - w);
        int top = bottom * (getHeight() - h);
        return new Rect(left, top, left + w, top + h);
    }

    public void zoomToTopLeft(boolean animate) {
        zoomToRect(getTopLeftZoomToMaxRect(), animate);
    }

    public void zoomToTopRight(boolean animate) {
        zoomToRect(getTopRightZoomToMaxRect(), animate);
    }

    public void zoomToBottomLeft(boolean animate) {
        zoomToRect(getBottomLeftZoomToMaxRect(), animate);
    }

    public void zoomToBottomRight(boolean animate) {
        zoomToRect(getBottomRightZoomToMaxRect(), animate);
    }

    public void zoomToCenter(boolean animate) {
        float scale = getMaxScale();
        // At the maximum scale the visible width is getWidth() / scale. Half of what is left over
        // on each side centres the view.
        zoomTo(scale, (getWidth() - getWidth() / scale) / 2, (getHeight() - getHeight() / scale) / 2, animate, ZOOM_DURATION);
    }

    /**
     * Fits the puzzle area to the screen.
     */
    public void zoomToFocus(boolean animate) {
        // An empty rect would give an infinite fit scale, so this case falls back to centring at
        // the maximum scale.
        if (contentRect == null || contentRect.isEmpty()) {
            zoomToCenter(animate);
            return;
        }
        // The smaller ratio is used so the whole rect fits. For example, a 1000×2000 view and an
        // 800×500 rect give min(1.25, 4) = 1.25.
        float scale = Math.min(getWidth() * 1f / contentRect.width(), getHeight() * 1f / contentRect.height());
        scale = Math.max(getMinScale(), Math.min(scale, getMaxScale()));
        zoomTo(scale, contentRect.centerX() - getWidth() / scale / 2, contentRect.centerY() - getHeight() / scale / 2, animate, ZOOM_DURATION);
    }

    public void zoomToDefault(boolean animate, long duration) {
        // Without contentRect, the default view centres on the view's own middle.
        Rect c = contentRect != null ? contentRect : new Rect(0, 0, getWidth(), getHeight());
        zoomTo(defaultScale, c.centerX() - getWidth() / defaultScale / 2, c.centerY() - getHeight() / defaultScale / 2, animate, duration);
    }

    public void resetZoom(boolean animate, long duration) {
        zoomToDefault(animate, duration);
    }

    public void zoomOutFully(boolean animate) {
        // The minimum scale with the corner at the origin; zoomTo clamps the corner in any case.
        zoomTo(getMinScale(), 0, 0, animate, ZOOM_DURATION);
    }

    public void zoomOut(boolean animate) {
        zoomOutFully(animate);
    }

    public void showFullBoard(boolean animate) {
        zoomOutFully(animate);
    }

    public void suspendScroll() {
        // Cleared again in onTouchEvent on ACTION_UP or ACTION_CANCEL.
        scrollSuspended = true;
    }

    private void zoomToRect(Rect rect, boolean animate) {
        // The scale comes from the rect's width only; the rect's height has no effect on the
        // scale.
        zoomTo(getWidth() * 1f / rect.width(), rect.left, rect.top, animate, ZOOM_DURATION);
    }

    private float clampLeft(float left, float scale) {
        // The largest left keeps the visible width, getWidth() / scale, inside the view. At scale
        // 1 that only allows 0; at scale 2 on a width of 1000 it allows 0 to 500.
        return Math.max(0, Math.min(left, getWidth() - getWidth() / scale));
    }

    private float clampTop(float top, float scale) {
        return Math.max(0, Math.min(top, getHeight() - getHeight() / scale));
    }

    /**
     * Any pinch or pan is dropped first, so the board shows exactly the asked area.
     */
    private void zoomTo(float scale, float left, float top, boolean animate, long duration) {
        // The running animation is cancelled first so its updates don't fight the new target.
        if (zoomAnimator != null) zoomAnimator.cancel();
        // Drops the inherited pinch and pan, so the target scale and corner are all that is
        // applied.
        resetTransform();
        final float toScale = Math.max(getMinScale(), Math.min(scale, getMaxScale()));
        final float toLeft = clampLeft(left, toScale);
        final float toTop = clampTop(top, toScale);
        // A duration of 0 or less also applies the zoom at once.
        if (!animate || duration <= 0) {
            setZoom(toScale, toLeft, toTop);
            return;
        }
        // The animation starts from this layout's current zoom, caught before any update changes
        // it.
        final float fromScale = zoomScale, fromLeft = zoomLeft, fromTop = zoomTop;
        zoomAnimator = ValueAnimator.ofFloat(0f, 1f);
        zoomAnimator.setDuration(duration);
        zoomAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float f = (float) animation.getAnimatedValue();
                // Scale and corner are interpolated linearly and together from the start values to
                // the targets.
                setZoom(fromScale + (toScale - fromScale) * f, fromLeft + (toLeft - fromLeft) * f, fromTop + (toTop - fromTop) * f);
            }
        });
        zoomAnimator.start();
    }

    private void setZoom(float scale, float left, float top) {
        zoomScale = scale;
        zoomLeft = left;
        zoomTop = top;
        // dispatchDraw reads these fields, so the view must redraw for the change to show.
        invalidate();
    }

    /**
     * Listeners hear the whole scale, this layout's zoom included.
     */
    @Override
    public void setOnScaleChangedListener(final OnScaleChangedListener listener) {
        // Wraps the caller's listener; only onScaleChanged is altered, the other calls pass
        // through unchanged.
        super.setOnScaleChangedListener(new OnScaleChangedListener() {
            @Override
            public void onVisibleAreaChanged(Rect rect) {
                listener.onVisibleAreaChanged(rect);
            }

            @Override
            public void onScaleChanged(float scale, int visibleLeft, int visibleTop, boolean autoScroll) {
                listener.onScaleChanged(scale * zoomScale, visibleLeft, visibleTop, autoScroll);
            }

            @Override
            public void onReset() {
                listener.onReset();
            }
        });
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        canvas.save();
        // Scaling comes before translating, so the board point (zoomLeft, zoomTop) lands at the
        // view's top left.
        canvas.scale(zoomScale, zoomScale);
        canvas.translate(-zoomLeft, -zoomTop);
        super.dispatchDraw(canvas);
        canvas.restore();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The detector sees the touch in view coordinates, before it is remapped below.
        if (gestureDetector != null) gestureDetector.onTouchEvent(ev);
        // A zoom start is reported when a second finger goes down.
        if (zoomStartListener != null && ev.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN && ev.getPointerCount() == 2)
            zoomStartListener.onZoomStart(this, new ZoomInfo(getScale(), ev.getX(), ev.getY()));
        // The event is changed in place, so the inherited handling and the children receive board
        // coordinates.
        ev.setLocation(ev.getX() / zoomScale + zoomLeft, ev.getY() / zoomScale + zoomTop);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public ViewParent invalidateChildInParent(int[] location, Rect dirty) {
        // The own zoom is not in the parent's mapping, so the whole view is redrawn.
        if (zoomScale != 1f) dirty.set(0, 0, getWidth(), getHeight());
        return super.invalidateChildInParent(location, dirty);
    }

    /**
     * While zoomed by this layout alone, one finger pans the zoomed board.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // Every event is consumed until the gesture ends, so none of it becomes a pan or zoom.
        if (scrollSuspended) {
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
                scrollSuspended = false;
            return true;
        }
        // This layout pans itself only when the inherited pinch is at its minimum, pan is not
        // locked and one finger is down.
        if (zoomScale > 1f && getCurrentScale() == getMinScale() && !getPanLockState() && event.getPointerCount() == 1) {
            if (action == MotionEvent.ACTION_MOVE) {
                // The finger's travel is divided by the zoom to get board units, then clamped.
                // Dragging 100 px to the right at zoomScale 2 moves zoomLeft back by 50.
                setZoom(zoomScale, clampLeft(zoomLeft - (event.getRawX() - lastRawX) / zoomScale, zoomScale),
                        clampTop(zoomTop - (event.getRawY() - lastRawY) / zoomScale, zoomScale));
            }
            // Stored for every event, the down included, so the first move measures from where the
            // touch began.
            lastRawX = event.getRawX();
            lastRawY = event.getRawY();
        }
        // The event is still passed to the inherited handling after this layout's own pan.
        return super.onTouchEvent(event);
    }
}
