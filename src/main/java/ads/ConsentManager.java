package ads;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Arrays;

/**
 * The app's consent wrapper. No consent-management (CMP) form SDK is on board, so management is
 * not allowed and the app's own consent dialog asks instead; the IAB TCF signals are read from
 * the default shared preferences (IABTCF_*), where a CMP would write them.
 */
public class ConsentManager {

    /**
     * Created by initialize. After reset, getInstance returns null until initialize runs again.
     */
    private static ConsentManager instance = null;

    private ConsentManager() {
    }

    public static void initialize(Context context) {
        if (instance == null) {
            instance = new ConsentManager();
        }
    }

    public static boolean isInitialized() {
        return instance != null;
    }

    public static ConsentManager getInstance() {
        return instance;
    }

    /**
     * Clears the shared instance for every caller, not just this object.
     */
    public void reset() {
        instance = null;
    }

    private SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public boolean isManagementAllowed(Context context) {
        return false;
    }

    public boolean isPrivacyOptionsFormReady(Context context) {
        return false;
    }

    public boolean hasRecordedConsent(Context context) {
        // Any non-empty TC string counts as recorded, whatever it grants.
        return prefs(context).getString("IABTCF_TCString", "").length() > 0;
    }

    public boolean isConsentObtained(Context context) {
        return hasRecordedConsent(context);
    }

    public boolean isLimitedAds(Context context) {
        return getAdsConsentStatus(context).equals("LIMITED_ADS");
    }

    /**
     * "NOT_IN_GDPR" where the TCF does not apply, "" without a recorded consent, "ALL_ADS" with
     * consent to purposes 1, 3 and 4 (store, personalized-ads profile and selection), otherwise
     * "LIMITED_ADS".
     */
    public String getAdsConsentStatus(Context context) {
        // A missing key reads as 0, so without CMP data the user counts as not in GDPR.
        if (prefs(context).getInt("IABTCF_gdprApplies", 0) != 1) {
            return "NOT_IN_GDPR";
        }
        if (!hasRecordedConsent(context)) {
            return "";
        }
        return hasPurposeConsent(context, 1) && hasPurposeConsent(context, 3) && hasPurposeConsent(context, 4) ? "ALL_ADS" : "LIMITED_ADS";
    }

    public boolean hasPurposeConsent(Context context, int purpose) {
        String purposes = prefs(context).getString("IABTCF_PurposeConsents", "");
        // The string holds one '0' or '1' per purpose, with purpose n at index n-1. For example,
        // "1011" grants 1, 3 and 4. A purpose beyond its length, or below 1, gives false.
        return purpose > 0 && purposes.length() >= purpose && purposes.charAt(purpose - 1) == '1';
    }

    /**
     * The additional-consent string reads "version~id.id.id~...": true when the vendor id is in
     * its consented list.
     */
    public boolean hasAdditionalConsent(Context context, String vendorId) {
        String[] parts = prefs(context).getString("IABTCF_AddtlConsent", "").split("~");
        // For example, "2~7.89~x" with vendorId "89" gives true. A string without "~" gives false.
        // The dot is escaped because split takes a regex.
        return parts.length > 1 && Arrays.asList(parts[1].split("\\.")).contains(vendorId);
    }

    /**
     * Without a CMP form there is nothing to show: the answer is status 1 (consent not required).
     */
    public void showPrivacyOptionsForm(Activity activity, ConsentResultCallback callback) {
        callback.onConsentResult(1, false, "privacyOptionsForm", "");
    }

    public void gatherConsent(Activity activity, ConsentResultCallback callback) {
        // Answers at once, on the caller's thread, with status 1.
        callback.onConsentResult(1, false, "gatherConsent", "");
    }

    public interface ConsentResultCallback {
        void onConsentResult(int status, boolean err, String action, String actionValue);
    }
}
