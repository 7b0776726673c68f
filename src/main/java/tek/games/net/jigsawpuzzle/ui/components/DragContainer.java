package tek.games.net.jigsawpuzzle.ui.components;

import android.content.ClipData;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import app.config.AppUtils;
import puzzle.piece.JigsawPiece;
import tek.games.net.jigsawpuzzle.R;

/**
 * Handle a possible set of stacked DragTargets when dragging with FingerTouch.
 *
 * When the JigsawPiece is dropped, it is passed into the drop function, and the event
 * is dispatched to the DragTarget with the provided phase dependent on the Target.
 *
 */

public class DragContainer extends ViewGroup {

    private boolean dragging;
    private int leftCorner;
    private int topCorner;
    private float dragX;
    private float dragY;
    /**
     * draggedPiece is the piece being dragged; dropTargets are the DragTargets that accepted the
     * start phase.
     */
    private JigsawPiece draggedPiece;
    private List dropTargets = new ArrayList();
    private float scaleFactor = 1.0f;
    private boolean starting = false;
    private boolean enabled = true;
    private Rect dragBounds = null;
    /**
     * -1 means not loaded yet. It is read once from resources on the first adjusted drag.
     */
    private int minTouchSize = -1;
    private AdPosition trayPosition = AdPosition.RIGHT;
    public boolean forceDrop = false;
    String dragSource = "";
    private int trayOffset = -1;
    /**
     * This is the pointer followed during a drag, or -1 when none is bound. It must be reset when
     * the drag ends so the next touch binds again.
     */
    private int pointerId = -1;

    public interface ActivityWatcher {

    }

    public void setActivityWatcher(ActivityWatcher watcher) {

    }

    /**
     * Interface that all objects that will receive JigsawPiece events should implement.
     */
    public interface DragTarget
    {
        /**
         *  Handle a drag event at this DragTarget.
         *
         * @param info  Event Information - piece, phase, x/y drop coordinates, etc
         * @return true if event was handled, false if it was not.
         */
        boolean onDrop(final DragInfo info);
    }

    /**
     * Draws nothing, so the system drag shows no shadow. The piece is drawn by dispatchDraw
     * instead.
     */
    private static class DragShadow extends DragShadowBuilder {
        @Override
        public void onDrawShadow(Canvas canvas) {

        }

        @Override
        public void onProvideShadowMetrics(Point outShadowSize, Point outShadowTouchPoint) {
            super.onProvideShadowMetrics(outShadowSize, outShadowTouchPoint);
        }

        private DragShadow(View view) {
            super(view);
        }
    }

    /**
     * Hold state information for the Phase of a Drag and Drop operation, for a set
     * of drop targets being hit as the JigsawPiece is dragged across the screen.
     */
    public class DragInfo
    {
        int m_Phase;
        int m_X;
        int m_Y;
        boolean m_Forced;
        JigsawPiece m_Piece;

        public DragInfo()
        {
            m_X = m_Y = -1;
            m_Phase = -1;
            m_Forced = false;
        };

        public int  getX()
        {
            return m_X;
        }

        public JigsawPiece getPiece()
        {
            return m_Piece;
        }

        public boolean isForced()
        {
            return m_Forced;
        }

        public int  getPhase()
        {
            return m_Phase;
        }

        public int  getY()
        {
            return m_Y;
        }

        /**
         * The current Phase of the drag event:
         *          1   :   The drag has been started
         *          2   :   The JigsawPiece has moved on the screen
         *          3   :   The JigsawPiece has been dropped on a hit target
         *          4   :   The drag has ended
         *
         * @param phase     The Drag Phase of the operation.
         */
        public void    setPhase(int phase)
        {
            m_Phase = phase;
        }

        /**
         * Information about the JigsawPiece being dropped on the target.
         *
         * @param pc    The JigsawPiece associated with this event.
         */
        public void    setPiece(JigsawPiece pc)
        {
            m_Piece = pc;
        }

        public void    setForced(boolean state)
        {
            m_Forced = state;
        }

        public void    setX(int x)
        {
            m_X = x;
        }

        public void    setY(int y)
        {
            m_Y = y;
        }
    }

