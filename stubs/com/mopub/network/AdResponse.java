// Stand-in for MoPub's AdResponse (the MoPub SDK can't be had here): the answer to one ad request.
// The adapter's class name is the system property "mopub.adapter" and the revenue "mopub.revenue".
package com.mopub.network;

import java.util.HashMap;
import java.util.Map;

public class AdResponse {
    private final String adUnitId;
    private final String baseAdClassName = System.getProperty("mopub.adapter", "com.mopub.mobileads.MoPubAdapter");
    private final ImpressionData impressionData;

    public AdResponse(String adUnitId) {
        this.adUnitId = adUnitId;
        this.impressionData = new ImpressionData(adUnitId, Double.valueOf(System.getProperty("mopub.revenue", "0")));
    }

    public String getBaseAdClassName() {
        return baseAdClassName;
    }

    public Map<String, String> getServerExtras() {
        Map<String, String> extras = new HashMap<>();
        extras.put("adUnitID", adUnitId);
        return extras;
    }

    public ImpressionData getImpressionData() {
        return impressionData;
    }

    public String getDspCreativeId() {
        return null;
    }

    public String getCreativeId() {
        return null;
    }
}
