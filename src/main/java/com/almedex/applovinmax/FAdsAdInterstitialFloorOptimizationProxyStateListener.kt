/*
 * Supplies no-op defaults for the six ad events that the floor optimization adapter ignores.
 * Hidden, load-failed, failed-to-show and display-failed are left without a body, so each tier
 * listener must implement the four events that drive tier switching.
 */
package com.almedex.applovinmax

internal interface FAdsAdInterstitialFloorOptimizationProxyStateListener :
    FAdsAdInterstitialProxyStatesListener {

    override fun onAdRequest(eventParams: HashMap<String, String>) = Unit

    override fun onAdLoaded(eventParams: HashMap<String, String>) = Unit

    override fun onAdUnitChanged(eventParams: HashMap<String, String>) = Unit

    override fun onAdDisplayed(eventParams: HashMap<String, String>) = Unit

    override fun onAdShow(eventParams: HashMap<String, String>) = Unit

    override fun onAdClicked(eventParams: HashMap<String, String>) = Unit

    override fun onAdHidden(eventParams: HashMap<String, String>)

    override fun onAdLoadFailed(eventParams: HashMap<String, String>)

    override fun onAdFailedToShow(eventParams: HashMap<String, String>)

    override fun onAdDisplayFailed(eventParams: HashMap<String, String>)
}
