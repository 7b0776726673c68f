/*
 * A resizable overlay that shows a scaled copy of the puzzle image and draws a dashed gold outline
 * around the part of the board in view. The owner loads the bitmap with setPreviewBitmap and
 * supplies board bounds and a close listener through setBoundsAndListener. It then feeds viewport
 * rectangles to setZoomBoundingBox, which maps them through imageScale into preview pixels for
 * dispatchDraw to outline. The window can be minimized to a restore panel and expanded again with
 * a tap, and its buttons fade out a few seconds after each touch.
 */
package tek.games.net.jigsawpuzzle.puzzleEngine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.config.AppUtils;

import audio.SoundManager;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;
import tek.games.net.jigsawpuzzle.ui.components.ResizableOverlay;

public class PuzzlePreviewWindow extends ResizableOverlay
{
    private ImageView previewImage;
    private CompositeButton closeButton;
    private CompositeButton minimizeButton;
    private LinearLayout maximizeLayout;
    private LinearLayout buttonsLayout;
    /**
     * Set to true by a successful setPreviewBitmap and cleared by resetPreview; clearImage does
     * not change it.
     */
    private boolean imageLoaded;
    /**
     * Viewport outline in preview-image pixels; it stays undrawn while empty, and updateImageScale
     * replaces it with an empty rect until the next setZoomBoundingBox.
     */
    private Rect zoomBox;
    private Paint borderPaint;
    /**
     * Ratio boardScale / previewScale that board offsets are divided by; boardScale 2 with
     * previewScale 0.5 gives 4, so a 400 px offset becomes 100 px.
     */
    private float imageScale;
    private PreviewCloseListener closeListener;
    /**
     * Its left and top are the board origin subtracted from every zoom rect; setZoomBoundingBox
     * does nothing while this is null.
     */
    private Rect previewBounds;
    /**
     * Raw screen position of the last press, or of the last release that was not a tap, while
     * minimized; touchMoved is 0 after a press and 1 after such a release.
     */
    float touchDownX;
    float touchDownY;
    int touchMoved;
    /**
     * The current button fade, kept so that a new fade or a minimize can cancel it.
     */
    private AlphaAnimation fadeAnimation;
    /**
     * Unscaled image size saved by setPreviewBitmap; updateImageScale resizes only when both are
     * above zero.
     */
    private int imageWidth = 0;
    private int imageHeight = 0;

    public PuzzlePreviewWindow(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initViews();
    }

