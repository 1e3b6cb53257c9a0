/*
 * Holds one private default delay of 1000, readable only inside this class.
 */
package com.lanbezo.admobmediation.interstitial;

public final class InterstitialRetryDelay {
    private static final long DEFAULT_DELAY = 1000L;
}
