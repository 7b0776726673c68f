/*
 * Robolectric tests that drive the play screen's menu actions and helpers on a 640x360 dp
 * landscape screen with native graphics. playIntent builds the real Intent through
 * PuzzleConfigDialog from the first templated puzzle, optionally marked as a mystery, and
 * startPlay launches it through AppHost and waits for the main layout. tapMenu opens a menu
 * fragment with its button and clicks the entry whose label matches a string resource. The touch
 * helpers send MotionEvents to the decor view or to a slider, and draw frames into an offscreen
 * bitmap because the board's animations advance as it draws. Results are read back through
 * SettingManager strings, view visibility and piece counts.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import app.catalog.CatalogItem;
import app.catalog.PuzzleSection;
import app.config.AppUtils;
import app.config.SettingManager;
import app.menu.HomeMenuFragment2;
import app.menu.OptionsMenuFragment;
import dialogs.DialogHost;
import dialogs.GhostImageDialog;
import dialogs.MusicPicker;
import dialogs.PanLockDialog;
import dialogs.PieceLocationHintDialog;
import dialogs.PreviewImageSizeDialog;
import dialogs.PuzzleConfigDialog;
import dialogs.ThemePicker;
import puzzle.piece.JigsawPiece;
import tek.games.net.jigsawpuzzle.AppHost;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.puzzleEngine.PuzzleBoardView;
import tek.games.net.jigsawpuzzle.puzzleEngine.PuzzlePieceInventory;
import tek.games.net.jigsawpuzzle.ui.components.ZoomableLayout;

/**
 * The play screen's in-game jobs on the 4x3 board (12 pieces, 10 of them edges): each menu action
 * through the menu the player opens, and the pan-lock, edge-filter and stuck-player help.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land")
public class PlayMenuJobsTest {
    /**
     * Set by start, together with board and inventory.
     */
    private FragmentActivity play;
    private PuzzleBoardView board;
    private PuzzlePieceInventory inventory;

    @Before
    public void setUp() throws Exception {
        AppHost.newProcess(RuntimeEnvironment.getApplication());
        // The first-game tutorial would cover the board two seconds after the start.
        setting("isGameTutorialSeen", "true");
    }

    /**
     * Settings are written as strings, so "true" and "2" below are text values.
     */
    private static void setting(String key, String value) {
        SettingManager.getInstance(RuntimeEnvironment.getApplication()).putSetting(key, value);
    }

    private static String setting(String key) {
        // Returns null for a key that was never written; the mystery test relies on this to show
        // that the ghost-image setting was never touched.
        return SettingManager.getInstance(RuntimeEnvironment.getApplication()).getString(key, null);
    }

    /** The Intent the configuration dialog builds for a new game of the bundled puzzle on the given board. */
    static Intent playIntent(String board) throws Exception {
        // A new game of the puzzle in its normal, not mystery, form.
        return playIntent(board, false);
    }

    static Intent playIntent(String board, boolean mystery) throws Exception {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // Reads the templated catalog, and the flag is set in the JSON before parsing, so the
        // first item is built as a mystery or not.
        JSONObject list = AppUtils.readJsonAsset(host, "assets/templatedData/templatedPuzzles.json", "");
        list.getJSONArray("items").getJSONObject(0).put("isMystery", mystery);
        CatalogItem item = PuzzleSection.fromJson(list).getItems().get(0);
        final Intent[] result = new Intent[1];
        final PuzzleConfigDialog[] dialog = new PuzzleConfigDialog[1];
        PuzzleConfigDialog.open(host, new DialogHost.ResultListener() {
            @Override
            public void onResult(Intent intent) {
                result[0] = intent;
            }

            @Override
            public void onCompleted() {
            }
        }, true, ready -> dialog[0] = ready);
        for (int i = 0; i < 100 && dialog[0] == null; i++) {
            AppHost.run(20);
        }
        dialog[0].setPuzzle(item);
        dialog[0].show();
        // The dialog is held directly here, so views are found on it without going through
        // ShadowDialog.
        RadioGroup boards = dialog[0].findViewById(R.id.grpBoardSizes);
        for (int i = 0; i < boards.getChildCount(); i++) {
            RadioButton option = (RadioButton) boards.getChildAt(i);
            // Matches on the label text, so "4x3" selects the option whose label contains it.
            if (option.getText().toString().contains(board)) {
                option.performClick();
            }
        }
        dialog[0].findViewById(R.id.btnNewGame).performClick();
        // Gives the button 50 ms to deliver its Intent; if it has not, null is returned.
        AppHost.run(50);
        return result[0];
    }

    /** Starts the screen the Intent names and runs it until the pieces are built. */
    static FragmentActivity startPlay(Intent intent) throws Exception {
        FragmentActivity play = (FragmentActivity) AppHost.launch(intent);
        // Same wait as for the pieces, up to 200 rounds of 50 ms, but the assertion below makes a
        // timeout fail right here.
        for (int i = 0; i < 200 && play.findViewById(R.id.mainLayout).getVisibility() != View.VISIBLE; i++) {
            AppHost.run(50);
        }
        assertEquals(View.VISIBLE, play.findViewById(R.id.mainLayout).getVisibility());
        return play;
    }

    private void start() throws Exception {
        start(false);
    }

    private void start(boolean mystery) throws Exception {
        Intent intent = playIntent("4x3", mystery);
        // Makes sure the dialog asked for the play screen before it is launched.
        assertEquals(PuzzlePlayActivity.class.getName(), intent.getComponent().getClassName());
        play = startPlay(intent);
        board = play.findViewById(R.id.puzzleBoardView);
        inventory = play.findViewById(R.id.pieceInventory);
        // A fresh 4x3 game starts with all 12 pieces in the tray.
        assertEquals(12, inventory.getAllItemsCount());
    }

    /** Opens the menu with its button and taps the entry showing the given text. */
    private void tapMenu(int button, Class<? extends Fragment> menu, int text) throws Exception {
        tapMenu(play, button, menu, text);
    }

    static void tapMenu(FragmentActivity play, int button, Class<? extends Fragment> menu, int text) throws Exception {
        play.findViewById(button).performClick();
        // Lets the menu fragment attach and lay out its list before it is searched.
        AppHost.run(100);
        for (Fragment fragment : play.getSupportFragmentManager().getFragments()) {
            if (menu.isInstance(fragment)) {
                RecyclerView list = fragment.getView().findViewById(R.id.menuItemsList);
                // Only rows laid out as children of the RecyclerView are checked, not the
                // adapter's full count, so an entry scrolled out of view is not found.
                for (int i = 0; i < list.getChildCount(); i++) {
                    TextView label = list.getChildAt(i).findViewById(R.id.menuItemText);
                    // The label must equal the resource string exactly.
                    if (label.getText().toString().equals(play.getString(text))) {
                        list.getChildAt(i).performClick();
                        AppHost.run(100);
                        return;
                    }
                }
            }
        }
        // Fails with the text of the entry that was not found.
        throw new AssertionError("no menu entry " + play.getString(text));
    }

    private static <T extends Dialog> T shown(Class<T> type) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The message is the dialog's string form, so a failure shows which dialog was showing
        // instead.
        assertTrue(String.valueOf(dialog), type.isInstance(dialog) && dialog.isShowing());
        return type.cast(dialog);
    }

    /** Runs the screen for the given time drawing its frames, which drive the board's animations. */
    private void frames(long millis) throws InterruptedException {
        frames(play, millis);
    }

    static void frames(Activity play, long millis) throws InterruptedException {
        View root = play.getWindow().getDecorView();
        Canvas screen = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        // The loop is bounded by wall-clock time, so the number of frames drawn depends on how
        // long each 30 ms AppHost round takes.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            root.draw(screen);
            AppHost.run(30);
        }
    }

    /** A finger drag on the window from one point to another; the screen draws a frame after each move. */
    private void drag(float x0, float y0, float x1, float y1) {
        View root = play.getWindow().getDecorView();
        Canvas screen = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x0, y0, 0));
        // Five moves 20 ms apart, each a fifth of the way: from (100,50) to (160,50) the finger
        // passes x = 112, 124, 136, 148 and 160.
        for (int step = 1; step <= 5; step++) {
            root.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 20, MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * step / 5, y0 + (y1 - y0) * step / 5, 0));
            root.draw(screen);
        }
        // The up comes 20 ms after the last move, at the end point.
        root.dispatchTouchEvent(MotionEvent.obtain(down, down + 120, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    /** Two fingers spreading apart around a point of the window: a zoom in. */
    private void pinch(float x, float y) {
        View root = play.getWindow().getDecorView();
        MotionEvent.PointerProperties[] fingers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        // The second finger needs its own pointer id, 1, while the first keeps the default 0.
        fingers[1].id = 1;
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        long down = SystemClock.uptimeMillis();
        // The shift puts pointer index 1 into the pointer-down and pointer-up actions, so they
        // refer to the second finger.
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE,
                MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            // The half-gap clamps i-1 to 0..4, giving 20, 20, 45, 70, 95, 120, 120, 120, so the
            // fingers spread from 40 px to 240 px apart.
            float spread = 20 + 25 * Math.max(0, Math.min(i - 1, 4));
            at[0].x = x - spread;
            at[1].x = x + spread;
            at[0].y = at[1].y = y;
            // The first down and the last up carry one pointer only, which is finger 0 at at[0].
            int count = i == 0 || i == actions.length - 1 ? 1 : 2;
            root.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 20, actions[i], count, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0));
        }
    }

    /** A slider moved by the finger, so it reports the start and the end of the touch. */
    private static void slide(SeekBar slider, float fraction) {
        long down = SystemClock.uptimeMillis();
        float y = slider.getHeight() / 2f;
        slider.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, slider.getWidth() / 2f, y, 0));
        // The finger goes down in the middle and moves to the given fraction of the width: 0.9 on
        // a 300 px slider ends at x = 270.
        slider.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, slider.getWidth() * fraction, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, slider.getWidth() * fraction, y, 0));
    }

    @Test
    public void ghostImageAndPreviewWindowShowThePictureAndSaveTheirSliders() throws Exception {
        start();
        // The picture shown at the start fades out over the frames the screen draws.
        for (int i = 0; i < 30 && board.hasBoardBitmap(); i++) {
            frames(100);
        }
        // The entry shows its off label while the ghost image is off, and tapping it turns the
        // image on and opens its slider dialog.
        tapMenu(R.id.btnOptionsMenu, OptionsMenuFragment.class, R.string.ghost_image_off);
        assertEquals("true", setting("inGameBackgroundPreviewOn"));
        assertTrue(board.hasBoardBitmap());
        slide(shown(GhostImageDialog.class).findViewById(R.id.alphaSelectorSlider), 0.9f);
        // The test expects a slide to 90% of the width to save an alpha above 200.
        assertTrue(Integer.parseInt(setting("inGameBackgroundPreviewAlpha")) > 200);

        // Once the image is on, the same entry carries the on label, and tapping it turns the
        // image off.
        tapMenu(R.id.btnOptionsMenu, OptionsMenuFragment.class, R.string.ghost_image_on);
        assertEquals("false", setting("inGameBackgroundPreviewOn"));

        View preview = play.findViewById(R.id.pnlPreviewHolder);
        tapMenu(R.id.btnOptionsMenu, OptionsMenuFragment.class, R.string.preview_window_off);
        assertEquals(View.VISIBLE, preview.getVisibility());
        slide(shown(PreviewImageSizeDialog.class).findViewById(R.id.sizeSelectorSlider), 0.9f);
        // The test expects a slide near the right end to save a scale below 50.
        assertTrue(PreviewImageSizeDialog.loadSavedScale(play) < 50);
        tapMenu(R.id.btnOptionsMenu, OptionsMenuFragment.class, R.string.preview_window_on);
        assertEquals(View.GONE, preview.getVisibility());
    }

    @Test
    public void mysteryPuzzleRefusesGhostImageAndPreviewWindow() throws Exception {
        start(true);
        tapMenu(R.id.btnOptionsMenu, OptionsMenuFragment.class, R.string.ghost_image_off);
        // In a mystery puzzle the tap leaves no picture on the board, never writes the setting,
        // and shows the unavailable toast.
        assertFalse(board.hasBoardBitmap());
        assertEquals(null, setting("inGameBackgroundPreviewOn"));
        assertEquals(play.getString(R.string.option_unavailable_in_mystery_puzzle), ((TextView) play.findViewById(R.id.lblToastMessage)).getText().toString());
        tapMenu(R.id.btnOptionsMenu, OptionsMenuFragment.class, R.string.preview_window_off);
        // The preview panel stays hidden after its entry is tapped.
        assertEquals(View.GONE, play.findViewById(R.id.pnlPreviewHolder).getVisibility());
    }

    @Test
    public void magicZoomScatterAndSweepFilterAndMovePieces() throws Exception {
        start();
        // Magic zoom, on by default: zooming in leaves in the tray only the pieces of the part in view.
        assertFalse(inventory.hasBoundingBoxFilter());
        // Pinches around the middle of the board to zoom in, which turns on the tray's
        // bounding-box filter.
        pinch(board.getWidth() / 2f, board.getHeight() / 2f);
        AppHost.run(100);
        assertTrue(inventory.hasBoundingBoxFilter());
        // Turning magic zoom off clears the filter at once, saves "false" and shows its toast.
        tapMenu(R.id.btnOptionsMenu, OptionsMenuFragment.class, R.string.magic_zoom_on);
        assertFalse(inventory.hasBoundingBoxFilter());
        assertEquals("false", setting("isInGameMagicZoomOn"));
        assertEquals(play.getString(R.string.magic_zoom_disabled), ((TextView) play.findViewById(R.id.lblToastMessage)).getText().toString());

        tapMenu(R.id.btnOptionsMenu, OptionsMenuFragment.class, R.string.scatter_pieces);
        // Scattering moves all 12 pieces from the tray onto the board.
        assertEquals(0, inventory.getAllItemsCount());
        assertEquals(12, board.getItemCount());
        // With no edge piece left in the tray the edge filter stays off.
        play.findViewById(R.id.btnEdgeFilter).performClick();
        assertFalse(inventory.isFilterActive());

        tapMenu(R.id.btnOptionsMenu, OptionsMenuFragment.class, R.string.clean_board);
        // Gives the sweep 500 ms to move pieces back to the tray.
        AppHost.run(500);
        // Only pieces already at their place stay on the board.
        assertEquals(12, inventory.getAllItemsCount() + board.getItemCount());
        for (int i = 0; i < board.getItemCount(); i++) {
            assertTrue(board.getItem(i).isNearTarget(1));
        }
        // The test expects at least one scattered piece to lie off its place and go back to the
        // tray.
        assertTrue(inventory.getAllItemsCount() > 0);
    }

    @Test
    public void autoPlayOnAnEmulatorPlaysThePiecesOnTheBoard() throws Exception {
        // The menu offers auto-play on test devices and emulators only.
        ShadowBuild.setFingerprint("generic/sdk_gphone/emulator");
        start();
        tapMenu(R.id.btnOptionsMenu, OptionsMenuFragment.class, R.string.auto_play);
        // Auto-play first moves every piece out of the tray.
        assertEquals(0, inventory.getAllItemsCount());
        int[] before = new int[board.getItemCount()];
        for (int i = 0; i < before.length; i++) {
            before[i] = board.getItem(i).getLeft();
        }
        AppHost.run(300);
        // Stops play so the positions read below no longer change.
        board.stopPlay();
        boolean moved = false;
        // Compares only the indices present both before and after, since the board's item count
        // can change while play runs.
        for (int i = 0; i < Math.min(before.length, board.getItemCount()); i++) {
            moved |= board.getItem(i).getLeft() != before[i];
        }
        assertTrue(moved);
    }

    @Test
    public void homeMenuThemeMusicAndTutorial() throws Exception {
        start();
        tapMenu(R.id.btnHomeMenu, HomeMenuFragment2.class, R.string.select_puzzle_board_background);
        // The button keeps its word once its menu is open.
        ImageView home = play.findViewById(R.id.btnHomeMenu).findViewById(R.id.compositeButtonImage);
        // sameAs compares the pixels of the button's bitmap with those of the home icon.
        assertTrue(((BitmapDrawable) home.getDrawable()).getBitmap().sameAs(((BitmapDrawable) play.getDrawable(R.drawable.ic_home_menu_white_48dp)).getBitmap()));
        ThemePicker themes = shown(ThemePicker.class);
        ViewGroup options = themes.findViewById(R.id.pnlThemeOptions);
        options.getChildAt(2).performClick();
        AppHost.run(100);
        // The third theme option is expected to save the third entry of the theme image array.
        String wood = play.getResources().getStringArray(R.array.theme_background_images)[2];
        assertEquals(wood, setting("inGameBackgroundTheme"));
        assertNotNull(board.getBackground());

        tapMenu(R.id.btnHomeMenu, HomeMenuFragment2.class, R.string.music_and_sounds);
        MusicPicker music = shown(MusicPicker.class);
        music.findViewById(R.id.btnMusicToggle).performClick();
        // The toggle turns the music off.
        assertEquals("false", setting("isInGameBackgroundMusicOn"));
        ViewGroup tracks = music.findViewById(R.id.pnlMusicTracks);
        tracks.getChildAt(0).performClick();
        AppHost.run(100);
        // Picking a track turns the music back on and saves that track's name.
        assertEquals("true", setting("isInGameBackgroundMusicOn"));
        assertEquals("music_game_background_1", setting("board_background_music_path"));

        View tutorial = play.findViewById(R.id.puzzleTutorialView);
        // The tutorial stays hidden at first because setUp marked it as seen.
        assertFalse(tutorial.getVisibility() == View.VISIBLE);
        tapMenu(R.id.btnHomeMenu, HomeMenuFragment2.class, R.string.tutorial);
        assertEquals(View.VISIBLE, tutorial.getVisibility());
    }

    @Test
    public void panLockAsksOnceAndEdgeFilterShowsOnlyEdges() throws Exception {
        start();
        ZoomableLayout zoom = play.findViewById(R.id.zoomableLayout);
        play.findViewById(R.id.btnPanLock).performClick();
        AppHost.run(100);
        // The first tap on pan lock asks for confirmation instead of locking at once.
        PanLockDialog question = shown(PanLockDialog.class);
        question.findViewById(R.id.chkNeverAsk).performClick();
        question.findViewById(R.id.btnPositiveResponse).performClick();
        AppHost.run(100);
        assertTrue(zoom.getPanLockState());
        // Choosing never to ask again saves "false" for the confirmation setting.
        assertEquals("false", setting("showPanLockConfirmation"));
        play.findViewById(R.id.btnPanLock).performClick();
        // Unlocking happens without a dialog.
        assertFalse(zoom.getPanLockState());
        // Not asked again: locking is immediate.
        play.findViewById(R.id.btnPanLock).performClick();
        assertTrue(zoom.getPanLockState());

        play.findViewById(R.id.btnEdgeFilter).performClick();
        AppHost.run(100);
        assertTrue(inventory.isFilterActive());
        // The edge filter leaves the 10 edge pieces of the 4x3 board in view, and turning it off
        // brings back all 12.
        assertEquals(10, inventory.getVisibleItemsCount());
        play.findViewById(R.id.btnEdgeFilter).performClick();
        AppHost.run(100);
        assertFalse(inventory.isFilterActive());
        assertEquals(12, inventory.getVisibleItemsCount());
    }

    @Test
    public void stuckPlayerIsOfferedAPieceLocationHint() throws Exception {
        // Turns on the extra hints, marks the edge-filter and preview hints as seen, and grants
        // two piece-location hints.
        setting("allowBoardExtraHints", "true");
        setting("isEdgeFilterHintSeen", "true");
        setting("inGameBackgroundPreviewSeen", "true");
        setting("availablePieceLocationHints", "2");
        start();
        // Scattering puts the pieces on the board, where each drag below can miss.
        tapMenu(R.id.btnOptionsMenu, OptionsMenuFragment.class, R.string.scatter_pieces);
        int[] origin = new int[2];
        board.getLocationInWindow(origin);
        // Drops a while apart (a quick second tap is the board's own hint gesture); the fifth miss
        // in a row asks. The pieces lie at random, so a drop may join one and start the run again.
        JigsawPiece piece = null;
        for (int i = 0; i < 30 && !(ShadowDialog.getLatestDialog() instanceof PieceLocationHintDialog); i++) {
            // Drags the board's last item each round and keeps it as the piece the test expects
            // the hint to move.
            piece = board.getItem(board.getItemCount() - 1);
            float x = origin[0] + piece.getLeft() + piece.getPieceWidth() / 2f;
            float y = origin[1] + piece.getTop() + piece.getPieceHeight() / 2f;
            // Alternates left and right 60 px moves, so the piece does not drift steadily in one
            // direction.
            drag(x, y, x + (i % 2 == 0 ? -60 : 60), y);
            AppHost.run(350);
        }
        PieceLocationHintDialog hint = shown(PieceLocationHintDialog.class);
        hint.findViewById(R.id.btnPositiveResponse).performClick();
        // Draws 1500 ms of frames so the hint's move of the piece can run.
        frames(1500);
        assertTrue(piece.isNearTarget(1));
        // Taking the hint uses one of the two credits.
        assertEquals("1", setting("availablePieceLocationHints"));
    }
}
