// Stand-in for InMobi's SDK entry (com.inmobi.sdk.InMobiSdk): keeps the log level and the GDPR
// consent it is given.
package com.inmobi.sdk;

import android.util.Log;

import org.json.JSONObject;

public class InMobiSdk {
    public static final String IM_GDPR_CONSENT_AVAILABLE = "gdpr_consent_available";
    public enum LogLevel { NONE, ERROR, DEBUG }

    private static LogLevel logLevel = LogLevel.NONE;
    private static JSONObject consent;

    public static void setLogLevel(LogLevel level) { logLevel = level; }

    public static void updateGDPRConsent(JSONObject consentObject) {
        consent = consentObject;
        Log.d("InMobi", "GDPR consent " + consentObject);
    }
}
