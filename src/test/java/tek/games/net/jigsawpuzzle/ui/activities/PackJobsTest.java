/*
 * Opens the pack screen and the section screen under Robolectric with the extras the home screen
 * sends, against a backend started fresh for each test, and checks their grid, tabs, purchases,
 * download, favourites and where their taps lead. openPack waits until the grid's first cell is
 * bound and the screen's playLauncher and purchaseDialog fields are set, which isSet reads through
 * reflection; openSection waits until the pager's current page is bound. The buy and download
 * buttons are pressed with touch, a real down and up pair dispatched to the window, while other
 * views are clicked directly. Unlike the home tests, shownDialog here idles the main looper itself
 * before reading the latest dialog.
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
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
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
import backend.BackendServer;
import dialogs.ConfirmationDialog;
import dialogs.PuzzleConfigDialog;
import dialogs.PuzzleDownloadDialog;
import dialogs.PurchaseDialog;
import dialogs.SinglePuzzlePurchaseDialog;
import tek.games.net.jigsawpuzzle.AppHost;
import tek.games.net.jigsawpuzzle.R;

/** A pack's screen and the section screen, opened with the Intents the home screen sends. */
@RunWith(RobolectricTestRunner.class)
public class PackJobsTest {
    /**
     * Identifiers of the trending section and two of its packs, looked up in the catalog database.
     */
    private static final String TRENDING = "463A187A-030A-461E-AC81-04654C980685";
    private static final String SHAPES_PACK = "314864DD-7EAB-5734-B317-26E1D130E2A0";
    private static final String COLOURS_PACK = "E8E602BB-E145-5FED-B708-32CF86EA5E4D";
    /**
     * Started in setUp and stopped in tearDown, so each test gets its own backend.
     */
    private BackendServer backend;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        backend = AppHost.newProcessWithBackend(app);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** The pack screen with the extras PuzzleListActivity.openPuzzleCategory puts, its grid built. */
    private PuzzleCategoryActivity_ND openPack(String uuid) throws Exception {
        // The pack is looked up inside the trending section, so only its packs can be opened this
        // way.
        CatalogItem pack = PuzzleListDatabase.peekInstance().findPuzzle(TRENDING, uuid);
        // paletteColor carries the pack's rank value, as the home screen's extras do.
        Intent intent = new Intent(app, PuzzleCategoryActivity_ND.class)
                .putExtra("PuzzleListSectionItem", pack.toJsonString())
                .putExtra("parentSectionUUID", TRENDING)
                .putExtra("paletteColor", pack.getRank());
        PuzzleCategoryActivity_ND screen = Robolectric.buildActivity(PuzzleCategoryActivity_ND.class, intent).setup().get();
        // A bound first cell and both dialogs made must all hold, since tests click into them
        // right after opening.
        AppHost.waitUntil(() -> grid(screen).findViewHolderForAdapterPosition(0) != null
                && isSet(screen, "playLauncher") && isSet(screen, "purchaseDialog"), 20_000);
        return screen;
    }

