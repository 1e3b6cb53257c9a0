package com.almedex.applovinmax;

/**
 * Reordering constants changes their ordinal() values and the order used by compareTo.
 */
public enum AdFormat {

    /**
     * Banner ad.
     */
    BANNER,

    /**
     * Fullscreen interstitial ad.
     */
    INTERSTITIAL,

    /**
     * Extra interstitial ad.
     */
    INTERSTITIAL_EXTRA,

    /**
     * Fast interstitial ad.
     */
    INTERSTITIAL_FAST,

    /**
     * Native ad.
     */
    NATIVE,

    /**
     * Fullscreen rewarded ad.
     */
    REWARDED_VIDEO,

    /**
     * Extra rewarded ad.
     */
    REWARDED_VIDEO_EXTRA,
}
