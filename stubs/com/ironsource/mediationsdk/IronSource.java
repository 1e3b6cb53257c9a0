// Stand-in for ironSource's SDK entry: keeps the consent and meta data.
package com.ironsource.mediationsdk;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class IronSource {
    private static final Map<String, String> metaData = new HashMap<>();
    private static Boolean consent;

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
}
