/*
 * Keeps one process-wide record of which kind of ads the user has agreed to. It combines an
 * integer stored in settings with the consent platform wrapped by ConsentManager. getOrCreate
 * builds the instance and loads the state once the puzzle database is ready, and most queries
 * return false or a default until that load sets the initialized flag. Consent results from the
 * platform form or the app's own dialog pass through handleConsentResult and applyAdsState, which
 * persist a changed state, report it to analytics and reinitialize AdManager. reset clears
 * everything, the singleton included.
 */
package ads;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import app.catalog.PuzzleListDatabase;
import app.config.AppUtils;
import app.config.SettingManager;

import dialogs.OwnConsentDialog;

import tek.games.net.jigsawpuzzle.ui.components.ResultCallback;

public class PersonalizedAdsConsentManager {

    /**
     * Settings key under which the chosen ads state is stored as an integer.
     */
    private static final String AD_SETTINGS = "personalizedAdsState";
    /**
     * Settings counter that checkAdsEligibility compares against the minimum number of sessions
     * before it asks for consent.
     */
    private static final String APP_USAGE_COUNTER = "appUsageCounter";

    /**
     * Ads state values stored under AD_SETTINGS; ASK_USER is the default when nothing is stored or
     * settings are unavailable.
     */
    private static final int NON_PERSONALIZED_ADS = 0;
    private static final int PERSONALIZED_ADS = 1;
    private static final int LIMITED_ADS = 2;
    private static final int ASK_USER = 3;
    private static final int ASK_CONSENT = 4;
    /**
     * Finer states that getAdsState returns only when the computed state is ASK_CONSENT; nothing
     * here ever stores them.
     */
    private static final int IDS_STATE_CMP = 40;
    private static final int IDS_STATE_CMP_PERSONALIZED = 41;
    private static final int IDS_STATE_CMP_LIMITED_ADS = 42;
    private static final int IDS_STATE_CMP_SERVER_ERR = 43;
    private static final int IDS_STATE_CMP_UPDATE = 44;

    /**
     * Shared singleton; null until getOrCreate gets a non-null context, and null again after
     * reset.
     */
    private static PersonalizedAdsConsentManager _instance = null;
    /**
     * Set only when loadConsentState finishes with the database initialized; most public methods
     * check it first.
     */
    private boolean initialized = false;
    /**
     * Copied from the database's ad-free flag at load time; computeAdsState uses it to turn an
     * unresolved state into LIMITED_ADS when consent is required.
     */
    private boolean limitedAds = false;
    private int adsState;

    private PersonalizedAdsConsentManager() {
        adsState = ASK_USER;
    }

    public static PersonalizedAdsConsentManager getInstance() {
        return _instance;
    }

    /**
     * An initialized instance is returned as is; with a non-null context a missing or
     * uninitialized one is rebuilt and loaded. With a null context the current instance is
     * returned unchanged, which may be null or uninitialized.
     */
    public static PersonalizedAdsConsentManager getOrCreate(Context c) {
        if (_instance == null && c != null) {
            _instance = new PersonalizedAdsConsentManager();
            _instance.loadConsentState(c);
            return _instance;
        }
        // An instance that failed to initialize is replaced by a fresh one
        if (_instance != null && c != null) {
            if (_instance.initialized) return _instance;
            _instance = new PersonalizedAdsConsentManager();
            _instance.loadConsentState(c);
            return _instance;
        }
        return _instance;
    }

    public static boolean isCreated() {
        return _instance != null;
    }

    /**
     * If the database is not initialized yet, nothing changes and initialized stays false, so a
     * later getOrCreate tries again. Because initialized is still false while computeAdsState runs
     * here, isConsentRequired depends only on the restricted-region check at that point.
     */
    private void loadConsentState(Context c) {
        try {
            if (c != null) {
                if (PuzzleListDatabase.isInitialized()) {
                    ConsentManager.initialize(c);
                    limitedAds = PuzzleListDatabase.peekInstance().isAdFree();
                    adsState = computeAdsState(c);
                    initialized = true;
                }
            }
            else {
                initialized = false;
            }
        }
        catch (Exception err) {
            initialized = false;
            AppUtils.logException(err);
        }
    }

    /**
     * Drops the singleton so the next getOrCreate builds a fresh one; callers still holding this
     * object keep an uninitialized instance.
     */
    public void reset() {
        initialized = false;
        limitedAds = false;
        adsState = ASK_USER;
        if (ConsentManager.isInitialized()) {
            ConsentManager.getInstance().reset();
        }
        _instance = null;
    }

