/*
 * Robolectric tests that drive the catalog database, the splash and the remote calls against a
 * BackendServer on loopback. Each test writes its lists into a temporary folder and points the app
 * at the server's address. open starts a new process, so state held only in memory is lost between
 * steps, while files and settings survive unless a test clears them. Answers arrive on other
 * threads, so tests wait by polling with wall-clock deadlines and running the main looper; a
 * broken path then fails an assertion instead of hanging.
 */
package app.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.config.AppUtils;
import app.config.SettingManager;
import backend.BackendServer;
import network.RemoteHttpMethods;
import okhttp3.OkHttpClient;
import tek.games.net.jigsawpuzzle.AppHost;

/**
 * The app's sync with the backend stand-in on loopback, through the app's own classes as the splash
 * joins them. The sign-in stand-in (AccountInfo) is a player signed in on the device, so progress
 * and purchases are posted to the backend; the catalog and the daily list need no account.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncJobsTest {
    /**
     * Keys for the catalog and daily list payloads. A payload must be read with the same key it
     * was encrypted with.
     */
    private static final String LIST_KEY = "YOUR_LIST_ENCRYPTION_KEY";
    private static final String DAILY_KEY = "PUZZLE_LIST_KEY_PLACEHOLDER";
    /**
     * Section uuids the assertions look up; section and findSection match them ignoring case.
     */
    private static final String RECENTLY_ADDED = "38EF3D7D-15EB-469E-AC97-9529BB836538";
    private static final String PURCHASED = "750BF63D-EE94-4505-AA5F-BB6684AC43D4";
    private static final String COMING_SOON = "E4F0444F-313E-4648-8C85-D2334ED9DA62";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private BackendServer backend;

    /**
     * Stops the server after every test so it doesn't outlive the test.
     */
    @After
    public void tearDown() {
        if (backend != null) {
            backend.stop();
        }
    }

    /** A backend serving the given catalog and the bundled daily list. */
    private void startBackend(JSONObject catalog) throws Exception {
        // The server serves files from the temporary root. The catalog is written encrypted, and
        // the daily list is copied from the source assets through a path relative to the working
        // folder.
        File lists = temp.newFolder("lists");
        Files.write(new File(lists, "DefaultPuzzleList.json").toPath(), AppUtils.encryptPayload(LIST_KEY, catalog.toString()).getBytes("UTF-8"));
        Files.copy(new File("src/main/assets/lists/DefaultDailyPuzzleList.json").toPath(), new File(lists, "DefaultDailyPuzzleList.json").toPath());
        backend = new BackendServer(temp.getRoot(), 0);
        backend.start();
        AppHost.pointAt(app, backend.getBaseUrl());
    }

    /** Opens the app's catalog as the splash does, in a new process (AppHost.newProcess). */
    private PuzzleListDatabase open() throws Exception {
        AppHost.newProcess(app);
        return PuzzleListDatabase.peekInstance();
    }

    /**
     * bundled reads the shipped asset and stored reads the copy the app keeps in its list folder.
     * Comparing the two shows what a refresh changed.
     */
    private JSONObject bundled(String name, String key) throws Exception {
        return AppUtils.readJsonAsset(app, "assets/lists/" + name, key);
    }

    private JSONObject stored(String name, String key) throws Exception {
        return AppUtils.readJsonAsset(app, AppUtils.getPuzzleListDataDir(app) + "/" + name, key);
    }

    private static JSONObject section(JSONObject list, String uuid) throws Exception {
        JSONArray sections = list.getJSONArray("sections");
        for (int i = 0; i < sections.length(); i++) {
            if (sections.getJSONObject(i).getString("uuid").equalsIgnoreCase(uuid)) {
                return sections.getJSONObject(i);
            }
        }
        return null;
    }

    @Test
    public void start_takesNewCatalogItemsAndDailyPuzzlesFromBackend() throws Exception {
        // the server's catalog is newer: one more puzzle in "Recently Added"
        JSONObject catalog = bundled("DefaultPuzzleList.json", LIST_KEY);
        // The non-zero update time marks the catalog as newer, and it is also what the wait loop
        // below watches for in the stored copy.
        catalog.put("lastUpdateTime", 1_700_000_000_000L);
        section(catalog, RECENTLY_ADDED).getJSONArray("items").put(new JSONObject()
                .put("uuid", "0A1B2C3D-0000-4000-8000-000000000001").put("name", "Harbour").put("price", 140));
        startBackend(catalog);
        // the device's daily list lacks the two newest days the server has
        JSONObject daily = bundled("DefaultDailyPuzzleList.json", DAILY_KEY);
        JSONArray days = daily.getJSONArray("dailyPuzzles");
        JSONArray older = new JSONArray();
        for (int i = 0; i < days.length(); i++) {
            // Drops every day from 2027 on, so the device's daily list is shorter than the
            // server's and the final length check can pass only after a merge.
            if (days.getJSONObject(i).getInt("yearInt") < 2027) {
                older.put(days.getJSONObject(i));
            }
        }
        daily.put("dailyPuzzles", older);
        AppUtils.writeTextFile(AppUtils.getPuzzleListDataDir(app) + "/DailyPuzzleList.data", AppUtils.encryptPayload(DAILY_KEY, daily.toString()));
        // a second start: the splash refreshes the data
        open();
        SettingManager.getInstance(app).putSetting("appUsageCounter", "1");

        Activity splash = AppHost.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // loading starts 0.5 s after creation; then the main looper's clock stands still, so the
        // splash's 8 s limit can't win the race against the refresh
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Until the refresh writes it, the stored list still reads 0. Each pass runs due
        // main-looper work and sleeps so the network threads can progress, for at most 30 s.
        long end = System.currentTimeMillis() + 30_000;
        while (stored("PuzzleList.data", LIST_KEY).getLong("lastUpdateTime") == 0 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Once loading is done, the splash must hand over to the list screen.
        Intent next = AppHost.waitForNext(splash, 30_000);

        assertEquals("tek.games.net.jigsawpuzzle.ui.activities.PuzzleListActivity", next.getComponent().getClassName());
        JSONObject list = stored("PuzzleList.data", LIST_KEY);
        assertEquals(1_700_000_000_000L, list.getLong("lastUpdateTime"));
        assertEquals("Harbour", section(list, RECENTLY_ADDED).getJSONArray("items").getJSONObject(0).getString("name"));
        // the daily list is asked for 10 s after the refresh and merged on a thread
        end = System.currentTimeMillis() + 30_000;
        // The loop compares against the server's full count, so a partial merge keeps it going.
        while (stored("DailyPuzzleList.data", DAILY_KEY).getJSONArray("dailyPuzzles").length() < days.length() && System.currentTimeMillis() < end) {
            AppHost.run(250);
        }
        assertEquals(days.length(), stored("DailyPuzzleList.data", DAILY_KEY).getJSONArray("dailyPuzzles").length());
    }

    @Test
    public void purchases_packKeptThenRemovedThroughTheBackend() throws Exception {
        startBackend(bundled("DefaultPuzzleList.json", LIST_KEY));
        PuzzleListDatabase db = open();
        List<String> events = new ArrayList<>();
        db.addDataChangeListener(new PuzzleListDatabase.DataChangeListener() {
            public void onDataReset() {
                events.add("reset");
            }

            public void onItemAdded(String section, int position, int count) {
                events.add("added " + section);
            }

            public void onItemUpdated(String section, int position, int count) {
                events.add("updated " + section);
            }

            public void onItemDeleted(String section, int position, int count) {
                events.add("deleted " + section);
            }
        });
        // The first item of this section is used as the pack, and its sub-item count is compared
        // after purchase.
        CatalogItem pack = findSection(db, "463A187A-030A-461E-AC81-04654C980685").getItems().get(0);
        List<Object> results = new ArrayList<>();

        // as the pack screen does after the coins are paid
        db.addToPurchased(CatalogItem.fromJson(pack.toJson(false)));
        // syncPurchases answers through the callback once per call, so the waits count results,
        // and each answer is the true or false of that call.
        db.syncPurchases(results::add);
        AppHost.waitUntil(() -> results.size() == 1, 10_000);

        assertTrue(db.isPurchasedPuzzle(pack.getUuid()));
        List<CatalogItem> kept = new PurchasedList(app, PURCHASED, db).getItems();
        assertEquals(pack.getUuid(), kept.get(0).getUuid());
        assertEquals(pack.getSubItems().size(), kept.get(0).getSubItems().size());
        // A purchased pack is kept with all its sub-items and can't be deleted from the purchased
        // list.
        assertFalse(kept.get(0).isDeletable());

        db.removeFromPurchasedList(pack.getUuid(), results::add);
        AppHost.waitUntil(() -> results.size() == 2, 10_000);

        assertFalse(db.isPurchasedPuzzle(pack.getUuid()));
        assertTrue(new PurchasedList(app, PURCHASED, db).getItems().isEmpty());
        // Both remote calls answered true, and the listener saw exactly one add and one delete on
        // the purchased section, with no reset or update.
        assertEquals(List.of(true, true), results);
        assertEquals(List.of("added " + PURCHASED, "deleted " + PURCHASED), events);
    }

    @Test
    public void progress_postedToBackendComesBackAfterTheAppsDataIsWiped() throws Exception {
        startBackend(bundled("DefaultPuzzleList.json", LIST_KEY));
        PuzzleListDatabase db = open();
        // Item 2 of the bundled section is the puzzle bought, and its price is taken from the
        // bundle.
        CatalogItem puzzle = CatalogItem.fromJson(section(bundled("DefaultPuzzleList.json", LIST_KEY), RECENTLY_ADDED).getJSONArray("items").getJSONObject(2));
        List<Object> results = new ArrayList<>();

        // Meadow bought with coins as the home screen does, then completed as the completion screen
        // records it
        db.addToPurchased(puzzle);
        db.spendCoins(puzzle.getPrice());
        // each change posts on its own call, answered before the player goes on (an answer sets
        // the balance the server had when its call was made)
        Field client = RemoteHttpMethods.class.getDeclaredField("client");
        client.setAccessible(true);
        OkHttpClient http = (OkHttpClient) client.get(null);
        AppHost.waitUntil(() -> http.dispatcher().runningCallsCount() == 0, 10_000);
        // The 12 passed here and to updateStats is what the coin assertion adds back to the
        // balance.
        db.saveRemoteProgress(puzzle.getUuid(), 12, 1, "", 12, false, System.currentTimeMillis());
        db.updateStats(12, 1, 12, System.currentTimeMillis());
        db.syncPurchases(results::add);
        AppHost.waitUntil(() -> !results.isEmpty() && http.dispatcher().runningCallsCount() == 0, 10_000);
        // the app's data cleared (files and settings); the sign-in account is kept outside it
        AppUtils.deleteRecursive(app.getFilesDir().getPath());
        app.getSharedPreferences("settings", 0).edit().clear().commit();
        AppHost.pointAt(app, backend.getBaseUrl());
        db = open();
        results.clear();
        db.refreshAllData(results::add, null);
        AppHost.waitUntil(() -> !results.isEmpty(), 10_000);

        // The restored balance is 3000, less the price, plus the 12 earned; with a price of 140
        // that is 2872.
        assertEquals(3000 - puzzle.getPrice() + 12, db.getCoins());
        assertTrue(db.isPurchasedPuzzle(puzzle.getUuid()));
        // Exactly one completion came back from the server.
        assertEquals(1, db.getRemoteCount());
    }

    @Test
    public void offlineStart_keepsCatalogAndStillReportsDone() throws Exception {
        startBackend(bundled("DefaultPuzzleList.json", LIST_KEY));
        // The server is stopped before the app opens, so every remote call fails.
        backend.stop();
        PuzzleListDatabase db = open();
        List<Object> results = new ArrayList<>();

        db.refreshAllData(results::add, null);
        long end = System.currentTimeMillis() + 10_000;
        while (results.isEmpty() && System.currentTimeMillis() < end) {
            AppHost.run(50);
        }

        // The refresh still reports true once, and the section keeps the bundled items.
        assertEquals(List.of(true), results);
        assertEquals(section(bundled("DefaultPuzzleList.json", LIST_KEY), RECENTLY_ADDED).getJSONArray("items").length(), findSection(db, RECENTLY_ADDED).getItems().size());
    }

    @Test
    public void dailyPicks_todayThenSameDayOfEarlierYearsThenEarlierDays() throws Exception {
        open();
        DailyPuzzleList daily = new DailyPuzzleList(app, "6B2FBDD1-F331-44BC-8D49-5A797A86E0E1");

        // Picks for 14 December 2026 at noon: today first with NEW, then the same date in earlier
        // years with their own badges, then the preceding days badged with their date, and last an
        // entry with a blank name.
        List<CatalogItem> picks = daily.getDailyPuzzles(new GregorianCalendar(2026, Calendar.DECEMBER, 14, 12, 0).getTimeInMillis(), 4, true);

        List<String> shown = new ArrayList<>();
        for (CatalogItem pick : picks) {
            shown.add(pick.getName() + " " + pick.getBadge());
        }
        // An earlier day's badge uses the device locale's "dd MMM" form, and the later days swap
        // the day digits in that string.
        String day = new SimpleDateFormat("dd MMM", Locale.getDefault()).format(new GregorianCalendar(2026, Calendar.DECEMBER, 13).getTime());
        assertEquals(List.of("Daily 2026-12-14 NEW", "Daily 2023-12-14 extra_badge", "Daily 2024-12-14 mystery_badge", "Daily 2026-12-13 " + day,
                "Daily 2026-12-12 " + day.replace("13", "12"), "Daily 2026-12-11 " + day.replace("13", "11"), "Daily 2026-12-10 " + day.replace("13", "10"), " "), shown);
        // The final entry, at index 7, leads to the older daily puzzles.
        assertEquals("oldDailyPuzzles", picks.get(7).getCallToAction());
    }

    @Test
    public void remoteCalls_reportRefusedInputAndEmptyAnswersAsErrors() throws Exception {
        startBackend(bundled("DefaultPuzzleList.json", LIST_KEY));
        open();
        // Callbacks may arrive on other threads, so results is a concurrent map.
        Map<String, Object> results = new ConcurrentHashMap<>();

        // A negative argument is refused with "invalid input params".
        RemoteHttpMethods.getPuzzleSectionData(-1, new RemoteHttpMethods.ObjectCallback() {
            public void onSuccess(JSONObject object) {
                results.put("sections", object);
            }

            public void onError(Exception e) {
                results.put("sections", e.getMessage());
            }
        });
        // nothing newer than the last day: the server's empty array never reaches the caller
        RemoteHttpMethods.getDailyPuzzleList(new GregorianCalendar(2039, 0, 1).getTimeInMillis(), new RemoteHttpMethods.ArrayCallback() {
            public void onSuccess(JSONArray array) {
                results.put("daily", array);
            }

            public void onError(Exception e) {
                results.put("daily", e.getMessage());
            }
        });
        // Verifying these purchase details is answered false through onSuccess, not through
        // onError.
        RemoteHttpMethods.verifyInAppPurchase(app.getPackageName(), "order", "device", "coins_pack_1", "token", "0", false, new RemoteHttpMethods.BooleanCallback() {
            public void onSuccess(boolean response) {
                results.put("verify", response);
            }

            public void onError(Exception e) {
                results.put("verify", e.getMessage());
            }
        });
        long end = System.currentTimeMillis() + 10_000;
        // Waits for all three answers, or for 10 s.
        while (results.size() < 3 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }

        assertEquals(Map.of("sections", "invalid input params", "daily", "empty response", "verify", false), results);
    }

    @Test
    public void catalogLoad_takesNewerBundledListAndRepairsAnEmptiedSection() throws Exception {
        // an app update brings a newer bundled list: the device's default sections keep their
        // items, the other sections are the bundle's
        JSONObject list = bundled("DefaultPuzzleList.json", LIST_KEY);
        // Version 0 makes the bundled list newer than this stored copy.
        list.put("version", 0);
        section(list, RECENTLY_ADDED).getJSONArray("items").put(new JSONObject().put("uuid", "0A1B2C3D-0000-4000-8000-000000000001").put("name", "Harbour"));
        section(list, COMING_SOON).getJSONArray("items").put(new JSONObject().put("uuid", "0A1B2C3D-0000-4000-8000-000000000002").put("name", "Withdrawn"));
        storeList(list);

        PuzzleListDatabase db = open();

        // Recently Added keeps the device's Harbour after the six bundled items, at index 6, while
        // Coming Soon holds only the bundle's two items, without Withdrawn.
        assertEquals("Harbour", findSection(db, RECENTLY_ADDED).getItems().get(6).getName());
        assertEquals(2, findSection(db, COMING_SOON).getItems().size());

        // an emptied essential section is reported on a later use and filled from the bundle on
        // the next start
        list = bundled("DefaultPuzzleList.json", LIST_KEY);
        section(list, RECENTLY_ADDED).put("items", new JSONArray());
        storeList(list);
        db = open();
        SettingManager.getInstance(app).putSetting("appUsageCounter", "4");
        // A section with no items isn't listed, and idling a second lets the report made on a
        // later use run.
        assertNull(findSection(db, RECENTLY_ADDED));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // The next open refills the section from the bundle, back to its six items.
        assertEquals(6, findSection(open(), RECENTLY_ADDED).getItems().size());
    }

    private void storeList(JSONObject list) throws Exception {
        // The list folder is created first, since it may not exist yet in a fresh test.
        new File(AppUtils.getPuzzleListDataDir(app)).mkdirs();
        AppUtils.writeTextFile(AppUtils.getPuzzleListDataDir(app) + "/PuzzleList.data", AppUtils.encryptPayload(LIST_KEY, list.toString()));
    }

    /**
     * Returns null when no listed section matches, which the emptied-section check relies on.
     */
    private static PuzzleSection findSection(PuzzleListDatabase db, String uuid) {
        for (Object section : db.getSections(true)) {
            if (((PuzzleSection) section).getUuid().equalsIgnoreCase(uuid)) {
                return (PuzzleSection) section;
            }
        }
        return null;
    }
}
