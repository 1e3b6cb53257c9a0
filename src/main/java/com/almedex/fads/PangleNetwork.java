/*
 * Prepares the Pangle (TTAdSdk) SDK. initialize reads "app_id" from the "pangle" settings entry,
 * checks the app manifest for WAKE_LOCK to decide whether TextureView rendering is turned on, and
 * passes a JSON array describing the mediation source as extra config data. updateGDPR separately
 * maps a consent flag onto the SDK's GDPR setting. Each method catches its own errors and logs
 * them.
 */
package com.almedex.fads;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdSdk;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PangleNetwork {

    protected PangleNetwork() {}

    /**
     * To work Ad video in Pangle TextureView declare
     * android.permission.WAKE_LOCK permission in your App's AndroidManifest.
     */
    public static boolean hasWakeLockPermission(final Context context) {
        try {
            final String packageName = context.getPackageName();
            // Reads the permissions this app's own package requests; Android returns null here
            // when the manifest requests none, hence the null check.
            final String[] requestedPermissions = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_PERMISSIONS).requestedPermissions;
            if (requestedPermissions != null) {
                for (String p : requestedPermissions) {
                    // The comparison ignores case.
                    if (Manifest.permission.WAKE_LOCK.equalsIgnoreCase(p)) {
                        return true;
                    }
                }
            }
            return false;
        } catch (Throwable e) {
            // Any failure, such as the package lookup throwing, is treated as no permission and
            // logged with the manifest hint.
            FAdsUtils.writeLogs("PRE_INIT_SDK: For video ads to work in Pangle Ad TextureView, declare the android.permission.WAKE_LOCK permission in your AndroidManifest." + e.getLocalizedMessage());
            return false;
        }
    }

    public static void initialize(final Activity activity, final HashMap<String, Map<String, String>> networksInit, boolean isDebug) {
        try {
            Map<String, String> pangle = networksInit.get("pangle");
            if (pangle != null && pangle.containsKey("app_id")) {
                String appId = pangle.get("app_id");
                // TextUtils.isEmpty rejects both null and empty ids, in which case nothing is
                // initialized and nothing is logged.
                if (!TextUtils.isEmpty(appId)) {
                    // The result feeds useTextureView directly, so an app without WAKE_LOCK in its
                    // manifest gets TextureView turned off.
                    boolean hasWakeLockPermission = hasWakeLockPermission(activity);
                    TTAdSdk.init(
                            activity,
                            new TTAdConfig.Builder()
                                    .appId(appId)
                                    .useTextureView(hasWakeLockPermission)
                                    .debug(isDebug)
                                    .data(getAdCallSource().toString())
                                    .build());
                    // The logged flag is TTAdSdk.isInitSuccess() read right after init returns.
                    FAdsUtils.writeLogs("PRE_INIT_SDK: Pangle pre init OK " + TTAdSdk.isInitSuccess());
                }
            }
        } catch (NoClassDefFoundError e) {
            FAdsUtils.writeLogs("PRE_INIT_SDK: Pangle initializeNetwork NoClassDefFoundError error " + e.getLocalizedMessage());
        } catch (Exception e) {
            FAdsUtils.writeLogs("PRE_INIT_SDK: Pangle initializeNetwork error " + e.getLocalizedMessage());
        }
    }

    /**
     * Builds a two-element array of name/value objects: "mediation" with "mopub", and
     * "adapter_version" with "1.4.0"; initialize sends its string form as config data. If building
     * fails partway, the partially filled array is still returned.
     */
    private static JSONArray getAdCallSource() {
        JSONArray jsonArray = new JSONArray();
        try {
            JSONObject mediationObject = new JSONObject();
            mediationObject.putOpt("name", "mediation");
            mediationObject.putOpt("value", "mopub");
            jsonArray.put(mediationObject);
            JSONObject adapterVersionObject = new JSONObject();
            adapterVersionObject.putOpt("name", "adapter_version");
            adapterVersionObject.putOpt("value", "1.4.0");
            jsonArray.put(adapterVersionObject);
        } catch (Throwable e) {
            FAdsUtils.writeLogs("PRE_INIT_SDK: Pangle getAdCallSource error " + e.getLocalizedMessage());
        }
        return jsonArray;
    }

    public static void updateGDPR(boolean isConsentAgree) {
        try {
            // Consent true sets the GDPR value 0, false sets 1.
            if (isConsentAgree) {
                TTAdSdk.setGdpr(0);
            } else {
                TTAdSdk.setGdpr(1);
            }
            FAdsUtils.writeLogs("PRE_INIT_SDK: Pangle updateGDPR isConsentAgree: " + isConsentAgree);
        } catch (NoClassDefFoundError e) {
            FAdsUtils.writeLogs("PRE_INIT_SDK: Pangle initializeNetwork NoClassDefFoundError error " + e.getLocalizedMessage());
        } catch (Exception e) {
            FAdsUtils.writeLogs("PRE_INIT_SDK: Pangle initializeNetwork error " + e.getLocalizedMessage());
        }
    }
}
