package app.config;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Trims the app's cache and reports how much space its folders take.
 */
public class StorageUsage {
    /**
     * 7 * 24 = 168 hours, one week.
     */
    private static final long CACHE_MAX_AGE_HOURS = 7 * 24;
    /**
     * 1024 * 1024 bytes, so only folders over 1 MB are listed.
     */
    private static final long LOGGED_DIR_MIN_BYTES = 1024 * 1024;

    private String filesDir = "";
    private String cacheDir = "";

    public void init(Context context) {
        filesDir = AppUtils.getFilesDirPath(context);
        cacheDir = AppUtils.getCacheDirPath(context);
    }

    /**
     * Deletes cache files older than a week; the saved games and downloads in the files dir stay.
     */
    public void cleanStorage() {
        AppUtils.deleteOldFiles(cacheDir, CACHE_MAX_AGE_HOURS, 0);
    }

    /**
     * Logs the total size of the files and cache dirs, and each folder above 1 MB.
     */
    public void logSizes() {
        // Large folders of both dirs go into this one map.
        Map dirSizes = new HashMap();
        long filesSize = AppUtils.computeDirSize(filesDir, LOGGED_DIR_MIN_BYTES, dirSizes, 0);
        long cacheSize = AppUtils.computeDirSize(cacheDir, LOGGED_DIR_MIN_BYTES, dirSizes, 0);
        // Sizes are whole KB, truncated: 1500 bytes log as 1KB.
        AppUtils.logInfo("StorageUsage", "files:" + (filesSize / 1024) + "KB cache:" + (cacheSize / 1024) + "KB large:" + dirSizes);
    }
}
