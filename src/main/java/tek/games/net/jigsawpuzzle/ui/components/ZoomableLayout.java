package tek.games.net.jigsawpuzzle.ui.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import java.util.ArrayList;
import java.util.List;

import app.config.AppUtils;

/**
 * Pans and zooms its children by transforming the canvas when drawing and mapping touch points
 * back through the inverse matrices.
 */
public class ZoomableLayout extends ViewGroup {

    // These matrices will be used to scale points of the image
    private Matrix matrix = new Matrix();
    /**
     * Always kept as the inverse of matrix; any change to matrix must be followed by invert.
     */
    private Matrix inverseMatrix = new Matrix();
    private Matrix translateMatrix = new Matrix();
    /**
     * Always kept as the inverse of translateMatrix.
     */
    private Matrix inverseTranslateMatrix = new Matrix();

    /**
     * Sums of all applied pan offsets; also drawn directly in dispatchDraw, so they must stay in
     * step with translateMatrix.
     */
    private float translateX = 0f;
    private float translateY = 0f;
    private float lastTouchX;
    private float lastTouchY;
    /**
     * Never assigned here, so resetTransform sets the pivot to 0 and the "pivotX != 0" test skips
     * rescaling.
     */
    private float savedFocusX;
    private float savedFocusY;

    // Scale applied on reset
    private float defaultScale = 1.0f;

    // The current scaling factor
    private float scale = 1.0f;
    //max scaling scale
    private float maxScale = 2.0f;

    //pivot point
    private float pivotX;
    private float pivotY;

    //translation threshold...
    private int touchSlop = 0;

    // An array to record the transform of some points
    private float[] rectPoints = new float[6];
    /**
     * Reused buffers; the map helpers change arrays in place, so no allocation happens per touch
     * or draw.
     */
    private float[] pointBuffer = new float[2];
    private float[] touchBuffer = new float[2];

    // Top left of the visible area
    private int visibleLeft;
    private int visibleTop;
    //-1 marks that no pointer is active
    private int activePointerId = -1;

    private int contentWidth; //widest child
    private int contentHeight; //total height of children

    //flag to indicate whether layout is on
    private boolean enabled = true;
    private boolean scaling = false;
    private boolean dragging = false;

    //state listener list
    private List scaleListeners = new ArrayList();
    private boolean panEnabled = true;

    private ScaleGestureDetector scaleDetector;

