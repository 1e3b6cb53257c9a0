// Stand-in for Unity Ads' entry (com.unity3d.ads.UnityAds): keeps the debug mode.
package com.unity3d.ads;

public class UnityAds {
    private static boolean debugMode;

    public static void setDebugMode(boolean debug) { debugMode = debug; }
    public static boolean getDebugMode() { return debugMode; }
}
