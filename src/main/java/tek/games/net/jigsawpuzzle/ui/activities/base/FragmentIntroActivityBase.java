/*
 * Base for intro screens that can run before SettingManager has loaded. The saved language, the
 * settings flush on pause and destroy, and the BuildNumberGate theme check are used only once
 * SettingManager is initialized. Until then the tablet theme follows AppUtils.isTabletDevice and
 * the context is used as given. Full-screen mode is always set, and while allowWhenPreScoped
 * leaves initialized false, immersive mode is applied in onCreate and again on each onResume.
 */
package tek.games.net.jigsawpuzzle.ui.activities.base;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import app.config.AppUtils;
import app.config.BuildNumberGate;
import app.config.LocaleHelper;
import app.config.SettingManager;

import tek.games.net.jigsawpuzzle.R;

public class FragmentIntroActivityBase  extends FragmentActivity {

    private boolean initialized = false;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Falls back to the unwrapped context when settings are not loaded, since the language
        // choice would need them.
        if(SettingManager.isInitialized()){
            super.attachBaseContext(LocaleHelper.attachLanguage(newBase));
        } else {
            super.attachBaseContext(newBase);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(!this.initialized)
            AppUtils.setImmersiveMode(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(SettingManager.isInitialized()) {
            SettingManager.getInstance(this).scheduleFlush();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(SettingManager.isInitialized()) {
            SettingManager.getInstance(this).scheduleFlush();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.initialized = AppUtils.allowWhenPreScoped(this.initialized);

        AppUtils.setFullscreen(this);

        if(!this.initialized)
            AppUtils.setImmersiveMode(this);

        if(SettingManager.isInitialized()) {
            if(BuildNumberGate.isLegacyEligible(this)){
                setTheme(R.style.AppThemeTablet);
            }
        } else {
            if(AppUtils.isTabletDevice(this)){
                setTheme(R.style.AppThemeTablet);
            }
        }

        // Called after setTheme, so the chosen theme applies to this screen's window.
        super.onCreate(savedInstanceState);
    }
}
