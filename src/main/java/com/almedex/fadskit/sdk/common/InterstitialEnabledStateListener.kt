/*
 * Callback contract reporting whether interstitial ads are currently enabled.
 */
package com.almedex.fadskit.sdk.common

interface InterstitialEnabledStateListener {

    fun onInterstitialEnabled(isEnabled: Boolean)
}
