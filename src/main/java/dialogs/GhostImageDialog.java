package dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.SeekBar;

import app.config.AppUtils;
import app.config.SettingManager;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.AdPosition;

/**
 * Slide-down slider for the alpha (1 to 255) of the ghost image drawn under the board. Closes
 * itself after delayMillis unless the slider is touched first; the alpha is saved when a drag ends.
 */
public class GhostImageDialog extends SlideDownDialog implements SeekBar.OnSeekBarChangeListener {

    public interface AlphaListener {
        void onAlphaChanged(int alpha);
    }

    /**
     * Bound to the looper of the thread that builds the dialog.
     */
    private final Handler handler = new Handler();
    private boolean interacted = false;
    private long delayMillis;
    private int alpha;
    private AlphaListener listener;

    public GhostImageDialog(Context context, long delayMillis, AdPosition alignment, AlphaListener listener) {
        super(context, R.layout.dialog_ghost_image_alpha_selector, 250, false, false, false, false);
        this.delayMillis = delayMillis;
        this.alpha = getPreviewAlpha(context, true);
        this.listener = listener;

        int[] display = AppUtils.computeDefaultLayout(getContext());
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        // 70 percent of display[0], capped at 1500; e.g. 1080 gives 756.
        layoutParams.width = Math.min(display[0] * 70 / 100, 1500);
        // Shifted away from the tray, as PreviewImageSizeDialog does.
        if (alignment != AdPosition.BOTTOM)
            layoutParams.x = ((alignment == AdPosition.LEFT) ? 1 : -1) * display[2] / 2;
        getWindow().setAttributes(layoutParams);

        SeekBar seekBar = findViewById(R.id.alphaSelectorSlider);
        // Set before the listener is attached, so the starting value neither counts as a touch nor
        // reaches the listener.
        seekBar.setProgress(alpha);
        seekBar.setOnSeekBarChangeListener(this);
    }

    /**
     * A left-handed layout has its tray on the left.
     */
    public GhostImageDialog(Context context, long delayMillis, boolean leftHanded, AlphaListener listener) {
        this(context, delayMillis, leftHanded ? AdPosition.LEFT : AdPosition.RIGHT, listener);
    }

    /**
     * The saved ghost alpha. When none is saved, resolved gives the board's default (95), else -1,
     * which PuzzleBoardView.showPreview itself turns into that default.
     */
    public static int getPreviewAlpha(Context context, boolean resolved) {
        return SettingManager.getInstance(context).getInt("inGameBackgroundPreviewAlpha", resolved ? 95 : -1);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
        // Any change counts as use, which cancels the automatic close.
        interacted = true;
        // 0 is raised to 1, so the alpha stays within 1 to 255.
        alpha = Math.max(1, Math.min(value, 255));
        if (listener != null)
            listener.onAlphaChanged(alpha);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        interacted = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Saved only when a drag ends; a change made without one is passed to the listener but not
        // saved.
        SettingManager.getInstance(getContext()).putSetting("inGameBackgroundPreviewAlpha", String.valueOf(alpha));
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        super.onShow(dialogInterface);
        // Reset on each show, so every showing gets its own timeout.
        interacted = false;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!interacted)
                    dismiss();
            }
        }, delayMillis);
    }

    @Override
    public void dismiss() {
        // Drops the pending close so it cannot dismiss a later showing.
        handler.removeCallbacksAndMessages(null);
        super.dismiss();
    }
}
