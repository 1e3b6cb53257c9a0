// Stand-in for InMobi's InMobiSdk (the InMobi SDK can't be had here): keeps the GDPR consent it is
// given.
package com.inmobi.sdk;

import android.util.Log;

import org.json.JSONObject;

public class InMobiSdk {
    private static JSONObject consent;

    public static void updateGDPRConsent(JSONObject consentObject) {
        consent = consentObject;
        Log.d("InMobi", "GDPR consent " + consentObject);
    }
}
