/*
 * The panel moves by the change in raw screen position between touch events, which lastRawX and
 * lastRawY carry from one event to the next. Touch coordinates local to the view would shift as
 * the view itself moves under the finger. Every move goes through moveTo, which clamps the new
 * position to the area.
 */
package tek.games.net.jigsawpuzzle.ui.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Floating panel that the finger moves around. It stays inside an area of overlayWidth x
 * overlayHeight from its parent's origin, or inside the parent while that area is unknown.
 */
public class ResizableOverlay extends FrameLayout {

    /**
     * Zero or less means the area is unknown, and moveTo then falls back to the parent's size.
     */
    protected int overlayWidth = 0;
    protected int overlayHeight = 0;
    private float lastRawX;
    private float lastRawY;

    public ResizableOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastRawX = event.getRawX();
                lastRawY = event.getRawY();
                // Returning true for the down event is what makes Android send the move events
                // that follow to this view.
                return true;
            case MotionEvent.ACTION_MOVE:
                moveTo(getX() + event.getRawX() - lastRawX, getY() + event.getRawY() - lastRawY);
                lastRawX = event.getRawX();
                lastRawY = event.getRawY();
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void moveTo(float x, float y) {
        int areaWidth = overlayWidth;
        int areaHeight = overlayHeight;
        if ((areaWidth <= 0 || areaHeight <= 0) && getParent() instanceof View) {
            areaWidth = ((View) getParent()).getWidth();
            areaHeight = ((View) getParent()).getHeight();
        }
        // An example: with an area 1000 wide and a panel 300 wide, x = 800 becomes 700. If the
        // panel is wider than the area, the upper bound is negative and max pins it to 0.
        setX(Math.max(0, Math.min(x, areaWidth - getWidth())));
        setY(Math.max(0, Math.min(y, areaHeight - getHeight())));
    }
}
