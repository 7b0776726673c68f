package tek.games.net.jigsawpuzzle.ui.components;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import tek.games.net.jigsawpuzzle.R;
import app.config.AppUtils;
import audio.SoundManager;

/**
 * SpeechBubbleView
 * A speech bubble shown next to another view
 */
public class SpeechBubbleView extends FrameLayout {

    /**
     * The outer holder carries rotation, background, padding and position; the text label inside
     * only carries the message.
     */
    private FrameLayout bubbleHolder;
    private LabelView textLabel;
    /**
     * Created per applyBubble call; the previous one's pending runnables are cleared first, and
     * onDetachedFromWindow clears the latest one.
     */
    private Handler handler = null;
    /**
     * When true, a tap that closes the bubble still returns false so the touch reaches views
     * underneath.
     */
    private boolean touchPassThrough = true;

    public SpeechBubbleView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    //Main Init func
    protected void initView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        // Inflates into this view itself, so the holder and label lookups below must come after
        // this call.
        View.inflate(context, R.layout.speech_bubble_layout, this);

        //get outer holder (rotation is applied to the bubble, not the text)
        bubbleHolder = this.findViewById(R.id.speech_bubble_holder);

        //text label
        textLabel = this.findViewById(R.id.speech_bubble_text);

        //Hide by default
        hideBubble(false, false);
    }

    public SpeechBubbleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs, defStyleAttr,  0);
    }

    //returns true if the bubble is visible
    public boolean isBubbleVisible() {
        return (getVisibility() == View.VISIBLE);
    }

    //hide bubble view
    public void hideBubble(boolean animate, boolean playSound) {

        try {
            // Already GONE means nothing to do, so repeated hides neither restart the fade nor
            // play the close sound again.
            if (getVisibility() != View.GONE) //hide if we are showing
            {
                // Without a holder there is nothing to animate, so the view is hidden at once.
                if (bubbleHolder==null) {
                    setVisibility(GONE);
                    clearAnimation();
                }
                else {
                    if (animate) {
                        Animation alphaUp = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out);
                        bubbleHolder.startAnimation(alphaUp);
                        // The listener is set after startAnimation; the end callback hides with no
                        // animation and no sound, so the fade only ends in GONE and the close
                        // sound is not played twice.
                        alphaUp.setAnimationListener(new Animation.AnimationListener() {

                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                hideBubble(false, false);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                        });
                    } else {
                        setVisibility(GONE);
                        clearAnimation();
                    }

                    //play sound
                    if (playSound)
                        playSound(0, "speech_bubble_close");
                }
            }
        }
        catch (Exception exception)
        {
            AppUtils.logException(exception);
        }
    }

    //show the bubble
    private void showBubble(boolean animate, boolean playSound) {
        try {
            // Already VISIBLE means a second show neither restarts the animation nor replays the
            // open sound.
            if (getVisibility() != View.VISIBLE) //show if we are not showing
            {
                if (bubbleHolder==null) {
                    // With no holder the bubble cannot be drawn, so it is forced hidden instead of
                    // shown.
                    hideBubble(false, false);
                }
                else {
                    if (animate) {
                        //set visibility
                        setVisibility(VISIBLE);
                        Animation alphaUp = AnimationUtils.loadAnimation(getContext(), R.anim.game_video_bonus_anim);
                        bubbleHolder.startAnimation(alphaUp);
                    } else
                        setVisibility(VISIBLE);

                    //play sound
                    if (playSound)
                        playSound(25, "speech_bubble_open");
                }
            }
        }
        catch (Exception exception)
        {
            AppUtils.logException(exception);
        }
    }

    //test if touch happened in a view
    private boolean isTouchInView(View child, int x, int y) {

        // Compares raw touch coordinates against window coordinates, so it matches only while this
        // view starts at the window origin. Edges are inclusive: a 100px wide holder at x=10
        // accepts x from 10 to 110.
        int[] location = new int[2];

        //get location in window
        child.getLocationInWindow(location);
        int topLeftX = location[0];
        int topLeftY = location[1];

        //get view width and height
        int viewWidth = child.getWidth();
        int viewHeight = child.getHeight();

        //check if location is in
        if(x >= topLeftX && x <= (topLeftX + viewWidth)
                && y >= topLeftY && y <= (topLeftY + viewHeight)
        )
            return true;

        return false;
    }

    //play the bubble's sound
    private void playSound(long delay, String tag)
    {
        //play the sound
        SoundManager.getInstance(getContext()).playEffect(tag, delay);
    }

    //Involved in showing speech bubble animation
    private void applyBubble(int messageId,
                             int widthDP,
                             int heightDP,
                             int leftMarginDP,
                             int topMarginDP,
                             int paddingDP,
                             int rotation,
                             long startDelay,
                             long endDelay,
                             boolean animate,
                             boolean playSound,
                             int background)
    {
       // Hides at once with no sound first, so a bubble already showing disappears before being
       // moved and re-shown.
       try {

           //hide bubble first
           hideBubble(false, false);

           //retrieve text from id
           String messageText = getContext().getResources().getString(messageId);

           //pixel values of params
           int widthPx = AppUtils.dpToPx(getContext(), widthDP);
           // Margins arrive in dp and are converted to pixels here; showAt therefore passes its
           // positions back in dp.
           int heightPX = AppUtils.dpToPx(getContext(), heightDP);
           int leftMarginPx = AppUtils.dpToPx(getContext(), leftMarginDP);
           int topMarginPx = AppUtils.dpToPx(getContext(), topMarginDP);
           int paddingPx = AppUtils.dpToPx(getContext(), paddingDP);

           //set text to view
           textLabel.setText(messageText);

           //set background image to view
           bubbleHolder.setBackgroundResource(background);

           //apply paddings
           bubbleHolder.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);

           //apply rotation
           bubbleHolder.setRotation(rotation);

           //Adjust layout (positions)
           FrameLayout.LayoutParams lp = (LayoutParams) bubbleHolder.getLayoutParams();
           lp.width = widthPx;
           lp.height = heightPX;
           // Only left and top margins are set; position comes entirely from these, relative to
           // this frame.
           lp.setMargins(leftMarginPx, topMarginPx, 0, 0);
           bubbleHolder.setLayoutParams(lp);


           // A new handler per call; callbacks posted by an earlier call are cancelled here so
           // they cannot show or hide this bubble later.
           if (handler != null)
               handler.removeCallbacksAndMessages(null);
           handler = new Handler();

           //delayed show of bubble
           handler.postDelayed(new Runnable() {
               @Override
               public void run() {
                   showBubble(animate, playSound);
               }
           }, startDelay);


           //delayed hide bubble
           if (endDelay > startDelay)
               handler.postDelayed(new Runnable() {
                   @Override
                   public void run() {
                       hideBubble(animate, playSound);
                   }
               }, endDelay);
       }
       catch (Exception ex)
       {
           AppUtils.logException(ex);
       }
    }

    //show the message next to a view, according to delays
    public void showAt(int messageId,
                       int widthDP,
                       int heightDP,
                       View onView,
                       int paddingDP,
                       int rotation,
                       long showDelay,
                       long hideDelay,
                       boolean animate,
                       boolean playSound,
                       int background) {
        //complete set of params
        int widthPx = AppUtils.dpToPx(getContext(), widthDP);
        // Only height and width in pixels are needed to offset the bubble from the target view.
        int heightPX = AppUtils.dpToPx(getContext(), heightDP);

        //find location (x, y) for view
        int left = 0, top = 0;

        //array to hold coordinates of the view relative to the window
        int[] location = new int[]{0, 0};
        int[] parentLoc = new int[] {0, 0};

        //create a holder for rectangle dimensions
        Rect itemSize = new Rect();
        // Visible part of the target view in its own coordinates; its width and height set the
        // horizontal and vertical offsets.
        onView.getLocalVisibleRect(itemSize);

        //get view location relative to window
        onView.getLocationInWindow(location);

        //get parent location
        View parent = (View) this.getParent();
        // Requires this view to have a parent; the target position is taken relative to the parent
        // in window coordinates.
        parent.getLocationInWindow(parentLoc);

        // The background drawable also picks the placement; any other drawable leaves left and top
        // at 0, so the bubble sits at the top left corner.
        switch (background) {
            case R.drawable.speech_bubble_left: //speech bubble appears to leftside, right to the button
                left = (location[0] - parentLoc[0]);
                // Raised by 90% of the bubble height so the bubble sits just above the target with
                // a small overlap.
                top = (int) ((location[1] - parentLoc[1]) - heightPX * 0.9);
                break;
            case R.drawable.speech_bubble_right://speech bubble appears to rightside, left to the button
                // Shifted left so the bubble's right edge ends at the horizontal middle of the
                // target, e.g. target at x=300, 200px bubble, 80px wide target gives left = 300 -
                // 160 = 140.
                left = (location[0]-parentLoc[0]) - (widthPx - (itemSize.width()/2));
                top = (int) ((location[1] - parentLoc[1]) - heightPX * 0.9);
                break;
            case R.drawable.speech_bubble_up_right://speech bubble appears at top right side of the button
                left = (location[0]-parentLoc[0]) - (widthPx - (itemSize.width()/2));
                // Starts halfway down the target so the upward tail points at it.
                top = (location[1]-parentLoc[1]) + itemSize.height()/2;
                break;
            case R.drawable.speech_bubble_up_left://speech bubble appears at top left side of the button
                left = (location[0] - parentLoc[0]);
                top = (location[1]-parentLoc[1]) + itemSize.height()/2;
                break;
        }

        //convert to units
        int topMarginUnit = (top * 10)/AppUtils.dpToPx(getContext(), 10);
        int leftMarginUnit = (left * 10)/AppUtils.dpToPx(getContext(), 10);


        //normalize
        topMarginUnit = (topMarginUnit < 0) ? 0 : topMarginUnit;
        leftMarginUnit = (leftMarginUnit < 0) ? 0 : leftMarginUnit;

        //show bubble
        applyBubble(messageId, widthDP, heightDP, leftMarginUnit, topMarginUnit, paddingDP, rotation, showDelay, hideDelay, animate, playSound, background);
    }


    //listen for configuration changes
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        //check state, adjust if necessary
        if (isBubbleVisible())
            hideBubble(false, false);
    }

    //if detached from window - cleanup anything
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        //cleanup
        if (handler != null)
            handler.removeCallbacksAndMessages(null);
    }

    //capture touches here, in case we are displayed
    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        if (getVisibility() == View.VISIBLE)
        {
            // Only the down event is checked, so one tap hides the bubble once.
            if ((ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN)
            {
                //if bubble is showing, and we tapped on the bubble, then hide it
                if (bubbleHolder != null)
                    if (isTouchInView(bubbleHolder, (int) ev.getX(), (int) ev.getY()))
                    {
                        //hide bubble view
                        hideBubble(false, true);

                        if (!touchPassThrough)
                            return true;//eat it
                    }
            }
        }

        // Returning false lets touches outside the bubble, and passed-through taps on it, fall to
        // views underneath.
        return false;
    }

    //allow selecting if touch passes through
    public void setTouchPassThrough(boolean passThrough)
    {
        touchPassThrough = passThrough;
    }
}
