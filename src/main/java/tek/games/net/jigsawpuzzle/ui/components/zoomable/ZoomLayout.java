package tek.games.net.jigsawpuzzle.ui.components.zoomable;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;

import tek.games.net.jigsawpuzzle.ui.components.ZoomableLayout;

/**
 * Pan and zoom container of the puzzle board. The board asks it what part of itself is on
 * screen, to show the whole board, and to leave the current touch to the board.
 */
public class ZoomLayout extends ZoomableLayout {

    /**
     * Set for the rest of one gesture: the touch is not read as a pan or a zoom.
     */
    private boolean scrollSuspended = false;

    public ZoomLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isPointVisible(int x, int y) {
        return getArea().contains(x, y);
    }

    public boolean isRectVisible(Rect rect) {
        return getArea().contains(rect);
    }

    public void zoomOut(boolean animate) {
        resetTransform();
    }

    public void showFullBoard(boolean animate) {
        resetTransform();
    }

    public void suspendScroll() {
        scrollSuspended = true;
    }

    public float getScale() {
        return getCurrentScale();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (scrollSuspended) {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
                scrollSuspended = false;
            return true;
        }
        return super.onTouchEvent(event);
    }
}
