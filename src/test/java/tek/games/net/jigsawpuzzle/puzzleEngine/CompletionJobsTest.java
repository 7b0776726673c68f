/*
 * Plays a daily puzzle to the end through the real screens, with a loopback backend, and checks
 * what the completion screen does. It stores coins, a star and remote progress, pays a video
 * bonus, saves or shares the finished picture, and offers a next puzzle. solvePuzzle walks from
 * the daily list through the board-size dialog to a solved 4x3 board, and each test acts on the
 * screen it returns. Time passes through AppHost.run, which advances the main looper while the
 * app's threads run in real time. waitFor and AppHost.waitForNext repeat it until something
 * appears.
 */
package tek.games.net.jigsawpuzzle.puzzleEngine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import app.catalog.PuzzleListDatabase;
import ads.AdManager;
import app.config.SettingManager;
import backend.BackendServer;
import menuitems.MenuAction;
import puzzle.piece.JigsawPiece;
import tek.games.net.jigsawpuzzle.AppHost;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.activities.DailyPuzzlesActivity;
import tek.games.net.jigsawpuzzle.ui.activities.PuzzlePlayActivity;
import tek.games.net.jigsawpuzzle.ui.activities.ScreensJobsTest;
import tek.games.net.jigsawpuzzle.ui.activities.TransientPuzzlePlayActivity;

