/*
 * Applies the user's chosen app language to a Context and changes that choice. attachLanguage
 * reads the stored install build and selection and, when needed, hands off to overrideLocale,
 * which swaps the default Locale and the resources' configuration. setAppLanguage stores a new
 * choice and relaunches from the intro screen.
 */
package app.config;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import androidx.core.app.ActivityCompat;

import java.util.Locale;

import tek.games.net.jigsawpuzzle.ui.activities.IntroLoadingActivity;

public abstract class LocaleHelper {

    public static Context attachLanguage(Context context) {
        try {
            String locale = Locale.getDefault().getLanguage();
            locale = locale.toLowerCase();

            // The install build defaults to the current version code when nothing is stored.
            int installBuild = SettingManager
                    .getInstance(context)
                    .getInt("firstInstallBuildNo", AppUtils.getVersionCode(context));

            String userSelectedLanguage = SettingManager
                    .getInstance(context)
                    .getString("userSelectedAppLanguage", "");

            // Installs first made before build 52 fall back to English when no language was
            // chosen, while later installs keep the device language unless one was chosen.
            if (installBuild < 52) {
                if (userSelectedLanguage.length() > 0) {
                    return overrideLocale(context, locale, userSelectedLanguage );
                } else {
                    return overrideLocale(context, locale, "en" );
                }
            } else {
                if (userSelectedLanguage.length() > 0) {
                    return overrideLocale(context, locale, userSelectedLanguage );
                }
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }
        // Returned when no override applies or on failure.
        return context;
    }

    private static void restartIntroLoading(Activity activity) {
        try {
            Intent intent = new Intent(activity, IntroLoadingActivity.class);
            // CLEAR_TOP plus finishAffinity ends this task's activities so they are rebuilt from
            // the intro screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(intent);
            ActivityCompat.finishAffinity(activity);
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    private static Context overrideLocale(Context context, String currentLocale, String userSelectedLocale ) {
        try {
            if ( context != null && currentLocale != null && userSelectedLocale != null && currentLocale.length() > 0 && userSelectedLocale.length() > 0 ) {
                // Skips the override when the chosen tag equals or contains the device language.
                // For example, device pt with chosen pt-br leaves the locale as is, while device
                // en with chosen fr switches to fr.
                if ( !currentLocale.equalsIgnoreCase(userSelectedLocale) && userSelectedLocale.indexOf(currentLocale) == -1 ) {

                    Locale locale = new Locale(userSelectedLocale);
                    // Locale.setDefault changes the default for the whole process, not just this
                    // context.
                    Locale.setDefault(locale);

                    Resources resources = context.getResources();
                    Configuration configuration = resources.getConfiguration();

                    int sdkVersion = Build.VERSION.SDK_INT;
                    configuration.setLocale(locale);

                    // From Android N a new configured context is returned. On older versions the
                    // existing resources are updated in place and the original context is
                    // returned.
                    if (sdkVersion >= Build.VERSION_CODES.N) {
                        return context.createConfigurationContext(configuration);
                    } else {
                        //noinspection deprecation
                        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
                    }
                }
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }
        return context;
    }

    public static void setAppLanguage(Activity activity, String newLanguage) {
        if ( activity != null && newLanguage != null) {
            try {
                // Lower-cased and trimmed so stored values compare the same way, and a blank
                // result is ignored.
                newLanguage = newLanguage.toLowerCase().trim();
                if (newLanguage.length() > 0) {
                    String userSelectedLanguage = SettingManager
                            .getInstance(activity)
                            .getString("userSelectedAppLanguage", "");

                    // Only an actual change is saved and triggers a restart.
                    if (!newLanguage.equalsIgnoreCase(userSelectedLanguage)) {
                        SettingManager
                                .getInstance(activity)
                                .putSetting("userSelectedAppLanguage", newLanguage);
                        restartIntroLoading( activity );
                    }
                }
            } catch (Exception e) {
                AppUtils.logException(e);
            }
        }
    }
}
