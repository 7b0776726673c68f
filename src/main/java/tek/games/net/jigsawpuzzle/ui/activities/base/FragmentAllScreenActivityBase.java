/*
 * Base activity that prepares each screen before super.onCreate, because setTheme only takes
 * effect before the window is built. It applies the chosen language to the context, sets
 * full-screen mode, and sets immersive mode when initialized is false. For PuzzlePlayBase
 * subclasses the theme reserves a banner gap, chosen through chooseBannerGap from the saved screen
 * width class, a remote setting and the catalog rating. When PuzzleListDatabase is not ready it
 * sends the user to IntroLoadingActivity and clears contentAllowed; subclasses check that flag
 * right after super.onCreate to stop their own setup. Lifecycle hooks log under a tag taken from
 * the call stack and schedule a settings flush on pause and destroy.
 */
package tek.games.net.jigsawpuzzle.ui.activities.base;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import ads.AdManager;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import app.catalog.PuzzleListDatabase;
import app.config.AppUtils;
import app.config.BuildNumberGate;
import app.config.LocaleHelper;
import app.config.SettingManager;
import app.config.WidthClass;

import java.util.ArrayList;
import java.util.Arrays;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.activities.IntroLoadingActivity;
import tek.games.net.jigsawpuzzle.ui.activities.PuzzlePlayBase;

public class FragmentAllScreenActivityBase extends FragmentActivity {

    private boolean initialized = false;
    /**
     * Cleared only by navigateToSplashScreen; subclasses read it through isContentAllowed.
     */
    private boolean contentAllowed = true;
    /**
     * Cache for getScreenName; "NA" means no match yet, so the stack is searched again on each
     * call until one is found.
     */
    String screenName = "NA";

    protected boolean isContentAllowed(){
        return contentAllowed;
    }

    protected boolean isInitialized() {
        return this.initialized;
    }

