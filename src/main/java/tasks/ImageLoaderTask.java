/*
 * Runs a batch of ImageLoaderParams in order on the AsyncTask background thread. An item with an
 * empty file name counts as already local; any other is fetched through Glide's downloadOnly into
 * its cache and copied to destDir/fileName. Each item ends in successes or failures, and progress
 * is published with the count done so far. Callbacks run through onProgressUpdate and
 * onPostExecute. The loop stops on cancel, or at the first failure when continueOnError is false.
 */
package tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.SystemClock;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.target.Target;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Fetches puzzle images one after the other with Glide and stores each under its destination
 * file. Items that are already local pass through. The callback hears of every item and of the
 * end.
 */
public class ImageLoaderTask extends AsyncTask<ImageLoaderTask.ImageLoaderParams, ImageLoaderTask.ImageLoaderProgress, ImageLoaderTask.ImageLoaderResult> {

    public interface ImageLoaderCallback {
        void onCompleted(ImageLoaderResult result);

        void onProgress(ImageLoaderProgress progress);
    }

    public static class ImageLoaderParams {
        private final String url;
        private final String destDir;
        private final String fileName;

        /** url is a local path when there is no file name to store it under. */
        public ImageLoaderParams(Context context, String url, String destDir, String fileName) {
            this.url = url;
            this.destDir = destDir;
            this.fileName = fileName;
        }

        public String getUrl() {
            return url;
        }

        /**
         * An empty file name marks the url as a path already on the device.
         */
        public boolean isDownloaded() {
            return fileName.isEmpty();
        }

        public String getFilePath() {
            // Example: destDir "images" and fileName "p1.jpg" give "images/p1.jpg".
            return isDownloaded() ? url : destDir + "/" + fileName;
        }
    }

    public static class ImageLoaderProgress {
        private final ImageLoaderParams params;
        private final int index;

        ImageLoaderProgress(ImageLoaderParams params, int index) {
            this.params = params;
            this.index = index;
        }

        public ImageLoaderParams getParams() {
            return params;
        }

        /** How many items are done, this one included. */
        public int getIndex() {
            return index;
        }
    }

    public static class ImageLoaderResult {
        public final List<ImageLoaderParams> successes = new ArrayList<>();
        public final List<ImageLoaderParams> failures = new ArrayList<>();
    }

    private final RequestManager glide;
    /**
     * How long download waits on each Glide fetch before that item fails.
     */
    private final int timeoutSeconds;
    /**
     * Pause after each item, local ones and the last one included.
     */
    private final int itemDelayMs;
    private final boolean continueOnError;
    private final ImageLoaderCallback callback;

    public ImageLoaderTask(RequestManager glide, int timeoutSeconds, int itemDelayMs, boolean continueOnError, ImageLoaderCallback callback) {
        this.glide = glide;
        this.timeoutSeconds = timeoutSeconds;
        this.itemDelayMs = itemDelayMs;
        this.continueOnError = continueOnError;
        this.callback = callback;
    }

    @Override
    protected ImageLoaderResult doInBackground(ImageLoaderParams... items) {
        ImageLoaderResult result = new ImageLoaderResult();
        // Cancellation is checked once per item, so an item already being fetched finishes first.
        for (int i = 0; i < items.length && !isCancelled(); i++) {
            // Local items skip download through short-circuiting and count as successes.
            if (items[i].isDownloaded() || download(items[i])) {
                result.successes.add(items[i]);
            } else {
                result.failures.add(items[i]);
                if (!continueOnError) {
                    // Breaking here skips publishProgress, so the failed item that stops the batch
                    // is never reported as progress.
                    break;
                }
            }
            // Example: the third item reports index 3.
            publishProgress(new ImageLoaderProgress(items[i], i + 1));
            if (itemDelayMs > 0) {
                // Sleeping is acceptable here because doInBackground runs off the main thread.
                SystemClock.sleep(itemDelayMs);
            }
        }
        return result;
    }

    private boolean download(ImageLoaderParams item) {
        try {
            // get blocks for up to timeoutSeconds and throws on a timeout or failed fetch; the
            // catch below turns that into a failure.
            File cached = glide.load(item.getUrl())
                    .downloadOnly(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                    .get(timeoutSeconds, TimeUnit.SECONDS);
            // The mkdirs result is ignored, since it is also false when the folders already exist.
            new File(item.destDir).mkdirs();
            // try-with-resources closes both streams before returning true, or before the catch
            // runs.
            try (InputStream in = new FileInputStream(cached);
                 OutputStream out = new FileOutputStream(item.getFilePath())) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            }
            return true;
        } catch (Exception e) {
            // Removes any partly written file so a failed item leaves no file behind.
            new File(item.getFilePath()).delete();
            return false;
        }
    }

    @Override
    protected void onProgressUpdate(ImageLoaderProgress... progress) {
        if (callback != null) {
            // Each publishProgress call passes exactly one progress object.
            callback.onProgress(progress[0]);
        }
    }

    @Override
    protected void onPostExecute(ImageLoaderResult result) {
        if (callback != null) {
            callback.onCompleted(result);
        }
    }
}
