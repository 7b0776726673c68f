/*
 * Shows and hides a panel kept as the frame's first child, scaling it out from, and back toward,
 * the centre of the anchor view that opened it. open() sets the panel's pivot on the anchor's
 * centre and resets its scale and alpha. It then shows the frame and, when animating, grows the
 * panel after the given delay. close() shrinks and fades the panel toward the same pivot and hides
 * the frame once that ends, or at once without animation. A click that reaches the frame itself
 * closes it with animation and sound.
 */
package tek.games.net.jigsawpuzzle.ui.components.menuLayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import audio.SoundManager;

/**
 * The full-screen holder of a menu panel (its first child). open() shows the panel growing out of
 * the button that opened it; close(), or a tap outside the panel, shrinks it back and hides it.
 */
public class MenuLayout extends FrameLayout {

    public MenuLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                close(true, true);
            }
        });
    }

    public void open(View anchor, int delay, boolean animate, boolean sound) {
        View panel = getChildAt(0);
        int[] anchorLocation = new int[2];
        int[] location = new int[2];
        anchor.getLocationOnScreen(anchorLocation);
        getLocationOnScreen(location);
        // The anchor's centre, moved from screen coordinates into the panel's own. For example, an
        // anchor at screen x 500 and 100 wide, a frame at x 0 and a panel at left 200 give a pivot
        // of 500 + 50 - 0 - 200 = 350.
        panel.setPivotX(anchorLocation[0] + anchor.getWidth() / 2f - location[0] - panel.getLeft());
        panel.setPivotY(anchorLocation[1] + anchor.getHeight() / 2f - location[1] - panel.getTop());
        // Stops an animation still running on the panel, such as a close, so it does not carry on
        // over the new start values.
        panel.animate().cancel();
        panel.setScaleX(animate ? 0.1f : 1f);
        panel.setScaleY(animate ? 0.1f : 1f);
        panel.setAlpha(animate ? 0f : 1f);
        setVisibility(VISIBLE);
        if (sound) playSound();
        if (animate) panel.animate().scaleX(1f).scaleY(1f).alpha(1f).setStartDelay(delay).start();
    }

    public void close(boolean animate, boolean sound) {
        if (sound) playSound();
        if (!animate) {
            setVisibility(INVISIBLE);
            return;
        }
        // The start delay is reset because the panel's animator keeps the delay that open() set.
        getChildAt(0).animate().scaleX(0.1f).scaleY(0.1f).alpha(0f).setStartDelay(0).withEndAction(new Runnable() {
            @Override
            public void run() {
                setVisibility(INVISIBLE);
            }
        }).start();
    }

    private void playSound() {
        SoundManager.getInstance(getContext()).playEffect("arc_menu_visibility_changed", 0);
    }
}
