/*
 * Section names read from the server JSON, one per ad format; BiddersConfigMapper also uses them
 * to choose which sequential-loading setter to call.
 */
package com.almedex.applovinmax;

import androidx.annotation.VisibleForTesting;

/**
 * Common AD Type for HeaderBidding.
 *
 * @hide
 */
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
public final class CommonAdType {
    public static final String KEY_BANNER = "banner";
    public static final String KEY_INTERSTITIAL = "interstitial";
    public static final String KEY_REWARDED = "rewarded";
}
