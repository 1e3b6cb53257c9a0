/*
 * Declares the internal contract for a banner controller: it holds the current Activity, loads and
 * destroys the ad, tracks pause, active and visibility state, and takes a listener, analytics tag,
 * placement and updated FAdsParams. Only signatures live here, so any call order or threading rule
 * comes from the class that implements it.
 */
package com.almedex.admobmediation.banner

import android.app.Activity
import com.almedex.admobmediation.FAdsAdmobMediationListener
import com.almedex.admobmediation.FAdsParams
import com.almedex.admobmediation.GenericCallback

internal interface BannerAPI {

    fun isBannerAdaptive(): Boolean

    fun getCurrentActivity(): Activity?

    fun setCurrentActivity(activity: Activity)

    fun setAnalyticsTag(analyticsTag: String?)

    fun setListener(listener: FAdsAdmobMediationListener?)

    fun isBannerAdUnitChanged(adUnitId: String?): Boolean

    fun load()

    fun isNeedOnScreen(): Boolean

    fun destroy()

    fun setFadsParamsUpdated(params: FAdsParams)

    fun setActive(isActive: Boolean)

    fun setVisibility(visibility: Int)

    fun setVisibilityInternal(visibility: Int)

    fun onPause()

    fun onResume()

    fun isBannerInPause(): Boolean

    fun setCustomPause(isPause: Boolean)

    fun setPlacement(placement: String?)

    fun listenerOnAdDisplayNetwork(callback: GenericCallback<String>?): String

    fun invokedBlockedZoneClickedEvent(keyValue: String, identity: String, locationInfo: String)
}
