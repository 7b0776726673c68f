/*
 * Launches the app as Android would (from the launcher intent, from a VIEW link resolved through
 * the manifest, or from a posted notification's content intent) and checks which screen the splash
 * opens and what the home screen does with the launch's data. setUp starts a backend, clears the
 * PuzzleListDatabase singleton so the splash has to build the catalog, and clears the static
 * launch state, which tearDown clears again. remoteConfigDelivers steps the main looper one task
 * at a time to overwrite a remote-config setting in the window before the splash picks its next
 * screen. startToHome chains splash and home, and the tests then wait for a dialog or the next
 * started Intent.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import app.catalog.PuzzleListDatabase;
import app.config.AppUtils;
import app.config.LaunchParams;
import app.config.NotificationScheduler;
import app.config.SettingManager;
import backend.BackendServer;
import dialogs.ConfirmationDialog;
import dialogs.PuzzleConfigDialog;
import dialogs.RewardDialog;
import tek.games.net.jigsawpuzzle.AppHost;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.modules.NotificationLookUpAlarmReceiver;

/** The start: the launcher activity, its first-run tutorial, and what a link or a notification hands the home screen. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {
    private static final String COLOURS_PACK = "E8E602BB-E145-5FED-B708-32CF86EA5E4D";
    private static final String MEADOW = "FDDF237E-A829-5EAC-8E66-B2D4BAD94581";
    /**
     * Some tests stop it early; tearDown then calls stop a second time.
     */
    private BackendServer backend;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        backend = AppHost.newProcessWithBackend(app);
        // the splash loads the catalog itself
        Field instance = PuzzleListDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Static launch state outlives a single test, so it is cleared on both sides of each one.
        dropLaunchState();
    }

    @After
    public void tearDown() {
        backend.stop();
        dropLaunchState();
    }

    /** A launch keeps an unopened notification's reward and a link's action in static fields. */
    private static void dropLaunchState() {
        NotificationScheduler.applyPendingExtras(new Intent());
        LaunchParams.reset();
    }

    private Intent launcherIntent() {
        // The launcher intent comes from the manifest's launcher entry, just as a tap on the icon
        // would deliver it.
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /** Android's resolution of a link through the manifest's VIEW filter. */
    private Intent linkIntent(String url) {
        // BROWSABLE is added as a browser adds it. If no filter matches, info is null and the next
        // line throws.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        // Makes the intent explicit to the resolved activity so AppHost.launch can start it.
        return intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
    }

    private static void waitUntil(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            AppHost.run(50);
        }
        // Unlike a silent timeout, this fails the test when the deadline passes with the condition
        // still false.
        assertTrue(condition.getAsBoolean());
    }

    /** Splash, then the home screen it opens, run until its startup dialogs have had their turn. */
    private PuzzleListActivity startToHome(Intent launch) throws Exception {
        Activity splash = AppHost.launch(launch);
        Intent next = AppHost.waitForNext(splash, 20_000);
        // Asserted here so that every link and notification test first proves the splash reached
        // home.
        assertEquals(PuzzleListActivity.class.getName(), next.getComponent().getClassName());
        return (PuzzleListActivity) AppHost.launch(next);
    }

    @Test
    public void launcherLoadsCatalogAndOpensHome() throws Exception {
        Activity splash = AppHost.launch(launcherIntent());
        assertEquals(IntroLoadingActivity.class, splash.getClass());
        Intent next = AppHost.waitForNext(splash, 20_000);

        assertEquals(PuzzleListActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(PuzzleListDatabase.peekInstance().getSections(false).size() > 0);
        // The first launch counts as usage 1.
        assertEquals(1, SettingManager.getInstance(app).getInt("appUsageCounter", 0));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void laterLaunchWithTheServerDownStillOpensHome() throws Exception {
        SettingManager.getInstance(app).putSetting("appUsageCounter", "1");
        backend.stop();
        Activity splash = AppHost.launch(launcherIntent());
        Intent next = AppHost.waitForNext(splash, 20_000);

        assertEquals(PuzzleListActivity.class.getName(), next.getComponent().getClassName());
        // A launch with the counter at 1 raises it to 2 even when the backend cannot be reached.
        assertEquals(2, SettingManager.getInstance(app).getInt("appUsageCounter", 0));
    }

    /**
     * Runs the splash's loading one main-looper task at a time until the remote config has been
     * copied into the settings (before the next screen opens), then sets the value the server
     * would deliver.
     */
    private void remoteConfigDelivers(String key, String value) throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Advances the looper clock by 500 ms, so tasks posted with up to that delay become due.
        ShadowSystemClock.advanceBy(Duration.ofMillis(500));
        long end = System.currentTimeMillis() + 20_000;
        while (SettingManager.getInstance(app).getString(key, null) == null && System.currentTimeMillis() < end) {
            // When idle, a short sleep lets background threads post their results; otherwise
            // exactly one task runs, so the loop can stop right after the copy and before a later
            // task reads the value.
            if (looper.isIdle()) {
                Thread.sleep(5);
            } else {
                looper.runOneTask();
            }
        }
        // Overwrites the copied value before the splash uses it.
        SettingManager.getInstance(app).putSetting(key, value);
    }

    @Test
    public void firstRunTemplatedTutorialOpensPlayScreenOn7x5Board() throws Exception {
        Activity splash = AppHost.launch(launcherIntent());
        remoteConfigDelivers("enableFirstTemplatedTutorial", "true");
        Intent next = AppHost.waitForNext(splash, 20_000);

        assertEquals(PuzzlePlayActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("assets/metaData/7x5.json", next.getStringExtra("metaDataPath"));
        assertTrue(next.getBooleanExtra("templatedPuzzle", false));
        // The tutorial's board must already be saved under the UUID passed to the play screen.
        assertTrue(PuzzlePlayActivity.hasSavedGame(app, "assets/metaData/7x5.json", false, next.getStringExtra("puzzleUUID")));

        // the play screen starts the tutorial on that board
        AppHost.launch(next);
        waitUntil(() -> SettingManager.getInstance(app).getBoolean("firstTemplatedTutorialSeen", false), 10_000);
    }

    @Test
    public void templatedTutorialThatCannotBeSavedOpensHome() throws Exception {
        // a file stands where the saved games' folder goes, so the tutorial's board can't be written
        new File(AppUtils.getPuzzleHistoryDir(app)).createNewFile();
        Activity splash = AppHost.launch(launcherIntent());
        remoteConfigDelivers("enableFirstTemplatedTutorial", "true");
        Intent next = AppHost.waitForNext(splash, 20_000);

        // When the board cannot be saved, the splash falls back to the home screen.
        assertEquals(PuzzleListActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void firstCountedLaunchAsksNotificationPermissionBeforeHome() throws Exception {
        Activity splash = AppHost.launch(launcherIntent());
        remoteConfigDelivers("askNotificationPermissionFirst", "true");
        AppHost.run(1000);
        // only the system's permission screen is started while the splash waits for the answer
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(splash).getNextStartedActivity().getAction());
        assertNull(shadowOf(splash).getNextStartedActivity());
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        // The same code is handed back below; a different one would not be matched to this
        // request.
        assertEquals(266041, request.requestCode);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);

        // Android hands the answer back; the splash goes on to the home screen
        splash.onRequestPermissionsResult(266041, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(PuzzleListActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, SettingManager.getInstance(app).getInt("receiveNotificationsHintCounter", 0));
    }

    @Test
    public void packLinkOpensThePackAtTheLinksPrice() throws Exception {
        PuzzleListActivity home = startToHome(linkIntent("https://open/?eventname=colours_sale&uuid=" + COLOURS_PACK + "&price=0"));
        Intent opened = AppHost.waitForNext(home, 10_000);

        assertEquals(PuzzleCategoryActivity_ND.class.getName(), opened.getComponent().getClassName());
        // The pack reaches the category screen as a JSON string in this extra.
        assertEquals(COLOURS_PACK, new JSONObject(opened.getStringExtra("PuzzleListSectionItem")).getString("uuid"));
        // price=0 in the link sets the pack's price in the catalog to 0.
        assertEquals(0, PuzzleListDatabase.peekInstance().findPuzzleById(COLOURS_PACK).getPrice());
    }

    @Test
    public void sharedPuzzleLinkOffersThatPuzzleToPlay() throws Exception {
        PuzzleListActivity home = startToHome(linkIntent("puzzlecrown://share/?pid=" + MEADOW));
        // The link's puzzle is offered through the config dialog, so the wait is for that dialog
        // type to be showing.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof PuzzleConfigDialog && ShadowDialog.getLatestDialog().isShowing(), 10_000);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnNewGame).performClick();
        Intent play = AppHost.waitForNext(home, 10_000);

        assertEquals(MEADOW, play.getStringExtra("puzzleUUID"));
    }

    @Test
    public void linkOutsideTheSharePathOpensNothing() throws Exception {
        Activity splash = AppHost.launch(linkIntent("https://share/other?pid=" + MEADOW));
        // The returned Intent is ignored; the wait only lets the splash finish handling the link.
        AppHost.waitForNext(splash, 20_000);

        assertNull(LaunchParams.getInstance());
    }

    /** A week away: the look-up alarm's receiver posts the 200-coin notification. */
    private Intent postStage1Notification() {
        // 7 × 24 × 3,600,000 ms = 604,800,000 ms, one week before now.
        SettingManager.getInstance(app).putSetting("appLastUsageTime", String.valueOf(System.currentTimeMillis() - 7 * 24 * 3600_000L));
        app.sendBroadcast(new Intent(app, NotificationLookUpAlarmReceiver.class));
        // Delivers the broadcast, and runs whatever it posts, on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        // The Intent saved in the notification's PendingIntent is what a tap on it would start.
        return shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
    }

    private void collectReward(PuzzleListActivity home, int coins) throws Exception {
        // peekInstance needs the catalog instance the splash created, so this is called only after
        // startToHome.
        int before = PuzzleListDatabase.peekInstance().getCoins();
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof RewardDialog && ShadowDialog.getLatestDialog().isShowing(), 10_000);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnPositiveResponse).performClick();
        AppHost.run(500);
        // Exactly the stated amount is added, once.
        assertEquals(before + coins, PuzzleListDatabase.peekInstance().getCoins());
    }

    @Test
    public void rewardNotificationTappedAddsItsCoinsOnHome() throws Exception {
        PuzzleListActivity home = startToHome(postStage1Notification());
        collectReward(home, 200);
        // collected with the notifications opt-in on: the permission prompt follows
        AppHost.run(1500);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ConfirmationDialog && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void rewardNotificationTappedWithABoosterPendingGivesItsCoinsAndActivatesTheBooster() throws Exception {
        SettingManager.getInstance(app).putSetting("hasPendingRewardBooster", "true");
        PuzzleListActivity home = startToHome(postStage1Notification());
        collectReward(home, 200);
        // Collecting with a pending booster makes it active.
        assertTrue(SettingManager.getInstance(app).getBoolean("hasActiveRewardBooster", false));
    }

    @Test
    public void launchFromIconWhileRewardNotificationIsUnopenedStillGivesItsCoins() throws Exception {
        // The notification's Intent is not used: the coins must still reach home through a plain
        // icon launch.
        postStage1Notification();
        PuzzleListActivity home = startToHome(launcherIntent());
        collectReward(home, 200);
    }
}
