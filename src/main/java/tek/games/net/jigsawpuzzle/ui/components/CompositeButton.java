/*
 * A compound button that inflates a layout with a framed image, a text label and a badge, then
 * sets them up from custom XML attributes. Clicks are routed to the holder frame: performClick,
 * setOnClickListener and setClickable act on holder instead of on this LinearLayout. The image and
 * frame resource ids are cached in imageRes and frameRes, so setting the same image id again does
 * nothing and the frame id can be read back. The animation helpers act on the image view.
 * playLoadingEffect drives the label's shimmer and a cross-fade of the holder background.
 */
package tek.games.net.jigsawpuzzle.ui.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import app.config.AppUtils;
import tek.games.net.jigsawpuzzle.R;

public class CompositeButton extends LinearLayout {

    /**
     * Child views are bound in initFromAttributes from the inflated layout; most public setters
     * check them for null before use.
     */
    private LabelView    text;
    private ImageView    image;
    private FrameLayout  holder;
    private FrameLayout  badgeHolder;
    private LabelView    badgeText;

    /**
     * Last image id set through setImageWithFade or setImageDrawableResource, or -1 before either
     * is called; the cbImage attribute does not update it, so a first call with that same id still
     * reloads and fades.
     */
    private int imageRes = -1;
    /**
     * Frame background id from cbFrame or setFrameDrawable, -1 when none was set; getFrameDrawable
     * returns it.
     */
    private int frameRes = -1;