    private void initViews()
    {
        // Inflation must come before the findViewById calls below, which look up children of this
        // layout.
        inflate(getContext(), R.layout.puzzle_preview_window, this);
        borderPaint = new Paint();
        borderPaint.setStrokeWidth(AppUtils.dpToPx(getContext(), 2));
        borderPaint.setColor(Color.argb(255, 255, 215, 0));

        // A dash of 1 px on and 1 px off, with a 2 dp gold stroke that is not filled.
        borderPaint.setPathEffect(new DashPathEffect(new float[]{1.0f, 1.0f}, 0.0f));
        borderPaint.setAntiAlias(false);
        borderPaint.setStyle(Paint.Style.STROKE);
        imageLoaded = false;
        zoomBox = new Rect();
        previewImage = findViewById(R.id.imgPreviewHolder);
        closeButton = findViewById(R.id.btnPreviewClose);

        minimizeButton = findViewById(R.id.btnPreviewMinimize);
        maximizeLayout = findViewById(R.id.pnlPreviewMaximize);
        buttonsLayout = findViewById(R.id.pnlPreviewButtonsHolder);
        closeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Without a close listener, the click does nothing, not even the sound.
                if(PuzzlePreviewWindow.this.closeListener != null)
                {
                    PuzzlePreviewWindow.this.playSound(50L, "button_click");
                    PuzzlePreviewWindow.this.closeListener.onClose();
                }

            }
        });
        this.minimizeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                PuzzlePreviewWindow.this.playSound(50L, "button_click");
                // Cancelling a running fade fires its end callback, which makes the buttons
                // invisible; the buttons are made visible and opaque after the cancel so that they
                // stay shown with the restore panel.
                if(PuzzlePreviewWindow.this.fadeAnimation != null)
                {
                    PuzzlePreviewWindow.this.fadeAnimation.cancel();
                }
                PuzzlePreviewWindow.this.buttonsLayout.clearAnimation();
                PuzzlePreviewWindow.this.previewImage.setVisibility(View.GONE);
                PuzzlePreviewWindow.this.closeButton.setVisibility(View.GONE);
                PuzzlePreviewWindow.this.minimizeButton.setVisibility(View.GONE);
                PuzzlePreviewWindow.this.maximizeLayout.setVisibility(View.VISIBLE);
                PuzzlePreviewWindow.this.buttonsLayout.setVisibility(View.VISIBLE);
                PuzzlePreviewWindow.this.buttonsLayout.setAlpha(1.0F);
            }
        });
    }

    /**
     * Fades the buttons from opaque to clear after offset ms, over duration ms, then marks them
     * INVISIBLE. It is skipped when they are already invisible, and any earlier fade is cancelled
     * so that only the newest schedule counts.
     */
    private void fadeButtonsOut(long offset, long duration)
    {
        if(this.buttonsLayout.getVisibility() != View.INVISIBLE)
        {
            if(this.fadeAnimation != null)
            {
                this.fadeAnimation.cancel();
            }

            this.buttonsLayout.setAlpha(1.0F);
            this.fadeAnimation = new AlphaAnimation(1.0F, 0.0F);
            this.fadeAnimation.setDuration(duration);
            this.fadeAnimation.setStartOffset(offset);
            this.fadeAnimation.setAnimationListener(new Animation.AnimationListener()
            {
                @Override
                public void onAnimationEnd(Animation animation)
                {
                    PuzzlePreviewWindow.this.buttonsLayout.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation)
                {
                }

                @Override
                public void onAnimationStart(Animation animation)
                {
                }
            });
            this.buttonsLayout.startAnimation(this.fadeAnimation);
        }
    }

    private void playSound(long duration, String sound)
    {
        SoundManager.getInstance(this.getContext()).playEffect(sound, duration);
    }

    @Override
    protected void dispatchDraw(Canvas canvas)
    {
        // Children are drawn first so that the outline lands on top of the preview image.
        super.dispatchDraw(canvas);

        try
        {
            // The outline is drawn only while the window is expanded and the box is non-empty, and
            // never when the box has exactly the preview image's size.
            if(this.maximizeLayout.getVisibility() == View.GONE && (this.zoomBox.width() != this.previewImage.getWidth() || this.zoomBox.height() != this.previewImage.getHeight()) && this.zoomBox.width() > 0 && this.zoomBox.height() > 0)
            {
                // keep the zoom box inside the visible area
                Rect clipBounds = canvas.getClipBounds();
                // Clamping changes zoomBox in place, so the stored box stays clamped: left and top
                // are pinned to 0, and right and bottom to the clip edges.
                if(this.zoomBox.left < 0)
                {
                    this.zoomBox.left = 0;
                }

                if(this.zoomBox.top < 0)
                {
                    this.zoomBox.top = 0;
                }

                if(this.zoomBox.right > clipBounds.right)
                {
                    this.zoomBox.right = clipBounds.right;
                }

                if(this.zoomBox.bottom > clipBounds.bottom)
                {
                    this.zoomBox.bottom = clipBounds.bottom;
                }


                canvas.drawRect(this.zoomBox, this.borderPaint);
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Removes only the drawable and leaves imageLoaded and visibility as they are.
     */
    public void clearImage()
    {
        if(this.previewImage != null)
        {
            this.previewImage.setImageDrawable(null);
        }

    }

    public boolean isImageLoaded()
    {
        return this.imageLoaded;
    }

    /**
     * Unlike clearImage, this also hides the window and clears imageLoaded, so isImageLoaded is
     * false until the next successful setPreviewBitmap.
     */
    public void resetPreview()
    {
        this.imageLoaded = false;
        this.setVisibility(View.GONE);
        if(this.previewImage != null)
        {
            this.previewImage.setImageBitmap(null);
        }

    }

    public void setBoundsAndListener(Rect bounds, PuzzlePreviewWindow.PreviewCloseListener listener)
    {
        // The caller's Rect is kept by reference, so later changes the caller makes to it affect
        // setZoomBoundingBox.
        this.previewBounds = bounds;
        this.closeListener = listener;
    }

    /**
     * Nothing changes when either scale is not positive or the bitmap is null; a 1000x800 image
     * with previewScale 0.25 gets a 250x200 view, and boardScale 1 then gives imageScale 4.
     */
    public void setPreviewBitmap(Bitmap bitmap, float boardScale, float previewScale, int width, int height)
    {
        if(previewScale > 0.0F && bitmap != null && boardScale > 0.0F)
        {
            try
            {
                this.imageWidth = width;
                this.imageHeight = height;
                // width and height are reused for the scaled size once the originals have been
                // stored.
                width = Math.round((float) this.imageWidth * previewScale);
                height = Math.round((float) this.imageHeight * previewScale);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
                this.previewImage.setLayoutParams(params);
                this.previewImage.setImageBitmap(bitmap);
                this.imageLoaded = true;
                this.imageScale = boardScale / previewScale;
            } catch (Exception e)
            {
                AppUtils.logException(e);
            }
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if(this.maximizeLayout.getVisibility() == View.VISIBLE)
        {
            // While minimized, only presses and releases count, and moves change nothing, so a tap
            // is a press followed by a release within 10 px on both axes; a press at (100,200) and
            // a release at (106,195) restore the preview.
            int actionMasked = event.getActionMasked();
            if(actionMasked != MotionEvent.ACTION_DOWN)
            {
                if(actionMasked == MotionEvent.ACTION_UP)
                {
                    // a tap without movement restores the minimized preview
                    if(this.touchMoved == 0 && Math.max(Math.abs(event.getRawX() - this.touchDownX), Math.abs(event.getRawY() - this.touchDownY)) < 10.0F)
                    {
                        this.playSound(50L, "button_click");
                        this.showPreview();
                        // Returning false here skips super.onTouchEvent for this release.
                        return false;
                    }

                    // A release that is not a tap becomes the new reference point and marks the
                    // gesture as moved.
                    this.touchDownX = event.getRawX();
                    this.touchDownY = event.getRawY();
                    this.touchMoved = 1;
                }
            } else
            {
                this.touchDownX = event.getRawX();
                this.touchDownY = event.getRawY();
                this.touchMoved = 0;
            }
        } else if(event.getActionMasked() == MotionEvent.ACTION_DOWN)
        {
            // While expanded, a press puts the buttons back to full alpha and visible.
            if(this.buttonsLayout.getAlpha() != 1.0F)
            {
                this.buttonsLayout.setAlpha(1.0F);
            }

            if(this.buttonsLayout.getVisibility() != View.VISIBLE)
            {
                this.buttonsLayout.setVisibility(View.VISIBLE);
            }
        } else if(event.getActionMasked() == MotionEvent.ACTION_UP)
        {
            // Each release schedules a new fade and cancels the old one, so the buttons disappear
            // 2.5 s after the last release, over 0.5 s.
            this.fadeButtonsOut(2500L, 500L);
        }

        return super.onTouchEvent(event);
    }

    /**
     * Resizes for new scales without touching the bitmap. It needs a size stored by an earlier
     * setPreviewBitmap and positive scales. It empties zoomBox so that the old outline disappears
     * until setZoomBoundingBox runs again.
     */
    public void updateImageScale(float boardScale, float previewScale)
    {
        if(previewScale > 0.0F)
        {
            try
            {
                if(this.imageWidth > 0 && this.imageHeight > 0 && boardScale > 0.0F)
                {

                    int width = Math.round((float) this.imageWidth * previewScale);
                    int height = Math.round((float) this.imageHeight * previewScale);
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
                    this.previewImage.setLayoutParams(params);
                    this.imageScale = boardScale / previewScale;
                    this.zoomBox = new Rect();
                    this.invalidate();
                }
            } catch (Exception e)
            {
                AppUtils.logException(e);
            }
        }

    }

    /**
     * Expands the window and fades the whole overlay in from alpha 0 over 500 ms.
     */
    public void showPreview()
    {
        this.previewImage.setVisibility(View.VISIBLE);
        this.closeButton.setVisibility(View.VISIBLE);
        this.minimizeButton.setVisibility(View.VISIBLE);
        this.maximizeLayout.setVisibility(View.GONE);
        this.buttonsLayout.setAlpha(1.0F);
        // The buttons are made visible before fadeButtonsOut, which skips invisible buttons, so
        // the 3 s fade is always scheduled here.
        this.buttonsLayout.setVisibility(View.VISIBLE);
        this.setVisibility(View.VISIBLE);
        this.setAlpha(0.0F);
        this.animate().alpha(1.0F).setDuration(500L);
        this.fadeButtonsOut(3000L, 500L);
    }

    public void showWithSize(int width, int height)
    {
        // overlayWidth and overlayHeight are inherited from ResizableOverlay and are set before
        // the window is shown.
        this.overlayWidth = width;
        this.overlayHeight = height;
        this.showPreview();
    }

    /**
     * Converts a board-space viewport rect into zoomBox: it subtracts previewBounds' top-left,
     * clamps left and top at 0, divides by imageScale and rounds. With previewBounds left 100, a
     * rect from 300 to 700 and imageScale 4, left becomes 50 and right 150. The call is ignored
     * unless the rect is non-empty and the image view is laid out.
     */
    public void setZoomBoundingBox(Rect rect)
    {
        if(rect != null && this.previewImage != null && this.previewBounds != null && this.previewImage.getWidth() > 0 && this.previewImage.getHeight() > 0 && rect.width() > 0 && rect.height() > 0)
        {
            int left = this.previewBounds.left;
            int top = this.previewBounds.top;
            float boxLeft = (float) (rect.left - left);
            float boxTop = (float) (rect.top - top);
            float boxRight = (float) rect.width() + boxLeft;
            float boxBottom = (float) rect.height() + boxTop;
            float clampedTop = 0.0F;
            // Right and bottom were computed before this clamp, so a box that overhangs the left
            // edge is shortened rather than shifted.
            if(boxLeft < 0.0F)
            {
                boxLeft = 0.0F;
            }

            if(boxTop >= 0.0F)
            {
                clampedTop = boxTop;
            }

            // map board coordinates onto the preview image
            float scale = this.imageScale;
            this.zoomBox.set(Math.round(boxLeft / scale), Math.round(clampedTop / scale), Math.round(boxRight / scale), Math.round(boxBottom / scale));
            this.invalidate();
        }

    }

    /**
     * Called when the close button is clicked; set through setBoundsAndListener.
     */
    public interface PreviewCloseListener
    {
        void onClose();
    }
}
