/*
 * Pre-initializes the Verizon ads SDK with the siteId from the "verizon" entry of the network
 * configuration map. A missing entry, a missing key or an empty siteId skips initialization
 * without a log, while a missing SDK class or any exception is logged and not thrown.
 */
package com.almedex.fads;

import android.app.Activity;
import android.text.TextUtils;

import com.verizon.ads.VASAds;

import java.util.HashMap;
import java.util.Map;

final class VerizonNetwork {

    protected VerizonNetwork() {
    }

    public static void initialize(Activity activity, HashMap<String, Map<String, String>> networkMap) {
        try {
            Map<String, String> cfg = networkMap.get("verizon");
            String siteId = "";
            // A stored null siteId also reaches the isEmpty check, which treats it as empty, so
            // initialization is skipped.
            if (cfg != null && cfg.containsKey("siteId")) siteId = cfg.get("siteId");
            if (!TextUtils.isEmpty(siteId)) {
                VASAds.initialize(activity.getApplication(), siteId);
                FAdsUtils.writeLogs("PRE_INIT_SDK: Verizon pre init OK");
            }
        } catch (NoClassDefFoundError e) {
            FAdsUtils.writeLogs("PRE_INIT_SDK: Verizon initializeNetwork NoClassDefFoundError error " + e.getLocalizedMessage());
        } catch (Exception e) {
            FAdsUtils.writeLogs("PRE_INIT_SDK: Verizon initializeNetwork error " + e.getLocalizedMessage());
        }
    }
}
