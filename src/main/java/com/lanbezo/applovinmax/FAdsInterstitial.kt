package com.lanbezo.applovinmax

import android.app.Activity

internal interface FAdsInterstitial {
    /**
     * Returns null unless the implementation overrides it.
     */
    fun getAdUnitId(): String? {
        return null
    }

    fun setAdUnitId(adUnitId: String?)

    fun setTestMode(isTestMode: Boolean)

    /*
     * Use this to see whether there are any ready ads or not.
     */
    fun isReadyToShow(): Boolean

    /**
     * No-op by default. The facade does not override it and sets the retry action on its delegate
     * instead.
     */
    fun setRetryAction(action: (() -> Unit)) {
        return
    }

    fun destroy()

    fun load()
    fun show()
    fun showWithFailOption()

    fun showWithTestOptions()
    fun getPlacement(): String?
    val revenueMicros: Long
    val revenue: Double

    fun setRetryEnabled(isRetryEnabled: Boolean)

    fun isLoaded(): Boolean
    fun setAutoReload(autoReload: Boolean)
    fun setParams(fAdsParams: FAdsParams)
    fun getActivity(): Activity?
    fun setListener(listener: FAdsApplovinMaxListener?)
    fun setPlacement(placementName: String?)

    /**
     * Used to track start and finish spans.
     */
    fun trackEvent(name: String, startSpan: String?, finishSpan: VoidAction)
}
