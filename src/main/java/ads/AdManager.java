/*
 * Keeps one ad controller that decides which formats (banner, native, interstitial, rewarded
 * video) are on, starts the Google Mobile Ads SDK, and loads and shows each format. initialize
 * creates the instance and calls loadAds, which reads stored settings, session count, consent and
 * device class and, if any format stays on, starts initMobileAds on a new thread. Its completion
 * callback passes consent to the mediation SDKs, sets sdkReady and starts the first rewarded load.
 * Every can* check needs sdkReady, so nothing loads before that callback. Rewarded video runs from
 * loadRewardedVideo through the load callbacks to showRewardedVideo, and a reward earned with no
 * callback is kept for a later PendingRewardListener.
 */
package ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.facebook.ads.AdSettings;
import com.facebook.LoggingBehavior;
import com.facebook.FacebookSdk;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mbridge.msdk.MBridgeSDK;
import com.mbridge.msdk.out.MBridgeSDKFactory;
import com.unity3d.ads.metadata.MetaData;
import com.unity3d.mediation.LevelPlay;
import com.vungle.ads.VunglePrivacySettings;

import app.config.AppUtils;
import app.config.SettingManager;

import app.catalog.PuzzleListDatabase;

import tek.games.net.jigsawpuzzle.R;

import java.util.Arrays;
import java.util.Date;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import tek.games.net.jigsawpuzzle.ui.components.AdPosition;
import tek.games.net.jigsawpuzzle.ui.components.ResultCallback;

/**
 * Ad Manager
 */
public class AdManager {
    /**
     * Null until initialize is called with a non-null activity, and null again after reset.
     */
    private static AdManager instance = null;
    /**
     * Both this field and context hold the activity given to initialize. reset sets both to null,
     * after which methods that use context receive null.
     */
    private Activity activity;
    private Context context;
    /**
     * Set true only in the MobileAds initialization callback, and only for a non-null status.
     * canShowBanner, canShowNative, canShowInterstitial and canShowRewarded all require it.
     */
    private boolean sdkReady = false;
    /**
     * The format switches are computed once by loadAds from settings and then only narrowed by
     * CTR, session count, consent and device class. reset clears all of them.
     */
    private boolean rewardedVideoEnabled = false;
    private boolean bannerEnabled = false;
    private boolean interstitialEnabled = false;
    /**
     * True only between onRewardedVideoLoaded and the next close, show failure or load failure.
     * canShowRewarded requires it as well as a non-null rewardedAd.
     */
    private boolean rewardedVideoReady = false;
    /**
     * After loadAds, at most one of bannerEnabled and nativeEnabled is true: an enabled banner
     * turns native off, and only the CTR branch turns native back on while turning banner off.
     */
    private boolean nativeEnabled = false;
    /**
     * Written only in loadAds on the consent-allowed path. It selects the test branch of
     * buildAdRequest and is passed to every simple banner holder.
     */
    private boolean testMode = false;
    /**
     * True from onAdShowedFullScreenContent until dismissal. A failed show does not change it.
     */
    private boolean interstitialShowing = false;
    /**
     * These are the live ad objects that onPause, onResume, destroy and onDestroy reach. Each is
     * replaced or nulled when a new one of the same kind is loaded.
     */
    private AdView bannerView = null;
    private RewardedAd rewardedAd = null;
    private InterstitialAd interstitialAd = null;
    private NativeBannerAd nativeAdHolder = null;
    private BannerAdHolder simpleBannerHolder = null;
    /**
     * Replaced by each loadRewardedVideo call that is not turned away as busy, so only the latest
     * caller hears the load result.
     */
    private AdLoadListener rewardedLoadListener = null;
    /**
     * Set for one showing by showRewardedVideo and cleared after close or show failure. While it
     * is null, an earned reward becomes a pending reward.
     */
    private RewardCallback rewardCallback = null;
    private PendingRewardListener pendingRewardListener = null;


    /**
     * Private, so initialize is the only way to create an instance.
     */
    private AdManager(Activity activity) {
        this.activity = activity;
        this.context = activity;
    }

    /**
     * Gets an Instance of the ad Manager
     *
     * @return AdManager
     */
    public static AdManager getInstance() {
        // Returns null before initialize succeeds and after reset, so callers must check the
        // result.
        return instance;
    }

    /**
     * Initializes the Ad Manager
     *
     * @param activity Activity
     * @return {@link AdManager}
     */
    public static AdManager initialize(Activity activity) {
        // A later call while an instance exists ignores the new activity and returns the old
        // instance. The ad-free flag is passed as forceOff, and a test device or emulator enables
        // test mode.
        if (instance == null && activity != null) {
            instance = new AdManager(activity);
            instance.loadAds(PuzzleListDatabase.getInstance(activity).isAdFree(),
                    AppUtils.isTestDevice() || AppUtils.isEmulator());
        }

        return instance;
    }

    /**
     * This fixed threshold is compared in loadAds against the stored "appUsageCounter" value.
     */
    public static int getMinSessionsForAds() {
        return 2;
    }

    /**
     * Is the Ad Manager initialized and ready for ad delivery requests
     *
     * @return true if initialized, otherwise false
     */
    public static boolean isInitialized() {
        // Checks only that the instance exists. sdkReady may still be false while MobileAds
        // initialization runs, so the can* methods can return false even when this returns true.
        return instance != null;
    }

