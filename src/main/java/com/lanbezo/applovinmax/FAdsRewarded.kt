package com.lanbezo.applovinmax

import android.app.Activity

/**
 * The rewarded ad that FAdsManager drives: the default (RewardedAdApiImpl), cascade and extra
 * waterfall variants implement it.
 */
internal interface FAdsRewarded {
    val tag: String?
    val placement: String?
    val lastImpressionTime: Long
    val isAdReady: Boolean
    val isStartLoad: Boolean
    val isReadyForShow: Boolean
    val isShowCalled: Boolean
    val activity: Activity?

    fun cancelTimer()
    fun destroy()
    fun enableProtectionIfNotReceived()
    fun showAfterFail()
    fun showWithTestOptions()
    /**
     * No-op unless the implementation overrides it, as only the default rewarded does.
     */
    fun setRetryAction(function: () -> Unit) {
        return
    }

    fun setDisplayFailCallback(function: () -> Unit) {
        return
    }

    fun setActive(value: Boolean)
    fun setTag(value: String?)
    fun setActivity(activity: Activity?)
    fun setParams(fAdsParams: FAdsParams)
    fun setShowCalled(value: Boolean)
    fun setListener(listener: FAdsApplovinMaxListener?)
    fun setPlacement(value: String?)
    fun trackEvent(type: String?, value: String?, functionCallback: VoidAction)
    fun setPlacementAndTag(placement: String?, tag: String?)
}
