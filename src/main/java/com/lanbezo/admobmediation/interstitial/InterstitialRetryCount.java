/*
 * Exposes one public constant, a maximum retry count of 2.
 */
package com.lanbezo.admobmediation.interstitial;

public final class InterstitialRetryCount {

    public static final int MAX_RETRIES = 2;
}