    /**
     * Thresholds are compared with the rating times 100. On a phone with the default 400, a rating
     * of 4.5 gives 450 > 400 and turns a requested 10 into 15. With the default low threshold of
     * 100, a rating of 0.8 gives 80 < 100 and turns a requested 15 into 10. A requested gap equal
     * to neither value comes back unchanged.
     */
    private int chooseBannerGap(Context context, int requestedGap, int ctrLargeGap, int ctrSmallGap){
        // Before the catalog database exists the rating cannot be read, so the requested gap is
        // returned as it is.
        if(!PuzzleListDatabase.isInitialized()) return requestedGap;
        int reportedBannerGap = requestedGap;

            boolean isTablet = context != null && AppUtils.isTabletDevice(context);
            int highSideAdsCtr = SettingManager.getInstance(context).getInt("highSideAdsCTR", isTablet ? 500 : 400);
            int higherSideAdsCtr = SettingManager.getInstance(context).getInt("higherSideAdsCTR", isTablet ? 700 : 600);
            int lowSideAdsCtr = SettingManager.getInstance(context).getInt("lowSideAdsCTR", 100);

            double ctrRating = PuzzleListDatabase.peekInstance().getRating();
            // A zero or negative highSideAdsCTR setting turns off the increase on tablets too,
            // even though tablets compare against higherSideAdsCTR.
            if(highSideAdsCtr > 0){
                // Tablets are compared against the higher threshold
                if( isTablet ? (ctrRating * 100.0 > higherSideAdsCtr && requestedGap ==ctrSmallGap) : (ctrRating * 100.0 > highSideAdsCtr && requestedGap ==ctrSmallGap)) {
                    reportedBannerGap = ctrLargeGap;
                    return reportedBannerGap;
                }
            }

            // A rating of 0 never shrinks the gap.
            if(lowSideAdsCtr > 0 && ctrRating > 0){
                if(ctrRating *100.0 < lowSideAdsCtr && requestedGap == ctrLargeGap ) {
                    reportedBannerGap = ctrSmallGap;
                }
            }
            return reportedBannerGap;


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
                    "CustomAppThemedActivityBase.java", "FragmentFullScreenActivityBase.java", "FragmentAllScreenActivityBase.java"));
            for (int i = 0; i < trace.length; i++) {
                StackTraceElement traceElement = trace[i];
                if (traceElement == null) continue;
                String findClass = traceElement.getFileName();
                if (findClass == null) continue;
                // A file name counts when it contains both "Activity" and "java" and is not on the
                // list above; the first such frame wins.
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppUtils.logInfo(getScreenName(), "onCreate");

        // The value allowWhenPreScoped returns decides whether immersive mode is applied here and
        // in onResume.
        this.initialized = AppUtils.allowWhenPreScoped(this.initialized);

        AppUtils.setFullscreen(this);

        if(!this.initialized)
        AppUtils.setImmersiveMode(this);

        if(FragmentAllScreenActivityBase.this instanceof PuzzlePlayBase){
            WidthClass currentWidthClass = WidthClass.fromName(SettingManager.getInstance(this).getString("currentScreenWidthType", WidthClass.UNKNOWN.toString()));
            // Example: a WIDE class starts at 15. A configured gap of 20 raises it to 20 through
            // Math.max, while a configured 5 leaves 15, so the setting can only raise the default.
            int requestedBannerGap = 10;
            if (currentWidthClass == WidthClass.WIDEST || currentWidthClass == WidthClass.WIDER || currentWidthClass == WidthClass.WIDE) {
                requestedBannerGap = 15;
            }

            int configBannerGap = SettingManager.getInstance(this).getInt("puzzlePLayBannerInventoryGap", requestedBannerGap);
            requestedBannerGap = Math.max(requestedBannerGap, configBannerGap);


                // Is CTR high  ? Then select higher gap
                requestedBannerGap = chooseBannerGap(this, requestedBannerGap, 15, 10);
            // A gap matching none of 15, 10 or 5, such as 20, gets AppThemeTablet on
            // legacy-eligible builds and no theme change otherwise.
            if(BuildNumberGate.isLegacyEligible(this)){
                if(requestedBannerGap == 15) {
                    setTheme(R.style.AppThemeTabletBannerGapXLarge);
                } else if(requestedBannerGap == 10) {
                    setTheme(R.style.AppThemeTabletBannerGapLarge);
                } else if(requestedBannerGap == 5){
                    setTheme(R.style.AppThemeTabletBannerGap);
                } else {
                    setTheme(R.style.AppThemeTablet);
                }
            } else {
                if(requestedBannerGap == 15) {
                    setTheme(R.style.AppThemeBannerGapXLarge);
                } else if(requestedBannerGap == 10) {
                    setTheme(R.style.AppThemeBannerGapLarge);
                } else if(requestedBannerGap == 5) {
                    setTheme(R.style.AppThemeBannerGap);
                }
            }
            } else if(BuildNumberGate.isLegacyEligible(this)){
            setTheme(R.style.AppThemeTablet);
            }
        // The redirect comes before super.onCreate, which still runs because Android requires it
        // even for an activity that is finishing.
        if(!PuzzleListDatabase.isInitialized()){
            navigateToSplashScreen();
        }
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
            // Rewarded video listeners held by AdManager are cleared whenever any screen built on
            // this base is destroyed.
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
        if(!this.initialized)
        AppUtils.setImmersiveMode(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        AppUtils.logInfo(getScreenName(), "onSaveInstanceState");
    }

    @Override
    protected void onStop() {
        super.onStop();
        AppUtils.logInfo(getScreenName(), "onStop");
    }

    private void navigateToSplashScreen() {
        try {
            AppUtils.logInfo("FragmentAllScreenActivityBase", "navigateToSplashScreen");
            // Cleared before the intro screen is started, so subclasses stop their setup even if
            // startActivity below throws.
            contentAllowed = false;
            final Intent introIntent = new Intent(FragmentAllScreenActivityBase.this, IntroLoadingActivity.class);
            introIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(introIntent);
            // FLAG_ACTIVITY_CLEAR_TOP together with finishAffinity removes this activity and the
            // ones below it that share its affinity.
            ActivityCompat.finishAffinity(FragmentAllScreenActivityBase.this);
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }
}
