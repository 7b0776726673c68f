/*
 * Runs the portrait play screen on a portrait phone-sized configuration. `setUp` starts a new
 * process, clears the play-screen choice that `AppUtils` caches in static fields, then writes the
 * settings that pick the portrait screen and give three location hints. The test checks that the
 * play intent targets the portrait activity. It then checks that the options menu's location hint
 * moves one piece from the inventory to the board and spends one hint.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.config.AppUtils;
import app.config.SettingManager;
import app.menu.HomeMenuFragment;
import tek.games.net.jigsawpuzzle.AppHost;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.puzzleEngine.PuzzleBoardView;
import tek.games.net.jigsawpuzzle.puzzleEngine.PuzzlePieceInventory;

/** The portrait play screen, which the app opens instead of the landscape one under allowNewPlayActivity. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port")
public class SecondPlayScreenTest {

    /** The app keeps its first answer for the process: a new process asks again. */
    private static void forgetPlayScreen() throws Exception {
        // The cached class is set to null and the state to -1, so the next `playIntent` call reads
        // `allowNewPlayActivity` again rather than reusing an earlier answer.
        Field choice = AppUtils.class.getDeclaredField("playActivityClass");
        choice.setAccessible(true);
        choice.set(null, null);
        Field state = AppUtils.class.getDeclaredField("newPlayActivityState");
        state.setAccessible(true);
        state.set(null, -1);
    }

    @Before
    public void setUp() throws Exception {
        AppHost.newProcess(RuntimeEnvironment.getApplication());
        // The reset must come after the new process and before the settings, or the first intent
        // could still use a choice made without them.
        forgetPlayScreen();
        SettingManager settings = SettingManager.getInstance(RuntimeEnvironment.getApplication());
        settings.putSetting("allowNewPlayActivity", "true");
        // Marking the tutorial as seen keeps its overlay from covering the menu.
        settings.putSetting("isGameTutorialSeen", "true");
        // Settings are stored as strings; starting at "3" means one hint leaves "2".
        settings.putSetting("availablePieceLocationHints", "3");
    }

    @After
    public void tearDown() throws Exception {
        // Statics outlive a test within the same class loader, so the portrait choice is cleared
        // again for later tests.
        forgetPlayScreen();
    }

    @Test
    public void newPlayScreenOpensAndItsMenuHintPlacesAPiece() throws Exception {
        Intent intent = PlayMenuJobsTest.playIntent("4x3");
        assertEquals(PuzzlePlayPortraitActivity.class.getName(), intent.getComponent().getClassName());
        FragmentActivity play = PlayMenuJobsTest.startPlay(intent);
        PuzzleBoardView board = play.findViewById(R.id.puzzleBoardView);
        PuzzlePieceInventory inventory = play.findViewById(R.id.pieceInventory);
        // A 4x3 puzzle has 12 pieces, all in the inventory at the start.
        assertEquals(12, inventory.getAllItemsCount());

        PlayMenuJobsTest.tapMenu(play, R.id.btnOptionsMenu, HomeMenuFragment.class, R.string.location_hint);
        // The placement is given 1.5 s of frames to finish before counting.
        PlayMenuJobsTest.frames(play, 1500);
        // One hint moves exactly one piece, so the inventory goes 12 to 11 and the board 0 to 1.
        assertEquals(11, inventory.getAllItemsCount());
        assertEquals(1, board.getItemCount());
        assertEquals("2", SettingManager.getInstance(play).getString("availablePieceLocationHints", null));
    }
}
