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
    private static final String LIST_KEY = "YOUR_LIST_ENCRYPTION_KEY";

    private AppHost() {
    }

    /** Stores the app's puzzle list with its base URLs pointing at a server on this machine. */
    public static void pointAt(Context context, String baseUrl) throws Exception {
        JSONObject list = AppUtils.readJsonAsset(context, "assets/lists/DefaultPuzzleList.json", LIST_KEY);
        list.put("httpBaseUrl", baseUrl);
        list.put("imageBaseUrl", baseUrl);
        new File(AppUtils.getPuzzleListDataDir(context)).mkdirs();
        AppUtils.writeTextFile(AppUtils.getPuzzleListDataDir(context) + "/PuzzleList.data",
                AppUtils.encryptPayload(LIST_KEY, list.toString()));
    }

    public static Activity launch(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Runs the main looper (and the app's background threads in real time) for the given time. */
    public static void run(long millis) throws InterruptedException {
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
        while ((next = shadowOf(activity).getNextStartedActivity()) == null && System.currentTimeMillis() < end) {
            run(50);
        }
        return next;
    }

    public static void printTexts(View view) {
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
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
