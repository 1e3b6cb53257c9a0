/*
 * Callback contract receiving interstitial loading state updates as InterstitialState values.
 */
package com.almedex.fadskit.sdk.common

import com.almedex.fadskit.sdk.models.InterstitialState

interface InterstitialLoadingsStateListener {

    fun onInterstitialState(state: InterstitialState)
}