    /**
     * Only a stored ASK_USER is re-evaluated, and any other stored value is returned as is.
     * Example: stored 3 with no consent required writes 0 and returns 0, so later calls read 0
     * directly; stored 3 with consent required and the ad-free flag set returns 2 without storing
     * it. Without a context or settings the result is ASK_USER.
     */
    private int computeAdsState(Context c) {
        if (c != null && SettingManager.isInitialized()) {
            int val = SettingManager.getInstance(c).getInt(AD_SETTINGS, ASK_USER);
            if (val == ASK_USER) {
                if (isConsentRequired(c)) {
                    return limitedAds ? LIMITED_ADS : ASK_USER;
                }
                SettingManager.getInstance(c).putSetting(AD_SETTINGS, String.valueOf(NON_PERSONALIZED_ADS));
                return NON_PERSONALIZED_ADS;
            }
            return val;
        }
        return ASK_USER;
    }

    /**
     * True only for the stored states 0 and 1.
     */
    public boolean isAdsRestricted() {
        return adsState == NON_PERSONALIZED_ADS || adsState == PERSONALIZED_ADS;
    }

    /**
     * Only an ASK_CONSENT result is refined from the platform's status text, and only when a
     * consent form exists. For example "LIMITED_ADS" gives 42, and an unmatched status falls to
     * 40. If there is no form or an exception occurs, 4 is returned unchanged.
     */
    public int getAdsState(Context c) {
        int result = computeAdsState(c);
        if (result == ASK_CONSENT) {
            try {
                if (hasConsentForm(c) && ConsentManager.isInitialized()) {
                    String ads = ConsentManager.getInstance().getAdsConsentStatus(c);
                    if (ads.equalsIgnoreCase("LIMITED_ADS")) return IDS_STATE_CMP_LIMITED_ADS;
                    else if (ads.equalsIgnoreCase("")) return IDS_STATE_CMP_SERVER_ERR;
                    else if (ads.equalsIgnoreCase("")) return IDS_STATE_CMP_UPDATE;
                    else if (ads.equalsIgnoreCase("")) return IDS_STATE_CMP_PERSONALIZED;
                    else return IDS_STATE_CMP;
                }
            }
            catch (Exception err) { AppUtils.logException(err); }
        }
        return result;
    }

    /**
     * All four conditions must hold before the platform is asked whether the privacy options form
     * is ready.
     */
    public boolean isPrivacyOptionsRequired(Context context) {
        if (initialized && isConsentRequired(context) && ConsentManager.isInitialized()
                && ConsentManager.getInstance().isManagementAllowed(context)) {
            return ConsentManager.getInstance().isPrivacyOptionsFormReady(context);
        }
        return false;
    }

    /**
     * True in a restricted region; outside it, true only when the platform has recorded consent
     * and reports it obtained.
     */
    public boolean isConsentRequired(Context context) {
        boolean restricted = AppUtils.isRestrictedRegion(context);
        if (!restricted && isRegionRequired(context)) return true;
        return restricted;
    }

    /**
     * False until initialized, and false when the platform may not manage consent or has nothing
     * recorded.
     */
    public boolean isRegionRequired(Context c) {
        if (initialized && ConsentManager.getInstance().isManagementAllowed(c)) {
            if (ConsentManager.getInstance().hasRecordedConsent(c)) {
                return ConsentManager.getInstance().isConsentObtained(c);
            }
        }
        return false;
    }

    /**
     * Exceptions are printed and treated as false.
     */
    public boolean needsConsentUpdate(Context context) {
        try {
            if (initialized && ConsentManager.isInitialized()
                    && ConsentManager.getInstance().isManagementAllowed(context)) {
                return ConsentManager.getInstance().isLimitedAds(context);
            }
        } catch (Exception err) { err.printStackTrace(); }
        return false;
    }

    public boolean hasConsentForm(Context c) {
        if (initialized && ConsentManager.getInstance().isManagementAllowed(c)) {
            return ConsentManager.getInstance().hasRecordedConsent(c);
        }
        return false;
    }

    /**
     * When the platform may not manage consent, any resolved state other than ASK_USER counts as
     * allowed.
     */
    public boolean isPersonalizedAllowed(Context c) {
        if (initialized) {
            if (ConsentManager.getInstance().isManagementAllowed(c)) {
                return ConsentManager.getInstance().hasRecordedConsent(c);
            }
            else {
                return adsState != ASK_USER;
            }
        }
        return false;
    }

