/*
 * Exposes one public constant, the interstitial log tag "[Interstitial AdMobPreloading]".
 */
package com.lanbezo.admobmediation.interstitial;

import org.jetbrains.annotations.NotNull;

public final class InterstitialLogTag {

    @NotNull
    public static final String LOG_TAG = "[Interstitial AdMobPreloading]";
}
