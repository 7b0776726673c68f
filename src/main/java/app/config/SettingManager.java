package app.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide settings store. Every value is kept as text and parsed by the typed getters; a
 * missing or unparsable value gives the default. Writes go to memory at once and reach the
 * SharedPreferences file on flush, which putSetting schedules one second later.
 */
public class SettingManager {
    /**
     * The settings file is private to the app.
     */
    private static final String PREFS_NAME = "settings";
    private static final long FLUSH_DELAY_MILLIS = 1000;
    private static SettingManager instance;

    private final SharedPreferences prefs;
    /**
     * Current values as text; a key missing here gives the getter's default.
     */
    private final Map<String, String> values = new HashMap<>();
    /**
     * Writes not yet saved; a null value removes its key from the file on flush.
     */
    private final Map<String, String> pending = new HashMap<>();
    /**
     * Flushes run on the main looper, whatever thread called putSetting.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable flushRunnable = this::flush;
    private boolean primary = false;

    private SettingManager(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Stored values of any type become text, so a saved int 3 reads back through getInt as
        // "3".
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet())
            values.put(entry.getKey(), String.valueOf(entry.getValue()));
        // The build of the first run is written once and kept for good.
        if (!values.containsKey("firstInstallBuildNo"))
            putSetting("firstInstallBuildNo", String.valueOf(AppUtils.getVersionCode(context)));
    }

    /**
     * Creates the instance on the first call with a context; with null it returns the existing
     * instance, or null if there is none.
     */
    public static synchronized SettingManager getInstance(Context context) {
        if (instance == null && context != null)
            instance = new SettingManager(context);
        return instance;
    }

    public static SettingManager getInstanceCreating(Context context, boolean primary) {
        SettingManager settingManager = getInstance(context);
        if (primary)
            settingManager.setPrimary(true);
        return settingManager;
    }

    public static boolean isInitialized() {
        return instance != null;
    }

    public static boolean hasInstance() {
        return instance != null;
    }

    /**
     * The app start makes the store primary; that counts one more use in appUsageCounter, once
     * per process.
     */
    public synchronized void setPrimary(boolean primary) {
        // Counts one use only on the change from not primary to primary; repeated calls with true
        // add nothing.
        if (primary && !this.primary)
            putSetting("appUsageCounter", String.valueOf(getInt("appUsageCounter", 0) + 1));
        this.primary = primary;
    }

    public synchronized String getString(String key, String defaultValue) {
        String value = values.get(key);
        return value != null ? value : defaultValue;
    }

    public int getInt(String key, int defaultValue) {
        try {
            // A missing key gives "", which fails to parse and so returns the default; spaces
            // around a number are allowed.
            return Integer.parseInt(getString(key, "").trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public long getLong(String key, long defaultValue) {
        try {
            return Long.parseLong(getString(key, "").trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public double getDouble(String key, double defaultValue) {
        try {
            return Double.parseDouble(getString(key, "").trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        String value = getString(key, "").trim();
        // Only "true" or "false" in any case count; anything else, such as "1", gives the default.
        if (value.equalsIgnoreCase("true"))
            return true;
        if (value.equalsIgnoreCase("false"))
            return false;
        return defaultValue;
    }

    public synchronized void putSetting(String key, String value) {
        values.put(key, value);
        // The same key written twice before a flush is saved once, with its last value.
        pending.put(key, value);
        scheduleFlush();
    }

    public void setValue(String key, String value) {
        putSetting(key, value);
    }

    /**
     * Writes still pending are saved together one second after the last call.
     */
    public void scheduleFlush() {
        // Removing first makes a burst of writes restart the one-second wait, so they share a
        // single flush.
        handler.removeCallbacks(flushRunnable);
        handler.postDelayed(flushRunnable, FLUSH_DELAY_MILLIS);
    }

    public synchronized void flush() {
        // An explicit flush cancels the scheduled one, which would find nothing pending.
        handler.removeCallbacks(flushRunnable);
        if (pending.isEmpty())
            return;
        SharedPreferences.Editor editor = prefs.edit();
        for (Map.Entry<String, String> entry : pending.entrySet()) {
            if (entry.getValue() == null)
                editor.remove(entry.getKey());
            else
                editor.putString(entry.getKey(), entry.getValue());
        }
        // Cleared before apply; the editor already holds the values.
        pending.clear();
        editor.apply();
    }

    /**
     * The store key handed to billing for purchase checks; empty until a setting gives one.
     */
    public String getEncodedKey() {
        return getString("encodedKey", "");
    }
}
