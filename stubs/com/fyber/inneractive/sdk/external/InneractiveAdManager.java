// Stand-in for Fyber's ad manager (com.fyber.inneractive.sdk.external.InneractiveAdManager): keeps the log level.
package com.fyber.inneractive.sdk.external;

public class InneractiveAdManager {
    private static int logLevel;
    private static String usPrivacyString;
    private static Boolean gdprConsent;

    public static void setLogLevel(int level) { logLevel = level; }
    public static void setUSPrivacyString(String value) { usPrivacyString = value; }
    public static void setGdprConsent(boolean consent) { gdprConsent = consent; }
    public static void clearGdprConsentData() { gdprConsent = null; }
}
