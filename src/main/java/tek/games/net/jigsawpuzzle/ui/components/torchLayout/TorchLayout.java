package tek.games.net.jigsawpuzzle.ui.components.torchLayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * One spotlighted step of the tutorial. Its first child is the info panel that explains the step.
 * While active it holds every touch, until touches are let through to what lies below.
 */
public class TorchLayout extends RelativeLayout {

    private boolean active = false;
    private boolean touchPassThrough = false;

    public TorchLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public View getInfoView() {
        return getChildCount() > 0 ? getChildAt(0) : null;
    }

    public void setActive(boolean active) {
        this.active = active;
        // Each activation blocks touches again, even if the step before let them through.
        this.touchPassThrough = false;
    }

    public void setTouchPassThrough(boolean touchPassThrough) {
        this.touchPassThrough = touchPassThrough;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // True keeps the touch here; false lets it go on to the views below.
        return active && !touchPassThrough;
    }
}
