// Stand-in for PubMatic's OpenWrap SDK (com.pubmatic.sdk.common.OpenWrapSDK): keeps the settings.
package com.pubmatic.sdk.common;

import com.pubmatic.sdk.common.models.POBApplicationInfo;

public class OpenWrapSDK {
    public enum LogLevel { All, Off }

    private static POBApplicationInfo applicationInfo;
    private static boolean locationAccess = true;
    private static LogLevel logLevel = LogLevel.Off;
    private static boolean gdprEnabled;

    public static void setApplicationInfo(POBApplicationInfo info) { applicationInfo = info; }
    public static void allowLocationAccess(boolean allow) { locationAccess = allow; }
    /**
     * The level is only stored here; OpenWrap itself logs at this level.
     */
    public static void setLogLevel(LogLevel level) { logLevel = level; }
    public static void setGDPREnabled(boolean enabled) { gdprEnabled = enabled; }
}