/** The completion screen as the play screen shows it once the last piece is placed. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CompletionJobsTest {
    private BackendServer backend;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Starts a fresh backend for each test, points the stored puzzle list at it and resets the
        // app's singletons, so the coin and star totals come from the newly opened catalog.
        backend = AppHost.newProcessWithBackend(app);
        // Ads as a returning player with consent given: the rewarded video stand-in loads.
        SettingManager.getInstance(app).putSetting("appUsageCounter", "8");
        SettingManager.getInstance(app).putSetting("personalizedAdsState", "1");
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** Opens the first daily puzzle on the 4x3 board through the config dialog and solves it. */
    private PuzzlePlayActivity solvePuzzle() throws Exception {
        DailyPuzzlesActivity daily = Robolectric.buildActivity(DailyPuzzlesActivity.class,
                new Intent(app, DailyPuzzlesActivity.class)).setup().get();
        // The ads start with the app's home screen, before any puzzle is played.
        AdManager.initialize(daily);
        // The screen's config dialog is inflated asynchronously: wait until it is ready for a tap.
        Field host = DailyPuzzlesActivity.class.getDeclaredField("dialogHost");
        // Reflection reaches the private dialogHost field, which is still null until the dialog's
        // inflation is done.
        host.setAccessible(true);
        waitFor(() -> host.get(daily) != null && AdManager.getInstance().canShowRewarded());
        RecyclerView grid = daily.findViewById(R.id.puzzleCategory);
        grid.getChildAt(0).performClick();
        AppHost.run(300);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ViewGroup boards = dialog.findViewById(R.id.grpBoardSizes);
        // Looks at every board-size option and ticks the one whose label contains 4x3; if none
        // matches, the existing selection is kept.
        for (int i = 0; i < boards.getChildCount(); i++) {
            if (((RadioButton) boards.getChildAt(i)).getText().toString().contains("4x3")) {
                ((RadioButton) boards.getChildAt(i)).setChecked(true);
            }
        }
        dialog.findViewById(R.id.btnNewGame).performClick();
        Intent play = AppHost.waitForNext(daily, 10_000);
        PuzzlePlayActivity screen = (PuzzlePlayActivity) AppHost.launch(play);
        PuzzleBoardView board = screen.findViewById(R.id.puzzleBoardView);
        PuzzlePieceInventory tray = screen.findViewById(R.id.pieceInventory);
        // A 4x3 board has 12 pieces, so the tray is full once it counts 12.
        waitFor(() -> tray.getAllItemsCount() == 12);
        assertEquals(12, tray.getAllItemsCount());
        screen.onMenuAction(MenuAction.SCATTER);
        AppHost.run(500);
        // Each piece goes where the piece-location hint puts it; its settle runs on the board's next frame.
        Bitmap frame = Bitmap.createBitmap(board.getWidth(), board.getHeight(), Bitmap.Config.ARGB_8888);
        // Runs at most 500 rounds and stops once one item remains on the board, which the
        // assertion below takes as the solved picture.
        for (int round = 0; round < 500 && board.getItemCount() > 1; round++) {
            // Taken in turn: an inner piece alone joins nothing, so it waits for its neighbours.
            List<JigsawPiece> loose = new ArrayList<>();
            for (int i = 0; i < board.getItemCount(); i++) {
                if (!board.getItem(i).isLocked()) {
                    loose.add(board.getItem(i));
                }
            }
            if (loose.size() > 0) {
                // round % loose.size() rotates through the loose pieces: with 5 loose pieces,
                // round 7 picks index 2.
                board.placePieceCorrectly(loose.get(round % loose.size()), 10, false, null);
            }
            AppHost.run(20);
            // Drawing into the off-screen bitmap produces the board's next frame, which is when
            // the placed piece settles.
            board.draw(new Canvas(frame));
            AppHost.run(100);
        }
        assertEquals(1, board.getItemCount());
        View completion = screen.findViewById(R.id.completionViewAlt);
        waitFor(() -> completion.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, completion.getVisibility());
        // Gives the completion screen's posted work half a second before the caller inspects it.
        AppHost.run(500);
        return screen;
    }

    /**
     * Unlike BooleanSupplier, holds may throw, so a condition can call Field.get with its checked
     * IllegalAccessException.
     */
    interface Condition {
        boolean holds() throws Exception;
    }

    /** Runs the main looper until the condition holds, for at most 60 s. */
    private static void waitFor(Condition condition) throws Exception {
        // Returns without failing when time runs out, so each caller asserts the condition itself
        // afterwards; 600 rounds of 100 ms make the 60 s.
        for (int i = 0; i < 600 && !condition.holds(); i++) {
            AppHost.run(100);
        }
    }

    /**
     * The id the tests expect the first daily puzzle to have: its remote progress is checked after
     * solving, and the next-puzzle offer must differ from it.
     */
    private static final String PUZZLE = "5C078FFE-F3D3-50AE-89A5-DB594E6579E1";

    private static PuzzleListDatabase db() {
        return PuzzleListDatabase.peekInstance();
    }

    private static View clickInDialog(int id) throws InterruptedException {
        View button = ShadowDialog.getLatestDialog().findViewById(id);
        button.performClick();
        // Gives the click's work 1.5 s of looper and real time before the next step.
        AppHost.run(1500);
        return button;
    }

    @Test
    public void completionSavesRecordAndReward() throws Exception {
        // Totals are read before solving, so the assertions measure only what this completion
        // adds: exactly 12 coins and one star.
        int coins = db().getCoins();
        int stars = db().getTotalStars();
        PuzzlePlayActivity screen = solvePuzzle();
        PuzzleCompletionFullScreenView completion = screen.findViewById(R.id.completionViewAlt);
        assertEquals(View.VISIBLE, completion.getVisibility());
        assertEquals(coins + 12, db().getCoins());
        assertEquals(stars + 1, db().getTotalStars());
        assertNotNull(db().getRemoteProgress(PUZZLE));
    }

    @Test
    public void bonusVideoAddsItsCoins() throws Exception {
        PuzzlePlayActivity screen = solvePuzzle();
        PuzzleCompletionFullScreenView completion = screen.findViewById(R.id.completionViewAlt);
        String offer = ((TextView) completion.findViewById(R.id.lblVideoBonusCoinCount)).getText().toString();
        // Keeps only the digits of the offer label, so a label such as "+30" yields 30.
        int bonus = Integer.parseInt(offer.replaceAll("[^0-9]", ""));
        // Read after solvePuzzle, whose completion reward is already counted, so the difference is
        // the video bonus alone.
        int coins = db().getCoins();
        completion.findViewById(R.id.btnPlayVideoBonus).performClick();
        AppHost.run(1500);
        assertTrue(bonus > 0);
        assertEquals(coins + bonus, db().getCoins());
    }

    @Test
    public void pictureSavedToGallery() throws Exception {
        // The returned stream collects what the app writes to the gallery; the test waits until it
        // holds bytes and then checks that they form a JPEG.
        ByteArrayOutputStream picture = ScreensJobsTest.registerGallery(app);
        PuzzlePlayActivity screen = solvePuzzle();
        screen.findViewById(R.id.btnSave).performClick();
        AppHost.run(300);
        clickInDialog(R.id.btnPositiveResponse);
        waitFor(() -> picture.size() > 0);
        ScreensJobsTest.assertJpeg(picture);
    }

    @Test
    public void shareSendsThePictureAndLink() throws Exception {
        ScreensJobsTest.registerGallery(app);
        PuzzlePlayActivity screen = solvePuzzle();
        screen.findViewById(R.id.btnShareUs).performClick();
        AppHost.run(300);
        // Like saving, sharing asks for confirmation in a dialog before anything is sent.
        clickInDialog(R.id.btnPositiveResponse);
        // Waits up to 20 s for the share intent, which is checked for the picture and a link tied
        // to PUZZLE.
        Intent share = AppHost.waitForNext(screen, 20_000);
        ScreensJobsTest.assertSharesPictureAndLink(share, PUZZLE);
    }

    @Test
    public void nextPuzzleBarOpensAnotherPuzzle() throws Exception {
        PuzzlePlayActivity screen = solvePuzzle();
        screen.findViewById(R.id.btnCollectOnly).performClick();
        NextPuzzleToPlayView bar = screen.findViewById(R.id.nextPuzzleToPlayView);
        waitFor(() -> bar.getVisibility() == View.VISIBLE && bar.<RecyclerView>findViewById(R.id.puzzlesToPlayList).getChildCount() > 0);
        assertEquals(View.VISIBLE, bar.getVisibility());
        RecyclerView list = bar.findViewById(R.id.puzzlesToPlayList);
        list.getChildAt(0).performClick();
        AppHost.run(500);
        clickInDialog(R.id.btnNewGame);
        Intent next = AppHost.waitForNext(screen, 5000);
        assertEquals(TransientPuzzlePlayActivity.class.getName(), next.getComponent().getClassName());
        // The offered puzzle must open in TransientPuzzlePlayActivity and carry a puzzleUUID
        // different from the one just solved.
        assertTrue(!PUZZLE.equals(next.getStringExtra("puzzleUUID")));
    }
}