    /**
     * Determine if the point is inside the DragTarget location.
     */
    private boolean isHitTarget(final DragTarget target, boolean hitTargetsOnly)
    {
        boolean isHit = true;
        try {
            if (hitTargetsOnly) {
                isHit = (target != null) && (target instanceof View)
                        && isPointInView((View) target, (int) getDragX(), (int) getDragY());
            }
        }
        catch(Exception e) {
            AppUtils.logException(e);
            isHit = false;
        }
        return isHit;
    }

    private void clearDragState() {
        dragBounds = null;
        dropTargets.clear();
    }

    private void logDrag(final String action, boolean state, final JigsawPiece piece) {
        try {
            AppUtils.logDebug("DragContainer", action + " -> " + state + " w:" + piece.getPieceWidth() + " h:" + piece.getPieceHeight());
            if (!state) AppUtils.logInfo("DragContainer", action);
        }
        catch(Exception e) {
            AppUtils.logException(e);
        }
    }

    /**
     * Finish the Drag and Drop operation based on the last position of the touch.
     */
    private void endDrag() {
        boolean putAway = false;
        for (Object target: dropTargets) {
            if (dropOnTarget((DragTarget) target, draggedPiece, DragEvent.ACTION_DROP, false, true)) {
                logDrag("Drop/DragEnd DROP", true, draggedPiece);
                putAway = true;
                break;
            }
        }

        if (!putAway) {
            // No target was hit: send the end phase to all targets
            if (dropAll(dropTargets, draggedPiece, DragEvent.ACTION_DRAG_ENDED, false, false)) {
                logDrag("Drop/DragEnd ENDED", true, draggedPiece);
            } else {
                logDrag("Drop/DragEnd ENDED bad", false, draggedPiece);
            }
        }

        dragging = false;
        draggedPiece = null;
        dragSource = "";
        clearDragState();
    }

    /**
     * Returns {x, y, toolType}. It falls back to pointer 0's position and a finger tool type when
     * the bound pointer is not in this event. The first event seen binds the pointer.
     */
    private float[] getTouchPoint(final MotionEvent event) {
        float[] coords = new float[]{0f, 0f, MotionEvent.TOOL_TYPE_FINGER};
        if (event != null) {
            try {
                coords[0] = event.getX();
                coords[1] = event.getY();

                // Set the Drag Position for the Piece from the Touch Event
                // from the initial finger touch point.
                if (pointerId == -1) {
                    // Bind a PointerID
                    if (event.getPointerCount() > 0) {
                        pointerId = event.getPointerId(0);
                    }
                }

                if (pointerId != -1) {
                    final int pidx = event.findPointerIndex(pointerId);
                    if (pidx != -1) {
                        coords[0] = event.getX(pidx);
                        coords[1] = event.getY(pidx);
                        coords[2] = event.getToolType(pidx);
                    }
                }
            }
            catch (Exception e) {
                AppUtils.logException(e);
            }
        }

        return coords;
    }

    /**
     * Offset of target from this container in window coordinates. Subtracting it turns container
     * coordinates into target coordinates.
     */
    private int[] getWindowOffset(final View target) {
        int[] windowOffs = new int[2];
        int[] targetLoc = new int[2];
        int[] ourLoc = new int[2];

        target.getLocationInWindow(targetLoc);
        getLocationInWindow(ourLoc);

        windowOffs[0] = targetLoc[0] - ourLoc[0];
        windowOffs[1] = targetLoc[1] - ourLoc[1];

        return windowOffs;
    }

    /**
     * Get the point of where the coordinate of the piece is as the JigsawPiece was dragged
     * based on the touch point, relative to the target view.
     */
    private Point getDropPoint(final DragTarget target, float x, float y)
    {
        Point pt = new Point(-1, -1);
        try {
            if (target != null) {
                if (target instanceof View) {
                    int[] windowOffs = getWindowOffset((View)target);
                    pt.set((int)(x - windowOffs[0]), (int)(y - windowOffs[1]));
                }
            }
        }
        catch(Exception e) {
            AppUtils.logException(e);
        }
        return pt;
    }

