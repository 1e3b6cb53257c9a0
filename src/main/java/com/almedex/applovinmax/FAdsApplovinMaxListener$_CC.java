/*
 * Holds static methods that each take a FAdsApplovinMaxListener followed by one listener
 * callback's arguments; every body is empty, so calling any of them does nothing, matching the
 * callbacks FAdsEventImmediatelyAdjust, FAdsInterstitialReportingOverThreshold and
 * FAdsOnUpdateLTVRevenue.
 */
package com.almedex.applovinmax;

import java.util.HashMap;

public final class FAdsApplovinMaxListener$_CC {
    public static void $default$FAdsEventImmediatelyAdjust(
        final FAdsApplovinMaxListener fAdsApplovinMaxListener,
        final String eventName,
        final HashMap<String, Object> map,
        final int level
    ) {
    }

    public static void $default$FAdsInterstitialReportingOverThreshold(
        final FAdsApplovinMaxListener fAdsApplovinMaxListener
    ) {
    }

    public static void $default$FAdsOnUpdateLTVRevenue(
        final FAdsApplovinMaxListener fAdsApplovinMaxListener,
        final double newLtvValue
    ) {
    }
}
