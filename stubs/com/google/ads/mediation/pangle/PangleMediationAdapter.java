// Stand-in for Pangle's AdMob adapter privacy setters.
package com.google.ads.mediation.pangle;

/**
 * Values are only stored here; none of them reaches the Pangle SDK.
 */
public class PangleMediationAdapter {
    private static int doNotSell;
    private static int gdprConsent;

    public static void setDoNotSell(int value) {
        doNotSell = value;
    }

    public static void setGDPRConsent(int value) {
        gdprConsent = value;
    }
    private static int paConsent;
    public static void setPAConsent(int value) {
        paConsent = value;
    }
}
