/*
 * Creates, shows and tears down a single AdMob banner view. load first destroys any earlier view,
 * then builds a standard-size banner whose unit id comes from the setting
 * adMobSimpleBannerAdUnitId, puts it in the container as its only child and requests an ad. pause,
 * resume and destroy forward to that view, and they do nothing before load or after destroy.
 */
package ads;

import android.app.Activity;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import app.config.AppUtils;
import app.config.SettingManager;

/**
 * Holds the "simple & fast loading" banner of the welcome popup: one fixed-size AdView on the
 * simple banner unit, added to the given container.
 */
public class BannerAdHolder {

    private final static String TAG = "BannerAdHolder";

    private Activity activity;
    private boolean testMode;
    private AdView adView;

    public BannerAdHolder(Activity activity, boolean testMode) {
        this.activity = activity;
        this.testMode = testMode;
    }

    public void load(ViewGroup container, AdListener listener) {
        try {
            // Destroying first keeps at most one AdView alive; the removeAllViews call below also
            // clears anything else in the container.
            destroy();
            adView = new AdView(activity);
            adView.setAdSize(AdSize.BANNER);
            adView.setAdUnitId(SettingManager.getInstance(activity).getString("adMobSimpleBannerAdUnitId", "YOUR_SIMPLE_BANNER_AD_UNIT_ID"));
            adView.setAdListener(listener);
            container.removeAllViews();
            container.addView(adView);
            AppUtils.logInfo(TAG, "load testMode: " + testMode);
            adView.loadAd(new AdRequest.Builder().build());
        } catch (Exception ex) {
            AppUtils.logException(ex);
        }
    }

    public void pause() {
        if (adView != null) {
            adView.pause();
        }
    }

    public void resume() {
        if (adView != null) {
            adView.resume();
        }
    }

    public void destroy() {
        if (adView != null) {
            if (adView.getParent() instanceof ViewGroup) {
                ((ViewGroup) adView.getParent()).removeView(adView);
            }
            adView.destroy();
            adView = null;
        }
    }
}
