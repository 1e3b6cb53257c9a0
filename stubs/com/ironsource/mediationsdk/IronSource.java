// Stand-in for ironSource's SDK entry: keeps the consent and meta data; the app key and the revenue
// data it is given go to the log.
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class IronSource {
    private static final Map<String, String> metaData = new HashMap<>();
    private static Boolean consent;

    public enum AD_UNIT {
        INTERSTITIAL, REWARDED_VIDEO
    }

    public static void onPause(Activity activity) {
    }

    public static void onResume(Activity activity) {
    }

    public static void setMetaData(String key, String value) {
        metaData.put(key, value);
    }

    public static void setConsent(boolean value) {
        consent = value;
    }

    public static void initISDemandOnly(Activity activity, String appKey, AD_UNIT... adUnits) {
        Log.d("IronSource", "initISDemandOnly " + appKey);
    }

    public static void setAdRevenueData(String dataSource, JSONObject impressionData) {
        Log.d("IronSource", "ad revenue from " + dataSource + ": " + impressionData);
    }
}
