/*
 * Wraps the IronSource SDK for two jobs: a demand-only initialization driven by the per-network
 * settings map, and forwarding ad revenue data under the "MOPUB" source label. Both methods catch
 * every Throwable and only write a log line, so a missing or failing SDK never reaches the caller.
 */
package com.almedex.fads;

import android.app.Activity;

import com.ironsource.mediationsdk.IronSource;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

final class IronSourceNetwork {

    protected IronSourceNetwork() {}

    public static void initialize(Activity activity, HashMap<String, Map<String, String>> networksInit) {
        try {
            Map<String, String> ironSource = networksInit.get("ironsource");
            // Initialization runs only when an "ironsource" entry exists with an "appKey" key;
            // otherwise the method returns without logging.
            if (ironSource != null && !ironSource.isEmpty() && ironSource.containsKey("appKey")) {
                String appKey = ironSource.get("appKey");
                // The empty ad-unit array passes no ad units, and the app key is passed as stored.
                IronSource.initISDemandOnly(activity, appKey, new IronSource.AD_UNIT[0]);
                FAdsUtils.writeLogs("PRE_INIT_SDK: IronSource pre init OK");
            }
        } catch (NoClassDefFoundError e) {
            // Caught separately so the log can tell an absent IronSource library from other
            // failures.
            FAdsUtils.writeLogs("PRE_INIT_SDK: IronSource initializeNetwork NoClassDefFoundError error " + e.getLocalizedMessage()
            );
        } catch (Throwable e) {
            FAdsUtils.writeLogs("PRE_INIT_SDK: IronSource initializeNetwork error " + e.getLocalizedMessage());
        }
    }

    public static void trackAdRevenueData(JSONObject adData) {
        try {
            IronSource.setAdRevenueData("MOPUB", adData);
        } catch (Throwable e) {
            FAdsUtils.writeLogs("PRE_INIT_SDK: IronSource trackAdRevenueData error " + e.getLocalizedMessage());
        }
    }
}