    /** Whether the screen has made the dialog that its field holds. */
    private static boolean isSet(Object screen, String field) {
        try {
            // getDeclaredField looks only at the screen's own class, not its superclasses, so the
            // field must be declared there; a wrong name fails the test through the
            // AssertionError.
            Field dialog = screen.getClass().getDeclaredField(field);
            dialog.setAccessible(true);
            return dialog.get(screen) != null;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The section screen as the home screen's section header opens it, its pages laid out. */
    private PuzzleSectionActivity_ND openSection(String uuid) throws Exception {
        PuzzleSectionActivity_ND screen = Robolectric.buildActivity(PuzzleSectionActivity_ND.class,
                new Intent(app, PuzzleSectionActivity_ND.class).putExtra("SectionUUID", uuid)).setup().get();
        ViewPager2 pager = screen.findViewById(R.id.puzzleSectionViewPager);
        // ViewPager2 keeps its pages in an inner RecyclerView at child 0; the wait ends once the
        // page for the current item is bound.
        AppHost.waitUntil(() -> ((RecyclerView) pager.getChildAt(0)).findViewHolderForAdapterPosition(pager.getCurrentItem()) != null, 20_000);
        return screen;
    }

    private static RecyclerView grid(PuzzleCategoryActivity_ND screen) {
        return screen.findViewById(R.id.puzzleCategory);
    }

    private static Dialog shownDialog(Class<?> type) {
        // Idles first so a dialog posted by the click is showing before it is checked.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(String.valueOf(dialog), type.isInstance(dialog) && dialog.isShowing());
        return dialog;
    }

    /** A finger's tap at the middle of the view, through the screen's window. */
    private static void touch(PuzzleCategoryActivity_ND screen, View view) {
        // getLocationInWindow gives the view's top-left in window coordinates; adding half the
        // width and height aims at its centre, e.g. a 200 by 80 view at (40, 600) is hit at (140,
        // 640).
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        // Both events share the down time; the up event is stamped 50 ms later so the pair reads
        // as one short tap.
        long now = SystemClock.uptimeMillis();
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void packOpenedShowsItsPuzzles() throws Exception {
        PuzzleCategoryActivity_ND screen = openPack(SHAPES_PACK);

        // its 3 puzzles, then a full row with the packs that follow it in its section
        assertEquals(4, grid(screen).getAdapter().getItemCount());
        // View type 1 at position 3 marks the follow-on row after the three puzzle cells.
        assertEquals(1, grid(screen).getAdapter().getItemViewType(3));
        assertEquals("Shapes Pack", ((TextView) screen.findViewById(R.id.txtCategoryTitle)).getText().toString());
        // The count label only has to contain 3, not equal it.
        assertTrue(((TextView) screen.findViewById(R.id.txtCategoryItemsCount)).getText().toString().contains("3"));
        // Shapes Pack is free, so its buy button stays hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.btnBuyNow).getVisibility());
    }

    @Test
    public void promotedPuzzlesKeepTheirOrderInThePack() throws Exception {
        PuzzleCategoryActivity_ND screen = openPack(SHAPES_PACK);
        // Parses a JSON copy of the pack and marks every puzzle promoted; the edits touch only
        // this copy, not the stored pack.
        JSONObject pack = new JSONObject(PuzzleListDatabase.peekInstance().findPuzzle(TRENDING, SHAPES_PACK).toJsonString());
        JSONArray puzzles = pack.getJSONArray("subItems");
        for (int i = 0; i < puzzles.length(); i++) {
            puzzles.getJSONObject(i).put("showPromotion", true);
        }
        List<Object> shown = new ArrayList<>();
        // buildSectionList is called directly with a listener that collects the items; the checks
        // follow at once, so the listener must be called before it returns, and if it is not, or
        // only onNoSections runs, shown stays empty and get fails.
        screen.buildSectionList(CatalogItem.fromJson(pack), new PuzzleCategoryActivity_ND.CategoryLoadListener() {
            public void onNoSections() {
            }

            public void onSectionsLoaded(List items, PuzzleSection pendingSection) {
                shown.addAll(items);
            }
        });

        // Each puzzle must keep its place from subItems even with promotion on for all of them.
        for (int i = 0; i < puzzles.length(); i++) {
            assertEquals(puzzles.getJSONObject(i).getString("uuid"), ((CatalogItem) shown.get(i)).getUuid());
        }
    }

    @Test
    public void backFromAPackOpenedAloneGoesHome() throws Exception {
        PuzzleCategoryActivity_ND screen = openPack(SHAPES_PACK);
        // The pack was opened with no screen below it, so back starts the home screen.
        screen.onBackPressed();

        assertEquals(PuzzleListActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void puzzlePlayedFromTheGridReturnsToThePack() throws Exception {
        PuzzleCategoryActivity_ND screen = openPack(SHAPES_PACK);
        // Cell 0 is the pack's first puzzle, compared with subItems[0] below.
        grid(screen).findViewHolderForAdapterPosition(0).itemView.performClick();
        shownDialog(PuzzleConfigDialog.class).findViewById(R.id.btnNewGame).performClick();
        Intent play = AppHost.waitForNext(screen, 10_000);

        assertEquals(AppUtils.getPlayActivityClass(app).getName(), play.getComponent().getClassName());
        String first = PuzzleListDatabase.peekInstance().findPuzzle(TRENDING, SHAPES_PACK).getSubItems().get(0).getUuid();
        assertEquals(first, play.getStringExtra("puzzleUUID"));
        // These extras name the pack screen and the pack and section it was reached through.
        assertEquals("PuzzleCategoryActivity_ND", play.getStringExtra("callerActivity"));
        assertEquals(SHAPES_PACK, play.getStringExtra("parentPackUUID"));
        assertEquals(TRENDING, play.getStringExtra("parentSectionUUID"));
    }

    @Test
    public void packBoughtWithCoinsThenItsPuzzlesPlay() throws Exception {
        PuzzleCategoryActivity_ND screen = openPack(COLOURS_PACK);
        int coins = PuzzleListDatabase.peekInstance().getCoins();
        // The buy button gets a dispatched touch rather than performClick.
        touch(screen, screen.findViewById(R.id.btnBuyNow));
        shownDialog(PurchaseDialog.class).findViewById(R.id.btnPurchase).performClick();
        // A full second of delayed main-thread work runs, then the grid's first cell is waited for
        // again before it is clicked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        AppHost.waitUntil(() -> grid(screen).findViewHolderForAdapterPosition(0) != null, 10_000);

        // Colours Pack costs 600 coins, taken from the balance read after the screen opened.
        assertEquals(coins - 600, PuzzleListDatabase.peekInstance().getCoins());
        assertTrue(PuzzleListDatabase.peekInstance().isPurchasedPuzzle(COLOURS_PACK));
        grid(screen).findViewHolderForAdapterPosition(0).itemView.performClick();
        shownDialog(PuzzleConfigDialog.class);
    }

    @Test
    public void lockedPuzzleOfAPricedPackOnlyPreviews() throws Exception {
        PuzzleCategoryActivity_ND screen = openPack(COLOURS_PACK);
        // In the unbought priced pack a puzzle tap opens the single-puzzle purchase dialog, and
        // after half a second no activity has been started.
        grid(screen).findViewHolderForAdapterPosition(0).itemView.performClick();
        shownDialog(SinglePuzzlePurchaseDialog.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void downloadCancelledAtOnceKeepsThePackUndownloaded() throws Exception {
        PuzzleCategoryActivity_ND screen = openPack(SHAPES_PACK);
        // openPack does not wait for downloadDialog, so it is awaited here before the download
        // button is touched.
        AppHost.waitUntil(() -> isSet(screen, "downloadDialog"), 10_000);
        touch(screen, screen.findViewById(R.id.btnDownloadAll));
        // Confirms the download, then cancels it at once in the download dialog; the 3000 passed
        // to run gives work already started time to settle before the check.
        shownDialog(ConfirmationDialog.class).findViewById(R.id.btnPositiveResponse).performClick();
        shownDialog(PuzzleDownloadDialog.class).findViewById(R.id.btnCancelDownload).performClick();
        AppHost.run(3000);

        assertFalse(PuzzleListDatabase.peekInstance().isDownloaded(SHAPES_PACK));
    }

    @Test
    public void followOnPackOpensInPlace() throws Exception {
        PuzzleCategoryActivity_ND screen = openPack(SHAPES_PACK);
        // Position 3 is the follow-on row; its inner list holds the packs that follow, the first
        // being Colours Pack.
        RecyclerView followOn = grid(screen).findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.sectionPuzzleList);
        followOn.getChildAt(0).performClick();
        AppHost.waitUntil(() -> ((TextView) screen.findViewById(R.id.txtCategoryTitle)).getText().toString().equals("Colours Pack"), 10_000);

        // The visible buy button and the new title come from the same screen, and no activity was
        // started, so the pack opened in place.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btnBuyNow).getVisibility());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void favouriteOnThenOff() throws Exception {
        PuzzleCategoryActivity_ND screen = openPack(SHAPES_PACK);
        screen.findViewById(R.id.btnAddToFavourite).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The favourite flag is read back from the database, and the visible remove button shows
        // the screen switched its buttons.
        assertTrue(PuzzleListDatabase.peekInstance().findPuzzleById(SHAPES_PACK).isCollected(true));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btnRemoveFromFavourite).getVisibility());

        screen.findViewById(R.id.btnRemoveFromFavourite).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(PuzzleListDatabase.peekInstance().findPuzzleById(SHAPES_PACK).isCollected(true));
    }

    @Test
    public void sectionScreenTabsStartAtTheChosenSection() throws Exception {
        PuzzleSectionActivity_ND screen = openSection(TRENDING);
        TabLayout tabs = screen.findViewById(R.id.puzzleSectionTabLayout);
        ViewPager2 pager = screen.findViewById(R.id.puzzleSectionViewPager);

        // the daily section is left out
        assertEquals(3, tabs.getTabCount());
        assertEquals(app.getString(R.string.section_trending_packs), tabs.getTabAt(tabs.getSelectedTabPosition()).getText().toString());
        // Tab and page move together: the selected tab matches the pager's item, and selecting tab
        // 2 moves the pager to 2 after an idle.
        assertEquals(tabs.getSelectedTabPosition(), pager.getCurrentItem());
        tabs.getTabAt(2).select();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, pager.getCurrentItem());
        assertEquals(app.getString(R.string.section_coming_soon), tabs.getTabAt(2).getText().toString());
    }

    @Test
    public void sectionScreenGetsATabForASectionAddedWhileItIsOpen() throws Exception {
        PuzzleSectionActivity_ND screen = openSection(TRENDING);
        TabLayout tabs = screen.findViewById(R.id.puzzleSectionTabLayout);
        ViewPager2 pager = screen.findViewById(R.id.puzzleSectionViewPager);
        // as the pack screen's Favourite button does: the favourites section appears
        CatalogItem pack = PuzzleListDatabase.peekInstance().findPuzzle(TRENDING, SHAPES_PACK);
        // Adds a copy of the pack made with toJson(false); after one idle the open screen must
        // show 4 pages and tabs, the 3 it had plus the new one, without being reopened.
        PuzzleListDatabase.peekInstance().addToFavourites(CatalogItem.fromJson(pack.toJson(false)));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(4, pager.getAdapter().getItemCount());
        assertEquals(4, tabs.getTabCount());
    }

    @Test
    public void packOnASectionPageOpensThePack() throws Exception {
        PuzzleSectionActivity_ND screen = openSection(TRENDING);
        ViewPager2 pager = screen.findViewById(R.id.puzzleSectionViewPager);
        RecyclerView pages = (RecyclerView) pager.getChildAt(0);
        // The current page's item view is itself a RecyclerView holding the section's packs.
        RecyclerView page = (RecyclerView) pages.findViewHolderForAdapterPosition(pager.getCurrentItem()).itemView;
        // Position 1 on the trending page is the pack after Shapes Pack, which the assertion below
        // expects to be Colours Pack.
        page.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent pack = shadowOf(screen).getNextStartedActivity();

        assertEquals(PuzzleCategoryActivity_ND.class.getName(), pack.getComponent().getClassName());
        assertEquals(COLOURS_PACK, new JSONObject(pack.getStringExtra("PuzzleListSectionItem")).getString("uuid"));
        assertEquals(TRENDING, pack.getStringExtra("parentSectionUUID"));
    }
}
