/*
 * Contract for a rewarded-ad unit: callers supply the activity, listener and params, trigger
 * loading and showing, and poll readiness, loading, idle and show state plus the last display
 * time.
 */
package com.almedex.applovinmax

import android.app.Activity

internal interface FAdsRewarded {
    fun destroy()
    fun setActivity(activity: Activity?)
    fun setListener(listener: FAdsApplovinMaxListener?)
    fun setParams(adParams: FAdsParams)
    fun setFailCallback(placement: String?, callback: Action)
    fun show(placement: String?, tag: String?)
    fun setActive(isActive: Boolean)
    fun getActivity(): Activity?
    fun setEnabled(isEnabled: Boolean)
    fun isReady(): Boolean
    fun showAd()
    fun isShowCalled(): Boolean
    fun failToShow()
    fun enableProtection()
    fun isLoading(): Boolean
    fun loadAd()
    fun getLastDisplayTime(): Long
    fun isIdle(): Boolean
}
