/*
 * Contract for a single ad waterfall: loading, showing and destroying it, and reading or setting
 * its placement, ad unit, params, listener, activity and retry state. Only setRetryAction and
 * setLoadCallback have default empty bodies, so every implementer must supply the rest.
 */
package com.lanbezo.applovinmax

import android.app.Activity

interface WaterfallAd {
    fun load()
    fun show()
    fun destroy()
    fun getPlacement(): String?
    fun isLoaded(): Boolean
    fun isAdReady(): Boolean
    fun setAutoReload(autoReload: Boolean)
    fun getAdUnitId(): String
    fun trackEvent(type: String, placement: String, functionCallback: FunctionCallback)
    fun isReadyToShow(): Boolean
    fun setParams(params: FAdsParams)
    fun getActivity(): Activity?
    fun setListener(listener: FAdsApplovinMaxListener)
    fun setAdUnitId(adUnitId: String?)
    fun setPlacement(placement: String)
    fun setRetryEnabled(retryEnabled: Boolean)
    fun isRetryEnabled(): Boolean
    fun getRevenueMicros(): Long
    fun showWithFailOption()
    fun showWithTestOptions()
    fun logEvent(type: String, placement: String)

    fun setActivity(activity: Activity)
    fun setRetryAction(function: () -> Unit) {}
    fun setLoadCallback(function: () -> Unit) {}
}
