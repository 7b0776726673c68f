/*
 * Drives the home list screen under Robolectric against a backend started fresh for each test, and
 * checks what its sections and tiles show and which screen, dialog or stored change each tap or
 * long press leads to. Every test opens the screen through openHome, which waits until the list
 * has children and the private areDialogsReady check reports true before any tile is touched. tile
 * then scrolls a section's row into view so it is bound, and picks one tile out of it. Section
 * positions come from the catalog database's own section list, so the tests follow its order
 * rather than fixed numbers. Coins, purchases and settings are read back from PuzzleListDatabase
 * and SettingManager after each action.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.catalog.CatalogItem;
import app.catalog.PuzzleListDatabase;
import app.catalog.PuzzleSection;
import app.config.AppUtils;
import app.config.SettingManager;
import backend.BackendServer;
import dialogs.ConfirmationDialog;
import dialogs.PuzzleConfigDialog;
import dialogs.PurchaseDialog;
import dialogs.SortSectionDialog;
import listing.PuzzleViewHolder;
import tek.games.net.jigsawpuzzle.AppHost;
import tek.games.net.jigsawpuzzle.R;

/** The home screen as the splash opens it: its sections and tiles and what a tap on them does. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {
    /**
     * Section and puzzle identifiers that are looked up in the catalog database; sections are
     * found by these rather than by position.
     */
    private static final String RECENT = "38EF3D7D-15EB-469E-AC97-9529BB836538";
    private static final String DAILY = "6B2FBDD1-F331-44BC-8D49-5A797A86E0E1";
    private static final String TRENDING = "463A187A-030A-461E-AC81-04654C980685";
    private static final String SHAPES_PACK = "314864DD-7EAB-5734-B317-26E1D130E2A0";
    private static final String HISTORY = "E777052E-BE76-49E8-B994-5A06544D138B";
    private static final String MADE_BY_USER = "82CCB2D9-4828-4D33-AB2A-589EA39C2F4B";
    private static final String SUNRISE = "E6CFA14B-9858-52B7-9EC0-C8F040E21704";
    private static final String MEADOW = "FDDF237E-A829-5EAC-8E66-B2D4BAD94581";
    /**
     * Started in setUp and stopped in tearDown, so each test gets its own backend.
     */
    private BackendServer backend;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Runs before every test, so each test starts from the catalog, coins and settings that
        // newProcessWithBackend sets up.
        backend = AppHost.newProcessWithBackend(app);
    }

    @After
    public void tearDown() {
        // @After runs after each test whether it passed or failed, so the backend is always
        // stopped.
        backend.stop();
    }

    /** The home screen with the Intent the splash sends, run until its list shows and its dialogs are inflated. */
    static PuzzleListActivity openHome(Application app) throws Exception {
        // setup() carries the activity through create, start and resume so its views exist; the
        // rows and dialogs the wait below checks for are not yet there when it returns.
        PuzzleListActivity home = Robolectric.buildActivity(PuzzleListActivity.class,
                new Intent(app, PuzzleListActivity.class)).setup().get();
        // areDialogsReady is private, so it is reached by reflection; its result is cast to
        // Boolean and unboxed in the condition below.
        Method ready = PuzzleListActivity.class.getDeclaredMethod("areDialogsReady");
        ready.setAccessible(true);
        AppHost.waitUntil(() -> {
            try {
                // Both must hold at once; a child count above zero only means at least one section
                // row has been laid out.
                return ((RecyclerView) home.findViewById(R.id.puzzleLists)).getChildCount() > 0 && (Boolean) ready.invoke(home);
            } catch (ReflectiveOperationException e) {
                // The lambda cannot throw checked exceptions, so reflection failures are wrapped
                // in an AssertionError that still fails the test.
                throw new AssertionError(e);
            }
        }, 20_000);
        return home;
    }

    /**
     * Returns the section's position in the database's list, which the adapter positions follow
     * one to one; -1 when no section has that uuid.
     */
    private static int sectionIndex(String uuid) {
        ArrayList sections = PuzzleListDatabase.peekInstance().getSections(false);
        for (int i = 0; i < sections.size(); i++) {
            // The list is raw, so each element is cast; the uuid match is exact and
            // case-sensitive.
            if (((PuzzleSection) sections.get(i)).getUuid().equals(uuid)) {
                return i;
            }
        }
        return -1;
    }

    static View tile(PuzzleListActivity home, String sectionUuid, int index) {
        RecyclerView list = home.findViewById(R.id.puzzleLists);
        // A row far down the list is not bound, and findViewHolderForAdapterPosition returns null
        // for it, so the list is scrolled first and the main looper idled so the scroll and layout
        // run.
        list.scrollToPosition(sectionIndex(sectionUuid));
        shadowOf(Looper.getMainLooper()).idle();
        // index counts tiles within the section's row from 0.
        return ((PuzzleViewHolder) list.findViewHolderForAdapterPosition(sectionIndex(sectionUuid))).getRow(index).view;
    }

    private static Dialog shownDialog(Class<?> type) {
        // Only the most recent dialog is checked, and nothing is idled here, so callers idle the
        // main looper after the action that opens the expected dialog; a failure message shows the
        // dialog's toString, or "null" when none has been shown.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(String.valueOf(dialog), type.isInstance(dialog) && dialog.isShowing());
        return dialog;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void homeShowsSectionsAndTheirTiles() throws Exception {
        PuzzleListActivity home = openHome(app);
        RecyclerView list = home.findViewById(R.id.puzzleLists);

        // One adapter item per database section, which is what lets positions from sectionIndex
        // address the list.
        assertEquals(PuzzleListDatabase.peekInstance().getSections(false).size(), list.getAdapter().getItemCount());
        View recent = list.findViewHolderForAdapterPosition(sectionIndex(RECENT)).itemView;
        assertEquals(app.getString(R.string.section_recently_added), text(recent, R.id.txtSectionTitle));
        // Tile 0 of the recent section is free and hides its price panel, while tile 2 shows 140
        // with the panel visible; the purchase tests use that same tile and price.
        assertEquals("Sunrise", text(tile(home, RECENT, 0), R.id.txtPuzzleName));
        assertEquals(View.GONE, tile(home, RECENT, 0).findViewById(R.id.pnlPuzzlePriceHolder).getVisibility());
        assertEquals("140", text(tile(home, RECENT, 2), R.id.txtPuzzlePrice));
        assertEquals(View.VISIBLE, tile(home, RECENT, 2).findViewById(R.id.pnlPuzzlePriceHolder).getVisibility());
    }

    @Test
    public void freePuzzleOpensThroughConfigDialogIntoPlay() throws Exception {
        PuzzleListActivity home = openHome(app);
        tile(home, RECENT, 0).performClick();
        // The config dialog is not shown until the main looper runs, hence the idle before it is
        // looked for.
        shadowOf(Looper.getMainLooper()).idle();
        shownDialog(PuzzleConfigDialog.class).findViewById(R.id.btnNewGame).performClick();
        // The play Intent is not started straight after the click, so the test waits for the next
        // started activity, with a 10_000 limit.
        Intent play = AppHost.waitForNext(home, 10_000);

        assertEquals(AppUtils.getPlayActivityClass(app).getName(), play.getComponent().getClassName());
        assertEquals(SUNRISE, play.getStringExtra("puzzleUUID"));
        // The puzzle is sent twice: as its uuid and inside a JSON copy of the catalog item under
        // puzzleItem.
        assertEquals(SUNRISE, new JSONObject(play.getStringExtra("puzzleItem")).getString("uuid"));
        assertTrue(play.getStringExtra("metaDataPath").startsWith("assets/metaData/"));
        assertTrue(play.getStringExtra("puzzleImagePath").endsWith(SUNRISE + ".jpg"));
        // The default passed is true, so only an extra explicitly set to false passes.
        assertFalse(play.getBooleanExtra("fromHistory", true));
    }

    @Test
    public void packTileOpensThePack() throws Exception {
        PuzzleListActivity home = openHome(app);
        tile(home, TRENDING, 0).performClick();
        // A pack tile starts the pack screen directly, with no dialog; getNextStartedActivity also
        // takes the Intent off the shadow's queue.
        Intent pack = shadowOf(home).getNextStartedActivity();

        assertEquals(PuzzleCategoryActivity_ND.class.getName(), pack.getComponent().getClassName());
        assertEquals(SHAPES_PACK, new JSONObject(pack.getStringExtra("PuzzleListSectionItem")).getString("uuid"));
        assertEquals(TRENDING, pack.getStringExtra("parentSectionUUID"));
    }

    @Test
    public void sectionHeaderOpensTheSectionsScreenOrTheDailyPuzzles() throws Exception {
        PuzzleListActivity home = openHome(app);
        RecyclerView list = home.findViewById(R.id.puzzleLists);
        list.findViewHolderForAdapterPosition(sectionIndex(TRENDING)).itemView.findViewById(R.id.pnlSectionHeader).performClick();
        Intent section = shadowOf(home).getNextStartedActivity();
        assertEquals(PuzzleSectionActivity_ND.class.getName(), section.getComponent().getClassName());
        assertEquals(TRENDING, section.getStringExtra("SectionUUID"));

        // The daily section's header leads to a different screen from the other sections; this
        // getNextStartedActivity sees only the new Intent because the first one was already taken.
        list.findViewHolderForAdapterPosition(sectionIndex(DAILY)).itemView.findViewById(R.id.pnlSectionHeader).performClick();
        assertEquals(DailyPuzzlesActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pricedPuzzleBoughtWithCoins() throws Exception {
        PuzzleListActivity home = openHome(app);
        // Coins are read after openHome, so any change during start-up is already counted and a
        // drop of 140 is the purchase alone.
        int coins = PuzzleListDatabase.peekInstance().getCoins();
        tile(home, RECENT, 2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = shownDialog(PurchaseDialog.class);
        assertTrue(text(dialog.getWindow().getDecorView(), R.id.txtPurchasePrice).contains("140"));
        dialog.findViewById(R.id.btnPurchase).performClick();
        // idleFor advances the shadow clock by 500 ms and runs main-thread work posted with delays
        // up to that long.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        assertEquals(coins - 140, PuzzleListDatabase.peekInstance().getCoins());
        assertTrue(PuzzleListDatabase.peekInstance().isPurchasedPuzzle(MEADOW));
        assertFalse(dialog.isShowing());
        // the counter and the tile show it at once
        AppHost.run(1500);
        // The counter must equal the new balance written as a plain number, e.g. 860 after buying
        // from 1000.
        assertEquals(String.valueOf(coins - 140), text(home.getWindow().getDecorView(), R.id.lblGameCoins));
        assertEquals(View.GONE, tile(home, RECENT, 2).findViewById(R.id.pnlPuzzlePriceHolder).getVisibility());
        // A second tap on the now bought tile opens the config dialog instead of the purchase
        // dialog.
        tile(home, RECENT, 2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shownDialog(PuzzleConfigDialog.class);
    }

    @Test
    public void tooFewCoinsForAPuzzleOffersTheCoinStore() throws Exception {
        // Spends all but 100 coins before the screen opens, leaving less than the 140 price; from
        // 1000 coins it spends 900.
        PuzzleListDatabase.peekInstance().spendCoins(PuzzleListDatabase.peekInstance().getCoins() - 100);
        PuzzleListActivity home = openHome(app);
        tile(home, RECENT, 2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = shownDialog(PurchaseDialog.class);
        // With too few coins the purchase button is hidden and the coin-store button is what is
        // left to press.
        assertEquals(View.GONE, dialog.findViewById(R.id.btnPurchase).getVisibility());
        dialog.findViewById(R.id.btnBuyCoins).performClick();

        assertEquals(InAppPurchaseActivity_ND.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // The balance stays at exactly 100 and the puzzle unbought, so opening the store took
        // nothing.
        assertEquals(100, PuzzleListDatabase.peekInstance().getCoins());
        assertFalse(PuzzleListDatabase.peekInstance().isPurchasedPuzzle(MEADOW));
    }

    @Test
    public void madeByUserPuzzleDeletedAfterConfirmation() throws Exception {
        // A fixed uuid for a user-made puzzle added only here; the one-byte file exists so the
        // item points at a real path.
        String uuid = "0C1D2E3F-0000-4000-8000-000000000001";
        File picture = new File(app.getFilesDir(), "mine.jpg");
        java.nio.file.Files.write(picture.toPath(), new byte[]{1});
        // Added before openHome, so this puzzle is the first tile of the made-by-user section when
        // the screen builds.
        PuzzleListDatabase.peekInstance().addToMadeByUser(CatalogItem.fromLocalFile("Mine", uuid, picture.getPath(), true));
        PuzzleListActivity home = openHome(app);
        // A long press, not a tap, is what asks to delete.
        tile(home, MADE_BY_USER, 0).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        shownDialog(ConfirmationDialog.class).findViewById(R.id.btnPositiveResponse).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        assertNull(PuzzleListDatabase.peekInstance().findPuzzle(MADE_BY_USER, uuid));
    }

    @Test
    public void savedGameDeletedAfterConfirmation() throws Exception {
        // The same board path is given to findPausedPuzzle below, so the check targets this saved
        // game.
        String board = "assets/metaData/4x3.json";
        // Builds a saved game from the Sunrise catalog entry with the overrides true, false, the
        // board and 40, and adds it to the paused list before the screen opens so it is the first
        // history tile.
        PuzzleListDatabase.peekInstance().addToPaused(CatalogItem.fromJsonWithOverrides(
                PuzzleListDatabase.peekInstance().findPuzzleById(SUNRISE).toJsonString(), true, false, board, 40), true);
        PuzzleListActivity home = openHome(app);
        tile(home, HISTORY, 0).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = shownDialog(ConfirmationDialog.class);
        assertEquals(app.getString(R.string.agree_to_delete_game_history), text(dialog.getWindow().getDecorView(), R.id.txtDialogQuestion));
        dialog.findViewById(R.id.btnPositiveResponse).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        assertNull(PuzzleListDatabase.peekInstance().findPausedPuzzle(SUNRISE, board, false));
        // Deleting also stores 100 under the remove-hint counter; the default of 0 is what would
        // come back if the key had not been written.
        assertEquals(100, SettingManager.getInstance(app).getInt("seePuzzleRemoveHintCount", 0));
    }

    @Test
    public void sectionItemsSortedAlphabetically() throws Exception {
        PuzzleListActivity home = openHome(app);
        // Calls showSortDialog directly instead of going through a button.
        home.showSortDialog();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView orders = shownDialog(SortSectionDialog.class).findViewById(R.id.sortSelectionList);
        // Child 1 of the order list is the option clicked; the stored setting checked below
        // confirms it was the alphabetical one.
        orders.getChildAt(1).findViewById(R.id.labelViewBorder).performClick();
        // Waits, up to 5_000, for the re-sort to reach the list, with Canyon first in the recent
        // section.
        AppHost.waitUntil(() -> text(tile(home, RECENT, 0), R.id.txtPuzzleName).equals("Canyon"), 5_000);

        assertEquals("ALPHABETICALLY", SettingManager.getInstance(app).getString("sectionItemsSortOrder", ""));
        // Sunrise, first before sorting, moves to position 5 once ordered by name.
        assertEquals("Sunrise", text(tile(home, RECENT, 5), R.id.txtPuzzleName));
    }

    @Test
    public void returningRewardCollectedAddsCoins() throws Exception {
        // a third start, with the ads consent given
        SettingManager.getInstance(app).putSetting("appUsageCounter", "3");
        SettingManager.getInstance(app).putSetting("personalizedAdsState", "1");
        PuzzleListActivity home = openHome(app);
        // The reward button becomes visible only some time after start-up, so the test waits for
        // it.
        View button = home.findViewById(R.id.btnReturningReward);
        AppHost.waitUntil(() -> button.getVisibility() == View.VISIBLE, 10_000);
        // Balance read just before the claim, so a rise of 50 is the reward alone.
        int coins = PuzzleListDatabase.peekInstance().getCoins();
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The neutral response of this confirmation is the one that collects the reward.
        shownDialog(ConfirmationDialog.class).findViewById(R.id.btnNeutralResponse).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        assertEquals(coins + 50, PuzzleListDatabase.peekInstance().getCoins());
    }
}
