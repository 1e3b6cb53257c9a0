// Stand-in for Amazon Publisher Services' AdRegistration (the Amazon SDK can't be had here): the
// app key that a bid request needs, and the SDK's settings.
package com.amazon.device.ads;

import android.content.Context;

public class AdRegistration {
    static String appKey;
    static boolean testing;
    static MRAIDPolicy mraidPolicy;

    public static AdRegistration getInstance(String key, Context context) {
        appKey = key;
        return new AdRegistration();
    }

    public static void enableLogging(boolean enable) {
    }

    public static void enableTesting(boolean enable) {
        testing = enable;
    }

    public static void useGeoLocation(boolean enable) {
    }

    public static void setMRAIDPolicy(MRAIDPolicy policy) {
        mraidPolicy = policy;
    }

    public static boolean isConsentStatusUnknown() {
        return true;
    }
}
