package anim;

import android.view.animation.Interpolator;

/**
 * Time curve of a piece's join highlight: fast at first, easing out at the end.
 */
public class PieceInterpolator implements Interpolator {

    @Override
    public float getInterpolation(float input) {
        // Quadratic ease-out: 0.5 maps to 0.75, 0 and 1 stay put.
        return 1.0f - (1.0f - input) * (1.0f - input);
    }
}
