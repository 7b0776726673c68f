/*
 * Builds a slide-down picker with one thumbnail per entry of two parallel string arrays of
 * background images and display names. The saved key marks which option starts selected. Tapping a
 * thumbnail frames it, saves its key, tells the listener and closes the picker. The options list
 * and the view list are kept index-aligned, so select can frame views by position. release must be
 * called when the picker is no longer needed, because it drops the listener, closes the window and
 * recycles every option.
 */
package dialogs;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;

import app.config.AppUtils;
import app.config.SettingManager;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.AdPosition;
import tek.games.net.jigsawpuzzle.ui.components.BackgroundOption;

/**
 * Slide-down picker of the board and tray background. Each option's key is the image path both
 * backgrounds use; the chosen key is saved and reported to the listener.
 */
public class ThemePicker extends SlideDownDialog {

    public interface OnThemeSelectedListener {
        void onThemeSelected(BackgroundOption option);
    }

    private OnThemeSelectedListener listener;
    /**
     * Index-aligned with optionViews; both are filled together in the constructor loop and never
     * changed afterwards.
     */
    private final ArrayList<BackgroundOption> options = new ArrayList<>();
    private final ArrayList<ImageView> optionViews = new ArrayList<>();

    public ThemePicker(Context context, AdPosition alignment, OnThemeSelectedListener listener) {
        super(context, R.layout.dialog_theme_picker, 250, false, true, false, true);
        this.listener = listener;

        int[] display = AppUtils.computeDefaultLayout(getContext());
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        // With BOTTOM the window stays centred. Otherwise it moves by half of display[2]: if that
        // value were 400, LEFT gives x = 200 and RIGHT gives x = -200.
        layoutParams.gravity = Gravity.CENTER;
        // Shifted away from the tray, as PreviewImageSizeDialog does.
        if (alignment != AdPosition.BOTTOM)
            layoutParams.x = ((alignment == AdPosition.LEFT) ? 1 : -1) * display[2] / 2;
        getWindow().setAttributes(layoutParams);

        // With nothing saved the key is empty, and getSelectedOption falls back to the first
        // option.
        String selectedKey = SettingManager.getInstance(context).getString("inGameBackgroundTheme", "");
        String[] images = context.getResources().getStringArray(R.array.theme_background_images);
        // Names are read at the same index as images, so the names array must be at least as long
        // as the images array.
        String[] names = context.getResources().getStringArray(R.array.theme_background_names);
        LinearLayout holder = findViewById(R.id.pnlThemeOptions);
        int width = (int) context.getResources().getDimension(R.dimen.puzzle_background_selection_image_width_dp);
        int height = (int) context.getResources().getDimension(R.dimen.puzzle_background_selection_image_height_dp);
        // One option and one thumbnail view per image, added in array order.
        for (int i = 0; i < images.length; i++) {
            final BackgroundOption option = new BackgroundOption(context, selectedKey, names[i], images[i], false);
            ImageView view = new ImageView(context);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
            // Margins and padding are raw pixel values, not converted from dp.
            params.setMargins(8, 8, 8, 8);
            view.setLayoutParams(params);
            view.setPadding(8, 8, 8, 8);
            view.setScaleType(ImageView.ScaleType.CENTER_CROP);
            view.setImageBitmap(option.getThumbnail());
            view.setContentDescription(option.getDisplayName());
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tapped option is framed, its key is saved, then the listener is told,
                    // and only then does the picker close.
                    select(option);
                    SettingManager.getInstance(getContext()).putSetting("inGameBackgroundTheme", option.getKey());
                    if (ThemePicker.this.listener != null)
                        ThemePicker.this.listener.onThemeSelected(option);
                    dismiss();
                }
            });
            options.add(option);
            optionViews.add(view);
            holder.addView(view);
        }
        // After the loop, exactly one option carries the selected flag and a highlighted frame,
        // which is the flagged one or, failing that, the first.
        select(getSelectedOption());
    }

    /**
     * A left-handed layout has its tray on the left.
     */
    public ThemePicker(Context context, boolean leftHanded, OnThemeSelectedListener listener) {
        this(context, leftHanded ? AdPosition.LEFT : AdPosition.RIGHT, listener);
    }

    /**
     * Sets the flag on the given option alone and clears it on the others. It swaps the frame
     * drawable of the view at the same index to match.
     */
    private void select(BackgroundOption selected) {
        for (int i = 0; i < options.size(); i++) {
            options.get(i).setSelected(options.get(i) == selected);
            optionViews.get(i).setBackgroundResource(options.get(i) == selected ? R.drawable.floating_frame_dark_selected : R.drawable.floating_frame_dark);
        }
    }

    /**
     * The saved option, or the first one when nothing valid is saved.
     */
    public BackgroundOption getSelectedOption() {
        for (BackgroundOption option : options) {
            if (option.isSelected())
                return option;
        }
        // With no image entries this call throws, so the picker needs at least one theme.
        return options.get(0);
    }

    public void release() {
        // The listener is cleared first, so a tap that still arrives reaches no one.
        listener = null;
        if (isShowing())
            dismissWithOptionalAnimation(false);
        for (BackgroundOption option : options)
            option.recycle();
    }
}
