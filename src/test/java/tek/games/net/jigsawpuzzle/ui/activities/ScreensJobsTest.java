/*
 * Drives the daily puzzles, history and achievements screens under Robolectric against a backend
 * started for each test, and checks what each tap leads to: the next started Intent, a dialog, a
 * picture written to the gallery, or a coin balance. setUp starts the process with its backend and
 * clears the ChallengeManager singleton, and tearDown stops the backend. These screens fill in
 * asynchronously, so every step waits by pumping the main looper in 100 ms rounds until a
 * condition holds. The history tests first record one finished 12-piece puzzle through
 * saveRemoteProgress. The gallery helpers at the end are public static and can be used from other
 * test classes.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import ads.AdManager;
import app.catalog.CatalogItem;
import app.catalog.PuzzleListDatabase;
import challenges.ChallengeManager;
import app.config.SettingManager;
import backend.BackendServer;
import tek.games.net.jigsawpuzzle.AppHost;
import tek.games.net.jigsawpuzzle.R;

/** Daily puzzles, history and achievements screens, started as the home screen starts them. */
@RunWith(RobolectricTestRunner.class)
public class ScreensJobsTest {
    /**
     * Created by newProcessWithBackend in setUp and stopped in tearDown, so no test reuses
     * another's server.
     */
    private BackendServer backend;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        backend = AppHost.newProcessWithBackend(app);
        // The challenges are a static singleton with no reset of its own: a fresh one per test.
        Field instance = ChallengeManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The receiver argument is null because the field is static.
        instance.set(null, null);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * Seeded as the finished puzzle in history and used as the daily pick;
     * historyNewGameOpensPlayScreen expects it back as the puzzleUUID extra.
     */
    private static final String PUZZLE = "5C078FFE-F3D3-50AE-89A5-DB594E6579E1";

    interface Condition {
        boolean holds() throws Exception;
    }

    /** Runs the main looper until the condition holds, for at most 60 s. */
    private static void waitFor(Condition condition) throws Exception {
        // 600 rounds of 100 ms make the 60 s limit. On timeout the loop just ends without failing,
        // so the caller's next assertion is what reports it.
        for (int i = 0; i < 600 && !condition.holds(); i++) {
            AppHost.run(100);
        }
    }

    private static void waitForField(Object activity, String name) throws Exception {
        // getDeclaredField looks only at the activity's own class, so a field declared in a
        // superclass throws NoSuchFieldException here.
        Field field = activity.getClass().getDeclaredField(name);
        field.setAccessible(true);
        waitFor(() -> field.get(activity) != null);
    }

    private static void clickInDialog(int id) throws Exception {
        // Only the most recently created dialog is searched; if the id is not in it, findViewById
        // returns null and performClick throws.
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
    }

    /** A finished puzzle as the completion screen records it, and the history screen showing it. */
    private PuzzleHistoryActivity_ND openHistory() throws Exception {
        // historyTileShowsPieceCountAndPlayTime expects this record to be shown as "12 pieces in
        // 00:30".
        PuzzleListDatabase.getInstance(app).saveRemoteProgress(PUZZLE, 12, 1, "assets/metaData/4x3.json", 12, false, 30);
        PuzzleHistoryActivity_ND history = Robolectric.buildActivity(PuzzleHistoryActivity_ND.class,
                new Intent(app, PuzzleHistoryActivity_ND.class)).setup().get();
        RecyclerView list = history.findViewById(R.id.puzzleHistoryList);
        // Callers use getChildAt(0), which is null until the first row has been laid out, so
        // waiting on the item count alone would not be enough.
        waitFor(() -> list.getChildCount() > 0);
        return history;
    }

