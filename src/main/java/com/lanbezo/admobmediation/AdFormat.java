/*
 * Names the four ad formats as enum constants.
 */
package com.lanbezo.admobmediation;

public enum AdFormat {
    BANNER,
    INTERSTITIAL,
    NATIVE,
    REWARDED_VIDEO,
}
