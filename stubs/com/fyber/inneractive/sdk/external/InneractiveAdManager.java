// Stand-in for Fyber's ad manager (com.fyber.inneractive.sdk.external.InneractiveAdManager): keeps the app id, log level and privacy values.
package com.fyber.inneractive.sdk.external;

import android.content.Context;

/**
 * Each value goes into a private field, and only the app id is read back, by wasInitialized.
 */
public class InneractiveAdManager {
    private static int logLevel;
    private static String usPrivacyString;
    private static Boolean gdprConsent;
    private static String appId;

    public static void initialize(Context context, String id) { appId = id; }
    public static boolean wasInitialized() { return appId != null; }
    public static void setLogLevel(int level) { logLevel = level; }
    public static void setUSPrivacyString(String value) { usPrivacyString = value; }
    public static void setGdprConsent(boolean consent) { gdprConsent = consent; }
    public static void clearGdprConsentData() { gdprConsent = null; }
}
