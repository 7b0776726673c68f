/*
 * Configures Firebase Remote Config with local XML defaults, then fetches and activates remote
 * values. The completion listener copies every returned key into SettingManager as a string
 * setting. Once the values are copied, it schedules a settings flush if SettingManager has been
 * initialized.
 */
package app.config;

import android.app.Activity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.Set;

import settings.RemoteConfigSettings;

import tek.games.net.jigsawpuzzle.R;

public abstract class RemoteConfigManager {
    public static void setUpRemoteConfig(Activity activity) {
        try {
            // initialize remote config instance
            final FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
            // set the minimum fetch interval to one hour
            RemoteConfigSettings configSettings = new RemoteConfigSettings.Builder()
                    .setMinimumFetchIntervalInSeconds(3600L)
                    .build();
            // The minimum interval throttles fetches, so a fetch made within an hour of the last
            // one is served from cached values.
            config.setConfigSettingsAsync(configSettings);

            // apply a default XML resource
            // in order to prevent any failure
            config.setDefaultsAsync(R.xml.remote_config_defaults);
            // The fetch starts without waiting for the settings and defaults tasks above to
            // complete.
            fetchAndApply(config,activity);
        } catch (Exception exp) {
            AppUtils.logException(exp);
        }
    }

    private static void fetchAndApply(final FirebaseRemoteConfig config, final Activity activity) {
        // Because the listener is tied to the activity, it is dropped if the activity stops before
        // the fetch completes, and the values are then not copied on this call.
        config.fetchAndActivate().addOnCompleteListener(activity, new OnCompleteListener() {
            @Override
            public void onComplete(Task task) {
                try {
                    if (task.isSuccessful()) {
                        AppUtils.logInfo("RemoteConfigManager","Remote config data is successfully fetched");
                        Set<String> configKeysSet = config.getKeysByPrefix(null);
                        // An empty or missing key set leaves the settings untouched.
                        if (configKeysSet != null && configKeysSet.size() > 0) {
                            applyConfigValues(config, configKeysSet, SettingManager.getInstanceCreating(activity, false));
                        }
                        // Persists the copied values through SettingManager's scheduled flush, and
                        // is skipped when no instance is initialized.
                        if (SettingManager.isInitialized())
                            SettingManager.getInstance(activity).scheduleFlush();
                    } else {
                        AppUtils.logInfo("RemoteConfigManager","Fetch Failed");
                    }
                }
                catch (Exception exp) {
                    AppUtils.logException(exp);
                }
            }
        });
    }

    private static void applyConfigValues(FirebaseRemoteConfig config, Set<String> keysSet, SettingManager sm) {
        // Each value is read with getString, so every setting receives the text form of its remote
        // value, whatever its remote type.
        for (String key: keysSet) {
            String value = config.getString(key);
            sm.putSetting(key,value);
        }
    }
}
