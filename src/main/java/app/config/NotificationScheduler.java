/*
 * Decides which local re-engagement notification to post after a stretch without app use, and
 * manages the alarm that triggers those checks. The methods share bookkeeping through
 * SettingManager keys: last notification id and time, the unopened count, the booster timer, and
 * the pending and active booster flags. resetNotificationState saves the extras of the last local
 * notification into pendingExtras and then clears the bookkeeping; applyPendingExtras later copies
 * those extras once into a launch intent. scheduleRewardNotification tries the booster, stage 1
 * and stage 2 notifications in that order and stops at the first one posted. On Android 13 and
 * above, a delayed dialog asks for notification permission.
 */
package app.config;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.security.SecureRandom;
import java.util.Date;

import dialogs.ConfirmationDialog;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.modules.NotificationLookUpAlarmReceiver;
import tek.games.net.jigsawpuzzle.ui.activities.IntroLoadingActivity;

public abstract class NotificationScheduler {
    private static final String REMINDER_NOTIFICATION_CHANNEL_ID = "reward_notification_channel";
    private static final int REMINDER_NOTIFICATION_ID = 345173;		// counting reminder
    public static final int BOOSTER_REWARD_NOTIFICATION_ID = 424417;	// booster reward
    public static final int CURRENCY_REWARD_NOTIFICATION_ID = 238420;	// currency reward
    /**
     * Works out to 436284, and stage 2 to 627495. Every id here must stay distinct, because
     * buildNotificationIntent and loadPendingExtras tell notifications apart by id.
     */
    public static final int REWARD_STAGE_1_NOTIFICATION_ID = REMINDER_NOTIFICATION_ID + 91111; // stage 1 reminder
    public static final int REWARD_STAGE_2_NOTIFICATION_ID = REWARD_STAGE_1_NOTIFICATION_ID + 191211; // stage 2 reminder
    /**
     * Passed to requestPermissions so the activity's permission-result callback can recognise this
     * request.
     */
    private static final int REWARD_NOTIFICATION_PERMISSION_REQUEST_CODE = 456743;

    /**
     * Every content intent uses this one request code, so with FLAG_UPDATE_CURRENT each new
     * notification's extras replace the previous ones.
     */
    private static final int NOTIFICATION_PENDING_INTENT_REQUEST_CODE = 546451;
    /**
     * Scheduling, cancelling and the existence check all use this code. They only match the same
     * PendingIntent when the request code and target receiver agree.
     */
    private static final int REMINDER_LOOK_UP_PENDING_INTENT_REQUEST_CODE = 492810;

    /**
     * The minimum inactivity, 900,000 ms, before scheduleRewardNotification considers posting
     * anything.
     */
    private static final int NOTIFICATION_TRIGGER_DELAY_MILLIS = 15 * 60000; // 15 minute

    /**
     * These windows are int products. 132 h is 475,200,000 ms, and the largest, 240 h, is
     * 864,000,000 ms, still under Integer.MAX_VALUE. Larger hour counts written this way would
     * overflow.
     */
    private static final int FIRST_REWARD_NOTIFICATION_ELAPSE_TIME_STAGE_1 = 132 * 3600000; //  132 hours
    /**
     * Both stage 1 bounds are exclusive, so stage 1 can only fire strictly between 132 and 192
     * hours of inactivity.
     */
    private static final int REWARD_NOTIFICATION_EXPIRY_ELAPSE_TIME_STAGE_1 = 192 * 3600000; // 192 hours
    /**
     * Stage 2 opens before stage 1 closes. From 180 to 192 h both windows hold, and stage 1, which
     * is tried first, wins unless it was the last notification shown.
     */
    private static final int SECOND_REWARD_NOTIFICATION_ELAPSE_TIME_STAGE_2 = 180 * 3600000; // 180 hours
    /**
     * Also the cutoff in scheduleRewardNotification, so stage 2 is the last window before the
     * alarm is cancelled.
     */
    private static final int REWARD_NOTIFICATION_EXPIRY_ELAPSE_TIME_STAGE_2 = 240 * 3600000; // 240 hours = 10 days

