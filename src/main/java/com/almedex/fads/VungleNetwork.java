/*
 * Starts the Vungle SDK when the "vungle" entry of the per-network config map holds a non-empty
 * appId, logging each stage. Results arrive later through the callback and are only logged, and
 * any exception thrown during setup is caught and logged.
 */
package com.almedex.fads;

import android.app.Activity;
import android.text.TextUtils;

import com.vungle.warren.InitCallback;
import com.vungle.warren.Vungle;
import com.vungle.warren.error.VungleException;

import java.util.HashMap;
import java.util.Map;

final class VungleNetwork {

    protected VungleNetwork() {
    }

    public static void initialize(final Activity activity, HashMap<String, Map<String, String>> config) {
        try {
            // A null config throws a NullPointerException here, which the catch below turns into a
            // log line.
            Map<String, String> vungleConfig = config.get("vungle");
            String appId = null;
            if (vungleConfig != null && vungleConfig.containsKey("appId")) {
                appId = vungleConfig.get("appId");
            }
            // TextUtils.isEmpty is true for null and "", so a missing section, a missing key or a
            // blank appId skips initialization without logging.
            if (!TextUtils.isEmpty(appId)) {
                FAdsUtils.writeLogs("PRE_INIT_SDK: Vungle initializeNetwork ");
                InitCallback initCallback = new InitCallback() {
                    @Override
                    public void onSuccess() {
                        FAdsUtils.writeLogs("PRE_INIT_SDK: Vungle initialization onSuccess ");
                    }

                    @Override
                    public void onError(VungleException throwable) {
                        FAdsUtils.writeLogs("PRE_INIT_SDK: Vungle initialization exception " + throwable);
                    }

                    @Override
                    public void onAutoCacheAdAvailable(String placementId) {
                        FAdsUtils.writeLogs("PRE_INIT_SDK: Vungle initialization onAutoCacheAdAvailable " + placementId);
                    }
                };
                // The SDK gets the Application taken from the activity, so a null activity also
                // ends in the catch.
                Vungle.init(appId, activity.getApplication(), initCallback);
            }
        } catch (Exception e) {
            FAdsUtils.writeLogs("PRE_INIT_SDK: Vungle initializeNetwork error " + e.getLocalizedMessage());
        }
    }
}
