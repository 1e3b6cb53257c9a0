/*
 * Contract for one ad unit controller: callers set the listener, params, placement and named
 * callbacks, then drive readiness, show, hide, pause, resume and destroy, and read back load time,
 * revenue and network.
 */
package com.almedex.applovinmax

import android.app.Activity

interface FAdsAdController {
    fun destroy()
    fun setListener(listener: FAdsApplovinMaxListener?)
    fun setParams(params: FAdsParams)
    fun setPlacement(placement: String?)
    fun registerCallback(name: String, functionCallback: FAdsFunctionCallback)
    fun setMuted(muted: Boolean)
    fun getActivity(): Activity?
    fun setExtra(extra: String?)
    fun setAutoReload(isAutoReload: Boolean)
    fun isReady(): Boolean
    fun showAd()
    fun isShowing(): Boolean
    fun hideAd()
    fun pauseAd()
    fun resumeAd()
    fun getLoadTime(): Long
    fun getRevenue(): Double
    fun getNetworkName(): String?
    fun getAdUnitId(): String
}
