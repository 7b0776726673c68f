/*
 * One float, rotation, holds the wheel's state for drawing, reward and ticks. startSpin animates
 * it from its current value, onDraw turns the canvas by it, and getSegment maps it back to the
 * segment under the top pointer. The reward is defaultReward times that segment's multiplier. The
 * listener hears start and accelerating at once, decelerating at half time, a tick per segment
 * change, then stop or cancel; detaching cancels a spin.
 */
package tek.games.net.jigsawpuzzle.ui.components;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import androidx.core.content.ContextCompat;

import java.util.Random;

import tek.games.net.jigsawpuzzle.R;

/**
 * The bonus wheel: segments worth multiples of the default reward turn under a fixed pointer at
 * the top. A spin speeds up, slows down and stops on a random segment, whose reward it reports.
 */
public class LuckySpinnerView extends View {
    /**
     * Eight segments of 45 degrees, listed clockwise from the top before the wheel turns.
     */
    private static final int[] MULTIPLIERS = {1, 2, 1, 3, 1, 2, 1, 5};
    private static final float SEGMENT = 360f / MULTIPLIERS.length;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private final Path pointer = new Path();
    private final Random random = new Random();
    private OnSpinListener listener;
    private ValueAnimator spinAnimator;
    /**
     * Until setDefaultReward is called, every reward and label is 0.
     */
    private int defaultReward = 0;
    /**
     * Accumulates across spins without wrapping; each spin adds between 1800 and 2159 degrees.
     */
    private float rotation = 0f;

    public LuckySpinnerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public interface OnSpinListener {
        void onSpinnerReady(int degree, int reward);

        void onSpinnerAccelerating(int degree, int reward);

        void onSpinnerDecelerating(int degree, int reward);

        void onSpinnerCancelled(int degree, int reward);

        void onSpinnerStart(int degree, int reward);

        void onSpinnerTick(int degree, int reward);

        void onSpinnerStop(int degree, int reward);
    }

    public void setSpinnerListener(OnSpinListener listener) {
        this.listener = listener;
        if (listener != null) {
            // A new listener hears the current position at once.
            listener.onSpinnerReady(getDegree(), getReward());
        }
    }

    public void setDefaultReward(int reward) {
        defaultReward = reward;
        invalidate();
    }

    public boolean isSpinning() {
        return spinAnimator != null && spinAnimator.isRunning();
    }

    /**
     * Turns five full rounds plus a random angle in four seconds. Each segment passing the
     * pointer is reported as a tick.
     */
    public void startSpin() {
        // Starting from the current rotation keeps the wheel from jumping back at the start of a
        // spin.
        final float from = rotation;
        spinAnimator = ValueAnimator.ofFloat(from, from + 5 * 360f + random.nextInt(360));
        spinAnimator.setDuration(4000L);
        spinAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        spinAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            // Initialised from the position before the spin, so the first tick comes when the
            // first segment boundary passes.
            private int lastSegment = getSegment();
            private boolean decelerating = false;

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                rotation = (Float) animation.getAnimatedValue();
                invalidate();
                if (listener == null) {
                    return;
                }
                // The fraction runs linearly in time; with this interpolator the speed peaks at
                // the midpoint, so slowing starts at 0.5.
                if (!decelerating && animation.getAnimatedFraction() >= 0.5f) {
                    decelerating = true;
                    listener.onSpinnerDecelerating(getDegree(), getReward());
                }
                // At most one tick per frame, even when a fast frame passes several segments.
                if (getSegment() != lastSegment) {
                    lastSegment = getSegment();
                    listener.onSpinnerTick(getDegree(), getReward());
                }
            }
        });
        spinAnimator.addListener(new AnimatorListenerAdapter() {
            // Android calls onAnimationEnd after onAnimationCancel, so this flag keeps a cancelled
            // spin from also reporting a stop.
            private boolean cancelled = false;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
                if (listener != null) {
                    listener.onSpinnerCancelled(getDegree(), getReward());
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!cancelled && listener != null) {
                    listener.onSpinnerStop(getDegree(), getReward());
                }
            }
        });
        // Both are reported before the animation starts, with the position from before the spin.
        if (listener != null) {
            listener.onSpinnerStart(getDegree(), getReward());
            listener.onSpinnerAccelerating(getDegree(), getReward());
        }
        spinAnimator.start();
    }

    private int getDegree() {
        // Example: rotation 2000 gives 200; the cast drops any fraction.
        return (int) (rotation % 360f);
    }

    // The segment under the pointer at the top: segment i spans i * SEGMENT from the top,
    // clockwise, before the wheel turns.
    private int getSegment() {
        // Example: rotation 2000 leaves 200, so 160 is under the pointer, and 160 / 45 gives
        // segment 3 with multiplier 3. Rotation 0 gives segment 0.
        float underPointer = (360f - rotation % 360f) % 360f;
        return (int) (underPointer / SEGMENT) % MULTIPLIERS.length;
    }

    private int getReward() {
        return defaultReward * MULTIPLIERS[getSegment()];
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (spinAnimator != null) {
            // This also reports onSpinnerCancelled through the cancel listener.
            spinAnimator.cancel();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = Math.min(getWidth(), getHeight());
        // Leaves a sixteenth of the size as margin for the pointer above the rim.
        float radius = size / 2f - size / 16f;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        bounds.set(cx - radius, cy - radius, cx + radius, cy + radius);
        paint.setTextSize(radius / 5f);

        canvas.save();
        // The canvas turns clockwise by the same rotation that getSegment reverses.
        canvas.rotate(rotation, cx, cy);
        for (int i = 0; i < MULTIPLIERS.length; i++) {
            // Angle 0 of drawArc is 3 o'clock, so the top is at -90 degrees.
            float start = -90f + i * SEGMENT;
            paint.setColor(ContextCompat.getColor(getContext(), i % 2 == 0 ? R.color.colorGold : R.color.dialogBackground));
            canvas.drawArc(bounds, start, SEGMENT, true, paint);

            canvas.save();
            // Turns to the centre of segment i, measured from the top, so text drawn straight up
            // from the centre lands mid-segment; for i = 1 that is 67.5 degrees.
            canvas.rotate(i * SEGMENT + SEGMENT / 2f, cx, cy);
            paint.setColor(ContextCompat.getColor(getContext(), i % 2 == 0 ? R.color.dialogBackground : R.color.colorWhite));
            canvas.drawText(String.valueOf(defaultReward * MULTIPLIERS[i]), cx, cy - radius * 0.65f, paint);
            canvas.restore();
        }
        canvas.restore();

        pointer.reset();
        // Drawn after restore, so the pointer stays fixed: its base sits above the rim and its tip
        // reaches size / 16 inside it.
        pointer.moveTo(cx - size / 16f, cy - radius - size / 16f);
        pointer.lineTo(cx + size / 16f, cy - radius - size / 16f);
        pointer.lineTo(cx, cy - radius + size / 16f);
        pointer.close();
        paint.setColor(ContextCompat.getColor(getContext(), R.color.colorWhite));
        canvas.drawPath(pointer, paint);
    }
}
