/*
 * Starts an activity from a payload; launch passes null options to the subclass's
 * launchWithOptions.
 */
package app.launcher;

import androidx.core.app.ActivityOptionsCompat;

public abstract class ActivityLauncher {

    public void launch(Object payload) {
        launchWithOptions(payload, null);
    }

    public abstract void launchWithOptions(Object payload, ActivityOptionsCompat options);

    public abstract void unregister();
}