    /**
     * The check is <=, so with the count at 5 one more logged notification is still posted,
     * raising it to 6. After that, posting stops until resetNotificationState sets the count back
     * to zero.
     */
    private static final int REWARD_NOTIFICATION_MAX_UNOPENED_COUNT = 5;
    /**
     * Holds the extras of the last local notification between resetNotificationState and
     * applyPendingExtras. It is null when there is nothing to hand over.
     */
    private static Intent pendingExtras = null;
    /**
     * Kept in a static field so the dialog's own listener can dismiss it.
     */
    private static ConfirmationDialog permissionDialog;

    /**
     * The platform allows re-creating a channel with an existing id; doing so only refreshes its
     * name and description, so this can run before every post.
     */
    private static void createRewardChannel(Context context) {
        try {
            // Create the reminder notification channel, only on API 26+
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                CharSequence name = context.getResources().getString(R.string.reward_notification_channel_name);
                String description = context.getResources().getString(R.string.reward_notification_channel_description);
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                NotificationChannel channel = new NotificationChannel(REMINDER_NOTIFICATION_CHANNEL_ID, name, importance);
                channel.setDescription(description);
                // Add the channel
                getNotificationManager(context).createNotificationChannel(channel);
            }
        } catch (Exception exp) {
            AppUtils.logException(exp);
        }
    }

    private static void showNotification(Context context, int notificationId, String notificationChannelId, String contentText, String contentText2, boolean playDefaultSetting, boolean noNeedToLog) {
        try {
            // Every post first clears all current notifications, so the app shows at most one at a
            // time.
            cancelAllNotifications(context);
            // Build the pending intent that starts the activity
            PendingIntent contentPendingIntent = buildContentPendingIntent(context, notificationId);
            // With playDefaultSetting true, the builder adds default priority and default
            // vibration. With false, both are left unset, so the notification arrives without
            // vibrating.
            NotificationCompat.Builder builder = null;
            // add channel to support API26+
            createRewardChannel(context);
            // Build the reminder notification
            if (playDefaultSetting)
                builder = new NotificationCompat.Builder(context, notificationChannelId)
                .setContentIntent(contentPendingIntent)
                .setSmallIcon(R.drawable.ic_puzzle_piece_crown_cut_out_alt)
                .setContentTitle(contentText)
                .setContentText(contentText2)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setDefaults(Notification.DEFAULT_VIBRATE)
                .setColor(ContextCompat.getColor(context,R.color.notification_color));
            else
                builder = new NotificationCompat.Builder(context, notificationChannelId)
                        .setContentIntent(contentPendingIntent)
                        .setSmallIcon(R.drawable.ic_puzzle_piece_crown_cut_out_alt)
                        .setContentTitle(contentText)
                        .setContentText(contentText2)
                        .setAutoCancel(true)
                        .setColor(ContextCompat.getColor(context,R.color.notification_color));
            // Diagnostic posts pass noNeedToLog as true. That leaves the last id, last time and
            // unopened count untouched, since those values gate the real notifications.
            if (!noNeedToLog) {
                int unOpenedNotificationsCount = SettingManager.getInstance(context).getInt("unOpenedNotificationsCount", 0);
                SettingManager.getInstance(context).putSetting("appLastNotificationId", String.valueOf(notificationId));
                SettingManager.getInstance(context).putSetting("appLastNotificationTime", String.valueOf(new Date().getTime()));
                SettingManager.getInstance(context).putSetting("unOpenedNotificationsCount", String.valueOf(unOpenedNotificationsCount + 1));
            }
            // Trigger the notification
            getNotificationManager(context).notify(notificationId,builder.build());
        } catch (Exception exp) {
            AppUtils.logException(exp);
        }
    }

    private static PendingIntent buildContentPendingIntent(Context context, int notificationId) {
        Intent intent = buildNotificationIntent(context, notificationId);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Android 12 (S) and above require a mutability flag on every PendingIntent. The content
        // intent is made immutable because nothing fills it in later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return PendingIntent.getActivity(context, NOTIFICATION_PENDING_INTENT_REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            return PendingIntent.getActivity(context, NOTIFICATION_PENDING_INTENT_REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
    }

    private static Intent buildNotificationIntent(Context context, int notificationId) {
        Intent intent = new Intent(context, IntroLoadingActivity.class);
        // Each case sets the extras the launch activity receives, and an id with no case yields an
        // intent without extras. Stage 1 carries 200 coins, and stage 2 carries one booster plus
        // 350 coins, matching the numbers written into their texts.
        switch (notificationId) {
            case REMINDER_NOTIFICATION_ID:
                intent.putExtra("notificationSource", "local");
                intent.putExtra("notificationId",notificationId);
                intent.putExtra("rewardBooster",1);
                intent.putExtra("rewardCoins",0);
                intent.putExtra("rewardStars",0);
                break;
            case BOOSTER_REWARD_NOTIFICATION_ID:
                intent.putExtra("notificationSource", "remote");
                intent.putExtra("notificationId",notificationId);
                intent.putExtra("rewardBooster",0);
                intent.putExtra("userMsgTitle","Message Title");
                intent.putExtra("userMsgBody","This is the body of our test message.");
                break;
            case CURRENCY_REWARD_NOTIFICATION_ID:
                intent.putExtra("notificationSource", "remote");
                intent.putExtra("notificationId",notificationId);
                intent.putExtra("rewardBooster",0);
                intent.putExtra("rewardCoins",10);
                intent.putExtra("rewardStars",10);
                break;
            case REWARD_STAGE_1_NOTIFICATION_ID:
                intent.putExtra("notificationSource", "local");
                intent.putExtra("notificationId",notificationId);
                intent.putExtra("rewardBooster",0);
                intent.putExtra("rewardCoins",200);
                intent.putExtra("rewardStars",0);
                break;
            case REWARD_STAGE_2_NOTIFICATION_ID:
                intent.putExtra("notificationSource", "local");
                intent.putExtra("notificationId",notificationId);
                intent.putExtra("rewardBooster",1);
                intent.putExtra("rewardCoins",350);
                intent.putExtra("rewardStars",0);
                break;
        }
        return intent;
    }

    private static void cancelAllNotifications(Context context){
        getNotificationManager(context).cancelAll();
    }

    /**
     * AlarmManager.cancel matches by request code and receiver, so a newly built equal
     * PendingIntent identifies the scheduled alarm.
     */
    private static void cancelLookUpAlarm(Context context) {
        try {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            PendingIntent lookUpPendingIntent = buildLookUpPendingIntent(context, false);
            alarmManager.cancel(lookUpPendingIntent);
        } catch (Exception exp) {
            AppUtils.logException(exp);
        }
    }

    /**
     * With noCreate, the call returns null when no matching PendingIntent exists, which
     * isLookUpAlarmSet uses as a presence test. Without it, an existing PendingIntent is reused
     * and updated.
     */
    private static PendingIntent buildLookUpPendingIntent(Context context, boolean noCreate) {
        Intent lookUpIntent = new Intent(context, NotificationLookUpAlarmReceiver.class);
        // Android 12 and above require an explicit mutability flag, so this branch adds
        // FLAG_MUTABLE to both variants.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.S) {
            if (noCreate)
                return PendingIntent.getBroadcast(context, REMINDER_LOOK_UP_PENDING_INTENT_REQUEST_CODE, lookUpIntent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
            else
                return PendingIntent.getBroadcast(context, REMINDER_LOOK_UP_PENDING_INTENT_REQUEST_CODE, lookUpIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        } else {
            if (noCreate)
                return PendingIntent.getBroadcast(context, REMINDER_LOOK_UP_PENDING_INTENT_REQUEST_CODE, lookUpIntent, PendingIntent.FLAG_NO_CREATE);
            else
                return PendingIntent.getBroadcast(context, REMINDER_LOOK_UP_PENDING_INTENT_REQUEST_CODE, lookUpIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
    }

    private static boolean isLookUpAlarmSet(Context context) {
        long lastLookUpTime = SettingManager.getInstance(context).getLong("lastLookUpAlarmTime", 0);
        boolean result1 = false;
        // 54,000,000 ms is 15 hours, the delay resetNotificationState schedules; times 1.5 that is
        // 81,000,000 ms. A start recorded within the last 22.5 hours therefore counts as set. A
        // zero or future timestamp falls through to the PendingIntent check.
        long delta = (new Date()).getTime() - lastLookUpTime;
        if (lastLookUpTime != 0 && delta >= 0)
            result1 = !(delta > 54000000 * 1.5);
        return result1 || buildLookUpPendingIntent(context, true)!=null;
    }

    private static void scheduleLookUpAlarm(Context context, long alarmDelayMillis) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Schedule the check for app inactivity
        PendingIntent remindPendingIntent = buildLookUpPendingIntent(context, false);
        // Cancelling first leaves at most one look-up alarm pending.
        alarmManager.cancel(remindPendingIntent);
        // The elapsed-realtime clock counts from boot and ignores wall-clock changes. On Android 6
        // and above, setAndAllowWhileIdle lets the alarm fire during Doze, though not at an exact
        // moment.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M)
            alarmManager.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + alarmDelayMillis, remindPendingIntent);
        else
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + alarmDelayMillis, remindPendingIntent);
        AppUtils.logInfo("NotificationScheduler", "LookUpAlarm is setExactAndAllowWhileIdle -> alarmDelay:" + alarmDelayMillis );
    }

    private static NotificationManager getNotificationManager(Context context){
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static void loadPendingExtras(Context context) {
        try {
            // This must run before resetNotificationState clears appLastNotificationId. Only the
            // three local notification ids produce extras; remote ids and 0 leave pendingExtras as
            // it was.
            int currentNotificationId = SettingManager.getInstance(context).getInt("appLastNotificationId", 0);
            if (currentNotificationId == REMINDER_NOTIFICATION_ID || currentNotificationId == REWARD_STAGE_1_NOTIFICATION_ID || currentNotificationId == REWARD_STAGE_2_NOTIFICATION_ID) {
                pendingExtras = buildNotificationIntent(context, currentNotificationId);
            }
        } catch (Exception exp) {
            AppUtils.logException(exp);
        }
    }

    /**
     * Returns true only when it posts. Several branches instead move lastBoosterNotificationTime
     * to now, which restarts the day count.
     */
    private static boolean tryBoosterNotification(Context context, long appLastUsageBackTime, int appUsageCounter, int appLastNotificationId) {
        // only within 6 days of the last usage
        if (appLastUsageBackTime < 518400000L) {
            long nowTime = (new Date()).getTime();
            // Defaulting to now makes delta exactly 0 when the key has never been stored.
            long lastNotificationTime = SettingManager.getInstance(context).getLong("lastBoosterNotificationTime", nowTime);
            long delta = nowTime - lastNotificationTime;
            if (delta >= 0) {
                // Rounded to whole days: a delta of 2.6 days (224,640,000 ms) gives 3, and
                // anything under half a day gives 0.
                int TARGET_DAYS_NOTIFICATION = Math.round((float) delta / 86400000f);
                SecureRandom random = new SecureRandom();
                // Draws 2 or 3, so on day 2 or 3 the booster fires only when the draw matches the
                // day count. From day 4 on it always qualifies.
                int newBoosterNotificationDelay = 2 + (random.nextInt(2));
                // Day 0 with 10 or fewer recorded usages also qualifies, so early users can get a
                // booster the same day.
                boolean ImmediateBooster = (TARGET_DAYS_NOTIFICATION == 0 && appUsageCounter <= 10);
                if (TARGET_DAYS_NOTIFICATION >= 4 || TARGET_DAYS_NOTIFICATION == newBoosterNotificationDelay || ImmediateBooster) {
                    boolean hasActiveRewardBooster = SettingManager.getInstance(context).getBoolean("hasActiveRewardBooster", false);
                    if (!hasActiveRewardBooster) {
                        SettingManager.getInstance(context).putSetting("lastBoosterNotificationTime", String.valueOf(nowTime));
                        String contentText = context.getResources().getString(R.string.booster_notification_title);
                        String contentText2 = context.getResources().getString(R.string.booster_notification_text);
                        contentText = "\uD83D\uDD25 " + contentText + " \uD83C\uDF89\uD83D\uDE80";
                        contentText2 = "\uD83D\uDC49 " + contentText2 + " \uD83C\uDF89\uD83D\uDE80\uD83D\uDC4D";
                        SettingManager.getInstance(context).putSetting("hasPendingRewardBooster", "true");
                        // playDefaultSetting is TARGET_DAYS_NOTIFICATION > 0, so a same-day
                        // booster is posted without default vibration.
                        showNotification(context, REMINDER_NOTIFICATION_ID, REMINDER_NOTIFICATION_CHANNEL_ID, contentText, contentText2, (TARGET_DAYS_NOTIFICATION > 0), false);
                        return true;
                    } else {
                        SettingManager.getInstance(context).putSetting("lastBoosterNotificationTime", String.valueOf(nowTime));
                    }
                } else if (delta == 0 && appUsageCounter > 10) {
                    SettingManager.getInstance(context).putSetting("lastBoosterNotificationTime", String.valueOf(nowTime));
                }
            } else {
                // set the last notification time to now
                SettingManager.getInstance(context).putSetting("lastBoosterNotificationTime", String.valueOf(nowTime));
            }
        }
        return false;
    }

    private static boolean tryStage1Notification(Context context, long appLastUsageBackTime, int appUsageCounter, int appLastNotificationId) {
        // The id guard stops stage 1 from repeating while the app stays unopened. Once the app is
        // opened, resetNotificationState sets the last id back to 0.
        if (appLastUsageBackTime > FIRST_REWARD_NOTIFICATION_ELAPSE_TIME_STAGE_1 &&
                appLastUsageBackTime < REWARD_NOTIFICATION_EXPIRY_ELAPSE_TIME_STAGE_1 &&
                appLastNotificationId != REWARD_STAGE_1_NOTIFICATION_ID) {
            String contentText = context.getResources().getString(R.string.stage1_notification_title);
            String contentText2 = context.getResources().getString(R.string.stage1_notification_text);
            String rewardText = "XX";
            int notificationRewardCount = 200;
            // The XX placeholder in the string resource becomes 200, the coin count
            // buildNotificationIntent puts into this notification's extras.
            contentText2 = contentText2.replace(rewardText, String.valueOf(notificationRewardCount));
            contentText = "\uD83D\uDD25 " + contentText + " \uD83C\uDF89\uD83C\uDF81";
            contentText2 = "\uD83D\uDC49 " + contentText2 + " \uD83C\uDF89\uD83C\uDF81\uD83D\uDC4D";
            showNotification(context, REWARD_STAGE_1_NOTIFICATION_ID, REMINDER_NOTIFICATION_CHANNEL_ID, contentText, contentText2, true, false);
            return true;
        }
        return false;
    }

    private static boolean tryStage2Notification(Context context, long appLastUsageBackTime, int appUsageCounter, int appLastNotificationId) {
        if (appLastUsageBackTime > SECOND_REWARD_NOTIFICATION_ELAPSE_TIME_STAGE_2 && appLastUsageBackTime < REWARD_NOTIFICATION_EXPIRY_ELAPSE_TIME_STAGE_2) {
            // Stage 2 was already shown and is still unopened, so the look-up alarm is cancelled.
            // No further checks come from that alarm until resetNotificationState schedules a new
            // one.
            if (appLastNotificationId == REWARD_STAGE_2_NOTIFICATION_ID) {
                // cancel the lookUpAlarm
                cancelLookUpAlarm(context);
            } else {
                boolean hasActiveRewardBooster = SettingManager.getInstance(context).getBoolean("hasActiveRewardBooster", false);
                // While a booster is active, nothing is posted here, false is returned, and
                // scheduleRewardNotification moves on to its fallback.
                if (!hasActiveRewardBooster) {
                    String contentText = context.getResources().getString(R.string.stage2_notification_title);
                    String contentText2 = context.getResources().getString(R.string.stage2_notification_text);
                    String rewardText = "XX";
                    int notificationRewardCount = 350;
                    contentText2 = contentText2.replace(rewardText, String.valueOf(notificationRewardCount));
                    contentText = "\uD83D\uDC51 " + contentText + " \uD83C\uDF89\uD83D\uDE80\uD83C\uDF81";
                    contentText2 = "\uD83D\uDC49 " + contentText2 + " \uD83C\uDF89\uD83D\uDE80\uD83C\uDF81\uD83D\uDC4D";
                    // Marks a booster as pending, as the booster notification does, because this
                    // notification's extras also grant one.
                    SettingManager.getInstance(context).putSetting("hasPendingRewardBooster", "true");
                    showNotification(context, REWARD_STAGE_2_NOTIFICATION_ID, REMINDER_NOTIFICATION_CHANNEL_ID, contentText, contentText2, true, false);
                    return true;
                }
            }
        }
        return false;
    }

    public static void resetNotificationState(Context context) {
        try {
            boolean allowLocalNotifications = SettingManager.getInstance(context).getBoolean("allowLocalNotifications", true);
            if (allowLocalNotifications) {
                // save pending extras
                loadPendingExtras(context);

                // cancel all pending notifications
                cancelAllNotifications(context);

                // reset last notification id and start pointing to now
                SettingManager.getInstance(context).putSetting("appLastNotificationId", String.valueOf(0));
                // Zeroing the time lets the next check pass the 18-hour spacing rule in
                // scheduleRewardNotification at once, and zeroing the unopened count reopens the
                // limit of 5.
                SettingManager.getInstance(context).putSetting("appLastNotificationTime", "0");
                SettingManager.getInstance(context).putSetting("unOpenedNotificationsCount", "0");
                SettingManager.getInstance(context).putSetting("appLastUsageTime", String.valueOf(new Date().getTime()));
                // A look-up alarm that is recent or still registered is left alone, so repeated
                // calls don't keep pushing the 15-hour check further away.
                if (!isLookUpAlarmSet(context)) {
                    // set the last Look up time to now and check for inactivity later
                    SettingManager.getInstance(context).putSetting("lastLookUpAlarmTime", String.valueOf(new Date().getTime()));
                    // 15 hours from now check for inactivity
                    scheduleLookUpAlarm(context, (long) 15 * 60 * 60 * 1000);
                    AppUtils.logInfo("NotificationScheduler", "LookUpAlarm is set");
                } else {
                    AppUtils.logInfo("NotificationScheduler", "LookUpAlarm is already set");
                }
            }
        } catch (Exception exp) {
            AppUtils.logException(exp);
        }
    }

    /**
     * One-shot: the extras are copied into outputIntent and then dropped. A second call adds
     * nothing until resetNotificationState captures new ones.
     */
    public static void applyPendingExtras(Intent outputIntent){
        if (pendingExtras!=null) {
            outputIntent.putExtras(pendingExtras);
            // reset pending extras
            pendingExtras = null;
        }
    }

    public static void updateBoosterState(Context context) {
        try {
            int appUsageCounter = SettingManager.getInstance(context).getInt("appUsageCounter", 0);
            // Runs on every even usage count, 0 included.
            if (appUsageCounter == 2 || appUsageCounter % 2 == 0) {
                boolean hasActiveRewardBooster = SettingManager.getInstance(context).getBoolean("hasActiveRewardBooster", false);
                boolean hasPendingRewardBooster = SettingManager.getInstance(context).getBoolean("hasPendingRewardBooster", false);
                // A new pending booster is granted only when none is pending or active.
                if ((!hasPendingRewardBooster) && (!hasActiveRewardBooster)) {
                    long nowTime = (new Date()).getTime();
                    long lastNotificationTime = SettingManager.getInstance(context).getLong("lastBoosterNotificationTime", nowTime);
                    long delta = nowTime - lastNotificationTime;
                    // A zero or negative delta counts as 0 days. For example, 3.6 days rounds to 4
                    // and qualifies, while 3.4 days rounds to 3 and does not.
                    int TARGET_DAYS_NOTIFICATION = (delta > 0) ? Math.round((float) delta / 86400000f) : 0;
                    // The second usage always qualifies, which gives new users their first
                    // booster.
                    if ((appUsageCounter == 2) || TARGET_DAYS_NOTIFICATION >= 4) {
                        SettingManager.getInstance(context).putSetting("hasActiveRewardBooster", "false");
                        SettingManager.getInstance(context).putSetting("hasPendingRewardBooster", "true");
                        // The timer restarts at now, so the next grant by time needs another 4
                        // rounded days.
                        SettingManager.getInstance(context).putSetting("lastBoosterNotificationTime", String.valueOf(nowTime));
                    }
                }
            }
        } catch (Exception exp) {
            AppUtils.logException(exp);
        }
    }

    /**
     * Does nothing when local notifications are turned off; the setting defaults to on.
     */
    public static void scheduleLookUpAlarmIfEnabled(Context context, long delay) {
        try {
            SettingManager settingManager = SettingManager.getInstanceCreating(context, false);
            boolean allowLocalNotifications = settingManager.getBoolean("allowLocalNotifications", true);
            if (allowLocalNotifications) {
                scheduleLookUpAlarm(context, delay);
            }
        } catch (Exception exp) {
            AppUtils.logException(exp);
        }
    }

    /**
     * appLastUsageBackTime is compared against the millisecond constants above, so it is the
     * inactivity in milliseconds.
     */
    public static void scheduleRewardNotification(Context context, long appLastUsageBackTime) {
        try {
            // Any notification already showing is removed before the decision, even when nothing
            // replaces it.
            cancelAllNotifications(context);
            int appUsageCounter = SettingManager.getInstance(context).getInt("appUsageCounter", 0);
            int appLastNotificationId = SettingManager.getInstance(context).getInt("appLastNotificationId", 0);
            int unOpenedNotificationsCount = SettingManager.getInstance(context).getInt("unOpenedNotificationsCount", 0);
            long lastNotificationTime = SettingManager.getInstance(context).getLong("appLastNotificationTime", 0);
            // Failing this gate (notifications off, more than 5 unopened, or 240 h of inactivity
            // reached) cancels the look-up alarm, so this method schedules no further checks.
            if (SettingManager.getInstance(context).getBoolean("allowLocalNotifications", true) &&
                    unOpenedNotificationsCount <= REWARD_NOTIFICATION_MAX_UNOPENED_COUNT &&
                    appLastUsageBackTime < REWARD_NOTIFICATION_EXPIRY_ELAPSE_TIME_STAGE_2) {
                if (appLastUsageBackTime > NOTIFICATION_TRIGGER_DELAY_MILLIS) {
                    long delta = (new Date()).getTime() - lastNotificationTime;
                    // 18 hours is 64,800,000 ms between real notifications, and a never-set time
                    // of 0 always passes. The order below matters: the booster applies only under
                    // 6 days (144 h), so between 132 and 144 h it comes before stage 1, and stage
                    // 1 comes before the overlapping stage 2.
                    if (lastNotificationTime == 0 || delta > (18 * 60 * 60 * 1000)) {
                        // try booster notification
                        if (tryBoosterNotification(context, appLastUsageBackTime, appUsageCounter, appLastNotificationId))
                            return;
                        // 132 hours
                        if (tryStage1Notification(context, appLastUsageBackTime, appUsageCounter, appLastNotificationId))
                            return;
                            //180 hours -> 240 hours
                        else if (tryStage2Notification(context, appLastUsageBackTime, appUsageCounter, appLastNotificationId)) {
                            // tryStage2Notification has just posted the last stage, so no further
                            // checks are needed and the alarm is cancelled.
                            cancelLookUpAlarm(context);
                            return;
                        }
                        // Test-device posts only explain why nothing was sent. They skip
                        // bookkeeping but still go through showNotification, which clears other
                        // notifications.
                        if (AppUtils.isTestDevice()) {
                            showNotification(context, REMINDER_NOTIFICATION_ID, REMINDER_NOTIFICATION_CHANNEL_ID, "no notification could be set", "contentText", true, true);
                        }
                    } else if (delta < 0) {
                        if (AppUtils.isTestDevice()) {
                            showNotification(context, REMINDER_NOTIFICATION_ID, REMINDER_NOTIFICATION_CHANNEL_ID, "bad notification timing", "contentText", true, true);
                        }
                        SettingManager.getInstance(context).putSetting("appLastNotificationTime", String.valueOf(new Date().getTime()));
                    } else if (AppUtils.isTestDevice()) {
                        showNotification(context, REMINDER_NOTIFICATION_ID, REMINDER_NOTIFICATION_CHANNEL_ID, "had Recent notification", "contentText", true, true);
                    }
                } else {
                    if (AppUtils.isTestDevice()) {
                        showNotification(context, REMINDER_NOTIFICATION_ID, REMINDER_NOTIFICATION_CHANNEL_ID, "App recently used", "contentText", true, true);
                    }
                }
            } else {
                if (AppUtils.isTestDevice()) {
                    showNotification(context, REMINDER_NOTIFICATION_ID, REMINDER_NOTIFICATION_CHANNEL_ID, "App over inactive", "contentText", true, true);
                }
                // cancel the look up alarm
                cancelLookUpAlarm(context);
            }
        } catch (Exception exp) {
            AppUtils.logException(exp);
        }
    }

    public static void showNotificationPermissionDialogIfNeeded(Activity context, long delay) {
        try {
            // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU), so
            // nothing happens on older versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                int hasActionCounter = SettingManager.getInstance(context).getInt("receiveNotificationsHintCounter", 0);
                // ask up to 3 times and stop
                if (hasActionCounter < 3) {
                    // False once the permission is granted, or after an earlier request when the
                    // system no longer reports a rationale. In that case the counter is set to
                    // 100, far past the limit of 3, which stops the prompt for good.
                    boolean shouldRequest = PermissionHelper.shouldRequestPermission(context, Manifest.permission.POST_NOTIFICATIONS);
                    if (shouldRequest) {
                        AppUtils.logInfo("NotificationScheduler", "showNotificationPermissionDialogIfNeeded -> " + delay);
                        // Wait delay milliseconds then show POST_NOTIFICATIONS permission dialog
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // hasActionCounter is the value read before the delay, and the
                                // dialog's response handler bases the stored counter on it.
                                showNotificationPermissionDialog(context, hasActionCounter);
                            }
                        }, delay);
                    } else {
                        // stop asking
                        SettingManager.getInstance(context).putSetting("receiveNotificationsHintCounter", "100");
                    }
                }
            }
        } catch (Exception exp) {
            AppUtils.logException(exp);
        }
    }

    private static void showNotificationPermissionDialog(Activity context, int hintId) {
        // Whichever button is pressed, the handler ends by storing hintId + 1 and dismissing the
        // dialog, so each answered prompt moves the counter one step toward the limit of 3.
        permissionDialog = new ConfirmationDialog(context, true, new ConfirmationDialog.ConfirmationListener() {
            @Override
            public void onResponse(String response) {
                // Make sure the dialog instance is valid
                if (permissionDialog != null) {
                    // Check which button was pressed
                    if (response.equalsIgnoreCase("Positive")) {
                        // Request the POST_NOTIFICATIONS permission.
                        PermissionHelper.requestPermissions(context, new String[]{Manifest.permission.POST_NOTIFICATIONS}, REWARD_NOTIFICATION_PERMISSION_REQUEST_CODE);
                        // Recorded so later checks in PermissionHelper treat this as an earlier
                        // request and rely on the rationale flag.
                        PermissionHelper.markPermissionRequested(context, Manifest.permission.POST_NOTIFICATIONS);
                        // Reset the post notifications hint counter
                        SettingManager.getInstance(context).putSetting("receiveNotificationsHintCounter", "100");
                    }
                    // Increment the post notifications hint counter
                    SettingManager.getInstance(context).putSetting("receiveNotificationsHintCounter", String.valueOf(hintId + 1));
                    // Dismiss the dialog after processing the user's response
                    permissionDialog.dismiss();
                }
            }

            @Override
            public void onDismissed() {
            }
        });
        // Configure and show the permission request dialog
        permissionDialog.configure(R.string.reward_notifications, R.drawable.ic_info_outline_white_48dp, R.string.would_you_like_to_receive_notifications, R.string.yes_please, R.drawable.ic_check_gold_48dp,
                R.string.no_thanks, R.drawable.ic_close_white_48dp, -1, -1);
        permissionDialog.show();
    }
}
