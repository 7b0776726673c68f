package tek.games.net.jigsawpuzzle.ui.components;

import android.content.Context;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Watches touches on the piece tray and starts a drag when a piece is swiped out of the tray
 * toward the board: past the touch slop on the side that faces the board, or onto the board.
 * Other moves are left to the tray's own scrolling.
 */
public class InventoryTouchListener implements View.OnTouchListener {

    /** The side of the tray that faces the board. */
    public enum Side {LEFT, RIGHT, TOP}

    public interface Callback {
        RectF getTargetBounds();
        void onSwipe(PieceViewHolder holder, int direction);
        PieceViewHolder findViewHolder(MotionEvent event);
    }

    private final Side side;
    private final Callback callback;
    private final int touchSlop;
    private PieceViewHolder holder;
    private float downX, downY;

    public InventoryTouchListener(Context context, Side side, Callback callback) {
        this.side = side;
        this.callback = callback;
        this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The piece is chosen only at the first touch; a gesture that begins off a piece
                // never drags.
                holder = callback.findViewHolder(event);
                downX = event.getX();
                downY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (holder == null)
                    break;
                float dx = event.getX() - downX;
                float dy = event.getY() - downY;
                // Distance moved toward the board and across it.
                float toward = side == Side.LEFT ? -dx : side == Side.RIGHT ? dx : -dy;
                float across = side == Side.TOP ? Math.abs(dx) : Math.abs(dy);
                // Worked example: side RIGHT, a move 30 px right and 10 px down gives toward 30
                // and across 10, a drag once 30 passes the slop. Reaching the board, in screen
                // coordinates, drags whatever the direction.
                if ((toward > touchSlop && toward > across) || callback.getTargetBounds().contains(event.getRawX(), event.getRawY())) {
                    PieceViewHolder swiped = holder;
                    // Cleared before the callback so later moves of the same gesture cannot start
                    // a second drag.
                    holder = null;
                    // The direction is the Side ordinal: LEFT 0, RIGHT 1, TOP 2; reordering Side
                    // changes it.
                    callback.onSwipe(swiped, side.ordinal());
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                holder = null;
                break;
        }
        // False leaves the event to the tray, so its own scrolling keeps working.
        return false;
    }
}
