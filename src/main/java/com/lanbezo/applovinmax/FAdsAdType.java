/*
 * Lists seven ad kinds: one banner, three interstitial variants, one native and two rewarded video
 * variants.
 */
package com.lanbezo.applovinmax;

public enum FAdsAdType {

    BANNER,
    INTERSTITIAL,
    INTERSTITIAL_EXTRA,
    INTERSTITIAL_FAST,
    NATIVE,
    REWARDED_VIDEO,
    REWARDED_VIDEO_EXTRA

}
