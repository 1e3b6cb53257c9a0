/*
 * Callbacks for waterfall interstitial state; the post-bid adapter passes an implementation to
 * Interstitial that starts post-bid auctions.
 */
package com.almedex.applovinmax

import java.util.HashMap

interface FAdsAdInterstitialProxyListener {
    fun onAdLoaded(params: HashMap<String, String>)
    fun onAdLoadFailed(params: HashMap<String, String>)
    fun onAdClicked(params: HashMap<String, String>)
    fun onAdDisplayFailed(params: HashMap<String, String>)
    fun onAdHidden(params: HashMap<String, String>)
    fun onAdDisplayed(params: HashMap<String, String>)
}
