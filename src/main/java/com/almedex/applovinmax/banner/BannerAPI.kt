/*
 * Declares the contract every banner implementation offers to the rest of the library: loading and
 * destroying, pause and resume, visibility, listeners, waterfall settings and revenue queries.
 * Members with default bodies do nothing or return a neutral value such as null, false, an empty
 * string or -1, so an implementation only has to supply the abstract ones.
 */
package com.almedex.applovinmax.banner

import android.app.Activity
import android.view.View
import com.almedex.applovinmax.FAdsApplovinMaxListener
import com.almedex.applovinmax.FAdsParams
import com.almedex.applovinmax.GenericCallback
import com.almedex.applovinmax.banner.data.FAdsBannerExtraWFModel
import com.almedex.applovinmax.banner.data.FAdsBannerManualDelaysModel
import com.almedex.applovinmax.banner.presentation.FAdsBannerStatesListener

interface BannerAPI {
    fun getCurrentActivity(): Activity?

    fun getWaterfallsStatesValue(): String? = null

    fun setPlacement(placement: String?)

    fun setAutoRefresh(isEnabled: Boolean) {}
    fun setVisibilityInternal(value: Int) {}

    fun setListener(appLovinAdViewAdListener: FAdsApplovinMaxListener?)
    fun setCurrentActivity(activity: Activity)
    fun setFadsParamsUpdated(fAdsParams: FAdsParams)
    fun load()
    fun destroy()
    fun getBannerView(): View? = null
    fun isLoaded(): Boolean = false
    fun isLoading(): Boolean = false
    fun onResume(isWasOnWayToBackGround: Boolean)
    fun onPause()
    fun setCustomPause(isPause: Boolean)
    fun setVisibility(value: Int)
    fun setAnalyticsTag(tag: String?)

    fun isBannerInPause(): Boolean
    fun invokedBlockedZoneClickedEvent(adValueEvent: String, keyOfBlockedZone: String, blockedZone: String)
    fun setActive(isActive: Boolean)
    fun isReadyToSwap(): Boolean = false
    fun isBannerShowing(): Boolean = false
    fun isNeedOnScreen(): Boolean
    fun isBannerAdaptive(): Boolean

    /**
     * Takes a nullable callback and also returns a Boolean directly; there is no default, so every
     * implementation must decide both.
     */
    fun listenerNeedChangeStateProtection(callback: GenericCallback<Boolean>?): Boolean

    /**
     * Like the method above, returns a non-null String as well as taking the callback, and has no
     * default body.
     */
    fun listenerOnAdDisplayNetwork(callback: GenericCallback<String>?): String

    /**
     * Both ids default to an empty string when an implementation does not override them.
     */
    fun getBannerId(): String = ""
    fun getWFBannerId(): String = ""
    /**
     * The default -1L lies outside any real duration, so callers can tell a non-overriding
     * implementation apart from a zero time.
     */
    fun getBannerTimeToShow(): Long = -1L
    fun getCurrentFAdsBannerManualDelaysModel(): FAdsBannerManualDelaysModel?
    fun getCurrentFAdsBannerExtraWFModel(): FAdsBannerExtraWFModel? = null

    fun listenerFAdsBannerStates(listener: FAdsBannerStatesListener<BannerAPI>) {}

    /**
     * Abstract, unlike the nullable extra-params check below, so every implementation must answer
     * it.
     */
    fun isBannerAdUnitChanged(adUnit: String?): Boolean
    /**
     * Nullable result gives three outcomes: true, false, or the default null when an
     * implementation does not override it.
     */
    fun isBannerWFExtraParamsUpdated(newData: List<FAdsBannerExtraWFModel>?) : Boolean? = null

    fun checkIsTimerFromFeatureTimeToWaitResponseEnabled(): Boolean = false
    fun checkIsFeatureTimeToWaitResponseEnabled(): Boolean = false
    fun startTimerToWaitResponse() {}
    fun checkIsBannerStoppedInCaseLongCachedCallback() {}
    fun enableBannerProtectionToAvoidMisClicks() {}
    fun disableBannerProtectionToAvoidMisClicks() {}
    fun swapBanners() {}
    /**
     * Both revenue getters default to -1.0 rather than 0.0, so a missing value cannot be mistaken
     * for zero revenue.
     */
    fun getRealBannerRevenue(): Double = -1.0
    fun getBannerRevenue(): Double = -1.0

}
