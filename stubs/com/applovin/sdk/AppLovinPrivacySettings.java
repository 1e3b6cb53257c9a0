// Stand-in for the AppLovin SDK's privacy settings (com.applovin.sdk.AppLovinPrivacySettings): values kept in memory.
package com.applovin.sdk;

import android.content.Context;

public class AppLovinPrivacySettings {
    private static boolean hasUserConsent;
    private static boolean doNotSell;

    public static void setHasUserConsent(boolean value, Context context) { hasUserConsent = value; }
    public static boolean hasUserConsent(Context context) { return hasUserConsent; }
    public static void setDoNotSell(boolean value, Context context) { doNotSell = value; }
    public static boolean isDoNotSell(Context context) { return doNotSell; }
    public static void setHasUserConsent(boolean value) { hasUserConsent = value; }
    public static void setDoNotSell(boolean value) { doNotSell = value; }
    /** A vendor's Google additional consent: null, as this stand-in is given no additional-consent string. */
    public static Boolean getAdditionalConsentStatus(int vendorId) { return null; }
}
