// Stand-in for ironSource's IronSource entry class (the ironSource SDK can't be had here): the app
// key and the revenue data it is given, in the log.
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.util.Log;

import org.json.JSONObject;

public class IronSource {
    public enum AD_UNIT {
        INTERSTITIAL, REWARDED_VIDEO
    }

    public static void initISDemandOnly(Activity activity, String appKey, AD_UNIT... adUnits) {
        Log.d("IronSource", "initISDemandOnly " + appKey);
    }

    public static void setAdRevenueData(String dataSource, JSONObject impressionData) {
        Log.d("IronSource", "ad revenue from " + dataSource + ": " + impressionData);
    }
}
