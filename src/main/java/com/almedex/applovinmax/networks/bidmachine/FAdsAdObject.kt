/*
 * Sets the contract an ad wrapper implements: loading with an optional placement id and price
 * floor, reporting through a load listener, and exposing readiness, price, timing and release.
 * isShowCalled is overloaded as setter and getter.
 */
package com.almedex.applovinmax.networks.bidmachine

import android.content.Context

abstract class FAdsAdObject {
    abstract fun getNetwork(): String
    abstract fun canShow(): Boolean
    abstract fun load(context: Context, placementId: String?, priceFloor: Double?, loadListenerFAds: FAdsAdObjectLoadListener<FAdsAdObject>)
    abstract fun destroy()
    abstract fun getPriceCPM(): Double?
    abstract fun isLoading(): Boolean
    abstract fun getTimeStampInterstitial(): Long
    abstract fun getCreativeId(): String?
    abstract fun getLineItemLatency(): Long
    abstract fun isShowCalled(isShowCalled: Boolean)
    abstract fun isShowCalled(): Boolean
}
