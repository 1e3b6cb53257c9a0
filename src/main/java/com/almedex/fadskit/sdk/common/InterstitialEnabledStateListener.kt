package com.almedex.fadskit.sdk.common

/**
 * Callback that receives whether interstitials are enabled, as a single flag.
 */
internal interface InterstitialEnabledStateListener {

    fun onInterstitialEnabled(isEnabled: Boolean)
}
