/*
 * Declares the contract for a banner ad controller: loading, pause and resume, visibility,
 * placement, listener, parameter and analytics-tag updates, tracking of the hosting Activity, and
 * teardown through destroy.
 */
package com.almedex.applovinmax

import android.app.Activity

internal interface BannerAPI {
    fun load()
    fun onPause()
    fun onResume()
    fun setActive(isActiveLoad: Boolean)
    fun setAnalyticsTag(tag: String)
    fun setCustomPause(isPause: Boolean)
    fun setFadsParamsUpdated(newFAdsParams: FAdsParams)
    fun setListener(listener: FAdsApplovinMaxListener?)
    fun setPlacement(placement: String)
    fun setVisibility(visible: Int)
    fun setVisibilityInternal(visible: Int)
    fun isBannerAdaptive(): Boolean
    fun isBannerInPause(): Boolean
    fun isNeedOnScreen(): Boolean
    /**
     * Declared as returning a non-null Activity, so callers can use the result without a null
     * check.
     */
    fun getCurrentActivity(): Activity
    fun setCurrentActivity(value: Activity)
    fun destroy()
}