    /**
     * True maps to 1 and false to 2. Storage, analytics and the ads reinitialization run only when
     * the value changes, so repeating the same choice has no effect.
     */
    public void setAdsState(Activity aContext, boolean allowPersonalizedAds) {
        if (aContext != null) {
            int state = allowPersonalizedAds ? PERSONALIZED_ADS : LIMITED_ADS;
            if (adsState != state) {
                adsState = state;
                SettingManager.getInstance(aContext).putSetting(
                        AD_SETTINGS, String.valueOf(adsState));
                submitToAnalytics(aContext);
                if (AdManager.isInitialized()) {
                    AdManager.getInstance().reinitialize(aContext);
                }
            }
        }
    }

    /**
     * Status 1 in the US region opens the app's own dialog, but only while the state is unresolved
     * or when the call came from the menu. Status 1 elsewhere, and status 3, go to applyAdsState.
     */
    private void handleConsentResult(Activity aContext, boolean err, String action, String actionValue,
                                     int respCode, boolean fromMenu, boolean limitedAds) {
        try {
            if (!initialized || aContext == null) return;
            // Status codes 1 and 3 update the ads state; any other status only reports errors
            if (respCode == 1 || respCode == 3) {
                if (respCode == 1 && AppUtils.isUsRegion(aContext)) {
                    if (adsState == ASK_USER || fromMenu) {
                        showOwnConsentDialog(aContext, limitedAds);
                    }
                }
                else {
                    applyAdsState(aContext, respCode, limitedAds);
                }
            }
            else if (err) {
                String label = "";
                if (actionValue != null && actionValue.length() > 0) {
                    // Values longer than 25 characters are cut to their first 20: a 26-character
                    // value keeps 20, a 25-character value is kept whole.
                    label = actionValue.length() > 25 ? actionValue.substring(0, 20) : actionValue;
                }
                Bundle b = new Bundle();
                b.putString("action", action);
                b.putString("actionValue", label);
                AppUtils.logAnalyticsEvent(aContext, "cmp_consent_error", b);
            }
        }
        catch (Exception ex) { AppUtils.logException(ex); }
    }

    /**
     * Status 1 maps to 0, status 3 to 4, and any other status keeps the current state.
     * allowPersonalizedAds only feeds the immersive-mode check, and then the same store-on-change
     * steps as setAdsState run.
     */
    private void applyAdsState(Activity aContext, int consentStatus, boolean allowPersonalizedAds) {
        if (aContext != null) {
            int state = adsState;
            if (consentStatus == 1)
                state = NON_PERSONALIZED_ADS;
            else if (consentStatus == 3) {
                state = ASK_CONSENT;
            }
            try {
                if (!AppUtils.allowWhenPreScoped(allowPersonalizedAds)) {
                    AppUtils.setImmersiveMode(aContext);
                }
            }
            catch(Exception err) { err.printStackTrace(); }

            if (adsState != state) {
                adsState = state;
                SettingManager.getInstance(aContext).putSetting(
                        AD_SETTINGS, String.valueOf(adsState));
                submitToAnalytics(aContext);
                if (AdManager.isInitialized()) {
                    AdManager.getInstance().reinitialize(aContext);
                }
            }
        }
    }

    /**
     * Uses the platform's privacy options when it may manage consent, otherwise the app's own
     * dialog.
     */
    public void showConsentForm(Activity activity, boolean supportUsStates) {
        try {
            if (initialized && isConsentRequired(activity)) {
                if (ConsentManager.getInstance().isManagementAllowed(activity)) {
                    showPrivacyOptions(activity, supportUsStates);
                }
                else {
                    showOwnConsentDialog(activity, supportUsStates);
                }
            }
        }
        catch (Exception err) { AppUtils.logException(err); }
    }

