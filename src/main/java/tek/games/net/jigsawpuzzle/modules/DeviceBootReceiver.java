/*
 * On a boot broadcast, re-arms the notification look-up alarm four hours out and, if settings were
 * already loaded, schedules a flush of them. Any exception is logged, not thrown.
 */
package tek.games.net.jigsawpuzzle.modules;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.config.AppUtils;
import app.config.NotificationScheduler;
import app.config.SettingManager;

public class DeviceBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if (intent == null || context == null) {
                return;
            }

            // indexOf matches the text anywhere in the action, so any action containing either
            // string qualifies. A null action throws here and is caught below.
            if (intent.getAction().indexOf("BOOT_COMPLETED") > -1 || intent.getAction().indexOf("QUICKBOOT_POWERON") > -1) {
                // 4 * 60 * 60 * 1000 = 14,400,000, four hours when read as milliseconds.
                NotificationScheduler.scheduleLookUpAlarmIfEnabled(context, 4 * 60 * 60 * 1000);

                if (SettingManager.isInitialized()) {
                    SettingManager.getInstance(context).scheduleFlush();
                }
            }
        } catch (Exception ex) {
            AppUtils.logException(ex);
        }
    }
}
