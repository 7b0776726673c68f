package tek.games.net.jigsawpuzzle.ui.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.wang.avi.AVLoadingIndicatorView;

/**
 * The loader the play screens show while the puzzle is built: a turning indicator in the middle.
 */
public class LoadingView extends FrameLayout {

    private final AVLoadingIndicatorView indicator;

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        indicator = new AVLoadingIndicatorView(context, null);
        // 48 dp in pixels, for example 144 px at density 3.
        int size = (int) (48 * getResources().getDisplayMetrics().density);
        addView(indicator, new LayoutParams(size, size, Gravity.CENTER));
    }

    public void show() {
        setVisibility(VISIBLE);
        indicator.show();
    }

    public void hide() {
        indicator.hide();
        setVisibility(GONE);
    }
}
