/*
 * String labels for the three ad formats: banner, interstitial and rewarded.
 */
package com.almedex.admobmediation;

final class AdType {
    public static final String BANNER = "banner";
    public static final String INTERSTITIAL = "interstitial";
    public static final String REWARDED = "rewarded";
}
