package com.lanbezo.applovinmax

import com.almedex.applovinmax.FAdsAdInterstitialFloorOptimizationProxyStateListener
import com.applovin.mediation.MaxAd

/**
 * A floor-optimization waterfall's listener: the tier events, and each paid revenue with its ad,
 * which InterstitialAdManager2 hands on from the SDK.
 */
internal interface FAdsAdEventListener : FAdsAdInterstitialFloorOptimizationProxyStateListener {
    fun onAdRevenuePaid(eventParams: HashMap<*, *>, ad: MaxAd?)

    override fun onAdDisplayFailed(eventParams: HashMap<String, String>) = Unit
}
