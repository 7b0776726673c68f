/*
 * When the look-up alarm fires, records the firing time and re-arms the alarm fifteen hours out.
 * If a last app-usage time is stored, it schedules a reward notification from the idle time, then
 * flushes settings. Exceptions are logged.
 */
package tek.games.net.jigsawpuzzle.modules;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.config.AppUtils;
import app.config.NotificationScheduler;
import app.config.SettingManager;

import java.util.Date;

public class NotificationLookUpAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent == null || context == null) {
            return;
        }

        try {
            SettingManager settingManager = SettingManager.getInstanceCreating(context, false);
            SettingManager.getInstance(context).putSetting("lastLookUpAlarmTime", String.valueOf(new Date().getTime()));

            // 15 * 60 * 60 * 1000 = 54,000,000, fifteen hours in milliseconds, which still fits in
            // an int.
            NotificationScheduler.scheduleLookUpAlarmIfEnabled(context, 15 * 60 * 60 * 1000);

            long lastAppUsageTime = settingManager.getLong("appLastUsageTime", 0l);

            // A stored 0, also the default when the key is absent, skips the reward step entirely.
            if (lastAppUsageTime > 0) {
                long inactiveTime = new Date().getTime() - lastAppUsageTime;

                // For example, a usage time two hours back gives 7,200,000 ms of idle time. A gap
                // of zero or less means the stored time is not in the past, so it is overwritten
                // with the current time.
                if (inactiveTime > 0) {
                    NotificationScheduler.scheduleRewardNotification(context, inactiveTime);
                } else {
                    SettingManager.getInstance(context).putSetting("appLastUsageTime", String.valueOf(new Date().getTime()));
                }
            }

            settingManager.scheduleFlush();
        } catch (Exception ex) {
            AppUtils.logException(ex);
        }
    }
}
