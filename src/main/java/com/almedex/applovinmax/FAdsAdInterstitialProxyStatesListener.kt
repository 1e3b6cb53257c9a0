package com.almedex.applovinmax

import java.util.HashMap

/**
 * Interface to detect state of Interstitial.
 */
interface FAdsAdInterstitialProxyStatesListener {
    /** Interstitial ad loaded */
    fun onAdLoaded(params: HashMap<String, String>)

    /** Interstitial ad load failed */
    fun onAdLoadFailed(params: HashMap<String, String>)

    /** Will be invoked when an ad request is being made for a specified ad unit */
    fun onAdRequest(params: HashMap<String, String>)

    /** Ad displayed */
    fun onAdDisplayed(params: HashMap<String, String>)

    /** Ad is clicked */
    fun onAdClicked(params: HashMap<String, String>)

    /** Ad closed */
    fun onAdHidden(params: HashMap<String, String>)

    /** The interstitial ad failed to display. */
    fun onAdDisplayFailed(params: HashMap<String, String>)

    /** Will be invoked when a new ad from a different ad unit is supposed to be displayed using the same interstitial instance. */
    fun onAdUnitChanged(params: HashMap<String, String>)

    /**
     * This is a callback separate from onAdDisplayFailed, so fail-to-show and display failure
     * reach listeners through different methods and can be handled apart.
     */
    fun onAdFailedToShow(params: HashMap<String, String>)

    /** Ad show */
    fun onAdShow(params: HashMap<String, String>)
}
