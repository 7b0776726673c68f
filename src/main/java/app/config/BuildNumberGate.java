/*
 * Decides two eligibility flags from whether the device is a tablet and the build number stored at
 * first install. Each answer is cached in a static tri-state int (-1 unknown, 0 false, 1 true), so
 * it is worked out once per process. Both methods share installBuildNo, so whichever runs first
 * reads the setting for both. For example, a tablet first installed at build 50 passes
 * isLegacyEligible but fails isNewInstallEligible.
 */
package app.config;

import android.content.Context;

public abstract class BuildNumberGate {
    private static int cachedEligible44 = -1;
    private static int cachedEligible65 = -1;
    private static int installBuildNo = 0;

    public static boolean isNewInstallEligible(Context context) {
        try {
            if (cachedEligible65 == -1) {
                // first install build number
                if (installBuildNo == 0) {
                    // When no first-install build is stored, the current version code is used
                    // instead, so a fresh install counts as installed at today's build.
                    installBuildNo = SettingManager.getInstance(context).getInt("firstInstallBuildNo", AppUtils.getVersionCode(context));
                }
                // not a tablet device, or first installed at build 65 or later
                if ((!AppUtils.isTabletDevice(context)) || (installBuildNo >= 65))
                    cachedEligible65 = 1;
                else
                    cachedEligible65 = 0;
            }
            return cachedEligible65 != 0;
        } catch (Exception exp) {
            AppUtils.logException(exp);
            return false;
        }
    }

    public static boolean isLegacyEligible(Context context) {
        try {
            if (cachedEligible44 == -1) {
                // Set to 0 before the lookups run, so if anything below throws, false stays cached
                // for the process. isNewInstallEligible leaves -1 on failure and retries on its
                // next call.
                cachedEligible44 = 0;
                // first install build number
                if (installBuildNo == 0) {
                    installBuildNo = SettingManager.getInstance(context).getInt("firstInstallBuildNo", AppUtils.getVersionCode(context));
                }
                if (installBuildNo >= 44 && AppUtils.isTabletDevice(context))
                    cachedEligible44 = 1;
            }
            return cachedEligible44 != 0;
        } catch (Exception exp) {
            AppUtils.logException(exp);
        }
        return false;
    }
}
