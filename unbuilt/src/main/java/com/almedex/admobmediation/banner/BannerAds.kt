/*
 * Controls one banner ad slot. It covers binding to an activity, a listener and params, and
 * setting up the ad unit and placement. It also handles refresh, size, position and visibility
 * settings, bid token fetching, and the load, resume and destroy lifecycle. It exposes read-only
 * state such as whether the slot is enabled, shown or destroyed.
 */
package com.almedex.admobmediation.banner

import android.app.Activity
import com.almedex.admobmediation.Callback2
import com.almedex.admobmediation.FAdsAdmobMediationListener
import com.almedex.admobmediation.FAdsParams

internal interface BannerAds {
    fun attach(activity: Activity)
    fun setListener(listener: FAdsAdmobMediationListener?)
    fun setParams(params: FAdsParams)
    fun configure(adUnitId: String, placementLabel: String, adFormatCode: String)
    fun setAutoRefresh2(autorefresh: Boolean)
    fun setRefreshInterval(seconds: Int)
    fun adaptiveAdSize(value: String?): Boolean
    fun setPosition(alignMinor: Int)
    fun fetchToken(prebidCallback: Callback2<String>?): String
    fun setVisible2(visible: Boolean)
    fun setPlacement2(placement: String?)
    fun setAdUnitId(id: String?)
    fun hasFailedToLoad()
    fun load()
    fun resume2()
    fun destroy2()
    val isEnabled: Boolean
    val isDestroyed: Boolean
    val resolveAdSize: Activity?
    val isShown2: Boolean
}
