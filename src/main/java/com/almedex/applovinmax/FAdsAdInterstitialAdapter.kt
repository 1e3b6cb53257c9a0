/*
 * Declares the contract for an interstitial ad wrapper: load state, ad unit and placement,
 * listener and analytics tag, showing, a fail-to-show timer with its cancel, and revenue.
 */
package com.almedex.applovinmax

import android.app.Activity

internal interface FAdsAdInterstitialAdapter {
    fun isLoaded(): Boolean

    fun getAdUnit(): String
    fun getCurrentActivity(): Activity?
    fun getPlacement(): String?
    fun setPlacement(placement: String?)
    fun getTimeStampInterstitial(): Long

    fun destroy()
    fun setListener(listener: FAdsApplovinMaxListener?)
    fun startTimerFailToShow(placement: String, callback: FunctionCallback)
    fun setAnalyticsTag(tag: String?)
    fun showAd()
    fun enableProtectionInCaseClosedStateNotReceived()
    fun setFadsParamsUpdated(fAdsParams: FAdsParams)
    /**
     * Same name, two signatures: one returns the Boolean, the other takes one and returns nothing,
     * so calls are told apart by their argument.
     */
    fun isShowCalled(): Boolean
    fun isShowCalled(value: Boolean)
    fun setActive(value: Boolean)
    fun cancelTimerFailToShow()
    fun onFailToShowInvoked()
    fun getRealRevenue(): Double
}