    public ZoomableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());

        //default translation set
        translateMatrix.setTranslate(0f, 0f);

        //default scaling set
        matrix.setScale(1.0f, 1.0f);

    }

    //notify state of movement of area or changes
    private void notifyScaleChanged(boolean autoScroll) {

        // Called on every draw, so listeners must not request redraws themselves or they will
        // cause a loop.
        for (int i = 0; i < scaleListeners.size(); i++) {

            //get next state listener
            OnScaleChangedListener listener = (OnScaleChangedListener) scaleListeners.get(i);

            if (listener != null)
                listener.onScaleChanged(scale, visibleLeft, visibleTop, autoScroll);

        }
    }

    //notify scale reset request
    private void notifyReset() {
        for (int i = 0; i < scaleListeners.size(); i++) {

            //get next state listener
            OnScaleChangedListener listener = (OnScaleChangedListener) scaleListeners.get(i);

            if (listener != null) {
                listener.onReset();
            }
        }
    }

    public interface OnScaleChangedListener {
        /**
         * Visible area change.
         *
         * @param rect visible area
         */
        void onVisibleAreaChanged(Rect rect);

        /**
         * Triggered on every draw and when a pan ends.
         *
         * @param scale Scale (between 1.0f and max. scale) applied to view by target widget for which listener was set.
         */
        void onScaleChanged(float scale, int visibleLeft, int visibleTop, boolean autoScroll);

        /**
         * Triggered on a single pointer move while panning is locked.
         *
         */
        void onReset();
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }


    public void setOnScaleChangedListener(OnScaleChangedListener listener)
    {
        // Keeps a listener from being added twice; listeners are never removed.
        if (!scaleListeners.contains(listener)) {
            scaleListeners.add(listener);
        }
    }


    public boolean getPanLockState()
    {
        // A lock is stored as pan disabled, so this returns the reverse of panEnabled.
        return !panEnabled;
    }

    public void setPanLockState(boolean state)
    {
        panEnabled = !state;
    }


    //Returns max. scale size
    public float getMaxScale() {
        return maxScale;
    }

    //Returns current scale factor
    public float getCurrentScale()
    {
        return scale;
    }

    //Returns min. scale size - in this case - 1.0
    public float getMinScale() {
        return 1.0f;
    }


    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Add transform matrix to canvas
        try {
            // Save and restore bracket the transforms so later drawing of the parent is not
            // shifted.
            canvas.save();

            //apply translation adjustment
            canvas.translate(translateX, translateY);

            //We need to apply scaling as well as shift according to pivot points
            canvas.scale(scale, scale, pivotX, pivotY);

            //get visible rect (region of view onscreen)
            Rect visibleRect = canvas.getClipBounds();
            Rect canvasRect = canvas.getClipBounds();

            //Out of bounds, invoke adjustment, otherwise ignore.  This will happen on scaling and panning
            if (visibleRect.left < 0 || visibleRect.top < 0 || visibleRect.bottom > getHeight() || visibleRect.right > getWidth()) {
                float translationX = 0;
                float translationY = 0;

                //adjust horizontal
                if (visibleRect.left < 0) {
                    translationX = (float) (visibleRect.left);
                } else {
                    if (visibleRect.right > getWidth()) {
                        translationX = (float) (visibleRect.right - getWidth());
                    }
                }

                //adjust vertical
                if (visibleRect.top < 0) {
                    translationY = (float) (visibleRect.top);
                } else {
                    if (visibleRect.bottom > getHeight()) {
                        translationY = (float) (visibleRect.bottom - getHeight());
                    }
                }

                //transform view by given translation
                if ((translationX != 0) || (translationY != 0)) {
                    canvas.translate(translationX, translationY);

                    //get visible rect
                    canvasRect = canvas.getClipBounds();
                }
            }

            //set left, top of visible rect - for external reference or drawing
            visibleLeft = canvasRect.left;
            visibleTop = canvasRect.top;

            //notify state change
            notifyScaleChanged(false);

            //draw children
            super.dispatchDraw(canvas);

            canvas.restore();

        } catch (Exception exception) {
            AppUtils.logException(exception);
        }

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        try {
            // Adjust touch event to the same coordinate as our view.
            // In order to dispatch touch event to children,
            // touch event must be within the view area.
            pointBuffer[0] = ev.getX();
            pointBuffer[1] = ev.getY();

            // Touches reach children in their own untransformed coordinates, so a tap hits the
            // piece drawn under the finger.
            pointBuffer = mapInverse(pointBuffer);

            ev.setLocation(pointBuffer[0], pointBuffer[1]);

            // Dispatch touch event to every children. (only one child)
            return super.dispatchTouchEvent(ev);

        } catch (Exception exception) {
            AppUtils.logException(exception);
            return false;
        }
    }

    //map point forward - original translation, scaling+shift
    private float[] mapForward(float[] point) {

        //adjust scaling
        matrix.mapPoints(point);

        //adjust translation
        translateMatrix.mapPoints(point);

        return point;
    }

    //functionally reverse original translation
    private float[] mapInverse(float[] point) {

        //adjust image translation
        inverseTranslateMatrix.mapPoints(point);

        //adjust image back to onscreen scaling
        inverseMatrix.mapPoints(point);

        return point;
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            scaling = true;

            //get focus point
            pivotX = detector.getFocusX();
            pivotY = detector.getFocusY();

            //get converted pivot points taken into consideration other transforms (inverse, previous scaling and translation)
            float[] pointerPosition = {pivotX, pivotY};

            pointerPosition = mapInverse(pointerPosition);

            pivotX = pointerPosition[0];
            pivotY = pointerPosition[1];

            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            //apply scale difference
            scale *= detector.getScaleFactor();

            //keep scale between range
            scale = Math.max(getMinScale(), Math.min(scale, getMaxScale()));

            //based on the (focus point, scale factor) - transform matrix
            matrix.setScale(scale, scale, pivotX, pivotY);

            //invert matrix
            matrix.invert(inverseMatrix);

            invalidate();

            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            //set scaling end flag
            scaling = false;
        }
    }

    //move back to normal state
    public void resetTransform(){

        //reset scale
        matrix=new Matrix();
        translateMatrix=new Matrix();
        inverseMatrix=new Matrix();
        inverseTranslateMatrix = new Matrix();
        translateX=0;
        translateY=0;
        lastTouchX=0;
        lastTouchY=0;
        pivotX= savedFocusX;
        pivotY= savedFocusY;

        // defaultScale is 1.0 here, so this branch that rescales normally does not run.
        scale=defaultScale;

        if(scale!=getMinScale()){
            if (pivotX!=0) {
                matrix.setScale(scale, scale, pivotX, pivotY);
                matrix.invert(inverseMatrix);
            }
        }
        //reset scale
        invalidate();
    }

    //window size get
    public Rect getArea(){
        Rect itemSize = new Rect();
        // Visible area in content coordinates: a 1000px wide view at scale 2 shows 500px from
        // visibleLeft.
        itemSize.set(visibleLeft, visibleTop, (int)(visibleLeft+(getWidth()/scale)),(int)(visibleTop+(getHeight()/scale)));
        return itemSize;
    }

    @Override
    public ViewParent invalidateChildInParent(int[] location, Rect dirty) {
        // Map the dirty area to the transformed coordinates
        // and scale the location before passing it to the parent.
        rectPoints[0] = (float) dirty.left;
        rectPoints[1] = (float) dirty.top;
        rectPoints[2] = (float) dirty.right;
        rectPoints[3] = (float) dirty.bottom;

        //map to transformed coordinates
        rectPoints = mapForward(rectPoints);


        //update rect based on mapped points
        dirty.set(Math.round(rectPoints[0]), Math.round(rectPoints[1]),
                Math.round(rectPoints[2]), Math.round(rectPoints[3]));

        //adjust by scaling
        location[0] = (int) (location[0]*scale);
        location[1] = (int) (location[1]*scale);

        return super.invalidateChildInParent(location, dirty);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While disabled all touches are consumed and ignored.
        if (!enabled)
            return true;

        touchBuffer[0] = event.getX();
        touchBuffer[1] = event.getY();

        //map point to transformed coordinates
        touchBuffer = mapForward(touchBuffer);
        event.setLocation(touchBuffer[0], touchBuffer[1]);

        // Handle scale event
        scaleDetector.onTouchEvent(event);

        // Handle panning - listeners are notified after the pan ends (FINGER UP or POINTER UP), not during movement
        int action = event.getAction();

        //check if actual translation is present
        if (scale == getMinScale() && (translateX == 0) && (translateY == 0)) {

            //FINGER UP or POINTER UP
            if (((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) || ((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP)) {
                // Extract the index of the pointer that left the touch sensor
                final int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;

                if (event.getPointerId(pointerIndex) == activePointerId || dragging)
                    notifyScaleChanged(true);
            }

            //no translation in this case (as (0, 0) translation)
            return true;
        }

        //handle translation
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                float x = event.getX();
                float y = event.getY();

                dragging = false;

                lastTouchX = x;
                lastTouchY = y;

                activePointerId = event.getPointerId(0);
                break;
            }
            case MotionEvent.ACTION_MOVE: {

                //pointer - apply for move
                if (activePointerId != -1) {

                    // Find the index of the active pointer and fetch its position
                    final int pointerIndex = event.findPointerIndex(activePointerId);
                    if (pointerIndex != -1) {

                        float x = event.getX(pointerIndex);
                        float y = event.getY(pointerIndex);

                        //apply translation if panning is allowed or multitouch
                        if (panEnabled || event.getPointerCount() > 1) {
                            if (!dragging) {

                                //calculate touch slop from default
                                if (touchSlop == 0)
                                    touchSlop = AppUtils.dpToPx(getContext(), 16);

                                //usual handling of touch slop
                                if (((Math.abs(x - lastTouchX)) > touchSlop) ||
                                        (Math.abs(y - lastTouchY) > touchSlop)) {
                                    //validate translation
                                    dragging = true;

                                    lastTouchX = x;
                                    lastTouchY = y;
                                } else
                                    break;

                            }

                            // Only move if this is not a single pointer during scaling.
                            if (scaling && event.getPointerCount() == 1) {
                                lastTouchX = x;
                                lastTouchY = y;

                            } else {
                                float dx = x - lastTouchX;
                                float dy = y - lastTouchY;

                                //translate points so that they represent actual transform
                                float[] viewEnd = {getWidth(), getHeight()};

                                //map upper edge
                                float[] viewStart = {0, 0};//DEFAULT
                                viewStart = mapInverse(viewStart);

                                //adjust max parent view dimension
                                viewEnd = mapInverse(viewEnd);

                                // Limits the step so the content edges stay inside the view: the
                                // step lies between (view end mapped back minus content size) and
                                // the mapped start point.
                                dx = Math.min(Math.max(dx, viewEnd[0] - contentWidth), viewStart[0]);
                                dy = Math.min(Math.max(dy, viewEnd[1] - contentHeight), viewStart[1]);

                                translateX = translateX + dx;
                                translateY = translateY + dy;

                                translateMatrix.preTranslate(dx, dy);
                                // Keeps the inverse in step so touch mapping matches the new pan.
                                translateMatrix.invert(inverseTranslateMatrix);

                                lastTouchX = x;
                                lastTouchY = y;

                                invalidate();
                            }
                        } else {
                                //need to reset
                                notifyReset();
                                dragging = false;
                        }
                    }

                }
                break;
            }
            case MotionEvent.ACTION_UP: {
                activePointerId = -1;

                if (dragging) //stopped moving
                    notifyScaleChanged(true);
                break;
            }
            case MotionEvent.ACTION_POINTER_UP: {

                final int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                final int pointerId = event.getPointerId(pointerIndex);

                if (pointerId == activePointerId || activePointerId == -1) {
                    // This was our active pointer going up, or none was tracked (a pinch begun at the
                    // least scale). Choose a new active pointer and adjust accordingly.
                    final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                    dragging = false;

                    lastTouchX = event.getX(newPointerIndex);
                    lastTouchY = event.getY(newPointerIndex);
                    activePointerId = event.getPointerId(newPointerIndex);

                    //translation (pan) was performed
                    notifyScaleChanged(true);
                }
                break;
            }

            case MotionEvent.ACTION_CANCEL:
                activePointerId = -1;

                break;


            default:
                // Do nothing
                break;
        }

        return true;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // All visible children are placed at (0, 0), stacked on top of each other.
        final int childCount = getChildCount();
        int childLeft = 0;
        int childTop = 0;

        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                child.layout(childLeft, childTop, childLeft + child.getMeasuredWidth(), childTop + child.getMeasuredHeight());
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        final int childCount = getChildCount();
        int width = 0;
        int height = 0;
        // The content height is the sum of children heights and the width is the widest child;
        // these bound panning.
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                measureChild(child, widthMeasureSpec, heightMeasureSpec);
                height += child.getMeasuredHeight();
                width = Math.max(width, child.getMeasuredWidth());
            }
        }

        contentWidth = width;
        contentHeight = height;


    }
}
