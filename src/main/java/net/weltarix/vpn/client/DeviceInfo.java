/*
 * Collects facts about the device, the app and its usage into one object and turns them into JSON
 * with string values. The constructor fills every field at once, reading device and network data
 * through VpnUtility and usage totals from settings. It also gives the device a lasting id: it
 * reuses the one stored under "DeviceUniqueId", or builds one with readDeviceId and stores it.
 * toJSONObject writes the same keys each time and adds one extra random key with a random value;
 * toJsonString wraps it.
 */
package net.weltarix.vpn.client;

import android.content.Context;
import android.provider.Settings;

import java.util.UUID;

import org.json.JSONObject;

import net.weltarix.vpn.service2.SettingManager;
import net.weltarix.vpn.service2.VpnUtility;

public class DeviceInfo {

    /**
     * Every field is stored as a string, so counts and flags go into the JSON as text, such as
     * "false" or "0".
     */
    String deviceId = "";
    String deviceModel = "";
    String deviceManufacturer = "";
    String osVersion = "";
    String pushNotificationId = "";
    String appVersionName = "";
    String appVersionCode = "";
    String networkOperator = "";
    String networkName = "";
    String deviceCountry = "";
    String firstInstallBuildNo = "";
    String totalBytesSent = "";
    String totalBytesReceived = "";
    String avgConnectionLen = "";
    String totalConnectionCount = "";
    String activeNetworkDevice = "";
    String isProUser = "false";
    String fromStore = "false";
    String isTVScreen = "false";
    /**
     * A random key made once for each object, as 25 letters followed by "x"; toJSONObject puts it
     * in with a new random value on every call.
     */
    String randomKey = VpnUtility.randomLetters(25) + "x";

    /**
     * With null preferences the usage totals stay "" and deviceId stays "", because readDeviceId
     * runs only when preferences are present.
     */
    public DeviceInfo(Context ctx, SettingManager preferences) {
        deviceId = "";
        deviceModel = VpnUtility.getDeviceModel();
        deviceManufacturer = VpnUtility.getManufacturer();
        osVersion = VpnUtility.getOsVersion();
        pushNotificationId = "";
        appVersionName = VpnUtility.getVersionName(ctx);
        appVersionCode = String.valueOf(VpnUtility.getVersionCode(ctx));
        networkOperator = VpnUtility.getNetworkOperator(ctx);
        networkName = VpnUtility.getCarrierName(ctx);
        deviceCountry = VpnUtility.getCountryCode(ctx);
        if (preferences != null) {
            firstInstallBuildNo = preferences.getString("firstInstallBuildNo", "1");
            totalBytesSent = preferences.getString("totalBytesSent", "0");
            totalBytesReceived = preferences.getString("totalBytesReceived", "0");
            avgConnectionLen = preferences.getString("avgConnectionLen", "0");
            totalConnectionCount = preferences.getString("totalConnectionCount", "0");
        }
        activeNetworkDevice = VpnUtility.getNetworkType(ctx);
        // Stores the method result as text; the method returns whatever VpnUtility.isTestMode
        // gives.
        isProUser = String.valueOf(isProUser());
        fromStore = String.valueOf(isFromStore(ctx));
        isTVScreen = String.valueOf(VpnUtility.isTelevision(ctx));

        if (preferences != null) {
            deviceId = preferences.getString("DeviceUniqueId", "");
            pushNotificationId = preferences.getString("PushNotificationId", "");
            // An id is generated only on first use, then saved, so later instances read back the
            // same value.
            if (deviceId.length() == 0) {
                deviceId = readDeviceId(ctx);
                preferences.putString("DeviceUniqueId", deviceId);
            }

            if (pushNotificationId.length() == 0) {
            }
        }
    }

    /**
     * Joins the system and secure ANDROID_ID values when present. If both are missing or empty, or
     * reading fails, a random UUID is used instead.
     */
    private String readDeviceId(Context ctx) {
        String deviceId = "";
        try {
            String systemId = Settings.System.getString(ctx.getContentResolver(), Settings.System.ANDROID_ID);
            String secureId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);

            if (systemId != null && systemId.length() > 0)
                deviceId += systemId;

            if (secureId != null && secureId.length() > 0)
                deviceId += secureId;

            if (deviceId.length() == 0)
                deviceId = UUID.randomUUID().toString();
        } catch (Exception e) {
            deviceId = UUID.randomUUID().toString();
            VpnUtility.getExceptionMessage(e);
        }
        return deviceId;
    }

    /**
     * Returns true when the installer package name contains the Google Play or Amazon store
     * package; a null context gives false.
     */
    public boolean isFromStore(Context context) {
        if (context == null)
            return false;

        boolean isFromStore = false;
        String installer = VpnUtility.getInstallerPackage(context);
        if (installer.contains("com.android.vending")) isFromStore = true; //Google Play
        if (installer.contains("com.amazon.venezia")) isFromStore = true; //Amazon Store
        return isFromStore;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public String getManufacturer() {
        return deviceManufacturer;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public String getAppVersionName() {
        return appVersionName;
    }

    public String getNetworkOperator() {
        return networkOperator;
    }

    public boolean isProUser() {
        return VpnUtility.isTestMode();
    }

    public String getActiveNetworkDevice() {
        return activeNetworkDevice;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getDeviceCountry() {
        return deviceCountry;
    }

    /**
     * Returns null if any put fails, and toJsonString then turns that into an empty string.
     */
    public JSONObject toJSONObject() {
        JSONObject jsonInfo = null;
        try {
            jsonInfo = new JSONObject();
            jsonInfo.put(randomKey, VpnUtility.randomAlphanumericUpTo(25));
            jsonInfo.put("DeviceUniqueId", deviceId);
            jsonInfo.put("DeviceModel", deviceModel);
            jsonInfo.put("DeviceManufacturer", deviceManufacturer);
            jsonInfo.put("DeviceOsVersion", osVersion);
            jsonInfo.put("PushNotificationId", pushNotificationId);
            jsonInfo.put("AppVersionName", appVersionName);
            jsonInfo.put("AppVersionCode", appVersionCode);
            jsonInfo.put("NetworkOperator", networkOperator);
            jsonInfo.put("NetworkName", networkName);
            jsonInfo.put("DeviceCountry", deviceCountry);
            jsonInfo.put("FirstInstallBuildNo", firstInstallBuildNo);
            jsonInfo.put("TotalBytesSent", totalBytesSent);
            jsonInfo.put("TotalBytesReceived", totalBytesReceived);
            jsonInfo.put("AvgConnectionLen", avgConnectionLen);
            jsonInfo.put("TotalConnectionCount", totalConnectionCount);
            jsonInfo.put("ActiveNetworkDevice", activeNetworkDevice);
            jsonInfo.put("isProUser", isProUser);
            jsonInfo.put("isFromStore", fromStore);
            jsonInfo.put("isTVScreen", isTVScreen);
        } catch (Exception e) {
            jsonInfo = null;
            VpnUtility.getExceptionMessage(e);
        }
        return jsonInfo;
    }

    public String toJsonString() {
        String strInfo = "";
        JSONObject jsonInfo = toJSONObject();
        if (jsonInfo != null)
            strInfo = jsonInfo.toString();
        return strInfo;
    }

}