    /**
     * Builds the request used by every banner, native, interstitial and rewarded load, so the
     * consent state at load time decides its extras. Test mode returns a plain request after
     * registering test devices. Otherwise the consent manager decides whether extras are attached.
     */
    private AdRequest buildAdRequest() {
        if (testMode) {
            // Fixed list of device IDs handed to the request configuration. It is rebuilt on each
            // call in test mode.
            final List<String> testDeviceIds = Arrays.asList("85209DD1B4AF5C8E7E236BB46EBCE633",
                    "6ACF3D92AC75DCBE0934D9B47D7EFC3E",
                    "C9D3A32C815CE7E6093AFE855FE701E6",
                    "EBAC325E407C86E58B69EB1C4011A232",
                    "D9712DCD60274C3289F31695635D618B",
                    "C9D3A32C815CE7E6093AFE855FE701E6");
            RequestConfiguration configuration =
                    new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
            // The request configuration is process-wide, so every later request in this process
            // also carries these test device IDs.
            MobileAds.setRequestConfiguration(configuration);
            FacebookSdk.setIsDebugEnabled(true);
            FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
            // The Audience Network test devices are cleared before they are added, so repeated
            // calls in test mode do not pile up entries.
            AdSettings.setDebugBuild(true);
            AdSettings.setTestMode(true);
            AdSettings.clearTestDevices();
            AdSettings.addTestDevices(Arrays.asList("c2dc1b34-eda9-4cbf-8f7c-3bd85c4188d5",
                    "ec7dbc4c-c883-4271-8cae-2cc02852a82d",
                    "cca71588-40a0-454b-b732-8092256361e9",
                    "2576e744-a9e7-43a6-b2ae-eceb7fc01b2f",
                    "9eaf00b6-ba84-4bc5-8359-b0e6d26766a0",
                    "HASHED ID"));
            // Test requests carry no consent extras at all.
            return new AdRequest.Builder().build();
        }

        final Bundle args = new Bundle();
        // With a consent form, in the US region and with the region not required, the flag comes
        // from isAdsRestricted(). With a form in any other case it stays true. With no form it
        // comes from isAdsRestricted().
        boolean allow_personalised = true;
        if (PersonalizedAdsConsentManager.getOrCreate(context).hasConsentForm(context)) {
            if (AppUtils.isUsRegion(context) && !PersonalizedAdsConsentManager.getOrCreate(context).isRegionRequired(context)) {
                allow_personalised = PersonalizedAdsConsentManager.getOrCreate(context).isAdsRestricted();
            }
        } else {
            allow_personalised = PersonalizedAdsConsentManager.getOrCreate(context).isAdsRestricted();
        }
        // When the flag is true, a plain request is sent with no network extras.
        if (allow_personalised) {
            return new AdRequest.Builder().build();
        } else {
            // The US region puts int "rdp"=1 in the extras and other regions put string "npa"="1".
            // A null context, as after reset, falls back to "npa".
            if (context != null) {
                if (AppUtils.isUsRegion(context)) {
                    args.putInt("rdp", 1);
                } else {
                    args.putString("npa", "1");
                }
            } else {
                args.putString("npa", "1");
            }
        }

        // The bundle is registered for the AdMob adapter only, so the mediation networks get
        // consent through applyConsent and applyGdprConsent instead.
        return new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, args).build();
    }

    /**
     * Loads the ads configurations
     */
    private void loadAds(boolean forceOff, boolean testMode) {
        // Any exception here leaves sdkReady false, so no can* check passes for this instance,
        // although the enabled flags may already be partly set.
        try {
            int sessionCount = SettingManager.getInstance(context).getInt("appUsageCounter", 0);

            // Stored defaults are rewarded on, banner on, interstitial off and native on. Each is
            // read through SettingManager under its own key.
            this.rewardedVideoEnabled = SettingManager.getInstance(context).getBoolean("showRewardVideoAds", true);
            this.bannerEnabled = SettingManager.getInstance(context).getBoolean("showBannerAds", true);
            this.interstitialEnabled = SettingManager.getInstance(context).getBoolean("showInterstitialAds", false);
            this.nativeEnabled = SettingManager.getInstance(context).getBoolean("showNativeAds", true);

            if (this.bannerEnabled) {
                this.nativeEnabled = false;
            }
            // The CTR cap runs only when the puzzle database exists and banner is still on. The
            // rating times 100 is compared against "maxBannerAdsCTR" (default 1500). A rating of
            // 16.0 gives 1600, which is over 1500, so banner goes off, native comes on and a
            // MAX_BANNER_ADS_CTR event logs the rating. A cap of 0 or less turns the check off.
            if (PuzzleListDatabase.isInitialized() && this.bannerEnabled) {
                final int maxCTR = SettingManager.getInstance(context).getInt("maxBannerAdsCTR", 1500);
                if (maxCTR > 0) {
                    final double CTR = PuzzleListDatabase.peekInstance().getRating();
                    if (CTR * 100 > maxCTR) {
                        this.bannerEnabled = false;
                        this.nativeEnabled = true;
                        Bundle blag = new Bundle();
                        blag.putDouble("CTR", CTR);
                        AppUtils.logAnalyticsEvent(context, "MAX_BANNER_ADS_CTR", blag);
                    }
                }
            }

            // When personalized ads are not allowed, the else branch turns every format off and
            // initMobileAds never runs.
            if (PersonalizedAdsConsentManager.getOrCreate(context).isPersonalizedAllowed(context)) {
                // Early sessions turn off every format, rewarded included. A remote login
                // (forceOff) turns off the same formats but keeps rewarded video enabled.
                // getMinSessionsForAds() is the session threshold used here, so with 2 the first two
                // sessions show no ads.
                if (sessionCount < AdManager.getMinSessionsForAds() || forceOff) {
                    this.bannerEnabled = false;
                    this.nativeEnabled = false;
                    this.interstitialEnabled = false;
                    if (!forceOff) {
                        this.rewardedVideoEnabled = false;
                    }
                }
                // This cut applies only if banner, native or rewarded is still on, so interstitial
                // on its own does not trigger it. Both settings default to true, which turns all
                // four formats off on low-end devices.
                if (AppUtils.isLowEndDevice(activity)) {
                    if (this.bannerEnabled || this.nativeEnabled || this.rewardedVideoEnabled) {
                        if (SettingManager.getInstance(context).getBoolean("disableSideAdsOnHighANRGroup", true)) {
                            this.bannerEnabled = false;
                            this.nativeEnabled = false;
                        }
                        if (SettingManager.getInstance(context).getBoolean("disableNoneSideAdsOnHighANRGroup", true)) {
                            this.interstitialEnabled = false;
                            this.rewardedVideoEnabled = false;
                        }
                    }
                }

                // testMode is only assigned here. Without consent it keeps its previous value of
                // false.
                this.testMode = testMode;

                // The SDK starts only when some format is on. If none is, sdkReady stays false for
                // the life of this instance.
                if (this.rewardedVideoEnabled || this.bannerEnabled || this.interstitialEnabled || this.nativeEnabled) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            initMobileAds();
                        }
                    }).start();
                }

            } else {
                // Without consent, every format is switched off together and sdkReady is forced
                // false.
                this.sdkReady = false;
                this.bannerEnabled = false;
                this.nativeEnabled = false;
                this.rewardedVideoEnabled = false;
                this.interstitialEnabled = false;
            }
        } catch (Exception demon) {
            this.sdkReady = false;
            AppUtils.logException(demon);
        }
    }

    /**
     * Runs on the thread started by loadAds. The Mintegral (MBridge) consent is set before the
     * Mobile Ads SDK starts so that its adapter sees it when it initializes.
     */
    private void initMobileAds() {
        try {
            setMobridgeConsent(activity);
            MobileAds.initialize(activity, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                    // A null status leaves sdkReady false, which keeps every format blocked.
                    if (initializationStatus != null) {
                        // With no consent form, consent goes through applyConsent. With a form in
                        // the US region, applyConsent runs only if the region is not required.
                        // With a form outside the US, applyGdprConsent runs only if the region is
                        // required. With a form, outside the US and the region not required,
                        // nothing is applied.
                        if (!PersonalizedAdsConsentManager.getOrCreate(context).hasConsentForm(activity)) {
                            applyConsent(context,
                                    PersonalizedAdsConsentManager.getOrCreate(context).isAdsRestricted());
                        } else if (AppUtils.isUsRegion(context)) {
                            if (!PersonalizedAdsConsentManager.getOrCreate(context).isRegionRequired(context)) {
                                applyConsent(context,
                                        PersonalizedAdsConsentManager.getOrCreate(context).isAdsRestricted());
                            }
                        } else if (PersonalizedAdsConsentManager.getOrCreate(context).isRegionRequired(context)) {
                            applyGdprConsent(context);
                        }
                        // sdkReady is set only after consent has been pushed, so the first ad
                        // requests go out with consent in place.
                        sdkReady = true;
                        // destroyRewarded also starts a rewarded load with no listener.
                        // destroyInterstitial only drops any held ad, so interstitials wait for an
                        // explicit loadInterstitial.
                        if (rewardedVideoEnabled) {
                            destroyRewarded(activity);
                        }
                        if (interstitialEnabled) {
                            destroyInterstitial(activity);
                        }
                    }
                }
            });

        } catch (Exception biorhythm) {
            this.sdkReady = false;
            AppUtils.logException(biorhythm);
        }
    }

    /**
     * On each paid event this logs a "paid_ad_impression" event and adds the micros to a stored
     * running total. For example, 2500 micros gives value 0.0025 and adds 2500 to
     * "currentPaidEventValue".
     */
    private void attachBannerPaidListener(final Context context, final AdView bannerAd, final String adUnitId) {
        try {
            bannerAd.setOnPaidEventListener(new OnPaidEventListener() {
                @Override
                public void onPaidEvent(AdValue adValue) {
                    Bundle bundle = new Bundle();
                    bundle.putLong("valuemicros", adValue.getValueMicros());
                    bundle.putString("adType", "BannerAd");
                    bundle.putString("currency", adValue.getCurrencyCode());
                    bundle.putInt("precision", adValue.getPrecisionType());
                    bundle.putString("adunitid", adUnitId);
                    bundle.putString("network", bannerAd.getResponseInfo().getMediationAdapterClassName());
                    final long value = adValue.getValueMicros();
                    // A value of 0 or less is logged as 0.0, but the raw micros are still added to
                    // the total below.
                    if (value > 0) {
                        bundle.putDouble("value", (double) value / 1000000d);
                    } else {
                        bundle.putDouble("value", 0);
                    }
                    AppUtils.logAnalyticsEvent(context, "paid_ad_impression", bundle);
                    AppUtils.logInfo("AdManager", "paid_ad_impression: " + bundle.toString());
                    // This read-modify-write keeps the total in micros. It is stored as a string
                    // through putSetting and read back as a long.
                    final long currentValue = SettingManager.getInstance(context).getLong("currentPaidEventValue", 0);
                    SettingManager.getInstance(context).putSetting("currentPaidEventValue", String.valueOf(currentValue + adValue.getValueMicros()));
                }
            });
        } catch (Exception homosapiens) {
            AppUtils.logException(homosapiens);
        }
    }

    /**
     * Same reporting as the banner listener, with adType "InterstitialAd". It is attached from the
     * load callback before the ad is stored, so the first impression is counted.
     */
    private void attachInterstitialPaidListener(final Context context, final InterstitialAd interstitialAd, final String adUnitId) {
        try {
            interstitialAd.setOnPaidEventListener(new OnPaidEventListener() {
                @Override
                public void onPaidEvent(AdValue adValue) {
                    Bundle bundle = new Bundle();
                    bundle.putLong("valuemicros", adValue.getValueMicros());
                    bundle.putString("adType", "InterstitialAd");
                    bundle.putString("currency", adValue.getCurrencyCode());
                    bundle.putInt("precision", adValue.getPrecisionType());
                    bundle.putString("adunitid", adUnitId);
                    bundle.putString("network", interstitialAd.getResponseInfo().getMediationAdapterClassName());
                    final long value = adValue.getValueMicros();
                    if (value > 0) {
                        bundle.putDouble("value", (double) value / 1000000d);
                    } else {
                        bundle.putDouble("value", 0);
                    }
                    AppUtils.logAnalyticsEvent(context, "paid_ad_impression", bundle);
                    AppUtils.logInfo("AdManager", "paid_ad_impression: " + bundle.toString());
                    final long currentValue = SettingManager.getInstance(context).getLong("currentPaidEventValue", 0);
                    SettingManager.getInstance(context).putSetting("currentPaidEventValue", String.valueOf(currentValue + adValue.getValueMicros()));

                }
            });
        } catch (Exception homosapiens) {
            AppUtils.logException(homosapiens);
        }
    }

    /**
     * Same reporting as the banner listener, with adType "RewardedAd". It is attached before the
     * ad becomes visible to canShowRewarded.
     */
    private void attachRewardedPaidListener(final Context context, final RewardedAd rewardedAd, final String adUnitId) {
        try {
            rewardedAd.setOnPaidEventListener(new OnPaidEventListener() {
                @Override
                public void onPaidEvent(AdValue adValue) {
                    Bundle bundle = new Bundle();
                    bundle.putLong("valuemicros", adValue.getValueMicros());
                    bundle.putString("adType", "RewardedAd");
                    bundle.putString("currency", adValue.getCurrencyCode());
                    bundle.putInt("precision", adValue.getPrecisionType());
                    bundle.putString("adunitid", adUnitId);
                    bundle.putString("network", rewardedAd.getResponseInfo().getMediationAdapterClassName());
                    final long value = adValue.getValueMicros();
                    if (value > 0) {
                        bundle.putDouble("value", (double) value / 1000000d);
                    } else {
                        bundle.putDouble("value", 0);
                    }
                    AppUtils.logAnalyticsEvent(context, "paid_ad_impression", bundle);
                    AppUtils.logInfo("AdManager", "paid_ad_impression: " + bundle.toString());
                    final long currentValue = SettingManager.getInstance(context).getLong("currentPaidEventValue", 0);
                    SettingManager.getInstance(context).putSetting("currentPaidEventValue", String.valueOf(currentValue + adValue.getValueMicros()));
                }
            });
        } catch (Exception homosapiens) {
            AppUtils.logException(homosapiens);
        }
    }

    /**
     * Does nothing unless canShowBanner is true at call time. In that case bannerView stays as it
     * was and the passed view is still added to its container by loadBannerAd, but no ad is
     * requested.
     */
    private void loadBanner(final AdView adView) {
        if (canShowBanner()) {
            try {
                this.bannerView = adView;
                // Focus is blocked inside the ad view so that the banner does not take focus from
                // the surrounding layout.
                bannerView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

                bannerView.setAdListener(new AdListener() {

                    @Override
                    public void onAdClosed() {
                        AppUtils.logInfo("AdManager", "onAdClosed");
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        AppUtils.logInfo("AdManager", "onBannerFailedToLoad " + String.valueOf((loadAdError != null ? loadAdError.getCode() : -1)));
                    }

                    @Override
                    public void onAdImpression() {
                        AppUtils.logInfo("AdManager", "onAdImpression");
                    }

                    @Override
                    public void onAdLoaded() {
                        AppUtils.logInfo("AdManager", "onBannerLoaded");
                        // The paid listener is set again on every successful load and replaces the
                        // one before it.
                        attachBannerPaidListener(adView.getContext(), adView, adView.getAdUnitId());
                        PuzzleListDatabase.getInstance(context).onBannerImpression();
                    }

                    @Override
                    public void onAdOpened() {
                        AppUtils.logInfo("AdManager", "onAdOpened");
                        Bundle bundle = new Bundle();
                        bundle.putString("type", "Banner");
                        AppUtils.logAnalyticsEvent(context, "AdUnitClicked", bundle);
                        AppUtils.logAnalyticsEvent(context, "BannerAdOpened", bundle);
                        // elapsedRealtime counts from boot, so this stored timestamp can only be
                        // compared with other elapsedRealtime values from the same boot.
                        SettingManager.getInstance(context).putSetting("lastAdInteractionTime", String.valueOf(SystemClock.elapsedRealtime()));
                        PuzzleListDatabase.getInstance(context).onBannerOpened();
                    }
                });

                bannerView.loadAd(this.buildAdRequest());
            } catch (Exception snake) {
                AppUtils.logException(snake);
            }
        }
    }

    /**
     * The parameters shift keys. action is the event name, actionValue goes under the "action" key
     * and extra goes under "actionValue". On test devices or with a null context, nothing is
     * logged.
     */
    private void logAdAction(String action, String actionValue, String extra) {
        if (!AppUtils.isTestDevice()) {
            if (context != null) {
                Bundle bundle = new Bundle();
                bundle.putString("action", actionValue);
                bundle.putString("actionValue", extra);
                AppUtils.logAnalyticsEvent(context, action, bundle);
            }
        }
    }

    /**
     * Outside the US region this sets the Mintegral (MBridge) consent status to 1 before SDK
     * startup. In the US it leaves it alone, and applyConsent may change it later. Failures are
     * logged and do not stop initialization.
     */
    private void setMobridgeConsent(Context context) {
        try {
            // MobVista
                MBridgeSDK sdk = MBridgeSDKFactory.getMBridgeSDK();
                if (!AppUtils.isUsRegion(context)) {
                    sdk.setConsentStatus(context, 1);
                }
        } catch (Exception sheep) {
            try {
                AppUtils.logException(sheep);
            } catch (Exception sleep) {
                AppUtils.logException(sleep);
            }
        }
    }

    /**
     * Runs only when a consent form exists and ConsentManager is initialized. Mode "ALL_ADS"
     * grants everything. Otherwise two additional-consent lookups feed Unity metadata and
     * LevelPlay, and two purpose lookups feed Firebase unless the mode is "NOT_IN_GDPR".
     */
    private void applyGdprConsent(Context context) {
        try {
            if (PersonalizedAdsConsentManager.getOrCreate(context).hasConsentForm(context)) {
                if (ConsentManager.isInitialized()) {
                    final String consentMode = ConsentManager.getInstance().getAdsConsentStatus(context);
                    boolean purpose_consent_4 = true;
                    boolean ad_storage = true;
                    boolean levelplay = true;
                    boolean g4ybeguy = true;
                    if (!consentMode.equalsIgnoreCase("ALL_ADS")) {
                        g4ybeguy = ConsentManager.getInstance().hasAdditionalConsent(context, "3234");
                        levelplay = ConsentManager.getInstance().hasAdditionalConsent(context, "2878");
                    }
                    // The mediation calls have their own try, so a failure there still lets the
                    // Firebase consent below be set.
                    try {
                        MetaData mediationMeta = new MetaData(context);
                        mediationMeta.set("gdpr.consent", g4ybeguy);
                        mediationMeta.commit();
                        LevelPlay.setConsent(levelplay);
                    } catch (Exception e) {
                        AppUtils.logException(e);
                    }
                    // For "ALL_ADS" and "NOT_IN_GDPR" both Firebase flags stay true. In other
                    // modes purpose 4 drives analytics storage, and purpose 5 drives the other
                    // three types.
                    if (!consentMode.equalsIgnoreCase("ALL_ADS") && !consentMode.equalsIgnoreCase("NOT_IN_GDPR")) {
                        purpose_consent_4 = ConsentManager.getInstance().hasPurposeConsent(context, 4);
                        ad_storage = ConsentManager.getInstance().hasPurposeConsent(context, 5);
                    }
                    // Pass the consent signals on to Firebase Analytics
                    Map<FirebaseAnalytics.ConsentType, FirebaseAnalytics.ConsentStatus> consentSettings =
                            new EnumMap<>(FirebaseAnalytics.ConsentType.class);
                    // For example, with purpose 4 granted and purpose 5 denied, ANALYTICS_STORAGE
                    // is GRANTED while AD_STORAGE, AD_USER_DATA and AD_PERSONALIZATION are all
                    // DENIED.
                    consentSettings.put(
                            FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE,
                            purpose_consent_4 ? FirebaseAnalytics.ConsentStatus.GRANTED : FirebaseAnalytics.ConsentStatus.DENIED);

                    consentSettings.put(
                            FirebaseAnalytics.ConsentType.AD_STORAGE,
                            ad_storage ? FirebaseAnalytics.ConsentStatus.GRANTED : FirebaseAnalytics.ConsentStatus.DENIED);

                    consentSettings.put(
                            FirebaseAnalytics.ConsentType.AD_USER_DATA,
                            ad_storage ? FirebaseAnalytics.ConsentStatus.GRANTED : FirebaseAnalytics.ConsentStatus.DENIED);

                    consentSettings.put(
                            FirebaseAnalytics.ConsentType.AD_PERSONALIZATION,
                            ad_storage ? FirebaseAnalytics.ConsentStatus.GRANTED : FirebaseAnalytics.ConsentStatus.DENIED);
                    FirebaseAnalytics.getInstance(context).setConsent(consentSettings);
                }
            }
        } catch (Exception ignored) {
            AppUtils.logException(ignored);
        }
    }

    /**
     * Sends one consent flag to each mediation SDK in its own try, so a failure in one SDK does
     * not skip the rest. The region picks the signal: the US gets privacy and do-not-sell style
     * calls, and other regions get GDPR consent calls.
     */
    private void applyConsent(Context context, boolean enabled) {
        try {
            try {
                FacebookSdk.W(enabled);
            } catch (Exception e) {
                AppUtils.logException(e);
            }
            try {
                MetaData metaData = new MetaData(context);
                // In the US, Unity gets "privacy.consent" and LevelPlay gets "do_not_sell" as the
                // string form of the opposite flag. For example, enabled=true sends "false".
                // Vungle gets the flag as its CCPA status.
                if (AppUtils.isUsRegion(context)) {
                    metaData.set("privacy.consent", enabled);
                    LevelPlay.setMetaData("do_not_sell", String.valueOf(!enabled));

                    VunglePrivacySettings.setCCPAStatus(enabled);
                } else {
                    metaData.set("gdpr.consent", enabled);

                    LevelPlay.setConsent(enabled);
                }
                // The Unity metadata takes effect only once commit runs, after either region
                // branch has set its key.
                metaData.commit();
            } catch (Exception biorhythm) {
                AppUtils.logException(biorhythm);
            }

                try {
                    MBridgeSDK sdk = MBridgeSDKFactory.getMBridgeSDK();
                    // Mintegral (MBridge) in the US gets do-not-track set to the opposite of
                    // enabled. Elsewhere it gets consent status 1 or 0.
                    if (AppUtils.isUsRegion(context)) {
                        sdk.setDoNotTrackStatus(!enabled);
                    } else {
                        sdk.setConsentStatus(context, enabled ? 1 : 0);
                    }
                } catch (Exception dad) {
                    AppUtils.logException(dad);
                }

            try {
                // Only the US region writes "IABUSPrivacy_String" to the default shared
                // preferences, choosing one of two fixed strings by the flag. Other regions leave
                // that key as it was.
                if (AppUtils.isUsRegion(context)) {
                    final String usPrivacyValue;
                    if (enabled) {
                        usPrivacyValue = "1YNN";
                    } else {
                        usPrivacyValue = "1YYN";
                    }
                    PreferenceManager.getDefaultSharedPreferences(context)
                            .edit()
                            .putString("IABUSPrivacy_String", usPrivacyValue)
                            .apply();
                }
            } catch (Exception astaghfirolah) {
                AppUtils.logException(astaghfirolah);
            }
        } catch (Exception ignored) {
            AppUtils.logException(ignored);
        }
    }

    /**
     * Acts only when the SDK is ready, interstitials are on and an ad is held. The content
     * callback is detached before the reference is dropped.
     */
    private void destroyInterstitial(Activity activity) {
        try {
            if (activity != null && sdkReady && interstitialEnabled && interstitialAd != null) {
                interstitialAd.setFullScreenContentCallback(null);
                this.interstitialAd = null;
            }
        } catch (Exception whoyouare) {
            AppUtils.logException(whoyouare);
        }
    }

    /**
     * Drops any held rewarded ad and its three listeners, then starts a new load with no listener
     * even when no ad was held. If a load is already in progress, that call only logs that it is
     * busy.
     */
    private void destroyRewarded(Activity activity) {
        try {
            if (activity != null && sdkReady && rewardedVideoEnabled) {
                if (rewardedAd != null) {
                    rewardedAd.setFullScreenContentCallback(null);
                    this.rewardedAd = null;
                    this.rewardedLoadListener = null;
                    this.rewardCallback = null;
                    this.pendingRewardListener = null;
                }
                loadRewardedVideo(activity, null);
            }
        } catch (Exception ufthafmi) {
            AppUtils.logException(ufthafmi);
        }
    }

    /**
     * Destroy all ads on this page
     */
    public void destroy() {
        try {
            if (this.nativeAdHolder != null) {
                this.nativeAdHolder.stop();
                this.nativeAdHolder = null;
            }
            if (this.simpleBannerHolder != null) {
                this.simpleBannerHolder.destroy();
                this.simpleBannerHolder = null;
            }
            if (this.bannerView != null) {
                this.bannerView.destroy();
                this.bannerView = null;
            }
        } catch (Exception depchah) {
            AppUtils.logException(depchah);
        }
    }

    /**
     * Resets the ad manager
     */
    public void reset(boolean reInitializeConsent) {
        this.sdkReady = false;
        this.rewardedVideoEnabled = false;
        this.bannerEnabled = false;
        this.interstitialEnabled = false;
        this.rewardedVideoReady = false;
        this.nativeEnabled = false;
        if (reInitializeConsent) {
            if (PersonalizedAdsConsentManager.isCreated())
                PersonalizedAdsConsentManager.getInstance().reset();
        }
        if (this.rewardedAd != null) {
            this.rewardedAd.setFullScreenContentCallback(null);
            this.rewardedAd = null;
        }
        if (this.interstitialAd != null) {
            this.interstitialAd.setFullScreenContentCallback(null);
            this.interstitialAd = null;
        }

        this.rewardedLoading = false;
        this.rewardedLoadListener = null;
        this.rewardCallback = null;
        this.pendingRewardListener = null;
        this.activity = null;
        this.context = null;
        instance = null;
    }

    /**
     * Checks if banner ads are enables
     *
     * @return boolean
     */
    public boolean isBannerEnabled() {
        return this.bannerEnabled;
    }

    /**
     * Checks if banner ads can be shown
     *
     * @return boolean
     */
    public boolean canShowBanner() {
        // Low memory is checked at each call, so the same instance can switch between true and
        // false without any other state changing.
        return sdkReady && bannerEnabled && !AppUtils.isLowMemory();
    }

    /**
     * Gets if a full screen ad is showing or not
     * @return boolean
     */
    public boolean isInterstitialShowing() {
        return interstitialShowing;
    }

    /**
     * Checks if an interstitial ad is loaded and ready to show
     *
     * @return boolean
     */
    public boolean canShowInterstitial() {
        // A non-null interstitialAd means loaded and not yet shown, because the show, dismiss and
        // failure callbacks all null it.
        return sdkReady && interstitialEnabled && interstitialAd != null && !AppUtils.isLowMemory();
    }

    /**
     * Checks if interstitial ads are enables
     *
     * @return boolean
     */
    public boolean isInterstitialEnabled() {
        return this.interstitialEnabled;
    }

    /**
     * Gets if a gdpr reconsent is needed or not
     *
     * @return boolean
     */
    public boolean shouldShowReconsent(Context context) {
        // Returns true only if the SDK is ready, the user is not ad-free, consent needs an update
        // and both consent-required checks pass. There must also be more than 5 sessions, the
        // dialog must be allowed, there must be fewer than 3 hints, and a stored timestamp must be
        // over three days old or the device a test device. Any exception returns false.
        try {
            if (this.sdkReady) {
                if (PuzzleListDatabase.isInitialized() && !PuzzleListDatabase.peekInstance().isAdFree()) {
                    if (PersonalizedAdsConsentManager.isCreated() && PersonalizedAdsConsentManager.getInstance().needsConsentUpdate(context)) {
                        boolean ret = PersonalizedAdsConsentManager.getInstance().isConsentRequired(context) &&
                                PersonalizedAdsConsentManager.getInstance().isPrivacyOptionsRequired(context);
                        if (ret) {
                            int sessionCount = SettingManager.getInstance(context).getInt("appUsageCounter", 0);
                            final boolean allowReconsentingDialog = SettingManager.getInstance(context).getBoolean("allowReconsentingDialog", true);
                            final int reconsentingDialogHintCount = SettingManager.getInstance(context).getInt("reconsentingDialogHintCount", 0);
                            long delayOfAnotherConsentAttempt = SettingManager.getInstance(context).getLong("lastReconsentingDialogTime", 0); //1000 * 60 * 60 * 24 * 3 = 259200000 (3 days)
                            // The first eligible call with no stored time saves the current time
                            // and returns false, which starts the three-day wait.
                            if (sessionCount > 5 && allowReconsentingDialog && (reconsentingDialogHintCount < 3)) {
                                if (delayOfAnotherConsentAttempt > 0) {
                                    final Date now = new Date();
                                    // For example, with the stored time T and now T plus 4 days
                                    // (345600000 ms), the difference is over 259200000, so the
                                    // dialog is due.
                                    if ((now.getTime() - delayOfAnotherConsentAttempt) > 259200000) {
                                        AppUtils.logDebug("AdManager", "ItIsTimeForAnotherConsentAttempt");
                                        return true;
                                    }
                                    if (AppUtils.isTestDevice()) {
                                        AppUtils.logInfo("AdManager", "ItIsTimeForAnotherConsentAttempt isItMe");
                                        return true;
                                    }
                                } else {
                                    SettingManager.getInstance(context).putSetting("lastReconsentingDialogTime", String.valueOf((new Date()).getTime()));
                                }
                            } else if (sessionCount > 5 && allowReconsentingDialog && (reconsentingDialogHintCount >= 3)) {
                                SettingManager.getInstance(context).putSetting("forceVideosOnAllDailyPuzzles", "true");
                                SettingManager.getInstance(context).putSetting("forceVideosOnOlderDailyPuzzles", "true");
                                SettingManager.getInstance(context).putSetting("allowReconsentingDialog", "false");
                            }
                        }
                    }
                }
            }
        } catch (Exception atheist) {
            atheist.printStackTrace();
        }
        return false;
    }

    /**
     * Checks if native ads are enables
     *
     * @return boolean
     */
    public boolean isNativeEnabled() {
        return this.nativeEnabled;
    }

    /**
     * Checks if native ads can be shown
     *
     * @return boolean
     */
    public boolean canShowNative() {
        return sdkReady && nativeEnabled && !AppUtils.isLowMemory();
    }

    /**
     * Checks if rewarded video ads are enables
     *
     * @return boolean
     */
    public boolean isRewardedEnabled() {
        return this.rewardedVideoEnabled;
    }

    /**
     * Checks if a rewarded video ad is loaded and ready to show
     *
     * @return boolean
     */
    public boolean canShowRewarded() {
        // rewardedVideoReady is required as well as a held ad, so an ad stored after the ready
        // flag was cleared, as after reset, does not count.
        return sdkReady && rewardedVideoEnabled && rewardedAd != null && !AppUtils.isLowMemory() && rewardedVideoReady;
    }

    /**
     * Loads an interstitial ad
     *
     * @param context Context
     */
    public void loadInterstitial(final Context context, final ResultCallback resultCallback) {
        try {
            if (this.sdkReady && this.interstitialEnabled && !AppUtils.isLowMemory()) {
                if (!this.canShowInterstitial()) {
                    final long startTime = (new Date()).getTime();
                    InterstitialAd.load(context,
                            SettingManager.getInstance(context).getString("adMobInterstitialAdUnitId", "YOUR_INTERSTITIAL_AD_UNIT_ID"),
                            this.buildAdRequest(),
                            new InterstitialAdLoadCallback() {

                                @Override
                                public void onAdLoaded(final InterstitialAd ad) {
                                    super.onAdLoaded(ad);
                                    AppUtils.logInfo("AdManager", "onInterstitialLoaded delay: " + ((new Date()).getTime() - startTime));
                                    attachInterstitialPaidListener(context, ad, ad.getAdUnitId());
                                    interstitialAd = ad;
                                }

                                @Override
                                public void onAdFailedToLoad(LoadAdError e) {
                                    super.onAdFailedToLoad(e);
                                    if (e != null && e.getMessage() != null) {
                                        AppUtils.logInfo("AdManager", "onInterstitialFailedToLoad " + e.getMessage() + " delay: " + ((new Date()).getTime() - startTime));
                                    } else {
                                        AppUtils.logInfo("AdManager", "onInterstitialFailedToLoad NA delay: " + ((new Date()).getTime() - startTime));
                                    }
                                    // A failed load leaves the field null, so the next
                                    // loadInterstitial call requests again.
                                    interstitialAd = null;
                                }
                            });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Load a Native ad
     *
     * @param activity Activity
     * @param nativeAdContainer ViewGroup
     * @param position AdPosition
     */
    public void loadNativeAd(final Activity activity, final ViewGroup nativeAdContainer, AdPosition position, final String nativeAdMobId) {

        try {
            if (this.canShowNative()) {
                final int[] dimensions = AppUtils.getScreenDimensions(activity, true);
                // If the theme attribute is missing, these getDimension defaults (0, 320, 50) are
                // used as raw pixel values.
                int sidePadding = (int) activity.getTheme().obtainStyledAttributes(R.styleable.puzzle_play).getDimension(R.styleable.puzzle_play_ppSidePadding, 0);
                int maxHeight = dimensions[1] - 2 * sidePadding;

                final int minWidth = (int) activity.getTheme().obtainStyledAttributes(R.styleable.puzzle_play).getDimension(R.styleable.puzzle_play_ppAdMinWidth, 320);
                int newHeight = computeAdaptiveHeight(activity, maxHeight, minWidth);

                final int baseHeight = (int) activity.getTheme().obtainStyledAttributes(R.styleable.puzzle_play).getDimension(R.styleable.puzzle_play_ppAdBaseHeight, 50);

                int finalHeight = Math.max((maxHeight > newHeight ? newHeight : maxHeight), minWidth);

                // The height is written only when the container is a RelativeLayout. Other
                // containers keep their own layout and still receive finalHeight through start.
                if (nativeAdContainer instanceof RelativeLayout) {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) nativeAdContainer.getLayoutParams();
                    params.height = finalHeight;
                    nativeAdContainer.requestLayout();
                }
                // The previous holder is stopped first, so only one native holder is live and
                // pause, resume and destroy reach it.
                if (this.nativeAdHolder != null) {
                    this.nativeAdHolder.stop();
                    this.nativeAdHolder = null;
                }

                String myNativeAdMobId = nativeAdMobId;
                // On low-end devices the caller's ad unit is replaced by the stored simple native
                // unit.
                if (AppUtils.isLowEndDevice(activity)) {
                    myNativeAdMobId = SettingManager.getInstance(activity).getString("adMobSimpleNativeAdUnitId", "YOUR_SIMPLE_NATIVE_AD_UNIT_ID");
                }

                // The request is built now, so it carries the consent state at this moment.
                this.nativeAdHolder = new NativeBannerAd(activity, position, this.buildAdRequest());
                this.nativeAdHolder.start(nativeAdContainer, myNativeAdMobId, finalHeight, new AdListener() {

                    @Override
                    public void onAdClosed() {
                        AppUtils.logInfo("AdManager", "onAdClosed");
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        AppUtils.logInfo("AdManager", "onNativeFailedToLoad " + String.valueOf((loadAdError != null ? loadAdError.getCode() : -1)));
                    }

                    @Override
                    public void onAdImpression() {
                        AppUtils.logInfo("AdManager", "onAdImpression");
                    }

                    @Override
                    public void onAdLoaded() {
                        AppUtils.logInfo("AdManager", "onNativeLoaded");
                        PuzzleListDatabase.getInstance(context).onNativeImpression();
                    }

                    @Override
                    public void onAdOpened() {
                        Bundle bundle = new Bundle();
                        bundle.putString("type", "Native");
                        AppUtils.logAnalyticsEvent(context, "AdUnitOpened", bundle);
                        AppUtils.logAnalyticsEvent(context, "NativeAdOpened", bundle);
                        PuzzleListDatabase.getInstance(context).onNativeOpened();
                        SettingManager.getInstance(context).putSetting("lastAdInteractionTime", String.valueOf(SystemClock.elapsedRealtime()));
                    }
                });

            }
        } catch (Exception atheists) {
            AppUtils.logException(atheists);
        }
    }

    /**
     * Load a Native ad and adjust its size according to the container
     *
     * @param activity Activity
     * @param nativeAdContainer ViewGroup
     * @param leftSide boolean
     */
    public void loadNativeAdSide(final Activity activity, final ViewGroup nativeAdContainer, final boolean leftSide, final String nativeAdMobId) {
        // leftSide picks LEFT, otherwise RIGHT. BOTTOM cannot be requested through this method.
        loadNativeAd(activity, nativeAdContainer, (leftSide ? AdPosition.LEFT : AdPosition.RIGHT), nativeAdMobId);
    }

    /**
     * Guards against two rewarded loads at once. It is set when a load starts and cleared on every
     * outcome: loaded, load failed, early exit, closed and failed to show.
     */
    boolean rewardedLoading = false;

    /**
     * Load a Rewarded video ad
     *
     * @param context          Context - the activity context
     * @param adLoadedListener AdLoadListener - To listen and be notified when the ad is loaded
     */
    public void loadRewardedVideo(final Activity context, final AdLoadListener adLoadedListener) {
        if (!rewardedLoading) {
            this.rewardedLoadListener = adLoadedListener;
            rewardedLoading = true;
            if (!canShowRewarded()) {
                if (sdkReady && rewardedVideoEnabled && context != null && !AppUtils.isLowMemory()) {
                    final String adMobVideoAdUnitId = SettingManager.getInstance(context).getString("adMobVideoAdUnitId", "YOUR_VIDEO_AD_UNIT_ID");
                    AppUtils.logDebug("AdManager", "loadRewardedVideoAd");
                    String myAdMobVideoAdUnitId = adMobVideoAdUnitId;
                    // Low-end devices use the stored simple video unit in place of the main one.
                    if (AppUtils.isLowEndDevice(context)) {
                        myAdMobVideoAdUnitId = SettingManager.getInstance(context).getString("adMobSimpleVideoAdUnitId", "YOUR_SIMPLE_VIDEO_AD_UNIT_ID");
                    }
                    final long startTime = (new Date()).getTime();
                    RewardedAd.load(context, myAdMobVideoAdUnitId, this.buildAdRequest(), new RewardedAdLoadCallback() {
                        @Override
                        public void onAdLoaded(final RewardedAd rewardedAd) {
                            AppUtils.logInfo("AdManager", "rewarded Loaded delay: " + ((new Date()).getTime() - startTime));
                            // The paid listener is attached and the ad stored before
                            // onRewardedVideoLoaded sets the ready flag, so canShowRewarded never
                            // sees the ready flag without the ad.
                            attachRewardedPaidListener(context, rewardedAd, rewardedAd.getAdUnitId());
                            AdManager.this.rewardedAd = rewardedAd;
                            onRewardedVideoLoaded();
                        }

                        @Override
                        public void onAdFailedToLoad(LoadAdError e) {
                            AppUtils.logInfo("AdManager", "rewarded FailedToLoad delay: " + ((new Date()).getTime() - startTime));
                            AdManager.this.rewardedAd = null;
                            onRewardedVideoFailedToLoad((e != null ? e.getCode() : -1), (e != null ? e.getMessage() : "NA"));
                        }
                    });

                } else {
                    this.rewardedLoading = false;
                    if (this.rewardedLoadListener != null) {
                        this.rewardedLoadListener.onLoadFailed();
                    }
                }
            } else {
                this.rewardedLoading = false;
                if (this.rewardedLoadListener != null) {
                    this.rewardedLoadListener.onAdLoaded();
                }
            }

        } else {
            AppUtils.logInfo("AdManager", "Already busy loading the video ad!");
        }
    }

    /*
     * Call this function from the Activity's onDestroy method
     */
    public void onDestroy() {
        try {
            this.destroyBanner();
            if (this.simpleBannerHolder != null) {
                this.simpleBannerHolder.destroy();
                this.simpleBannerHolder = null;
            }
        } catch (Exception blacksmith) {
            AppUtils.logException(blacksmith);
        }
    }

    /**
     * Holds the state last set by onPause or onResume.
     */
    private boolean paused = false;

    /*
     * Call this function from the Activity's onPause method
     */
    public void onPause() {
        try {
            this.paused = true;
            if (this.bannerView != null) {
                this.bannerView.pause();
            }
            if (this.simpleBannerHolder != null) {
                this.simpleBannerHolder.pause();
            }
            if (this.nativeAdHolder != null) {
                this.nativeAdHolder.pause();
            }
        } catch (Exception snowman) {
            AppUtils.logException(snowman);
        }
    }

    /*
     * Call this function from the Activity's onResume method
     */
    public void onResume() {
        try {
            this.paused = false;
            if (this.bannerView != null) {
                this.bannerView.resume();
            }
            if (this.simpleBannerHolder != null) {
                this.simpleBannerHolder.resume();
            }
            if (this.nativeAdHolder != null) {
                this.nativeAdHolder.resume();
            }
        } catch (Exception cutecat) {
            AppUtils.logException(cutecat);
        }
    }

    /**
     * Called when a reward is earned during a showing. It logs, records the interaction time,
     * counts the video and then delivers the reward. With a rewardCallback the reward goes
     * straight to it and any pending reward and listener are cleared. Without one, the values are
     * saved as a pending reward and passed at once to a pending listener if one is registered.
     */
    public void onRewarded(RewardItem reward, String adId, Intent data, int rewardCoins, int rewardPuzzles, int position) {
        AppUtils.logDebug("AdManager", "onRewarded! currency: " + reward.getType() + "  amount: " + reward.getAmount() + " coins: " + rewardCoins);
        Bundle bundle = new Bundle();
        bundle.putString("type", "RewardedVideo");
        AppUtils.logAnalyticsEvent(context, "AdUnitClicked", bundle);
        AppUtils.logAnalyticsEvent(context, "RewardedAdOpened", bundle);
        SettingManager.getInstance(context).putSetting("lastAdInteractionTime", String.valueOf(SystemClock.elapsedRealtime()));
        PuzzleListDatabase.getInstance(context).onVideoShown();
        if (this.rewardCallback != null) {
            AppUtils.logInfo("AdManager", "onWatched callback");
            this.rewardCallback.onRewardEarned(adId, data, rewardCoins, rewardPuzzles, position);
            this.pendingReward = null;
            this.pendingRewardListener = null;
        } else {
            logAdAction("game_error", "NoVideoCallBack", "pending_reward " + adId);
            final Exception noVideoAdCallBack = new Exception("onRewarded -> pending_reward " + adId);
            AppUtils.logError("AdManager", "onRewarded -> NoVideoAdCallBack", noVideoAdCallBack);
            // The element order (String, Intent, then three boxed Integers) must match the casts
            // in setPendingRewardListener.
            this.pendingReward = new Object[]{adId, data, rewardCoins, rewardPuzzles, position};
            if (this.pendingRewardListener != null) {
                AppUtils.logInfo("AdManager", "PendingRewardCallback found");
                // Registering the same listener again makes setPendingRewardListener deliver the
                // reward just saved.
                this.setPendingRewardListener(this.pendingRewardListener);
            } else {
                AppUtils.logInfo("AdManager", "PendingRewardCallback NOT found");
            }
        }
    }

    /**
     * Clears the ready and loading flags so the next loadRewardedVideo is not turned away. It does
     * not start a new load. watched is the rewardEarned value passed in from the dismissal
     * callback.
     */
    public void onRewardedVideoClosed(String adId, Intent data, int rewardCoins, int rewardPuzzles, int position, boolean watched) {
        AppUtils.logDebug("AdManager", "onRewardedVideoAdClosed");
        this.rewardedVideoReady = false;
        this.rewardedLoading = false;

        if (this.rewardCallback != null) {
            this.rewardCallback.onRewardVideoClosed(adId, data, rewardCoins, rewardPuzzles, position, watched);
        }
        this.rewardCallback = null;

    }

    /**
     * The load listener is kept after a failure, so it also hears any later result until another
     * load replaces it.
     */
    public void onRewardedVideoFailedToLoad(int errorCode, String errorMsg) {
        AppUtils.logDebug("AdManager", "onRewardedVideoAdFailedToLoad " + String.valueOf(errorCode) + " " + errorMsg);
        this.rewardedVideoReady = false;
        this.rewardedLoading = false;
        if (this.rewardedLoadListener != null) {
            this.rewardedLoadListener.onLoadFailed();
        }
    }

    /**
     * The callback gets an exception with the message "VideoAdFailedToShow" and is then cleared.
     */
    public void onRewardedVideoFailedToShow(int errorCode, String errorMsg, String adId, Intent data, int rewardCoins, int rewardPuzzles, int position) {
        AppUtils.logDebug("AdManager", "onRewardedVideoAdFailedToShow " + String.valueOf(errorCode) + " " + errorMsg);
        this.rewardedVideoReady = false;
        this.rewardedLoading = false;
        if (this.rewardCallback != null) {
            this.rewardCallback.onRewardVideoFailed(adId, data, rewardCoins, rewardPuzzles, position, new Exception("VideoAdFailedToShow"));
        }
        this.rewardCallback = null;
    }

    /**
     * The database counts onAdShown at load time, not at display, after the load listener has been
     * told.
     */
    public void onRewardedVideoLoaded() {
        AppUtils.logDebug("AdManager", "onRewardedVideoAdLoaded");
        this.rewardedVideoReady = true;
        this.rewardedLoading = false;
        if (this.rewardedLoadListener != null) {
            this.rewardedLoadListener.onAdLoaded();
        }
        PuzzleListDatabase.getInstance(context).onAdShown();
    }

    /**
     * The opening is reported to the load listener, not to rewardCallback.
     */
    public void onRewardedVideoOpened() {
        AppUtils.logDebug("AdManager", "onRewardedVideoAdOpened");
        if (this.rewardedLoadListener != null) {
            this.rewardedLoadListener.onAdOpened();
        }
    }

    /**
     * reset(false) keeps the consent manager state. initialize then builds a new instance, so
     * references to the old object keep an instance whose context and activity are null.
     */
    public void reinitialize(Activity activity) {
        this.reset(false);
        initialize(activity);
    }

    /**
     * Either null or the five reward values [adId, data, rewardCoins, rewardPuzzles, position]
     * saved by onRewarded.
     */
    private Object[] pendingReward = null;

    /**
     * Any stored array whose length is not 5 is discarded here as well as reported absent.
     */
    private boolean hasPendingReward() {
        if (this.pendingReward != null && this.pendingReward.length == 5) {
            AppUtils.logDebug("AdManager", "hasUnClaimedVideoAdRewards YES");
            return true;
        }
        AppUtils.logDebug("AdManager", "hasUnClaimedVideoAdRewards NO");
        this.pendingReward = null;
        return false;
    }

    /**
     * Returns a copy and leaves the field set. The caller clears it once delivery succeeds.
     */
    private Object[] takePendingReward() {
        if (hasPendingReward()) {
            Object[] ret = new Object[]{pendingReward[0], pendingReward[1], pendingReward[2], pendingReward[3], pendingReward[4]};
            AppUtils.logDebug("AdManager", "collectUnClaimedVideoAdRewards");
            return ret;
        }
        return null;
    }

    /**
     * Stores the listener and, if a reward is pending, delivers it at once and clears it. With a
     * null listener or a null adId, the reward stays pending for a later call. For example, a
     * reward earned with no callback is handed to the next screen that registers here.
     */
    public void setPendingRewardListener(PendingRewardListener listener) {
        AppUtils.logDebug("AdManager", "setPendingVideoAdRewardListener");
        this.pendingRewardListener = listener;
        if (hasPendingReward()) {
            final Object[] pending = takePendingReward();
            if (pending != null && pending.length == 5) {
                final String adId = (String) pending[0];
                final Intent data = (Intent) pending[1];
                // These casts unbox the Integers stored by onRewarded, so the element order there
                // must stay the same.
                final int rewardCoins = (Integer) pending[2];
                final int rewardPuzzles = (Integer) pending[3];
                final int position = (Integer) pending[4];
                if (adId != null && this.pendingRewardListener != null) {
                    logAdAction("pending_reward", adId, "rewardCoins " + rewardCoins);
                    this.pendingRewardListener.onPendingReward(adId, data, rewardCoins, rewardPuzzles, position);
                    this.pendingReward = null;
                }
            }
        }
    }

    /*
     * Loads a Banner Ad
     */
    public void loadBannerAd(Activity activity, final ViewGroup adContainer, AdPosition position, String adUnitId) {

        adContainer.removeAllViews();
        destroyBanner();

        final AdView adView = new AdView(activity);

        boolean adaptiveBanner = SettingManager.getInstance(activity).getBoolean("allowAdaptiveBanners", false);
        if (AppUtils.isLowEndDevice(activity)) {
            adUnitId = SettingManager.getInstance(activity).getString("adMobSimpleBannerAdUnitId", "YOUR_SIMPLE_BANNER_AD_UNIT_ID");
            adaptiveBanner = false;
        }
        // Uses the same finalHeight rule as loadNativeAd. The container then gets finalHeight as
        // its width and baseHeight as its height, and the AdSize is built from both values passed
        // through toPercentOfDp.
        if (adaptiveBanner) {
            final int[] dimensions = AppUtils.getScreenDimensions(activity, true);
            int sidePadding = (int) activity.getTheme().obtainStyledAttributes(R.styleable.puzzle_play).getDimension(R.styleable.puzzle_play_ppSidePadding, 0);
            int maxHeight = dimensions[1] - 2 * sidePadding;

            final int minWidth = (int) activity.getTheme().obtainStyledAttributes(R.styleable.puzzle_play).getDimension(R.styleable.puzzle_play_ppAdMinWidth, 320);
            int newHeight = computeAdaptiveHeight(activity, maxHeight, minWidth);

            final int baseHeight = (int) activity.getTheme().obtainStyledAttributes(R.styleable.puzzle_play).getDimension(R.styleable.puzzle_play_ppAdBaseHeight, 50);

            int finalHeight = Math.max((maxHeight > newHeight ? newHeight : maxHeight), minWidth);

            int _50dpAsPxImg = baseHeight;
            int finalHeightPer = AppUtils.toPercentOfDp(activity, _50dpAsPxImg);
            int finalWidthPer = AppUtils.toPercentOfDp(activity, finalHeight);
            AdSize adSizePer = new AdSize(finalWidthPer, finalHeightPer);

            if (adContainer instanceof RelativeLayout) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) adContainer.getLayoutParams();
                params.width = finalHeight;
                params.height = _50dpAsPxImg;
                if (position != AdPosition.BOTTOM) {
                    // Side banners are shifted by half the difference, negative for LEFT. For
                    // example, finalHeight 800 and baseHeight 50 give -375 or +375. Java integer
                    // division truncates toward zero, so 751 also gives 375. BOTTOM is not
                    // shifted.
                    adContainer.setTranslationX((position == AdPosition.LEFT ? -1 : 1) * (finalHeight - _50dpAsPxImg) / 2);
                }
                adContainer.requestLayout();
            }
            adView.setAdSize(adSizePer);
        } else {
            adView.setAdSize(AdSize.BANNER);
        }
        adView.setAdUnitId(adUnitId);
        // loadBanner may skip the request when canShowBanner is false, but the view is still added
        // to the container below.
        this.loadBanner(adView);
        adContainer.addView(adView);
    }

    /*
     * Calls {@link AdManager#loadBannerAd(Activity, ViewGroup, AdPosition, String)}
     */
    public void loadBannerAdSide(final Activity context, final ViewGroup adContainer, final boolean leftSide, String adUnitId) {
        loadBannerAd(context, adContainer, (leftSide ? AdPosition.LEFT : AdPosition.RIGHT), adUnitId);
    }

    /*
     * Loads a "simple & fast loading" Banner Ad used on the initial "Welcome" popup window
     */
    public void loadSimpleBanner(Activity activity, ViewGroup adContainer) {
        try {
            if (this.simpleBannerHolder != null) {
                this.simpleBannerHolder.destroy();
                this.simpleBannerHolder = null;
            }
            this.simpleBannerHolder = new BannerAdHolder(activity, testMode);
            this.simpleBannerHolder.load(adContainer, new AdListener() {

                @Override
                public void onAdClosed() {
                    AppUtils.logInfo("AdManager", "onAdClosed");
                }

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    AppUtils.logInfo("AdManager", "onBannerFailedToLoad " + String.valueOf((loadAdError != null ? loadAdError.getCode() : -1)));
                }

                @Override
                public void onAdLoaded() {
                    AppUtils.logInfo("AdManager", "onBannerLoaded");
                    PuzzleListDatabase.getInstance(context).onBannerImpression();
                }

                @Override
                public void onAdOpened() {
                    Bundle bundle = new Bundle();
                    bundle.putString("type", "Banner");
                    AppUtils.logAnalyticsEvent(context, "AdUnitClicked", bundle);
                    AppUtils.logAnalyticsEvent(context, "BannerAdOpened", bundle);
                    SettingManager.getInstance(context).putSetting("lastAdInteractionTime", String.valueOf(SystemClock.elapsedRealtime()));
                    PuzzleListDatabase.getInstance(context).onBannerOpened();
                }
            });
        } catch (Exception bhutan) {
            AppUtils.logException(bhutan);
        }
    }

    /*
     * Shows an Interstitial Ad for the user
     */
    public void showInterstitial(final Activity activity, final ResultCallback callback) {
        try {
            if (this.canShowInterstitial()) {
                interstitialAd.setFullScreenContentCallback(null);
                // This callback replaces any earlier one, so only this call's ResultCallback is
                // reported.
                interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback(){
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // Called when fullscreen content is dismissed.
                        super.onAdDismissedFullScreenContent();
                        interstitialShowing = false;
                        interstitialAd = null;
                        AppUtils.logInfo("AdManager", "onAdClosed Interstitial");
                        if (callback != null) {
                            callback.onResult(true);
                        }
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError e) {
                        // Called when fullscreen content failed to show.
                        super.onAdFailedToShowFullScreenContent(e);
                        if (e != null && e.getMessage() != null) {
                            AppUtils.logInfo("AdManager", "onAdFailedToShowFullScreenContent " + e.getMessage());
                        } else {
                            AppUtils.logInfo("AdManager", "onAdFailedToShowFullScreenContent NA");
                        }
                        interstitialAd = null;
                        if (callback != null) {
                            callback.onResult(true);
                        }
                    }

                    @Override
                    public void onAdImpression() {
                        // Called when an impression is recorded for an ad.
                        AppUtils.logInfo("AdManager", "onAdImpression Interstitial");
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        // Called when fullscreen content is shown.
                        super.onAdShowedFullScreenContent();
                        interstitialShowing = true;
                        // The ad is dropped as soon as it shows, so canShowInterstitial stays
                        // false until loadInterstitial stores a new one. Nothing here reloads it.
                        interstitialAd = null;
                        Bundle bundle = new Bundle();
                        bundle.putString("type", "Interstitial");
                        AppUtils.logAnalyticsEvent(context, "AdUnitOpened", bundle);
                        AppUtils.logAnalyticsEvent(context, "InterstitialAdOpened", bundle);
                        SettingManager.getInstance(context).putSetting("lastAdInteractionTime", String.valueOf(SystemClock.elapsedRealtime()));
                        PuzzleListDatabase.getInstance(context).onInterstitialShown();
                    }
                });
                interstitialAd.show(activity);
            } else {
                if (callback != null) {
                    callback.onResult(false);
                }
            }
        } catch (Exception homosapiens) {
            homosapiens.printStackTrace();
        }
    }

    /**
     * Set when the user earns the reward and read at dismissal as the watched flag. It is reset at
     * the start of each showing and after close.
     */
    private boolean rewardEarned = false;

    /*
     * Shows a Rewarded Video Ad for the user
     */
    public void showRewardedVideo(Activity activity, String adId, Intent data, int rewardCoins, int rewardPuzzles, int position, RewardCallback rewardCallback) {
        AppUtils.logInfo("AdManager", "showRewardedVideoAd");
        if (this.canShowRewarded() && (activity != null)) {
            try {
                this.rewardCallback = rewardCallback;
                // With the pending listener cleared, a reward earned while rewardCallback is null
                // is only saved until someone calls setPendingRewardListener.
                this.pendingRewardListener = null;
                this.rewardEarned = false;
                rewardedAd.setFullScreenContentCallback(null);
                rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // Called when fullscreen content is dismissed.
                        super.onAdDismissedFullScreenContent();

                        onRewardedVideoClosed(adId, data, rewardCoins, rewardPuzzles, position, rewardEarned);
                        rewardEarned = false;
                        AdManager.this.rewardCallback = null;
                        // The shown ad is dropped after dismissal and no reload starts here, so
                        // canShowRewarded stays false until loadRewardedVideo runs again.
                        rewardedAd = null;
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError e) {
                        // Called when fullscreen content failed to show.
                        super.onAdFailedToShowFullScreenContent(e);
                        onRewardedVideoFailedToShow((e != null ? e.getCode() : -1), (e != null ? e.getMessage() : "NA"),
                                adId, data, rewardCoins, rewardPuzzles, position);
                        AdManager.this.rewardCallback = null;
                        rewardedAd = null;

                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        // Called when fullscreen content is shown.
                        super.onAdShowedFullScreenContent();
                        onRewardedVideoOpened();
                    }
                });
                rewardedAd.show(activity, new OnUserEarnedRewardListener() {
                    @Override
                    public void onUserEarnedReward(RewardItem rewardItem) {
                        rewardEarned = true;
                        onRewarded(rewardItem, adId, data, rewardCoins, rewardPuzzles, position);
                    }
                });

            } catch (Exception babe) {
                AppUtils.logException(babe);
                if (rewardCallback != null) {
                    rewardCallback.onRewardVideoFailed(adId, data, rewardCoins, rewardPuzzles, position, new Exception("INTERNAL_ERROR"));
                }
            }
        } else {
            if (rewardCallback != null) {
                rewardCallback.onRewardVideoFailed(adId, data, rewardCoins, rewardPuzzles, position, new Exception("NOT_READY"));
            }
        }
    }

    private void destroyBanner() {
        try {
            if (this.bannerView != null) {
                this.bannerView.destroy();
                this.bannerView = null;
            }
        } catch (Exception cutecat) {
            AppUtils.logException(cutecat);
        }
    }

    /**
     * The third parameter starts as the caller's minWidth. The rating times 100 is compared with
     * two thresholds from settings after dpToPx, and every result is capped by CTRExec. Above
     * CTRMax the result is min(cap, newHeight). Above CTR it is the same on phones and min(cap,
     * (maxHeight+newHeight)/2) on tablets. Otherwise, or with no database, it is min(cap,
     * maxHeight).
     */
    private int computeAdaptiveHeight(Activity activity, int maxHeight, int newHeight) {

        boolean isTablet = context != null && AppUtils.isTabletDevice(context);
        // Tablets use the higher defaults, 450 and 500 instead of 400 and 450, before conversion.
        // A stored value of 0 or less turns off the matching rating branch.
        final int CTR = AppUtils.dpToPx(activity, SettingManager.getInstance(context).getInt("highSideAdsCTR", isTablet ? 450 : 400));
        final int CTRMax = AppUtils.dpToPx(activity, SettingManager.getInstance(context).getInt("higherSideAdsCTR", isTablet ? 500 : 450));
        final int CTRExec = AppUtils.dpToPx(activity, 620);

        /**
         * checks ctr and adjusts the height accordingly
         */
        if (PuzzleListDatabase.isInitialized() && CTR > 0) {
            final double CTRValue = PuzzleListDatabase.peekInstance().getRating();
            if (CTRMax > 0 && CTRValue * 100 > CTRMax) {
                newHeight = Math.min(CTRExec, newHeight);
            } else if (CTRValue * 100 > CTR) {
                // For example, on a tablet with maxHeight 1500, newHeight 640 and a cap of 1240,
                // the middle branch gives min(1240, 1070), which is 1070.
                newHeight = (isTablet ? Math.min(CTRExec, (maxHeight + newHeight) / 2) : Math.min(CTRExec, newHeight));
            } else {
                newHeight = Math.min(CTRExec, maxHeight);
            }
        } else {
            newHeight = Math.min(CTRExec, maxHeight);
        }
        return newHeight;
    }

    /**
     * Clears only the three listeners. Loading state and any held ad remain, and a reward earned
     * after this becomes a pending reward.
     */
    public void clearRewardedVideoStateListeners() {
        AppUtils.logDebug("AdManager", "clearRewardedVideoStateListeners");
        this.rewardedLoadListener = null;
        this.rewardCallback = null;
        this.pendingRewardListener = null;
    }

    /**
     * Listener for rewarded video ad load events
     */
    public interface AdLoadListener {
        void onAdLoaded();

        void onAdOpened();

        void onLoadFailed();
    }

    /**
     * Callbacks for a shown rewarded video ad
     */
    public interface RewardCallback {
        /**
         * watched is true only if the reward was earned during this showing.
         */
        void onRewardVideoClosed(String productId, Intent data, int rewardCoins, int rewardPuzzles, int position, boolean watched);

        /**
         * The exception message is "NOT_READY", "INTERNAL_ERROR" or "VideoAdFailedToShow",
         * depending on where the showing failed.
         */
        void onRewardVideoFailed(String productId, Intent data, int rewardCoins, int rewardPuzzles, int position, Exception ex);

        /**
         * Fires from the earned-reward listener, before the dismissal callback calls
         * onRewardVideoClosed.
         */
        void onRewardEarned(String productId, Intent data, int rewardCoins, int rewardPuzzles, int position);
    }

    /**
     * Receives a reward that was earned while no RewardCallback was set, once the listener is
     * registered through setPendingRewardListener.
     */
    public interface PendingRewardListener {

        void onPendingReward(String productId, Intent data, int rewardCoins, int rewardPuzzles, int position);
    }

}
