/*
 * Sets out the calls a banner controller answers to: its lifecycle (start, pause, resume,
 * destroy), the activity it draws in, visibility and layout, listeners and placement names,
 * readiness and ad-unit checks, manual delays, and touch blocking over named zones. The interface
 * holds no state or defaults, so each implementation decides the order of calls and what each
 * return value means.
 */
package com.lanbezo.admobmediation.banner

import android.app.Activity
import com.lanbezo.admobmediation.FAdsAdmobMediationListener
import com.lanbezo.admobmediation.FAdsParams
import com.lanbezo.admobmediation.ValueAction

/**
 * What FAdsMediationManager asks of a banner: the single-view, two-view and auto-refresh
 * controllers each do it their own way.
 */
interface BannerController {
    fun destroy()
    fun getActivity(): Activity?
    fun setActivity(activity: Activity)
    fun setActiveLoad(active: Boolean)
    fun isCustomPaused(): Boolean
    fun setCustomPause(pause: Boolean)
    fun onPause()
    fun onResume()
    fun setAdListener(listener: FAdsAdmobMediationListener?)
    fun setPlacement(placement: String?)
    fun setSubPlacement(subPlacement: String?)
    fun setVisibility(visibility: Int)
    fun setVisibilityState(visibility: Int)
    fun isNeedOnScreen(): Boolean
    fun getAdSizeHeight(): Int
    fun isAdUnitChanged(adUnit: String?): Boolean
    fun getDelaysModel(): FAdsBannerManualDelaysModel?
    fun isReadyToShow(): Boolean
    /**
     * Returns a String as well as registering the listener; what that String means is up to each
     * controller.
     */
    fun setBlockedZoneListener(listener: ValueAction<String>?): String
    fun setTouchBlockListener(listener: ValueAction<Boolean>?): Boolean
    fun enableTouchBlocking()
    fun disableTouchBlocking()
    fun reportBlockedTouch(adValueEvent: String, keyOfBlockedZone: String, blockedZone: String)
    fun start()
    fun refreshLayout()
    fun updateParams(newFAdsParams: FAdsParams)
}
