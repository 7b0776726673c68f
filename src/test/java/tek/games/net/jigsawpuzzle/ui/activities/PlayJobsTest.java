/*
 * Robolectric tests that play the puzzle screen end to end in landscape with native graphics. Each
 * test gets its Intent from configure, which opens the real configuration dialog on a bare host
 * activity and captures the Intent that the tapped button hands back. start launches that Intent
 * through AppHost, waits for the main layout, and then binds the board and tray fields. pieceOf
 * and dragFromTray act as the player by sending touch events to the window's decor view, so the
 * screen's own hit-testing decides which of the tray, the board or the drag layer takes each
 * event. setUp starts a process with a backend, and tearDown stops it after each test.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.fragment.app.FragmentActivity;

import java.time.Duration;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import app.catalog.CatalogItem;
import app.catalog.PuzzleListDatabase;
import app.config.SettingManager;
import backend.BackendServer;
import dialogs.DialogHost;
import puzzle.piece.JigsawPiece;
import tek.games.net.jigsawpuzzle.AppHost;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.puzzleEngine.PuzzleBoardView;
import tek.games.net.jigsawpuzzle.puzzleEngine.PuzzleCompletionFullScreenView;
import tek.games.net.jigsawpuzzle.puzzleEngine.PuzzlePieceInventory;
import tek.games.net.jigsawpuzzle.ui.components.PieceViewHolder;

/**
 * The play screen started with the Intent the configuration dialog builds for a bundled picture on
 * the 4x3 board: pieces dragged from the tray, rotation, save and resume, completion. The manifest
 * holds the screen in landscape.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "land")
public class PlayJobsTest {
    /**
     * The puzzle's uuid, which is also the name of its image asset and the key for looking up its
     * paused game.
     */
    private static final String UUID = "04EC99E9-CC0C-5460-9B48-AD570929BE77";
    /**
     * Set by start, or directly in the resume test; the board and tray fields are looked up only
     * after the main layout shows.
     */
    private FragmentActivity play;
    private PuzzleBoardView board;
    private PuzzlePieceInventory tray;
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        // a completion is posted for the signed-in player
        backend = AppHost.newProcessWithBackend(RuntimeEnvironment.getApplication());
        // The tutorials would cover the board two seconds after the start.
        SettingManager.getInstance(RuntimeEnvironment.getApplication()).putSetting("isGameTutorialSeen", "true");
        SettingManager.getInstance(RuntimeEnvironment.getApplication()).putSetting("isGameRotatingTutorialSeen", "true");
    }

    @After
    public void tearDown() {
        // Stops the backend that setUp created, so each test starts its own.
        backend.stop();
    }

    /** Opens the configuration dialog on the puzzle, picks the board and rotation, taps a button and returns the Intent it builds. */
    private static Intent configure(boolean rotation, int button) throws Exception {
        // A bare FragmentActivity only hosts the dialog; the play screen is not created until the
        // returned Intent is launched.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // One-element arrays let the anonymous listener and the lambda pass values out, since
        // captured locals must be effectively final.
        final Intent[] result = new Intent[1];
        final DialogHost[] dialog = new DialogHost[1];
        DialogHost.show(host, new DialogHost.ResultListener() {
            public void onResult(Intent intent) {
                result[0] = intent;
            }

            public void onCompleted() {
            }
        }, ready -> dialog[0] = ready);
        for (int i = 0; i < 500 && dialog[0] == null; i++) {
            AppHost.run(20);
        }
        // A catalog item built from only a uuid, an image path of the form
        // assets/images/<uuid>.jpg and a description.
        dialog[0].setPuzzle(CatalogItem.fromJson(new JSONObject().put("uuid", UUID)
                .put("assetImage", "assets/images/" + UUID + ".jpg").put("desc", "A bundled picture of the game")));
        dialog[0].showDialog();
        // The latest shown dialog is taken to be the one that showDialog just opened.
        Dialog shown = ShadowDialog.getLatestDialog();
        RadioGroup boards = shown.findViewById(R.id.grpBoardSizes);
        // Every radio button whose label contains "4x3" is clicked; because they sit in one
        // RadioGroup, the last match stays checked.
        for (int i = 0; i < boards.getChildCount(); i++) {
            if (((RadioButton) boards.getChildAt(i)).getText().toString().contains("4x3")) {
                boards.getChildAt(i).performClick();
            }
        }
        ((CompoundButton) shown.findViewById(R.id.chkRotatePieces)).setChecked(rotation);
        // In the resume test this check on btnResumeGame proves that the dialog offers to resume
        // the saved game.
        assertEquals(View.VISIBLE, shown.findViewById(button).getVisibility());
        shown.findViewById(button).performClick();
        // Gives the button's handler 50 ms to call onResult; if it has not, the returned Intent is
        // null.
        AppHost.run(50);
        return result[0];
    }

    private void start(Intent intent) throws Exception {
        play = (FragmentActivity) AppHost.launch(intent);
        waitForPieces();
    }

    private void waitForPieces() throws Exception {
        // Polls up to 200 rounds of 50 ms until the main layout shows, which is taken as the sign
        // that the pieces are built; nothing is asserted here, so a timeout surfaces in a later
        // check.
        for (int i = 0; i < 200 && play.findViewById(R.id.mainLayout).getVisibility() != View.VISIBLE; i++) {
            AppHost.run(50);
        }
        board = play.findViewById(R.id.puzzleBoardView);
        tray = play.findViewById(R.id.pieceInventory);
    }

    private void touch(int action, float x, float y) {
        // The down time and the event time are both now, and metaState is 0; the decor view routes
        // the event the way it routes a real finger.
        long now = SystemClock.uptimeMillis();
        play.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** The tray's first piece that passes the test, scrolled into view as the player does. */
    private PieceViewHolder pieceOf(Predicate<JigsawPiece> test) throws Exception {
        // Scans only the visible items, and uses the same index i as the adapter position for the
        // scroll and the holder lookup.
        for (int i = 0; i < tray.getVisibleItemsCount(); i++) {
            if (test.test((JigsawPiece) tray.getAdapter().getVisibleItems().get(i))) {
                tray.scrollToPosition(i);
                // Lets the RecyclerView lay the scrolled row out; without that,
                // findViewHolderForAdapterPosition returns null for a row off screen.
                AppHost.run(100);
                return (PieceViewHolder) tray.findViewHolderForAdapterPosition(i);
            }
        }
        throw new AssertionError("no such piece in the tray");
    }

    /** Swipes the piece out of the tray toward the board and drops it where its picture belongs. */
    private JigsawPiece dragFromTray(PieceViewHolder holder) throws Exception {
        // Kept so the piece can be returned and checked once it has left the tray.
        JigsawPiece piece = holder.piece;
        int[] at = new int[2];
        holder.itemView.getLocationInWindow(at);
        // The centre of the tray cell in window coordinates, where the finger goes down.
        float x = at[0] + holder.itemView.getWidth() / 2f;
        float y = at[1] + holder.itemView.getHeight() / 2f;
        touch(MotionEvent.ACTION_DOWN, x, y);
        // A 60 px move to the left after the down is the swipe that lifts the piece out of the
        // tray.
        touch(MotionEvent.ACTION_MOVE, x - 60, y);
        board.getLocationInWindow(at);
        // A turned piece is dropped with its centre on its place, so it locks once turned upright.
        Rect target = new Rect(piece.getBoundingRect());
        // For example, a 100x140 bounding rect at (200,300) has its centre at (250,370); with a
        // 120x120 piece the target moves to (190,310).
        target.offsetTo(target.centerX() - piece.getPieceWidth() / 2, target.centerY() - piece.getPieceHeight() / 2);
        // The finger point is the board's window origin plus the target corner plus the drag
        // offset, which is the spot on the piece that sits under the finger.
        x = at[0] + target.left + piece.getDragOffsetX();
        y = at[1] + target.top + piece.getDragOffsetY();
        // The drag layer lifts small pieces above the finger and writes the piece's place when it
        // draws a frame: the finger moves once more by what it sees is still off.
        View root = play.getWindow().getDecorView();
        // An offscreen bitmap the size of the window; drawing into it runs the drag layer's draw
        // pass, which writes the piece's place.
        Canvas frame = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        // The finger stays on the screen: a turned piece at the bottom edge then lies a little high.
        for (int i = 0; i < 2; i++) {
            // The clamp is assigned back to y, so the next correction starts from the point the
            // finger actually reached.
            touch(MotionEvent.ACTION_MOVE, x, y = Math.min(y, root.getHeight() - 1));
            root.draw(frame);
            // Adds what is still off after the frame: with a target left of 190, a drag offset of
            // 30 and getLeft at 180, x moves 40 px to the right.
            x += target.left + piece.getDragOffsetX() - piece.getLeft();
            y += target.top + piece.getDragOffsetY() - piece.getTop();
        }
        // Clamped again, because the second correction can push y past the bottom row.
        touch(MotionEvent.ACTION_UP, x, Math.min(y, root.getHeight() - 1));
        // Lets the drop, the join and the lock settle before the caller checks them.
        AppHost.run(100);
        return piece;
    }

    @Test
    public void piecesDraggedFromTheTrayJoinOnTheBoardAndEdgesLock() throws Exception {
        start(configure(false, R.id.btnNewGame));
        // The 4x3 board starts with all 12 pieces in the tray.
        assertEquals(12, tray.getAllItemsCount());
        JigsawPiece corner = dragFromTray(pieceOf(p -> p.isEdge()));
        assertTrue(corner.isLocked());
        assertEquals(1, board.getItemCount());
        // Picks a piece whose getIds value appears in the first piece's getIdList.
        dragFromTray(pieceOf(p -> corner.getIdList().contains(Integer.valueOf(p.getIds()))));
        assertEquals(10, tray.getAllItemsCount());
        assertEquals(1, board.getItemCount());
        // Still one board item but with two pieces inside it: the second drop joined the first
        // into one group.
        assertEquals(2, board.getItemInnerCount());
        assertTrue(board.getItem(0).isLocked());
    }

    @Test
    public void rotatedPiecesTurnOnATapAndLockWhenUpright() throws Exception {
        start(configure(true, R.id.btnNewGame));
        // With rotation on, this picks an edge piece that starts turned; dropped on its place, it
        // must stay unlocked.
        JigsawPiece piece = dragFromTray(pieceOf(p -> p.isEdge() && p.getRotation() != 0));
        assertFalse(piece.isLocked());
        int rotation = piece.getRotation();
        int[] at = new int[2];
        board.getLocationInWindow(at);
        // At most four taps; the loop ends as soon as the piece is upright.
        for (int taps = 1; taps <= 4 && board.getItem(0).getRotation() != 0; taps++) {
            Rect box = board.getItem(0).getBounds();
            touch(MotionEvent.ACTION_DOWN, at[0] + box.centerX(), at[1] + box.centerY());
            touch(MotionEvent.ACTION_UP, at[0] + box.centerX(), at[1] + box.centerY());
            // Taps apart in time, so that neither the board's hint nor the zoom takes a double tap.
            AppHost.run(350);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            // Each tap turns the piece by 90 degrees; starting from 270, the first tap gives (270
            // + 90) % 360 = 0 and the loop ends.
            assertEquals((rotation + 90 * taps) % 360, board.getItem(0).getRotation());
        }
        // Turning the piece upright while it lies on its place locks it.
        assertTrue(board.getItem(0).isLocked());
    }

    @Test
    public void aGameLeftIsSavedAndResumedFromTheDialog() throws Exception {
        // An ActivityController is used instead of AppHost.launch so the test can drive pause,
        // stop and destroy itself.
        ActivityController<PuzzlePlayActivity> first = Robolectric.buildActivity(PuzzlePlayActivity.class,
                configure(false, R.id.btnNewGame)).setup();
        play = first.get();
        waitForPieces();
        JigsawPiece placed = dragFromTray(pieceOf(p -> p.isEdge()));
        first.pause().stop();
        // Runs pending work after the stop so the save finishes before the screen is destroyed and
        // the database is read.
        AppHost.run(300);
        first.destroy();
        // Looks up the paused game by uuid and the 4x3 metadata path, the same path that
        // hasSavedGame takes in the completion test.
        CatalogItem paused = PuzzleListDatabase.getInstance(play).findPausedPuzzle(UUID, "assets/metaData/4x3.json", false);
        assertTrue(paused.isPaused());

        Intent resume = configure(false, R.id.btnResumeGame);
        // The resume button's Intent carries fromHistory set to true.
        assertTrue(resume.getBooleanExtra("fromHistory", false));
        start(resume);
        // One piece was placed before leaving, so the tray holds 11 and the board holds that same
        // piece, identified by getIds and still locked.
        assertEquals(11, tray.getAllItemsCount());
        assertEquals(1, board.getItemCount());
        assertEquals(placed.getIds(), board.getItem(0).getIds());
        assertTrue(board.getItem(0).isLocked());
    }

    @Test
    public void placingEveryPieceShowsTheCompletionAndSavesTheRecord() throws Exception {
        PuzzleListDatabase progress = PuzzleListDatabase.getInstance(RuntimeEnvironment.getApplication());
        // Total stars before the game; the completion must add exactly the award that the Intent
        // carries.
        int stars = progress.getTotalStars();
        Intent intent = configure(false, R.id.btnNewGame);
        start(intent);
        for (int i = 0; i < 12; i++) {
            // A test that accepts any piece takes the first one in the tray on each of the 12
            // rounds.
            dragFromTray(pieceOf(p -> true));
        }
        // Gives the completion 1500 ms to post its record and show its view.
        AppHost.run(1500);
        // All 12 pieces joined into one board item.
        assertEquals(1, board.getItemCount());
        assertEquals(View.VISIBLE, play.findViewById(R.id.pnlCompletionViewHolder).getVisibility());
        assertFalse(((PuzzleCompletionFullScreenView) play.findViewById(R.id.completionViewAlt)).isDialogHidden());
        // If the Intent has no puzzleStarAward extra, the default of 0 means the total is expected
        // to stay unchanged.
        assertEquals(stars + intent.getIntExtra("puzzleStarAward", 0), progress.getTotalStars());
        // A finished game leaves no saved game for this puzzle and board.
        assertFalse(PuzzlePlayActivity.hasSavedGame(play, "assets/metaData/4x3.json", false, UUID));
    }
}
