/*
 * Base for full-screen pages that, like FragmentAllScreenActivityBase, applies the chosen
 * language, sets full-screen mode and picks the tablet theme before super.onCreate. Like that
 * class, it redirects to IntroLoadingActivity when PuzzleListDatabase is not ready, clearing
 * contentAllowed so subclasses can stop. It has no banner gap logic, but it records the device
 * orientation as an analytics event on each creation. Immersive mode is applied in onCreate and
 * onRestart only when allowWhenPreScoped leaves initialized false.
 */
package tek.games.net.jigsawpuzzle.ui.activities.base;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import ads.AdManager;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import app.catalog.PuzzleListDatabase;
import app.config.AppUtils;
import app.config.BuildNumberGate;
import app.config.LocaleHelper;
import app.config.SettingManager;

import java.util.ArrayList;
import java.util.Arrays;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.activities.IntroLoadingActivity;

public class FragmentFullScreenActivityBase extends FragmentActivity {

    /**
     * Starts true, unlike the other bases; this is the value passed to AppUtils.allowWhenPreScoped
     * in onCreate.
     */
    private boolean initialized = true;
    private boolean contentAllowed = true;
    /**
     * Cache for getScreenName; "NA" means no match yet, so the lookup repeats until one is found.
     */
    String screenName = "NA";

    protected boolean isContentAllowed(){
        return contentAllowed;
    }

    protected boolean isInitialized() {
        return this.initialized;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.attachLanguage(newBase));
    }

    // Uses the first activity source file on the call stack, outside the base classes, as the log tag
    private String getScreenName() {
        if(!this.screenName.equalsIgnoreCase("NA")) return this.screenName;
        String className = "NA";
        try {
            StackTraceElement[] trace = Thread.currentThread().getStackTrace();
            if(trace == null) return className;
            ArrayList<String> includes = new ArrayList<String>(Arrays.asList("Activity.java", "ResumeActivityItem.java", "LaunchActivityItem.java", "ActivityThread.java",
                    "CustomAppThemedActivityBase.java", "FragmentFullScreenActivityBase.java", "FragmentFullScreenActivityBase.java"));
            for (int i = 0; i < trace.length; i++) {
                StackTraceElement traceElement = trace[i];
                if (traceElement == null) continue;
                String findClass = traceElement.getFileName();
                if (findClass == null) continue;
                // Files on the list never become the tag; the first other frame whose file name
                // contains "Activity" and "java" does.
                if (findClass.indexOf("Activity") > -1 && findClass.indexOf("java") > -1 && !includes.contains(findClass)) {
                    className = findClass;
                    break;
                }

            }
        } catch (Exception e) {
            // Failures are swallowed, and the tag stays "NA".
            e.printStackTrace();
        }
        this.screenName = className;
        return className;
    }

    private void logDeviceOrientation(Context context) {
        try {
            final boolean isTablet = AppUtils.isTabletDevice(context);
            final String action;
            // Example: a tablet in landscape gives TABLET_LANDSCAPE, and a phone in any
            // orientation other than landscape gives PHONE_PORTRAIT. The action and the screen tag
            // are sent as a DEVICE_ORIENTATION event.
            if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                action = (isTablet ? "TABLET_LANDSCAPE" : "PHONE_LANDSCAPE");
            } else {
                action = (isTablet ? "TABLET_PORTRAIT" : "PHONE_PORTRAIT");
            }
            String screenName = getScreenName();
            final Bundle params = new Bundle();
            params.putString("action", action);
            params.putString("actionValue", screenName);
            AppUtils.logAnalyticsEvent(context, "DEVICE_ORIENTATION", params);
            AppUtils.logInfo(screenName, action);
        } catch (Exception e) {
            // Any failure is swallowed, so the orientation logging never stops onCreate.
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppUtils.logInfo(getScreenName(), "onCreate");
        // Runs before super.onCreate, reading the orientation from the activity's own resources.
        logDeviceOrientation(FragmentFullScreenActivityBase.this);
        this.initialized = AppUtils.allowWhenPreScoped(this.initialized);
        AppUtils.setFullscreen(this);
        if(!this.initialized)
        AppUtils.setImmersiveMode(this);
        if(BuildNumberGate.isLegacyEligible(this)){
            setTheme(R.style.AppThemeTablet);
        }
        if(!PuzzleListDatabase.isInitialized()){
            navigateToSplashScreen();
        }
        // Runs even after a redirect to the intro screen, since Android requires super.onCreate
        // for every created activity.
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppUtils.logInfo(getScreenName(), "onDestroy");
        if(SettingManager.isInitialized()) {
            SettingManager.getInstance(this).scheduleFlush();
        }
        if(AdManager.isInitialized()) {
            AdManager.getInstance().clearRewardedVideoStateListeners();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppUtils.logInfo(getScreenName(), "onPause");
        if(SettingManager.isInitialized()) {
            SettingManager.getInstance(this).scheduleFlush();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        AppUtils.logInfo(getScreenName(), "onRestart");
        // Immersive mode is reapplied on restart here, whereas FragmentAllScreenActivityBase does
        // it in onResume.
        if(!this.initialized)
        AppUtils.setImmersiveMode(this);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        AppUtils.logInfo(getScreenName(), "onRestoreInstanceState");
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppUtils.logInfo(getScreenName(), "onResume");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        AppUtils.logInfo(getScreenName(), "onSaveInstanceState");
    }

    @Override
    protected void onStart() {
        super.onStart();
        AppUtils.logInfo(getScreenName(), "onStart");
    }

    @Override
    protected void onStop() {
        super.onStop();
        AppUtils.logInfo(getScreenName(), "onStop");
    }

    /**
     * Protected, so subclasses may call it after creation. contentAllowed turns false before the
     * intro screen starts, even if startActivity then throws.
     */
    protected void navigateToSplashScreen() {
        try {
            AppUtils.logInfo(getScreenName(), "navigateToSplashScreen");
            contentAllowed = false;
            final Intent introIntent = new Intent(FragmentFullScreenActivityBase.this, IntroLoadingActivity.class);
            introIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(introIntent);
            ActivityCompat.finishAffinity(FragmentFullScreenActivityBase.this);
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }
}
