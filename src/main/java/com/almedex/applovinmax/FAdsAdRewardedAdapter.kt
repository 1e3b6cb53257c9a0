/*
 * Contract for a rewarded-ad adapter: loading and showing with a placement and tag, load and close
 * state, show-called flags, fail-to-show timer and callback, revenue and timestamp, listener,
 * activity and params updates, and teardown. The trigger for showing an interstitial has a default
 * empty body, so implementations that do not use it need not override it.
 */
package com.almedex.applovinmax

import android.app.Activity

interface FAdsAdRewardedAdapter {
    fun setUpCallbackFailToShow(callback: FunctionCallback)
    fun isShowCalled(): Boolean
    fun isShowCalled(value: Boolean)
    fun isRewardedClosed(): Boolean
    fun isRewardedLoaded(): Boolean
    fun destroy()
    fun onFailToShowInvoked()
    fun setActive(value: Boolean)
    fun getAdUnit(): String
    fun getPlacement(): String?
    fun setPlacement(placement: String?)
    fun getCurrentActivity(): Activity?
    fun showRewarded(placement: String?, tag: String?)
    fun loadRewarded()
    fun getTimeStampRewarded(): Long
    fun getRealRevenue(): Double
    fun setListener(listener: FAdsApplovinMaxListener?)
    fun isRewardedStartLoad(): Boolean
    fun enableProtectionInCaseClosedStateNotReceived()
    /**
     * Unlike the interstitial adapter, the timer type may be null here.
     */
    fun startTimerFailToShow(type: String?, functionCallback: FunctionCallback)
    fun cancelTimerFailToShow()
    fun setActivity(activity: Activity?)
    fun setAnalyticsTag(tag: String?)
    fun getAnalyticsTag(): String?
    fun setFunctionTriggerToShowInterstitial(function: () -> Unit) {}
    fun setFadsParamsUpdated(fAdsParams: FAdsParams)
}
