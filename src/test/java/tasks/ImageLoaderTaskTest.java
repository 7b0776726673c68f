/*
 * Runs ImageLoaderTask over two items: a local file and a loopback URL the test expects to fail.
 * It checks that the local bytes are copied under the given name into the destination folder and
 * that the failure is reported but not written. It also checks that progress and completion arrive
 * through the callback.
 */
package tasks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;

import com.bumptech.glide.Glide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ImageLoaderTaskTest {

    @Test
    public void storesFetchedImagesAndReportsFailures() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File source = new File(activity.getCacheDir(), "remote.jpg");
        try (FileOutputStream out = new FileOutputStream(source)) {
            out.write(new byte[] {1, 2, 3});
        }
        File dest = new File(activity.getFilesDir(), "images");
        // One-element arrays let the anonymous callback store values that the test thread reads
        // after the task finishes.
        final ImageLoaderTask.ImageLoaderResult[] result = new ImageLoaderTask.ImageLoaderResult[1];
        final int[] done = new int[1];
        new ImageLoaderTask(Glide.with(activity), 2, 0, true, new ImageLoaderTask.ImageLoaderCallback() {
            @Override
            public void onCompleted(ImageLoaderTask.ImageLoaderResult r) {
                result[0] = r;
            }

            @Override
            public void onProgress(ImageLoaderTask.ImageLoaderProgress progress) {
                done[0] = progress.getIndex();
            }
        }).execute(new ImageLoaderTask.ImageLoaderParams(activity, Uri.fromFile(source).toString(), dest.getPath(), "a.jpg"),
                new ImageLoaderTask.ImageLoaderParams(activity, "http://127.0.0.1:9/b.jpg", dest.getPath(), "b.jpg"));
        // Up to 100 rounds: each advances the main looper by 100 ms to deliver posted callbacks,
        // then sleeps 20 ms of real time so the task's background work can progress. The loop ends
        // as soon as onCompleted has run.
        for (int i = 0; i < 100 && result[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertNotNull(result[0]);
        assertEquals(1, result[0].successes.size());
        assertEquals(1, result[0].failures.size());
        // The last progress index reported equals 2, the number of items given.
        assertEquals(2, done[0]);
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(dest, "a.jpg").toPath()));
        assertEquals(false, new File(dest, "b.jpg").exists());
    }
}
