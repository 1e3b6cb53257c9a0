// Stand-in for Unity Ads' SDK entry: keeps the debug mode.
package com.unity3d.ads;

public class UnityAds {
    private static boolean debugMode;

    public static void setDebugMode(boolean enabled) {
        debugMode = enabled;
    }
}
