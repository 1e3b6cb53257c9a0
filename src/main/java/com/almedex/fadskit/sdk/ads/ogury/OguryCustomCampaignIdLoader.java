/*
 * Passes a campaign id from the mediation configuration to a loader class found by reflection
 * under the given package name. extractAndSetCampaignId acts only when the package name contains
 * "ogury", the map is non-null and its campaign_id value is non-empty. setCampaignId then loads
 * packageName + ".utils.CampaignIdLoader" and invokes its loadCampaignId(Object, String).
 */
package com.almedex.fadskit.sdk.ads.ogury;

import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.Map;

class OguryCustomCampaignIdLoader {
    private static final String OGURY = "ogury";
    private static final String CAMPAIGN_ID = "campaign_id";
    private static final String CAMPAIGN_LOADER = ".utils.CampaignIdLoader";

    public static void extractAndSetCampaignId(Object view, Map<String, String> configuration, String packageName) {
        if (packageName.contains(OGURY) && configuration != null) {
            if (configuration.containsKey(CAMPAIGN_ID)) {
                String campaignId = configuration.get(CAMPAIGN_ID);
                if (!TextUtils.isEmpty(campaignId)) {
                    setCampaignId(view, campaignId, packageName);
                }
            }
        }
    }

    // Calls the app's own CampaignIdLoader by reflection, if the app provides one
    private static void setCampaignId(Object view, String campaignId, String packageName) {
        try {
            Class<?> loaderClass = Class.forName(packageName + CAMPAIGN_LOADER);
            Method method = loaderClass.getDeclaredMethod("loadCampaignId", Object.class, String.class);
            method.setAccessible(true);
            // The Class object is passed as the receiver, so this works only if loadCampaignId is
            // static; any lookup or invocation failure is logged and swallowed, and the ad goes on
            // without a campaign id.
            method.invoke(loaderClass, view, campaignId);
        } catch (Exception e) {
            Log.e("error", "error", e);
        }
    }
}
