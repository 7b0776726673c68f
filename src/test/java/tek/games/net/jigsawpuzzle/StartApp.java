package tek.games.net.jigsawpuzzle;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import backend.BackendServer;

/**
 * The start (README): Robolectric as the Android host starts the app the way Android does. It runs the
 * backend stand-in on loopback, points the app's stored list at it, launches the manifest's MAIN/LAUNCHER
 * activity, runs the main looper until the splash opens the next screen, starts that screen, prints the
 * texts shown on it and writes target/start-screen.png. Not part of the test run: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        BackendServer backend = new BackendServer(new File("src/main/assets"), 0);
        backend.start();
        Application app = RuntimeEnvironment.getApplication();
        AppHost.pointAt(app, backend.getBaseUrl());
        // Resolves the manifest's launcher activity, as Android does when the app icon is tapped.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = AppHost.launch(launch);
        // Waits up to 60 seconds for the splash to start the next screen; next is null if nothing
        // starts.
        Intent next = AppHost.waitForNext(splash, 60_000);
        System.out.println("splash opened " + next.getComponent().getClassName());
        Activity screen = AppHost.launch(next);
        // Three seconds let the screen's asynchronous loads fill in before its texts and pixels
        // are read.
        AppHost.run(3_000);
        View root = screen.getWindow().getDecorView();
        System.out.println("texts shown on " + screen.getClass().getSimpleName() + ":");
        AppHost.printTexts(root);
        File png = new File("target/start-screen.png");
        AppHost.screenshot(root, png);
        System.out.println("screenshot: " + png.getAbsolutePath());
        backend.stop();
    }
}
