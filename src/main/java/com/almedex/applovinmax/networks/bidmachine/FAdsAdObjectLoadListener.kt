/*
 * Callbacks for an ad object's load outcome and display events; each defaults to doing nothing, so
 * implementers override only what they need.
 */
package com.almedex.applovinmax.networks.bidmachine

interface FAdsAdObjectLoadListener<in AdObjectType : FAdsAdObject> {
    fun onLoaded(adObject: AdObjectType) {}
    fun onFailToLoad(adObject: AdObjectType, errorMessage: String) {}
    /**
     * Receives no ad object, unlike the other callbacks.
     */
    fun onRequestTimeout() {}
    fun onAdShowFailed(adObject: AdObjectType, errorMessage: String) {}
    fun onAdImpression(adObject: AdObjectType) {}
    fun onAdClicked(adObject: AdObjectType) {}
    fun onAdExpired(adObject: AdObjectType) {}
    fun onAdClosed(adObject: AdObjectType) {}
    fun onAdRewarded(adObject: AdObjectType) {}
}
