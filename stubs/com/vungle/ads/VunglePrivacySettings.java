// Stand-in for Vungle's privacy settings.
package com.vungle.ads;

public class VunglePrivacySettings {
    private static boolean ccpaStatus;
    private static boolean gdprStatus;
    private static String gdprMessageVersion;

    public static void setCCPAStatus(boolean optedIn) {
        ccpaStatus = optedIn;
    }

    public static void setGDPRStatus(boolean optedIn, String messageVersion) {
        gdprStatus = optedIn;
        gdprMessageVersion = messageVersion;
    }
}
