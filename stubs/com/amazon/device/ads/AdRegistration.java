// Stand-in for Amazon Publisher Services' registration (com.amazon.device.ads.AdRegistration): keeps the app key and settings.
package com.amazon.device.ads;

import android.content.Context;

public class AdRegistration {
    private static String appKey;
    private static boolean logging;
    private static boolean testing;
    private static boolean geoLocation;

    public static void getInstance(String key, Context context) { appKey = key; }
    public static boolean isInitialized() { return appKey != null; }
    public static void setAdNetworkInfo(DTBAdNetworkInfo info) { }
    public static void setMRAIDSupportedVersions(String[] versions) { }
    public static void setMRAIDPolicy(MRAIDPolicy policy) { }
    public static void enableLogging(boolean enable) { logging = enable; }
    public static void enableTesting(boolean enable) { testing = enable; }
    public static void useGeoLocation(boolean enable) { geoLocation = enable; }
    public static boolean isConsentStatusUnknown() { return true; }
}