    /**
     *  Determine if the point x,y is contained in this View.
     */
    private boolean isPointInView(View view, int x, int y) {
        boolean result = false;

        if (view != null) {
            Rect bounds = new Rect();
            final int[] windowOffs = getWindowOffset(view);

            view.getDrawingRect(bounds);

            // Put the Rect into the same destination window as the x/y point
            // Then make that comparison
            bounds.offset(windowOffs[0], windowOffs[1]);
            if (bounds.contains(x, y)) {
                result = true;
            }
        }

        return result;
    }

    private void collectTargets(View view) {
        if (view instanceof DragTarget) {
            dropTargets.add(view);
        }
        else if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup)view;
            int childCount = vg.getChildCount();
            for (int i = 0; i < childCount; i++) {
                collectTargets(vg.getChildAt(i));
            }
        }
    }

    /**
     * Every target is always called, with no stop at the first failure. The result is true only if
     * all of them handled the event. An empty list gives true.
     */
    private boolean dropAll(
            final List targets, final JigsawPiece piece, int phase,
            boolean force, boolean checkBoundary
    ) {
        boolean hit = true;
        for (Object target: targets) {
            hit &= dropOnTarget((DragTarget) target, piece, phase, force, checkBoundary);
        }

        return hit;
    }

    /**
     * This is the Drag and Touch Event Handler method.
     *
     * @param target        The object to notify if the point x/y is on this view.
     * @param phase         The phase of the drag operation
     * @param overrideCheck Passed to the target as the forced flag
     */
    private boolean dropOnTarget(
            final DragTarget target, final JigsawPiece piece, int phase,
            boolean overrideCheck, boolean hitTargetsOnly
    ) {

        if (target != null && piece != null) {
            try {
                if (isHitTarget(target, hitTargetsOnly)) {
                    final DragContainer.DragInfo info = new DragContainer.DragInfo();
                    final Point pt = getDropPoint(target, getDragX(), getDragY());

                    // Drag position relative to the target
                    info.setX(pt.x);
                    info.setY(pt.y);

                    info.setPhase(phase);
                    info.setForced(overrideCheck);

                    // Puzzle Piece dropped onto drop target
                    info.setPiece(piece);

                    return target.onDrop(info);
                }
            }
            catch(Exception e) {
                AppUtils.logException(e);
            }
        }

        return false;
    }

    /**
     * Touches outside the container's bounds are ignored, and the last position is kept. The
     * bounds are stored until clearDragState.
     */
    private void adjustDragPosition(float x, float y, int toolType) {
        if (dragBounds == null) {
            dragBounds = new Rect();
            getDrawingRect(dragBounds);
        }

        if (dragBounds != null && dragBounds.contains((int)x, (int)y)) {
            dragX = x;
            dragY = y;

            if (draggedPiece != null) {
                // Calculate thumb/finger position for dragging (for zoom)
                if (minTouchSize == -1) {
                    minTouchSize = (int)getContext().getResources().getDimension(R.dimen.puzzle_piece_smallest_touchable_size);
                }

                // For small on-screen pieces using a finger, the piece is lifted above the touch
                // point so the finger does not hide it. Stylus and mouse input is not lifted.
                int currHeight = Math.round(draggedPiece.getPieceHeight() * scaleFactor);

                // Adjust the touch point to hold until the piece gets too small.
                // Not applied for stylus or mouse input.
                if (currHeight < minTouchSize * 3 && (toolType != MotionEvent.TOOL_TYPE_STYLUS && toolType != MotionEvent.TOOL_TYPE_MOUSE)) {
                    // Update the piece position based on finger position, without losing touch.
                    float maxAdjustment;
                    if (dragSource.equalsIgnoreCase("i")) {
                        maxAdjustment = minTouchSize * 0.6f;
                    } else {
                        maxAdjustment = minTouchSize * 0.5f;
                    }

                    float adjustdY;
                    // The lift grows as the piece shrinks, from about a tenth of minTouchSize up
                    // to 45%. For example, with minTouchSize 100 and currHeight 120, 120 > 100
                    // gives 35.
                    if (currHeight > minTouchSize * 2.5)
                        adjustdY = ( minTouchSize) / 10;
                    else {
                        if (currHeight > minTouchSize * 2)
                            adjustdY = ( minTouchSize * 2) / 10;
                        else {
                            if (currHeight > minTouchSize * 1.5)
                                adjustdY = ( minTouchSize * 25 / 100);
                            else if (currHeight > minTouchSize * 1.3)
                                adjustdY = ( minTouchSize * 30 / 100);
                            else if (currHeight > minTouchSize * 1.0)
                                adjustdY = ( minTouchSize * 35 / 100);
                            else if (currHeight > minTouchSize * 0.7)
                                adjustdY = ( minTouchSize * 40 / 100);
                            else
                                adjustdY = ( minTouchSize * 45 / 100);
                        }
                    }

                    // The lift is at least minTouchSize - 3/4 of the height, never less than 0,
                    // and capped at maxAdjustment. With min 100 and height 120: max(100-90, 35) =
                    // 35, capped at 50 or 60.
                    adjustdY = Math.min(Math.max(Math.max(minTouchSize - (currHeight * 3 / 4), 0), adjustdY), maxAdjustment);

                    // Limit the adjustment near the bottom edge
                    if ((getHeight() - dragY) < adjustdY * 2) {
                        float partialAdjust = ((getHeight() - dragY) / 2f);
                        adjustdY = (partialAdjust < 0) ? 0 : partialAdjust;
                    }
                    else {
                        // Can't go off the top of the screen to calculate the touch point
                        if ((adjustdY * 2) > (dragY - (currHeight / 2))) {
                            float partialAdjust = ((dragY - (currHeight / 2)) / 2f);
                            adjustdY = (partialAdjust < 0) ? 0 : partialAdjust;
                        }
                    }

                    dragY -= adjustdY;
                }

            }
        }
    }

    public void finishDrag() {
        if (enabled && dragging && dropTargets != null) {
            endDrag();
            dragBounds = null;
        }
    }

    protected void drawDragPiece(Canvas canvas) {
        int height = draggedPiece.getPieceHeight();
        int width = draggedPiece.getPieceWidth();
        int offsetX = draggedPiece.getDragOffsetX();
        int offsetY = draggedPiece.getDragOffsetY();
        // The piece is drawn at the drag point minus its grab offset and scaled about its centre.
        // Its left and top are then written back in board coordinates, less the tray width when
        // the tray is on the left.
        canvas.translate((int)getDragX() - offsetX, (int)getDragY() - offsetY);
        canvas.scale(scaleFactor, scaleFactor, width / 2, height / 2);
        draggedPiece.draw(canvas, 0, 0);
        int extraOffset = 0;
        if (trayPosition == AdPosition.LEFT)
        {
            if (trayOffset == -1) {
                // The tray width is read once and cached, with -1 meaning not read yet.
                trayOffset = (int)getContext().getTheme().obtainStyledAttributes(R.styleable.puzzle_play).getDimension(R.styleable.puzzle_play_ppTrayWidth, 0);
            }

            extraOffset = (int)(trayOffset / scaleFactor);
        }

        int leftCornerOffset =  canvas.getClipBounds().left;
        draggedPiece.setLeft(leftCorner - leftCornerOffset + offsetX - extraOffset);

        int topCornerOffset =  canvas.getClipBounds().top;
        draggedPiece.setTop(topCorner - topCornerOffset + offsetY);
    }

    public DragContainer(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    public boolean dispatchDragEvent(DragEvent event) {
        int[] xy = new int[2];
        getLocationOnScreen(xy);

        switch (event.getAction()) {
            case DragEvent.ACTION_DRAG_STARTED:
                dragX = event.getX() - xy[0];
                dragY = event.getY() - xy[1];
                dragging = true;
                break;
            case DragEvent.ACTION_DROP:
                dragX = event.getX() - xy[0];
                dragY = event.getY() - xy[1];
                dragging = false;
                break;
            case DragEvent.ACTION_DRAG_LOCATION:
                dragX = event.getX() - xy[0];
                dragY = event.getY() - xy[1];
                break;
            case DragEvent.ACTION_DRAG_ENDED:
                dragging = false;
                break;
        }

        invalidate();

        return super.dispatchDragEvent(event);

    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (dragging && draggedPiece != null) {
            canvas.save();
            drawDragPiece(canvas);
            canvas.restore();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (!enabled || event == null) {
            return super.dispatchTouchEvent(event);
        }

        int action = event.getAction();
        int actionPart = (action & MotionEvent.ACTION_MASK);

        // During a drag, DOWN and MOVE are consumed here and do not reach the children. UP, CANCEL
        // and POINTER_UP end the drag and still go on to the children.
        if (dragging && draggedPiece != null) {
            // Override the input and send to the drop target, this passes all input
            // to the drop target and allows it to end the drag operation.
            switch(actionPart) {
                case MotionEvent.ACTION_DOWN:
                    AppUtils.logDebug("DragContainer", "dispatchTouchEvent consume & ignore action:" + event.getAction());
                    getTouchPoint(event);
                    return true;

                case MotionEvent.ACTION_UP:
                    float[] coords = getTouchPoint(event);
                    adjustDragPosition(coords[0], coords[1], (int)coords[2]);
                    pointerId = -1;
                    endDrag();
                    invalidate();
                    AppUtils.logDebug("DragContainer", "dispatchTouchEvent ACTION_UP");
                    break;

                case MotionEvent.ACTION_MOVE: {
                    coords = getTouchPoint(event);
                    adjustDragPosition(coords[0], coords[1], (int)coords[2]);
                    dropAll(dropTargets, draggedPiece, DragEvent.ACTION_DRAG_LOCATION, false, true);
                    invalidate();
                    return true;
                }

                case MotionEvent.ACTION_CANCEL: {
                    AppUtils.logDebug("DragContainer", "dispatchTouchEvent ACTION_CANCEL ");
                    if (event.getPointerCount() == 1) {
                        pointerId = -1;
                        endDrag();
                        invalidate();
                        AppUtils.logDebug("DragContainer", "ACTION_CANCEL same as ACTION_UP 1");
                    }
                    else {
                        // A drag is ended by the extra pointer only if it is the tracked pointer.
                        // Other fingers lifting leave the drag running.
                        int pointerIdx = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                        if (pointerIdx != -1 && event.getPointerCount() > 0) {
                            int pId = event.getPointerId(pointerIdx);
                            if (pId == pointerId && pId != -1) {
                                pointerId = -1;
                                endDrag();
                                invalidate();
                                AppUtils.logDebug("DragContainer", "ACTION_CANCEL same as ACTION_UP 2");
                            }
                        }
                    }
                    break;
                }

                case MotionEvent.ACTION_POINTER_UP: {
                    AppUtils.logDebug("DragContainer", "dispatchTouchEvent ACTION_POINTER_UP");
                    int pointerIdx = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                    if (pointerIdx != -1 && event.getPointerCount() > 0) {
                        int pId = event.getPointerId(pointerIdx);
                        if (pId == pointerId && pId != -1) {
                            adjustDragPosition(event.getX(pointerIdx), event.getY(pointerIdx), event.getToolType(pointerIdx));
                            pointerId = -1;
                            endDrag();
                            invalidate();
                            AppUtils.logDebug("DragContainer", "ACTION_POINTER_UP same as ACTION_UP");
                        }
                    }
                    break;
                }

                default:
                    AppUtils.logDebug("DragContainer", "dispatchTouchEvent pass-through action:" + event.getAction());
                    break;
            }
        }
        else {
            // On a new touch, the dragging flag is made to agree with whether a piece is set.
            if (actionPart == MotionEvent.ACTION_DOWN) {
                if (dragging && draggedPiece == null) {
                    dragging = false; // Drag ended without a piece set
                    AppUtils.logDebug("DragContainer", "dispatchTouchEvent state not aligned 1");
                }
                else if (!dragging && draggedPiece != null) {
                    dragging = true; // drag started, state isn't aligned
                    AppUtils.logDebug("DragContainer", "dispatchTouchEvent state not aligned 2");
                }
            }
        }

        return super.dispatchTouchEvent(event);
    }

    protected float getDragX() {
        return dragX;
    }

    protected float getDragY() {
        return dragY;
    }

    public int getLeftCorner() {
        return leftCorner;
    }

    public float getScaleFactor() {
        return scaleFactor;
    }

    public int getTopCorner() {
        return topCorner;
    }

    public boolean isDragging() {
        return dragging;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Assumes exactly one child, which onMeasure enforces. The child fills this view, laid out
        // in this view's own coordinates.
        View child = getChildAt(0);
        child.layout(0, 0, r - l, b - t);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (getChildCount() != 1) {
            throw new IllegalStateException("Only Support One Child");
        }

        measureChild(getChildAt(0), widthMeasureSpec, heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setScaleAndCorner(float scaleFactor, int leftCorner, int topCorner) {
        this.scaleFactor = scaleFactor;
        this.leftCorner = leftCorner;
        this.topCorner = topCorner;
    }

    /**
     * Begin a Drag and Drop operation initiated by the View originally containing the
     * JigsawPiece.
     *
     * @param view          The View starting the DragOperation
     * @param clipData      The data associated with the Clip being dragged
     * @param pc            The puzzle piece associated with the Drag
     * @param flags         Drop event dispatch flags
     * @param source        Source of the Drag
     * @param touchPointerId Pointer id of the touch starting the drag, or -1
     * @return              boolean  did the Drag operation succeed?
     *
     */
    public boolean beginDrag(View view, ClipData clipData, JigsawPiece pc, int flags, String source, int touchPointerId)
    {
        if (!enabled) {
            draggedPiece = pc;
            return (Build.VERSION.SDK_INT > Build.VERSION_CODES.N)
                ? view.startDragAndDrop(clipData, new DragShadow(view), pc, flags)
                : view.startDrag(clipData, new DragShadow(view), pc, flags);
        }

        // starting blocks a second begin while target collection and the start phase are running.
        if (dragging || starting || pc == null) {
            logDrag("startDrag bad 3 " + source, false, pc);
            dragSource = "";
            return false;
        }

        starting = true;
        clearDragState();
        collectTargets(getChildAt(0));

        if (dropTargets.size() > 0) {
            // Send the start phase and keep only the targets that accept it
            for (int i = dropTargets.size() - 1; i >= 0;  i--) {
                DragTarget target = (DragTarget)dropTargets.get(i);
                if (!dropOnTarget(target, pc, DragEvent.ACTION_DRAG_STARTED, false, false))
                {
                    dropTargets.remove(i);
                }
            }

            if (dropTargets.size() > 0) {
                starting = false;
                dragging = true;
                draggedPiece = pc;
                dragSource = source;
                // A passed id of -1 keeps any pointer already bound.
                pointerId = touchPointerId == -1 ? pointerId : touchPointerId;

                // Prepare JigsawPiece to be dragged into position.
                if (dragSource.equalsIgnoreCase("i")) {
                    draggedPiece.setLeft(-1);
                    draggedPiece.setTop(-1);
                }
                else {
                    draggedPiece.setLeft(draggedPiece.getLeft() + draggedPiece.getDragOffsetX());
                    draggedPiece.setTop(draggedPiece.getTop() + draggedPiece.getDragOffsetY());
                }

                logDrag("startDrag " + source, true, pc);
                return true;
            }
            else {
                starting = false;
                dragging = false;
                draggedPiece = null;
                dragSource = "";
                clearDragState();

                logDrag("startDrag bad 1 " + source, false, pc);
                return false;
            }
        }

        dragging = false;
        starting = false;
        draggedPiece = null;
        dragSource = "";
        clearDragState();

        logDrag("startDrag bad 2 " + source, false, pc);
        return false;
    }

    public void setLeftHandedUI(boolean leftHanded) {
        if (leftHanded) {
            trayPosition = AdPosition.LEFT;
        }
        else {
            trayPosition = AdPosition.RIGHT;
        }
    }

    public void setTrayPosition(AdPosition trayPosition) {
        this.trayPosition = trayPosition;
    }

    public DragContainer(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

}
