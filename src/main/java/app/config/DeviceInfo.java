/*
 * Collects device, app version, network and install details once at construction. It serves them
 * through getters or as a flat JSON object whose values are all strings.
 */
package app.config;

import android.content.Context;

import org.json.JSONObject;

public class DeviceInfo {

    /**
     * Fields default to empty strings, and isFromStore to the text false, until the constructor
     * overwrites them.
     */
    String deviceModel = "";
    String deviceManufacturer = "";
    String deviceOsVersion = "";
    String appVersionName = "";
    String appVersionCode = "";
    String networkOperator = "";
    String networkName = "";
    String deviceCountry = "";
    String firstInstallBuildNo = "";
    String activeNetworkDevice = "";
    String isFromStore = "false";


    /**
     * Each value is read once here, so later changes to the device or settings don't show.
     */
    public DeviceInfo(Context context) {
        deviceModel = AppUtils.getDeviceModel();
        deviceManufacturer = AppUtils.getDeviceManufacturer();
        deviceOsVersion = AppUtils.getAndroidVersion();
        appVersionName = AppUtils.getVersionName(context);
        // The numeric version code is kept as text, so 57 becomes "57".
        appVersionCode = String.valueOf(AppUtils.getVersionCode(context));
        networkOperator = AppUtils.getOperatorName(context);
        networkName = AppUtils.getCarrierName(context);
        deviceCountry = AppUtils.getCountryCode(context);
        // Falls back to "1" when no first-install build number is stored.
        firstInstallBuildNo = SettingManager.getInstance(context).getString("firstInstallBuildNo", "1");
        activeNetworkDevice = AppUtils.getNetworkType(context);
        isFromStore = String.valueOf(AppUtils.isFromPlayStore(context));
    }

    public String getActiveNetworkDevice() {
        return activeNetworkDevice;
    }

    public String getAppVersionName() {
        return appVersionName;
    }

    public String getDeviceCountry() {
        return deviceCountry;
    }

    public String getDeviceManufacturer() {
        return deviceManufacturer;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    /**
     * Returns null rather than a partial object if any put fails, so callers must check for null.
     */
    public JSONObject toJson() {
        JSONObject deviceInfo = new JSONObject();
        try {
            deviceInfo.put("DeviceModel", deviceModel);
            deviceInfo.put("DeviceManufacturer", deviceManufacturer);
            deviceInfo.put("DeviceOsVersion", deviceOsVersion);
            deviceInfo.put("AppVersionName", appVersionName);
            deviceInfo.put("AppVersionCode", appVersionCode);
            deviceInfo.put("NetworkOperator", networkOperator);
            deviceInfo.put("NetworkName", networkName);
            deviceInfo.put("DeviceCountry", deviceCountry);
            deviceInfo.put("FirstInstallBuildNo", firstInstallBuildNo);
            deviceInfo.put("ActiveNetworkDevice", activeNetworkDevice);
            // Unlike the other keys, this one starts with a lower-case letter.
            deviceInfo.put("isFromStore", isFromStore);
            return deviceInfo;
        } catch (Exception e) {
            AppUtils.logException(e);
            return null;
        }
    }

    public String getNetworkOperator() {
        return networkOperator;
    }

    public String getDeviceOsVersion() {
        return deviceOsVersion;
    }
}
