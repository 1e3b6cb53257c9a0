/*
 * Holds three private delay values in ascending order: 500, 1000 and 15000.
 */
package com.lanbezo.admobmediation.interstitial;

public final class InterstitialDelays {
    private static final long SHORT_DELAY = 500L;
    private static final long MEDIUM_DELAY = 1000L;
    private static final long LONG_DELAY = 15000L;
}
