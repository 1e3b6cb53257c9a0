/*
 * Implements MAX's expiration callback, which fires when the SDK replaces an expired ad with a
 * reloaded one. Two independent feature flags decide whether the new ad is handed to callback and
 * whether an "ad_sdk_data" event about it is sent. The event's parameters are filled into one map
 * by a fixed sequence of helper methods and then cast to a string map for the listener.
 */
package events

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdExpirationListener
import com.applovin.mediation.MaxNetworkResponseInfo
import com.almedex.applovinmax.mappers.NetworkParamValueMapper
import com.lanbezo.applovinmax.AdEventParamsBuilder
import com.lanbezo.applovinmax.FAdsApplovinMaxListener
import com.lanbezo.applovinmax.FAdsConfigUtils
import com.lanbezo.applovinmax.FAdsEventPriority
import com.lanbezo.applovinmax.FAdsRevenueResolverUseCase
import com.lanbezo.applovinmax.FAdsWaterfallLogger
import com.lanbezo.applovinmax.NetworkState
import features.Feature
import features.FeatureChecker
import logging.Logger

/**
 * keyEvent becomes the event's "event" value, and revenueConfig is passed through to the revenue
 * resolver.
 */
class ExpiredAdReloadListener(
    private val listener: FAdsApplovinMaxListener?,
    private val keyEvent: String,
    private val featureFlagProvider: FeatureChecker,
    private val revenueConfig: Feature?,
    private val fAdsRevenueResolverUseCase: FAdsRevenueResolverUseCase,
    private val callback: (MaxAd) -> Unit
) : MaxAdExpirationListener {

    override fun onExpiredAdReloaded(oldAd: MaxAd, newAd: MaxAd) {

        // The two flags are checked separately, so either action, both or neither can run for one
        // reload.
        if (featureFlagProvider.isEnabled(Feature.IS_EXPIRED_CHANGE_SHOW_EVENT)) {
            Logger.printLog(
                "[${Feature.IS_EXPIRED_CHANGE_SHOW_EVENT}]: expired ad is: %s, \n new ad is: %s",
                oldAd,
                newAd
            )
            callback(newAd)
        } else {
            Logger.printLog("${Feature.IS_EXPIRED_CHANGE_SHOW_EVENT} feature is disabled")
        }

        if (featureFlagProvider.isEnabled(Feature.IS_EVENT_EXPIRED_AD)) {
            Logger.printLog("FAdsExpiredAds:  expired ad is: %s, \n new ad is: %s", oldAd, newAd)

            // Helpers write into the same map in this order, so a later put overwrites an earlier
            // one with the same key, and the event name set last always wins.
            val params: HashMap<String, Any?> = buildBaseParams(newAd)
            addCreativeInfo(newAd, params)
            addCommonInfo(params)
            addNetworkPrecision(params, newAd)
            addRevenue(params, newAd)
            addWaterfallInfo(newAd, params)
            addLoadedState(newAd, params)
            addEventName(params)
            @Suppress("UNCHECKED_CAST")
            listener?.FAdsEvent("ad_sdk_data", params as HashMap<String, String>, FAdsEventPriority.DEFAULT.value)
        } else {
            Logger.printLog("FAdsExpiredAds:  feature is disabled")
        }
    }

    /**
     * Network names go through NetworkParamValueMapper, as in AdLoadFailureInfo, so both events
     * use the same network values.
     */
    private fun buildBaseParams(ad: MaxAd): HashMap<String, Any?> =
        hashMapOf(
            "adUnit" to ad.adUnitId,
            "connection" to NetworkState.getConnectionType(null, false),
            "network" to NetworkParamValueMapper.remapNetworkParamValue(ad.networkName)
        )

    /**
     * Passes the AD_LOADED state, the new ad's waterfall and its request latency, together with
     * the map and listener, to reportWaterfallLatency.
     */
    private fun addLoadedState(ad: MaxAd, params: HashMap<String, Any?>) {
        FAdsWaterfallLogger.reportWaterfallLatency(
            listener,
            MaxNetworkResponseInfo.AdLoadState.AD_LOADED,
            ad.waterfall,
            ad.requestLatencyMillis,
            params
        )
    }

    /**
     * Each creative field is added only when non-null, and its key is absent otherwise.
     */
    private fun addCreativeInfo(ad: MaxAd, params: MutableMap<String, Any?>) {
        ad.creativeId?.let { params["creative_id"] = it }
        ad.adReviewCreativeId?.let { params["creative_id_ext"] = it }
        ad.dspId?.let { params["dsp_id"] = it }
        ad.dspName?.let { params["dsp_name"] = it }
    }

    private fun addEventName(params: HashMap<String, Any?>) {
        params["event"] = keyEvent
    }

    private fun addNetworkPrecision(params: HashMap<String, Any?>, ad: MaxAd) {
        @Suppress("UNCHECKED_CAST")
        AdEventParamsBuilder.addNetworkAdUnit(params as HashMap<String, String>, ad.networkName, ad.networkPlacement)
        // Stores revenuePrecision as returned by the ad, not converted to a string.
        params["precision"] = ad.revenuePrecision
    }

    private fun addCommonInfo(params: MutableMap<String, Any?>) {
        FAdsConfigUtils.putMediation(params)
    }

    private fun addRevenue(params: MutableMap<String, Any?>, ad: MaxAd) {
        val resolvedRevenue = fAdsRevenueResolverUseCase.createRequest(
            listener,
            revenueConfig,
            ad.revenue,
            ad.adUnitId,
            ad.networkName
        )
        // Only the resolver's stringRevenue is kept, not the raw ad.revenue.
        params["revenue"] = resolvedRevenue.stringRevenue
    }

    private fun addWaterfallInfo(ad: MaxAd, params: MutableMap<String, Any?>) {
        // A null waterfall adds neither key, and each name is added only when non-null.
        ad.waterfall?.apply {
            name?.let { params["waterfall"] = it }
            testName?.let { params["waterfallTestName"] = it }
        }
    }
}