    @Test
    public void dailyPuzzleTappedOpensPlayScreen() throws Exception {
        DailyPuzzlesActivity daily = Robolectric.buildActivity(DailyPuzzlesActivity.class,
                new Intent(app, DailyPuzzlesActivity.class)).setup().get();
        // The screen's config dialog is inflated asynchronously: a tap before it is ready is ignored.
        daily.onPuzzleSelected(CatalogItem.fromJson(new JSONObject().put("uuid", PUZZLE)), "");
        waitForField(daily, "dialogHost");
        RecyclerView grid = daily.findViewById(R.id.puzzleCategory);
        assertTrue(grid.getAdapter().getItemCount() > 0);
        grid.getChildAt(0).performClick();
        // Gives the config dialog time to show before getLatestDialog picks it up.
        AppHost.run(300);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btnNewGame).performClick();
        // Returns the next started Intent, or null if nothing starts within the limit, as
        // videoGatedDailyPuzzleWithoutAVideoDoesNotOpen relies on.
        Intent play = AppHost.waitForNext(daily, 10_000);
        assertEquals(PuzzlePlayActivity.class.getName(), play.getComponent().getClassName());
        // The caller is passed as the activity's simple class name.
        assertEquals("DailyPuzzlesActivity", play.getStringExtra("callerActivity"));
        assertNotNull(play.getStringExtra("puzzleUUID"));
    }

    /** A returning player's daily screen with the ads started; New game on today's extra puzzle, which is video-gated. */
    private DailyPuzzlesActivity newGameOnExtraPuzzle(boolean videos) throws Exception {
        // Settings are stored as strings, hence "3" here and String.valueOf for the boolean below.
        SettingManager.getInstance(app).putSetting("appUsageCounter", "3");
        SettingManager.getInstance(app).putSetting("personalizedAdsState", "1");
        SettingManager.getInstance(app).putSetting("showRewardVideoAds", String.valueOf(videos));
        // The splash's refresh lays out today's daily section: new, extra, mystery, older days.
        boolean[] refreshed = new boolean[1];
        // The one-element array lets the lambda set a flag that the wait below reads; the
        // callback's argument is ignored.
        PuzzleListDatabase.getInstance(app).refreshAllData(done -> refreshed[0] = true, null);
        waitFor(() -> refreshed[0]);
        DailyPuzzlesActivity daily = Robolectric.buildActivity(DailyPuzzlesActivity.class,
                new Intent(app, DailyPuzzlesActivity.class)).setup().get();
        AdManager.initialize(daily);
        waitForField(daily, "dialogHost");
        RecyclerView grid = daily.findViewById(R.id.puzzleCategory);
        // Two children are needed because the extra puzzle is the second tile. The rewarded check
        // makes the tap wait until the ad state matches the case under test; with videos on, that
        // means until a video has loaded.
        waitFor(() -> grid.getChildCount() > 1 && AdManager.getInstance().canShowRewarded() == videos);
        grid.getChildAt(1).performClick();
        AppHost.run(300);
        clickInDialog(R.id.btnNewGame);
        return daily;
    }

    @Test
    public void videoGatedDailyPuzzleOpensAfterTheVideo() throws Exception {
        DailyPuzzlesActivity daily = newGameOnExtraPuzzle(true);
        Intent play = AppHost.waitForNext(daily, 10_000);
        assertEquals(PuzzlePlayActivity.class.getName(), play.getComponent().getClassName());
        // The loaded video was shown for it.
        assertFalse(AdManager.getInstance().canShowRewarded());
    }

    @Test
    public void videoGatedDailyPuzzleWithoutAVideoDoesNotOpen() throws Exception {
        DailyPuzzlesActivity daily = newGameOnExtraPuzzle(false);
        // A shorter limit, since nothing is expected to start.
        assertNull(AppHost.waitForNext(daily, 3_000));
    }

    @Test
    public void historyNewGameOpensPlayScreen() throws Exception {
        PuzzleHistoryActivity_ND history = openHistory();
        // The thumbnail is tapped only once the activity's newGameController field is set.
        waitForField(history, "newGameController");
        RecyclerView list = history.findViewById(R.id.puzzleHistoryList);
        list.getChildAt(0).findViewById(R.id.imgHistoryThumbnail).performClick();
        AppHost.run(300);
        clickInDialog(R.id.btnNewGame);
        Intent play = AppHost.waitForNext(history, 10_000);
        assertEquals(PuzzlePlayActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("PuzzleHistoryActivity_ND", play.getStringExtra("callerActivity"));
        // Unlike the daily test, which only checks that a UUID is present, this one must be
        // exactly the seeded puzzle.
        assertEquals(PUZZLE, play.getStringExtra("puzzleUUID"));
    }

    /** On a phone-wide screen a tile's caption shows its piece count and play time whole, beside its buttons. */
    @Test
    @Config(qualifiers = "w360dp-h640dp-port")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void historyTileShowsPieceCountAndPlayTime() throws Exception {
        RecyclerView list = openHistory().findViewById(R.id.puzzleHistoryList);
        // The width qualifier gives a phone-width layout, and native graphics give real text
        // measurement. The assertion below compares the text layout's height with the view's inner
        // height: if the text wraps to two lines but the view leaves room for one, the layout is
        // taller and the test fails.
        TextView caption = list.getChildAt(0).findViewById(R.id.lblHistoryDetails);
        assertEquals("12 pieces in 00:30", caption.getText().toString());
        // all of its lines are shown
        assertEquals(caption.getLayout().getHeight(), caption.getHeight() - caption.getTotalPaddingTop() - caption.getTotalPaddingBottom());
    }

    @Test
    public void historySavesPictureToGallery() throws Exception {
        // Registered before the screen opens, so the provider and the stream are in place when the
        // save runs.
        ByteArrayOutputStream picture = registerGallery(app);
        PuzzleHistoryActivity_ND history = openHistory();
        RecyclerView list = history.findViewById(R.id.puzzleHistoryList);
        list.getChildAt(0).findViewById(R.id.btnSavePuzzle).performClick();
        AppHost.run(300);
        clickInDialog(R.id.btnPositiveResponse);
        // Waits until the app has written into the stream registered for GALLERY_PICTURE.
        waitFor(() -> picture.size() > 0);
        assertJpeg(picture);
    }

    @Test
    public void historySharesPictureAndLink() throws Exception {
        // The stream is unused here; the provider must still be there because the shared picture
        // is inserted into the gallery.
        registerGallery(app);
        PuzzleHistoryActivity_ND history = openHistory();
        RecyclerView list = history.findViewById(R.id.puzzleHistoryList);
        list.getChildAt(0).findViewById(R.id.btnSharePuzzle).performClick();
        AppHost.run(300);
        clickInDialog(R.id.btnPositiveResponse);
        // Allows 20 s, twice the play-screen waits, for the picture to be stored before the share
        // starts.
        Intent share = AppHost.waitForNext(history, 20_000);
        assertSharesPictureAndLink(share, PUZZLE);
    }

    @Test
    public void emptyHistoryShowsItsMessageWithoutPagingButtons() throws Exception {
        // Nothing is seeded, so the history is empty.
        PuzzleHistoryActivity_ND history = Robolectric.buildActivity(PuzzleHistoryActivity_ND.class,
                new Intent(app, PuzzleHistoryActivity_ND.class)).setup().get();
        AppHost.waitUntil(() -> history.findViewById(R.id.txtNoHistoryFound).isShown(), 5_000);
        // isShown is false if the view or any of its ancestors is not visible.
        assertFalse(history.findViewById(R.id.pnlFooterHolder).isShown());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void achievementRewardCollectedOnce() throws Exception {
        // Two 12-piece puzzles, completed before the screen is first opened, complete the beginner daily challenge.
        PuzzleListDatabase db = PuzzleListDatabase.getInstance(app);
        db.saveRemoteProgress(PUZZLE, 12, 1, "assets/metaData/4x3.json", 12, false, 30);
        db.saveRemoteProgress("13425137-77C7-55C4-8FD8-F54E5FB79937", 12, 1, "assets/metaData/4x3.json", 12, false, 30);
        // Balance before collecting, so the reward is checked as a difference.
        int coins = db.getCoins();
        AchievementsAndRewardsActivity_ND screen = Robolectric.buildActivity(AchievementsAndRewardsActivity_ND.class,
                new Intent(app, AchievementsAndRewardsActivity_ND.class)).setup().get();
        // findViewById returns null until the challenge row with its button has been inflated.
        waitFor(() -> screen.findViewById(R.id.btnCollectReward) != null);
        View collect = screen.findViewById(R.id.btnCollectReward);
        assertEquals(View.VISIBLE, collect.getVisibility());
        collect.performClick();
        AppHost.run(300);
        // the coin-marked Collect button reads on one line
        TextView label = ShadowDialog.getLatestDialog().findViewById(R.id.btnPositiveResponse).findViewById(R.id.compositeButtonText);
        assertEquals(1, label.getLineCount());
        clickInDialog(R.id.btnPositiveResponse);
        waitFor(() -> db.getCoins() > coins);
        // The beginner daily challenge pays exactly 25 coins.
        assertEquals(coins + 25, db.getCoins());
        // Collected: the challenge no longer pays.
        assertTrue(!ChallengeManager.getInstance(app).isValidChallenge("beginner_daily", true));
        // More looper time, after which the balance must still show a single payment.
        AppHost.run(500);
        assertEquals(coins + 25, db.getCoins());
    }

    private static final String GALLERY_PICTURE = "content://media/external/images/media/1";

    /** What the gallery took is a JPEG. */
    public static void assertJpeg(ByteArrayOutputStream picture) {
        byte[] jpeg = picture.toByteArray();
        // A JPEG file starts with the bytes FF D8. An empty stream would throw here, which is why
        // callers wait for size() > 0 first.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
    }

    /** A share sends the picture the gallery took and the puzzle's link. */
    public static void assertSharesPictureAndLink(Intent share, String puzzle) {
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(Uri.parse(GALLERY_PICTURE), share.getParcelableExtra(Intent.EXTRA_STREAM));
        // The shared text must end with the puzzle's pid parameter; a share without EXTRA_TEXT
        // throws a NullPointerException here instead of failing the assertion.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("&pid=" + puzzle));
    }

    /** The gallery: Robolectric has no MediaStore provider; this one takes the insert, the stream is Robolectric's. */
    public static ByteArrayOutputStream registerGallery(Context context) {
        // Installs Gallery under MediaStore.AUTHORITY, so the app's MediaStore inserts reach it.
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        ByteArrayOutputStream picture = new ByteArrayOutputStream();
        // With this, opening an output stream on GALLERY_PICTURE through the resolver writes into
        // picture.
        shadowOf(context.getContentResolver()).registerOutputStream(Uri.parse(GALLERY_PICTURE), picture);
        return picture;
    }

    public static class Gallery extends ContentProvider {
        /**
         * Counts inserts for one provider instance; each call to registerGallery sets up a new
         * instance starting at 0.
         */
        private int count;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return ContentUris.withAppendedId(uri, ++count);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Nothing can be read back: any query gets a null cursor.
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
