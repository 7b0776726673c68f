/*
 * A ShimmerTextView that can start a shimmer by itself from XML attributes, and wraps starting and
 * stopping a Shimmer animator. startShimmer cancels the animator held in the field before creating
 * a new one. Detaching from the window also cancels it. CompositeButton's playLoadingEffect calls
 * startShimmer on its label.
 */
package tek.games.net.jigsawpuzzle.ui.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.core.content.ContextCompat;

import app.config.AppUtils;
import com.romainpiel.shimmer.Shimmer;
import com.romainpiel.shimmer.ShimmerTextView;
import tek.games.net.jigsawpuzzle.R;

public class LabelView extends ShimmerTextView {

    /**
     * The animator from the latest startShimmer call, null until the first call.
     */
    Shimmer animator;

    public LabelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0, 0);
    }

    private void init(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
        try {
            // Attribute reading and auto-start are skipped in the layout editor preview.
            if (!isInEditMode()) {
                final TypedArray theme
                        = context.getTheme().obtainStyledAttributes(attrs, R.styleable.label_view, defStyleAttr, defStyleRes);

                // A count of 0, the default, means no shimmer at start-up.
                int count = theme.getInt(R.styleable.label_view_reflectRepeatCount, 0);
                // Duration and delay both default to 1000 when not given.
                int duration = theme.getInt(R.styleable.label_view_reflectDuration, 1000);
                int delay = theme.getInt(R.styleable.label_view_reflectDelay, 1000);
                int reflectColor = theme.getColor(R.styleable.label_view_reflectColor, ContextCompat.getColor(this.getContext(), R.color.colorShimmer));

                theme.recycle();

                if (count > 0) {
                    startShimmer(count, duration, delay, reflectColor);
                }
            }
        }
        catch(Exception e) {
            // A failure while reading attributes is logged, and the label is left without a
            // shimmer.
            AppUtils.logInfo("LabelView", "init ERR");
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopShimmer();
    }

    /**
     * Sets the reflection colour, cancels any current animator, then starts a new one on this view
     * with the given repeat count, duration and start delay.
     */
    public void startShimmer(int reflectionCount, int reflectionDuration, int reflectionDelay, int reflectionColor) {
        setReflectionColor(reflectionColor);
        stopShimmer();
        animator = new Shimmer();
        animator.setRepeatCount(reflectionCount);
        animator.setDuration(reflectionDuration);
        animator.setStartDelay(reflectionDelay);
        animator.start(LabelView.this);
    }

    public void stopShimmer() {
        if (animator != null) {
            animator.cancel();
        }
    }
}