    private void showPrivacyOptions(Activity activity, boolean supportUsStates) {
        AppUtils.logInfo("PersonalizedAdsConsentManager", "showGoogleConsentAmendmentDialog");
        if (initialized && isConsentRequired(activity) && ConsentManager.isInitialized()
                && ConsentManager.getInstance().isManagementAllowed(activity)) {
            // Read before the form opens so the amendment event can record the status before and
            // after.
            String curStatus = ConsentManager.getInstance().getAdsConsentStatus(activity);
            AppUtils.logInfo("PersonalizedAdsConsentManager", "presentPrivacyOptionsFormIfRequired");
            ConsentManager.getInstance().showPrivacyOptionsForm(activity, new ConsentManager.ConsentResultCallback() {
                @Override public void onConsentResult(int status, boolean err, String action, String actionValue) {
                    AppUtils.logInfo("PersonalizedAdsConsentManager", "consentGatheringComplete err: " + err);
                    // fromMenu is true here, so a US-region status 1 always reopens the app's own
                    // dialog.
                    handleConsentResult(activity, err, action, actionValue, status, true, supportUsStates);
                    if (!err) {
                        String newStatus = ConsentManager.getInstance().getAdsConsentStatus(activity);
                        Bundle b = new Bundle();
                        b.putString("action", curStatus + " - " + newStatus);
                        AppUtils.logAnalyticsEvent(activity, "cmp_consent_amendment", b);
                    }
                }
            });
        }
    }

    /**
     * The callback gets FALSE only when the app's own dialog is shown for an unresolved state;
     * every other path, exceptions included, gets TRUE. When uninitialized, without an activity or
     * without a callback, the method returns without calling back. With the platform the threshold
     * is one session, otherwise AdManager's minimum; forceAsk skips the count.
     */
    public void checkAdsEligibility(Activity aContext, boolean forceAsk, boolean supportUSStates,
                                    ResultCallback callback) {
        try {
            if (!initialized || aContext == null || callback == null) return;

            boolean cmp = ConsentManager.getInstance().isManagementAllowed(aContext);
            int appStartMin = cmp ? 1 : AdManager.getMinSessionsForAds();
            if (SettingManager.getInstance(aContext).getInt(APP_USAGE_COUNTER, 0) >= appStartMin
                    || forceAsk) {
                if (cmp) {
                    // With consent already recorded the caller is answered at once, and consent is
                    // gathered again without a callback.
                    if (ConsentManager.getInstance().hasRecordedConsent(aContext)) {
                        callback.onResult(Boolean.TRUE);
                        checkConsent(aContext, supportUSStates, null);
                    }
                    else {
                        checkConsent(aContext, supportUSStates, callback);
                    }
                }
                else if (adsState == ASK_USER) {
                    showOwnConsentDialog(aContext, true);
                    callback.onResult(Boolean.FALSE);
                }
                else {
                    callback.onResult(Boolean.TRUE);
                }
            }
            else {
                callback.onResult(Boolean.TRUE);
            }
        }
        catch (Exception err) {
            AppUtils.logException(err);
            if (callback != null) callback.onResult(Boolean.TRUE);
        }
    }

    /**
     * Answers TRUE on every path: after the platform gathering completes, or at once when
     * uninitialized, not managed by the platform, or failing.
     */
    private void checkConsent(Activity aContext, boolean supportUsStates, ResultCallback callback) {
        try {
            if (!initialized || aContext == null) {
                if (callback != null) callback.onResult(Boolean.TRUE);
                return;
            }
            if (ConsentManager.getInstance().isManagementAllowed(aContext)) {
                ConsentManager.getInstance().gatherConsent(aContext,
                        new ConsentManager.ConsentResultCallback()
                {
                    @Override
                    public void onConsentResult(int status, boolean err, String action, String actionValue) {
                        handleConsentResult(
                                aContext, err, action, actionValue, status, false, supportUsStates);
                        if (callback != null) callback.onResult(Boolean.TRUE);
                    }
                });
            }
            else {
                if (callback != null) callback.onResult(Boolean.TRUE);
            }
        }
        catch (Exception err) {
            AppUtils.logException(err);
            if (callback != null) callback.onResult(Boolean.TRUE);
        }
    }

    private void showOwnConsentDialog(Context context, boolean restricted) {
        AppUtils.logDebug("PersonalizedAdsConsentManager", "showOwnConsent start");
        new OwnConsentDialog(context, restricted).show();
    }

    /**
     * Reports the getAdsState value, which can be a 40-range code, both as a user property and as
     * an event.
     */
    private void submitToAnalytics(Context c) {
        try {
            int state = getAdsState(c);
            AppUtils.logDebug("PersonalizedAdsConsentManager", "submitToAnalytics -> " + state);
            AppUtils.setAnalyticsUserProperty(c, "personalized_ads", String.valueOf(state));
            Bundle b = new Bundle();
            b.putInt("personalized_ads_new", state);
            AppUtils.logAnalyticsEvent(c, "personalized_ads_consent", b);
        }
        catch (Exception err) { AppUtils.logException(err); }
    }
}
