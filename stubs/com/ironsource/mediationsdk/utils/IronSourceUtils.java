// Stand-in for ironSource's utilities: the SDK version of the stand-in.
package com.ironsource.mediationsdk.utils;

public class IronSourceUtils {
    public static String getSDKVersion() {
        return "0.0.0";
    }
}
