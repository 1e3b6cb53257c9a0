/*
 * Static methods with empty bodies; each takes a listener plus the callback's arguments and
 * ignores them all, so calling one has no effect.
 */
package com.almedex.admobmediation;

import java.util.HashMap;

public final class FAdsAdmobMediationListener$_CC {
    public static void $default$FAdsEventImmediatelyAdjust(FAdsAdmobMediationListener fAdsAdmobMediationListener, String eventName, HashMap eventData, int adType) {
    }

    public static void $default$FAdsInterstitialReportingOverThreshold(FAdsAdmobMediationListener fAdsAdmobMediationListener) {
    }

    public static void $default$FAdsOnUpdateLTVRevenue(FAdsAdmobMediationListener fAdsAdmobMediationListener, double revenue) {
    }
}
