/*
 * Robolectric tests of NotificationScheduler. They cover the look-up alarm that checks for
 * inactivity and reward notifications whose reward depends on time away and on time since the last
 * notification. They also cover handing an unopened reward to the home screen at launch, re-arming
 * at boot, and the permission prompt with its refusal limit. Time away is faked by writing
 * appLastUsageTime. Alarms are read through ShadowAlarmManager and fired by sending their
 * PendingIntent.
 */
package app.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import androidx.appcompat.app.AppCompatActivity;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import dialogs.ConfirmationDialog;
import tek.games.net.jigsawpuzzle.AppHost;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.modules.NotificationLookUpAlarmReceiver;
import tek.games.net.jigsawpuzzle.ui.activities.IntroLoadingActivity;

/** Reward notifications after inactivity, the look-up alarm that checks for it, and the permission prompt. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    private static final long HOUR = 3600_000L;
    private Application app;
    private ShadowAlarmManager alarms;
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppHost.newProcess(app);
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private SettingManager settings() {
        return SettingManager.getInstance(app);
    }

    private void awayFor(long millis) {
        // Moves the last-use time the given number of milliseconds into the past, stored as a
        // string.
        settings().putSetting("appLastUsageTime", String.valueOf(System.currentTimeMillis() - millis));
    }

    /**
     * Checks the next alarm's type, its trigger time and its target receiver. The exact trigger
     * time only holds while the test clock does not advance between scheduling and this check.
     */
    private void assertLookUpAlarmIn(long millis) {
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        assertEquals(SystemClock.elapsedRealtime() + millis, alarm.getTriggerAtMs());
        Intent target = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(NotificationLookUpAlarmReceiver.class.getName(), target.getComponent().getClassName());
    }

    private List<Notification> posted() {
        return shadowOf(notifications).getAllNotifications();
    }

    @Test
    public void lookUpAlarmAfterAWeekAwayPostsTheCoinsNotification() throws Exception {
        // each launch arms the inactivity check
        NotificationScheduler.resetNotificationState(app);
        assertLookUpAlarmIn(15 * HOUR);

        awayFor(7 * 24 * HOUR);
        // Sending the alarm's PendingIntent delivers the broadcast, and idling the looper runs the
        // receiver.
        alarms.peekNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, posted().size());
        Notification notification = posted().get(0);
        assertEquals("reward_notification_channel", notification.getChannelId());
        // A week away gives the 200-coin reward in the text, and the tap intent carries the same
        // amount.
        assertTrue(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("200 coins"));
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(IntroLoadingActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(200, tap.getIntExtra("rewardCoins", 0));
        // Each posted notification raises the count of unopened ones.
        assertEquals(1, settings().getInt("unOpenedNotificationsCount", 0));
        // and the next check is armed
        assertLookUpAlarmIn(15 * HOUR);
    }

    @Test
    public void rewardFollowsTheAbsence() {
        // two days: a same-day booster for a light user
        NotificationScheduler.scheduleRewardNotification(app, 48 * HOUR);
        assertEquals(1, posted().size());
        assertTrue(settings().getBoolean("hasPendingRewardBooster", false));
        // The booster reward travels in the tap intent as 1.
        assertEquals(1, shadowOf(posted().get(0).contentIntent).getSavedIntent().getIntExtra("rewardBooster", 0));

        // nine days, the last notification over 18 hours ago: 350 coins and a booster
        settings().putSetting("appLastNotificationTime", String.valueOf(System.currentTimeMillis() - 19 * HOUR));
        NotificationScheduler.scheduleRewardNotification(app, 216 * HOUR);
        // Still one notification in total: the earlier one is no longer among those posted.
        assertEquals(1, posted().size());
        assertEquals(350, shadowOf(posted().get(0).contentIntent).getSavedIntent().getIntExtra("rewardCoins", 0));
        // The count of unopened notifications covers both, so it is now 2.
        assertEquals(2, settings().getInt("unOpenedNotificationsCount", 0));
    }

    @Test
    public void noNotificationTooSoonAfterTheLastOrWhenAwayTooLong() {
        NotificationScheduler.resetNotificationState(app);
        NotificationScheduler.scheduleRewardNotification(app, 7 * 24 * HOUR);
        assertEquals(1, posted().size());

        // the stage-1 window again, but within 18 hours of the last one: nothing, not even the old one
        NotificationScheduler.scheduleRewardNotification(app, 7 * 24 * HOUR + HOUR);
        assertTrue(posted().isEmpty());

        // away over ten days: the checks stop
        NotificationScheduler.scheduleRewardNotification(app, 11 * 24 * HOUR);
        assertTrue(posted().isEmpty());
        // No alarm is left scheduled, so the checks have stopped.
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void launchKeepsTheRewardOfAnUnopenedNotificationForTheHomeScreen() {
        NotificationScheduler.scheduleRewardNotification(app, 7 * 24 * HOUR);
        // Launch clears the posted notification and the count, but keeps its reward pending.
        NotificationScheduler.resetNotificationState(app);

        assertTrue(posted().isEmpty());
        assertEquals(0, settings().getInt("unOpenedNotificationsCount", -1));
        Intent home = new Intent();
        // Copies the pending reward into the given intent. A second call below adds nothing.
        NotificationScheduler.applyPendingExtras(home);
        assertEquals(200, home.getIntExtra("rewardCoins", 0));
        // handed over once only
        Intent again = new Intent();
        NotificationScheduler.applyPendingExtras(again);
        assertFalse(again.hasExtra("rewardCoins"));
    }

    @Test
    public void bootRearmsTheLookUpAlarmUnlessNotificationsAreOff() {
        // With local notifications off, a boot broadcast arms no alarm.
        settings().putSetting("allowLocalNotifications", "false");
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(alarms.peekNextScheduledAlarm());

        settings().putSetting("allowLocalNotifications", "true");
        // This power-on action re-arms the alarm just as a boot does, four hours ahead.
        app.sendBroadcast(new Intent("android.intent.action.QUICKBOOT_POWERON"));
        shadowOf(Looper.getMainLooper()).idle();
        assertLookUpAlarmIn(4 * HOUR);
    }

    @Test
    public void permissionPromptAsksTheSystemWhenAccepted() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // The prompt is posted 1500 ms later, so the looper is idled for that long.
        NotificationScheduler.showNotificationPermissionDialogIfNeeded(activity, 1500L);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));

        ConfirmationDialog prompt = (ConfirmationDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        prompt.findViewById(R.id.btnPositiveResponse).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The request code the scheduler uses when asking for the permission.
        assertEquals(456743, request.requestCode);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
        assertFalse(prompt.isShowing());
    }

    @Test
    public void permissionPromptStopsAfterThreeRefusalsOrAPermanentDenial() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // Four calls with a refusal each time. Only three dialogs appear, and no permission is
        // asked for.
        for (int i = 0; i < 4; i++) {
            NotificationScheduler.showNotificationPermissionDialogIfNeeded(activity, 0L);
            shadowOf(Looper.getMainLooper()).idle();
            if (ShadowDialog.getLatestDialog().isShowing()) {
                ShadowDialog.getLatestDialog().findViewById(R.id.btnNegativeResponse).performClick();
            }
        }
        assertEquals(3, ShadowDialog.getShownDialogs().size());
        assertNull(shadowOf(activity).getLastRequestedPermission());

        // asked once already and no rationale allowed: denied for good, never asked again
        settings().putSetting("receiveNotificationsHintCounter", "0");
        PermissionHelper.markPermissionRequested(activity, Manifest.permission.POST_NOTIFICATIONS);
        NotificationScheduler.showNotificationPermissionDialogIfNeeded(activity, 0L);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, ShadowDialog.getShownDialogs().size());
        // The counter is raised to 100, far past the three refusals that already stop the prompt.
        assertEquals(100, settings().getInt("receiveNotificationsHintCounter", 0));
    }
}
