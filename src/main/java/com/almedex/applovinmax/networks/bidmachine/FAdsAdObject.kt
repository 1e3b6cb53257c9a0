package com.almedex.applovinmax.networks.bidmachine

import android.content.Context

/**
 * Common contract for an ad unit. load reports its outcome asynchronously through the listener.
 */
abstract class FAdsAdObject {
    abstract val network: String
    abstract fun canShow(): Boolean
    abstract fun load(context: Context, placementId: String?, priceFloor: Double?, loadListenerFAds: FAdsAdObjectLoadListener<FAdsAdObject>)
    abstract fun destroy()
    /**
     * Null when no price is known.
     */
    abstract val priceCPM: Double?
    abstract val isLoading: Boolean
    abstract val timeStampInterstitial: Long
    abstract val creativeId: String?
    abstract val lineItemLatency: Long
    abstract fun isShowCalled(boolean: Boolean)
    abstract val isShowCalled: Boolean
}
