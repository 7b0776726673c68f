/*
 * Builds the music dialog from a toggle button and one button per entry of the music_track_files
 * array. The toggle reads, flips and saves isInGameBackgroundMusicOn, then relabels itself and
 * notifies the listener. A track button passes its file name to the listener and closes the
 * dialog. release clears the listener before any closing, so a torn-down caller gets no more
 * callbacks.
 */
package dialogs;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import app.config.SettingManager;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;

/**
 * Slide-down picker for the in-game music: one button turns it on or off, one button per track
 * plays that track. The on/off choice is saved here; the chosen track is saved by the listener.
 */
public class MusicPicker extends SlideDownDialog {

    public interface MusicListener {
        void onMusicToggled();
        void onMusicSelected(String music);
    }

    private MusicListener listener;
    private CompositeButton toggleButton;

    public MusicPicker(Context context, MusicListener listener) {
        super(context, R.layout.dialog_music_picker, 250, false, true, false, true);
        this.listener = listener;

        toggleButton = findViewById(R.id.btnMusicToggle);
        toggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The saved default is true, so with nothing saved the first tap turns music off.
                boolean on = !SettingManager.getInstance(getContext()).getBoolean("isInGameBackgroundMusicOn", true);
                SettingManager.getInstance(getContext()).putSetting("isInGameBackgroundMusicOn", String.valueOf(on));
                refreshToggle();
                if (MusicPicker.this.listener != null)
                    MusicPicker.this.listener.onMusicToggled();
            }
        });

        LinearLayout trackHolder = findViewById(R.id.pnlMusicTracks);
        final String[] tracks = context.getResources().getStringArray(R.array.music_track_files);
        for (int i = 0; i < tracks.length; i++) {
            CompositeButton trackButton = (CompositeButton) getLayoutInflater().inflate(R.layout.dialog_music_picker_track, trackHolder, false);
            // Labels count from one, so the third array entry becomes music_track formatted with
            // 3.
            trackButton.setText(context.getString(R.string.music_track, i + 1));
            // A final per-iteration copy, so each button's listener keeps its own file name.
            final String track = tracks[i];
            trackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The listener hears of the choice before the dialog closes.
                    if (MusicPicker.this.listener != null)
                        MusicPicker.this.listener.onMusicSelected(track);
                    dismiss();
                }
            });
            trackHolder.addView(trackButton);
        }
        // Sets the first label from the saved setting, since no click has run yet.
        refreshToggle();
    }

    private void refreshToggle() {
        boolean on = SettingManager.getInstance(getContext()).getBoolean("isInGameBackgroundMusicOn", true);
        toggleButton.setText(on ? R.string.music_on : R.string.music_off);
    }

    /**
     * Closes without animation, and only when the dialog is showing.
     */
    public void release() {
        listener = null;
        if (isShowing())
            dismissWithOptionalAnimation(false);
    }
}
