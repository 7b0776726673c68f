package dialogs;

import android.content.Context;
import android.content.res.Configuration;
import android.widget.FrameLayout;

/**
 * Frame that hands its configuration changes to a listener, so a dialog hears of a rotation even
 * without an owner activity.
 */
public class ConfigurationFrameLayout extends FrameLayout {

    /**
     * Only one listener is held; setting another replaces it, and null clears it.
     */
    private ConfigurationChangedListener listener;

    public ConfigurationFrameLayout(Context context) {
        super(context);
    }

    public void setOnConfigurationChangedListener(ConfigurationChangedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        // The frame handles the change itself first, then the listener hears of it.
        super.onConfigurationChanged(newConfig);
        // With no listener only the frame itself handles the change.
        if (listener != null) {
            listener.onConfigurationChanged(newConfig);
        }
    }

    public interface ConfigurationChangedListener {
        void onConfigurationChanged(Configuration newConfig);
    }
}
