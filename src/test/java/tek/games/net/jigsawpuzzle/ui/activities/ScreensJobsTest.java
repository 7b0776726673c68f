package tek.games.net.jigsawpuzzle.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.catalog.PuzzleListDatabase;
import app.config.SettingManager;
import backend.BackendServer;
import tek.games.net.jigsawpuzzle.AppHost;
import tek.games.net.jigsawpuzzle.R;

/** Daily puzzles, history and achievements screens, started as the home screen starts them. */
@RunWith(RobolectricTestRunner.class)
public class ScreensJobsTest {
    private BackendServer backend;
    private Application app;

    @Before
    public void setUp() throws Exception {
        backend = new BackendServer(new File("src/main/assets"), 0);
        backend.start();
        app = RuntimeEnvironment.getApplication();
        AppHost.pointAt(app, backend.getBaseUrl());
        // The database and the settings are static singletons with no reset of their own: fresh ones per test.
        for (Class<?> singleton : new Class<?>[] {PuzzleListDatabase.class, SettingManager.class}) {
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        PuzzleListDatabase.getInstance(app);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void dailyPuzzleTappedOpensPlayScreen() throws Exception {
        DailyPuzzlesActivity daily = Robolectric.buildActivity(DailyPuzzlesActivity.class,
                new Intent(app, DailyPuzzlesActivity.class)).setup().get();
        // The screen's config dialog is inflated asynchronously: wait until it is ready for a tap.
        Field host = DailyPuzzlesActivity.class.getDeclaredField("dialogHost");
        host.setAccessible(true);
        for (int i = 0; i < 100 && host.get(daily) == null; i++) {
            AppHost.run(100);
        }
        RecyclerView grid = daily.findViewById(R.id.puzzleCategory);
        assertTrue(grid.getAdapter().getItemCount() > 0);
        grid.getChildAt(0).performClick();
        AppHost.run(300);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btnNewGame).performClick();
        Intent play = AppHost.waitForNext(daily, 10_000);
        assertEquals(PuzzlePlayActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("DailyPuzzlesActivity", play.getStringExtra("callerActivity"));
        assertNotNull(play.getStringExtra("puzzleUUID"));
    }
}
