/*
 * Shows a slider that sets the preview image scale between 35 and 65 and reports every change to a
 * listener. The window sits at the top of the screen, is 70 percent of the layout width wide, and
 * is shifted sideways according to the alignment. Once shown, a timer closes the dialog after
 * delayMillis unless the slider moves first. Every close stops the timer and reports -1. The
 * chosen scale is saved when the user releases the slider and is read back by loadSavedScale.
 */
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

public class PreviewImageSizeDialog extends SlideDownDialog implements SeekBar.OnSeekBarChangeListener {

    public interface SizeListener {
        void onScaleChanged(int scale);
    }

    /**
     * Shared by the auto-close timer in onShow and by notifyClosed, which removes every pending
     * post.
     */
    private final Handler handler = new Handler();
    /**
     * Set by any slider change or by a close; the timer dismisses the dialog only while this is
     * still false.
     */
    private boolean interacted = false;

    private long delayMillis;
    private AdPosition alignment = AdPosition.RIGHT;

    private int scale;

    private SizeListener listener;
    private SeekBar seekBar;

    public PreviewImageSizeDialog(Context context, long delayMillis, AdPosition alignment, SizeListener listener) {
        super(context, R.layout.dialog_preview_image_size_selector, 250, false, false, false, false);

        this.delayMillis = delayMillis;
        this.alignment = alignment;
        this.scale = loadSavedScale(context);
        this.listener = listener;

        setupWindow();
    }

    public PreviewImageSizeDialog(Context context, long delayMillis, AdPosition alignment, boolean limitWidth, SizeListener listener) {
        super(context, R.layout.dialog_preview_image_size_selector, 250, false, false, false, limitWidth);

        this.delayMillis = delayMillis;
        this.alignment = alignment;
        this.scale = loadSavedScale(context);
        this.listener = listener;

        setupWindow();
    }

    public PreviewImageSizeDialog(Context context, long delayMillis, boolean rightAligned, SizeListener listener) {
        super(context, R.layout.dialog_preview_image_size_selector, 250, false, false, false, false);

        this.delayMillis = delayMillis;
        // A rightAligned value of true maps to LEFT and false maps to RIGHT, and setupWindow turns
        // that into the sign of the horizontal offset.
        this.alignment = rightAligned ? AdPosition.LEFT : AdPosition.RIGHT;

        this.scale = loadSavedScale(context);
        this.listener = listener;

        setupWindow();
    }

    private void notifyClosed() {

        try {

            // Setting interacted keeps a timer callback that is already running from dismissing
            // the dialog again.
            interacted = true;
            if (handler != null)
                handler.removeCallbacksAndMessages(null);

            // -1 tells the listener that the selector was closed
            if (listener != null)
                listener.onScaleChanged(-1);

        } catch (Exception ex) {

            AppUtils.logException(ex);
        }
    }

    private void setupWindow() {

        int[] display = AppUtils.computeDefaultLayout(getContext());

        // For example, a layout width of 1080 gives 756; any result above 1500 is capped at 1500.
        int maxWidth = display[0] * 70 / 100;
        if (maxWidth > 1500)
            maxWidth = 1500;

        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        layoutParams.width = maxWidth;

        // LEFT gives x a positive value of half the third layout value, every other alignment
        // except BOTTOM gives the negative of that value, and BOTTOM leaves x untouched.
        if (alignment != AdPosition.BOTTOM)
            layoutParams.x = ((alignment == AdPosition.LEFT) ? 1 : -1) * display[2] / 2;

        getWindow().setAttributes(layoutParams);

        // scale runs from 65 (progress 0) down to 35 (progress 100)
        int progress = Math.round((65 - this.scale) * 100 / 30);

        // The change listener is attached after the initial setProgress, so the saved position is
        // not reported back as a new scale.
        seekBar = findViewById(R.id.sizeSelectorSlider);
        seekBar.setProgress(progress);
        seekBar.setOnSeekBarChangeListener(this);
    }

    public static int loadSavedScale(Context context) {

        final String settingName = "PreviewImageSizeScale";

        // Falls back to 50 when nothing is stored; a scale of 50 maps to slider position 50.
        return SettingManager.getInstance(context).getInt(settingName, 50);
    }

    @Override
    public void cancel() {

        super.dismiss();
        notifyClosed();
    }

    @Override
    public void dismiss() {
        super.dismiss();
        notifyClosed();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {

        if (listener != null) {

            interacted = true;

            // Clamps the value to 0..100 and then maps it linearly with integer division: 0 gives
            // 65, 33 gives 56, 50 gives 50 and 100 gives 35.
            int p = (value < 0) ? 0 : ((value > 100) ? 100 : value);

            scale = 65 - 30 * p / 100;
            listener.onScaleChanged(scale);
        }
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        super.onShow(dialogInterface);

        // Reset on each show so that interaction from a previous session does not keep this one
        // open.
        interacted = false;

        if (handler != null) {

            // closes the dialog if the slider is not touched within the delay
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    try {

                        if (!interacted)
                            dismiss();

                    } catch (Exception ex) {

                        AppUtils.logException(ex);
                    }
                }
            }, delayMillis);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

        // Stored as a string under the same key that loadSavedScale reads, so the next dialog
        // starts from this scale.
        SettingManager.getInstance(getContext()).putSetting("PreviewImageSizeScale",
                String.valueOf(scale));
    }
}