    /**
     * Passes defStyleAttr 0, so no default style attribute from the theme applies.
     */
    public CompositeButton(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Runs the animation on the image view only, and only while this view is visible; a bad
     * animation id lands in the catch and is logged, not thrown.
     */
    public void playAnimation(int animationId) {
        try {
            if (this.getVisibility() == View.VISIBLE) {
                Animation aniRotate = AnimationUtils.loadAnimation(getContext(), animationId);
                image.startAnimation(aniRotate);
            }
        }
        catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    protected void initFromAttributes(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {

        // Inflates the layout as children of this view; the findViewById calls that follow depend
        // on this running first.
        inflate(context, R.layout.composite_button_layout, this);

        holder = findViewById(R.id.compositeButtonHolder);
        image = findViewById(R.id.compositeButtonImage);
        text = findViewById(R.id.compositeButtonText);
        badgeHolder = findViewById(R.id.compositeButtonBadgeHolder);
        badgeText = findViewById(R.id.compositeButtonBadgeTxt);

        // Get values from the XML attributes which are loaded into the Theme
        final TypedArray theme = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.button_CompositeLayout, defStyleAttr, defStyleRes
        );

        // -1 is the default that means the attribute is missing.
        final int frameDrawable = theme.getResourceId(R.styleable.button_CompositeLayout_cbFrame, -1);
        final int imageDrawable = theme.getResourceId(R.styleable.button_CompositeLayout_cbImage, -1);
        final float padding = theme.getDimension(R.styleable.button_CompositeLayout_cbFramePadding, -1);
        final int textID = theme.getResourceId(R.styleable.button_CompositeLayout_cbText, -1);
        final float txtWidth = theme.getDimension(R.styleable.button_CompositeLayout_cbTextWidth, -1);
        final float imageWidth = theme.getDimension(R.styleable.button_CompositeLayout_cbImageWidth, -1);
        final float imageHeight = theme.getDimension(R.styleable.button_CompositeLayout_cbImageHeight, -1);
        final float textSize = theme.getDimension(R.styleable.button_CompositeLayout_cbTextSize, -1);
        final int textColor = theme.getColor(R.styleable.button_CompositeLayout_cbTextColor, -1);

        // Recycles the TypedArray after every value has been read; it must not be used after this.
        theme.recycle();

        if (frameDrawable != -1) {
            frameRes = frameDrawable;
            holder.setBackgroundResource(frameDrawable);
        }
        if (imageDrawable != -1) {
            image.setImageResource(imageDrawable);
        }
        // One dimension gives the same padding on all four sides, truncated to whole pixels, e.g.
        // 12.7px becomes 12.
        if (padding != -1) {
            holder.setPadding((int) padding, (int) padding, (int) padding, (int) padding);
        }

        // The size applies only when both width and height are given; with only one, the image
        // keeps its layout size. The new LayoutParams replaces any margins or weight set in the
        // layout file.
        if (imageWidth != -1 && imageHeight != -1) {
            LayoutParams p = new LayoutParams((int) imageWidth, (int) imageHeight);
            image.setLayoutParams(p);
        }

        // Fixes the label width while its height stays wrap_content.
        if (txtWidth != -1) {
            LayoutParams p = new LayoutParams((int) txtWidth, LayoutParams.WRAP_CONTENT);
            text.setLayoutParams(p);
        }

        // The label is made visible only when cbText is present; otherwise it keeps the visibility
        // set in the inflated layout.
        if (textID != -1) {
            text.setVisibility(VISIBLE);
            text.setText(textID);
        }
        // getDimension already returns pixels, so the size is applied in px to avoid scaling it
        // again as sp.
        if (textSize != -1) {
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }
        if (textColor != -1) {
            text.setTextColor(textColor);
        }
    }

    /**
     * Delegates to holder, which holds the click listener; returns false while holder is null.
     */
    @Override
    public boolean performClick() {
        if (holder != null) {
            return holder.performClick();
        }
        return false;
    }

    /**
     * Does nothing when imageID equals the cached imageRes, so repeated calls do not restart the
     * fade. With fadeImage set, a 400 ms alpha 0 to 1 animation starts and then the new image is
     * set.
     */
    public void setImageWithFade(int imageID, boolean fadeImage) {
        if (image != null && imageRes != imageID) {
            if (fadeImage) {
                Animation fadeIn = new AlphaAnimation(0, 1);
                fadeIn.setDuration(400);
                image.startAnimation(fadeIn);
            }
            image.setImageResource(imageID);
            imageRes = imageID;
        }
    }

    /**
     * Acts only when the current drawable is an AnimationDrawable that is not already running;
     * other drawables are ignored.
     */
    public void startImageAnimation() {
        if (image != null) {
            if (image.getDrawable() instanceof AnimationDrawable) {
                AnimationDrawable ani = (AnimationDrawable)image.getDrawable();
                if (!ani.isRunning()) {
                    ani.start();
                }
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    /**
     * animateOffscreen lets the shimmer start even when this view or its label is not visible. The
     * background cross-fade still needs this view visible and showEffect set.
     */
    public void playLoadingEffect(
            int reflectionCount, int reflectionDuration, int reflectionDelay,
            int reflectionColor, boolean animateOffscreen, boolean showEffect,
            boolean highQuality
    ) {
        try {
            if ((getVisibility() == VISIBLE || animateOffscreen)
                    && (text.getVisibility() == VISIBLE || animateOffscreen))
            {
                text.startShimmer(reflectionCount, reflectionDuration, reflectionDelay, reflectionColor);
            }

            if (getVisibility() == VISIBLE && showEffect) {
                // By default the layers run from the plain frame to the recommended frame;
                // highQuality swaps that order.
                Drawable[] layers = new Drawable[2];
                layers[0] = getContext().getDrawable(R.drawable.square_button_frame);
                layers[1] = getContext().getDrawable(R.drawable.square_button_frame_recommended);
                if (highQuality) {
                    layers[0] = getContext().getDrawable(R.drawable.square_button_frame_recommended);
                    layers[1] = getContext().getDrawable(R.drawable.square_button_frame);
                }

                TransitionDrawable crossFader = new TransitionDrawable(layers);
                // Replaces the holder background without updating frameRes, so getFrameDrawable
                // still returns the earlier frame id.
                holder.setBackground(crossFader);
                crossFader.setCrossFadeEnabled(true);
                // Both transition calls use half of reflectionDuration, e.g. 1000 gives 500 ms
                // each; integer division drops an odd millisecond.
                crossFader.startTransition(reflectionDuration / 2);
                crossFader.reverseTransition(reflectionDuration / 2);
            }
        }
        catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    /**
     * Behaves like setImageWithFade with fadeImage true.
     */
    public void setImageDrawableResource(int resourceId) {
        if (image != null && imageRes != resourceId) {
            Animation fadeIn = new AlphaAnimation(0, 1);
            fadeIn.setDuration(400);
            image.startAnimation(fadeIn);
            image.setImageResource(resourceId);
            imageRes = resourceId;
        }
    }

    public int getFrameDrawable() {
        return frameRes;
    }

    /**
     * id is a colour resource id, resolved through ContextCompat and applied as a colour filter on
     * the image.
     */
    public void setImageTint(int id) {
        if (image != null) {
            image.setColorFilter(ContextCompat.getColor(getContext(), id));
        }
    }

    /**
     * The listener goes on holder, so it is dropped if holder is still null.
     */
    @Override
    public void setOnClickListener(OnClickListener l) {
        if (holder != null) {
            holder.setOnClickListener(l);
        }
    }

    /**
     * The int is taken as a string resource id, not as a number to display.
     */
    public void setText(int text) {
        if (this.text != null) {
            this.text.setText(text);
        }
    }

    public void setText(String text) {
        if (this.text != null) {
            this.text.setText(text);
        }
    }

    public void setTextColor(int color) {
        if (this.text != null) {
            this.text.setTextColor(color);
        }
    }

    /**
     * color is a colour resource id, resolved before it is applied.
     */
    public void setTextColorResource(int color) {
        if (this.text != null) {
            this.text.setTextColor(ContextCompat.getColor(this.getContext(), color));
        }
    }

    public void stopImageAnimation() {
        if (image != null) {
            if (image.getDrawable() instanceof AnimationDrawable) {
                AnimationDrawable ani = (AnimationDrawable)image.getDrawable();
                if (ani.isRunning()) {
                    ani.stop();
                }
            }
        }
    }

    /**
     * Updates frameRes together with the background so getFrameDrawable stays in step; nothing
     * changes while holder is null.
     */
    public void setFrameDrawable(final int drawableID) {
        if (holder != null) {
            frameRes = drawableID;
            holder.setBackgroundResource(drawableID);
        }
    }

    /**
     * Builds the child views and reads attributes, with defStyleRes 0.
     */
    public CompositeButton(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initFromAttributes(context, attrs, defStyleAttr, 0);
    }

    /**
     * Only holder's clickable flag changes, since holder is the view that handles clicks.
     */
    @Override
    public void setClickable(boolean isClickable) {
        if (holder != null) {
            holder.setClickable(isClickable);
        }
    }
}
