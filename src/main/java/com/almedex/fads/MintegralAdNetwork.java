/*
 * Registers the Mintegral adapter on a MoPub SdkConfiguration builder, copying "appId" and
 * "appKey" from the "mintegral" settings entry into that adapter's mediated-network configuration.
 * It only changes the passed builder and starts nothing itself.
 */
package com.almedex.fads;

import com.mopub.common.SdkConfiguration;
import com.mopub.mobileads.MintegralAdapterConfiguration;

import java.util.HashMap;
import java.util.Map;

class MintegralAdNetwork {
    protected MintegralAdNetwork() {}

    public static void initialize(SdkConfiguration.Builder builder, HashMap<String, Map<String, String>> networksInit) {
        try {
            Map<String, String> mintegral = networksInit.get("mintegral");
            // Only key presence is tested, so a null or empty value is still copied; a missing
            // entry or key logs a params error instead.
            if (mintegral != null && mintegral.containsKey("appId") && mintegral.containsKey("appKey")) {
                String appId = mintegral.get("appId");
                String appKey = mintegral.get("appKey");
                // A fresh map holding just these two keys keeps any other values in the entry from
                // reaching the adapter.
                Map<String, String> configuration = new HashMap<>();
                configuration.put("appId", appId);
                configuration.put("appKey", appKey);
                // The same adapter class name is used both to add the network and as the key for
                // its configuration, so the two calls must match.
                builder.withAdditionalNetwork(MintegralAdapterConfiguration.class.getName());
                builder.withMediatedNetworkConfiguration(MintegralAdapterConfiguration.class.getName(), configuration);
                FAdsUtils.writeLogs("PRE_INIT_SDK: Mintegral pre init OK");
            } else {
                FAdsUtils.writeLogs("PRE_INIT_SDK: Mintegral initializeNetwork params error ");
            }
        } catch (NoClassDefFoundError e) {
            FAdsUtils.writeLogs("PRE_INIT_SDK: Mintegral initializeNetwork NoClassDefFoundError error " + e.getLocalizedMessage());
        } catch (Throwable e) {
            FAdsUtils.writeLogs("PRE_INIT_SDK: Mintegral initializeNetwork error " + e.getLocalizedMessage());
        }
    }
}
