package tek.games.net.jigsawpuzzle;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import app.config.AppUtils;

/** The host's part of a run under Robolectric: start activities as Android does and let the app's own work run. */
public final class AppHost {
    /**
     * The same key reads the packaged list and encrypts the list written back.
     */
    private static final String LIST_KEY = "YOUR_LIST_ENCRYPTION_KEY";

    private AppHost() {
    }

    /** Stores the app's puzzle list with its base URLs pointing at a server on this machine. */
    public static void pointAt(Context context, String baseUrl) throws Exception {
        // Only the two base URLs are replaced; the rest of the packaged default list is kept.
        JSONObject list = AppUtils.readJsonAsset(context, "assets/lists/DefaultPuzzleList.json", LIST_KEY);
        list.put("httpBaseUrl", baseUrl);
        list.put("imageBaseUrl", baseUrl);
        // The data directory may not exist on a fresh run, and the write needs it first.
        new File(AppUtils.getPuzzleListDataDir(context)).mkdirs();
        AppUtils.writeTextFile(AppUtils.getPuzzleListDataDir(context) + "/PuzzleList.data",
                AppUtils.encryptPayload(LIST_KEY, list.toString()));
    }

    public static Activity launch(Intent intent) throws ClassNotFoundException {
        // The intent must name a component; an implicit intent has none to build from.
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Runs the main looper (and the app's background threads in real time) for the given time. */
    public static void run(long millis) throws InterruptedException {
        // Wall-clock time bounds the loop because background threads run in real time while looper
        // time is virtual. Each pass advances the looper 50 ms per 10 ms sleep, so run(3_000)
        // moves the looper up to about 15 s.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    /** Runs the main looper until the activity starts another one. */
    public static Intent waitForNext(Activity activity, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        Intent next;
        // getNextStartedActivity consumes what it returns, so the first started intent is the one
        // kept. The result is null on timeout.
        while ((next = shadowOf(activity).getNextStartedActivity()) == null && System.currentTimeMillis() < end) {
            run(50);
        }
        return next;
    }

    public static void printTexts(View view) {
        // An invisible view is skipped along with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }

    public static void screenshot(View root, File png) throws Exception {
        // The root must already be laid out, since createBitmap rejects a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * A new process for each test: drops the app's process-wide singletons (settings, catalog, ads
     * and consent), which Robolectric keeps between tests in one JVM, and opens the catalog as the
     * splash does. The app has no reset of its own for settings and catalog; AdManager's is used.
     */
    public static void newProcess(Context context) throws Exception {
        // When the AdManager exists, its reset is used; the consent manager is reset on its own
        // only when no AdManager exists.
        if (ads.AdManager.getInstance() != null) {
            ads.AdManager.getInstance().reset(true);
        } else if (ads.PersonalizedAdsConsentManager.isCreated()) {
            ads.PersonalizedAdsConsentManager.getInstance().reset();
        }
        // Relies on each class having a static field named "instance"; renaming it makes
        // getDeclaredField throw NoSuchFieldException.
        for (Class<?> type : new Class<?>[]{app.config.SettingManager.class, app.catalog.PuzzleListDatabase.class}) {
            java.lang.reflect.Field field = type.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        // The catalog is reopened here, after the reset, so tests start as the app does after its
        // splash.
        app.catalog.PuzzleListDatabase.initInstance(context, null);
    }

    /** The backend stand-in started on loopback, the app pointed at it, then a new process; the caller stops the backend. */
    public static backend.BackendServer newProcessWithBackend(Context context) throws Exception {
        backend.BackendServer backend = new backend.BackendServer(new File("src/main/assets"), 0);
        backend.start();
        // The list is pointed at the server before newProcess, so the catalog opened there reads
        // the new URLs.
        pointAt(context, backend.getBaseUrl());
        newProcess(context);
        return backend;
    }

    /** Runs the main looper (and the app's threads in real time) until the condition holds; fails past the time. */
    public static void waitUntil(java.util.function.BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            run(50);
        }
        // Checked again after the loop, so a timeout fails the test rather than returning quietly.
        org.junit.Assert.assertTrue(condition.getAsBoolean());
    }
}
