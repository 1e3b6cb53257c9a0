/*
 * Handles the ad SDK's notice that an expired ad was reloaded, and acts under two independent
 * feature flags. One flag passes the replacement ad to the caller's callback. The other builds a
 * string map that describes the replacement ad and reports it to the listener as an "ad_sdk_data"
 * event. constructAdParamsMap creates that map with base keys, and each setUp helper then adds its
 * fields to the same map in a fixed order.
 */
package com.almedex.applovinmax.feature

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdExpirationListener
import com.applovin.mediation.MaxNetworkResponseInfo
import com.almedex.applovinmax.EventLevel
import com.almedex.applovinmax.FAdsApplovinMaxListener
import com.almedex.applovinmax.FAdsConnectivity
import com.almedex.applovinmax.FAdsEventsParamsFactory
import com.almedex.applovinmax.FAdsRevenueResolverUseCase
import com.almedex.applovinmax.FAdsUtils
import com.almedex.applovinmax.FAdsWaterfall
import com.almedex.applovinmax.featureprovider.Feature
import com.almedex.applovinmax.featureprovider.FeatureFlagProvider
import com.almedex.applovinmax.featureprovider.FeatureFlags
import com.almedex.applovinmax.logs.LogManager.Companion.writeLogs
import com.almedex.applovinmax.mappers.NetworkParamValueMapper

private const val KEY_TAG = "FAdsExpiredAds: "

/**
 * The listener is used only for reporting and is passed into the latency and revenue helpers.
 * callback receives replacement ads, and keyEvent, feature and the revenue resolver only shape the
 * event's contents.
 */
internal class FAdsAdExpirationDelegate(
    private val listener: FAdsApplovinMaxListener?,
    private val keyEvent: String,
    private val featureFlagProvider: FeatureFlagProvider,
    private val feature: Feature?,
    private val fAdsRevenueResolverUseCase: FAdsRevenueResolverUseCase,
    private val callback: (MaxAd) -> Unit,
) : MaxAdExpirationListener {
    /**
     * The two flag checks do not depend on each other, so either, both or neither may act, and the
     * callback always runs before the event is built.
     */
    override fun onExpiredAdReloaded(oldAd: MaxAd, newAd: MaxAd) {
        if (featureFlagProvider.isFeatureEnabled(FeatureFlags.IS_EXPIRED_CHANGE_SHOW_EVENT)) {
            writeLogs(
                "[${FeatureFlags.IS_EXPIRED_CHANGE_SHOW_EVENT}]: expired ad is: %s, \n new ad is: %s",
                oldAd,
                newAd
            )
            // Only the new ad is passed on; the old ad is used just for logging.
            callback(newAd)
        } else {
            writeLogs("${FeatureFlags.IS_EXPIRED_CHANGE_SHOW_EVENT} feature is disabled")
        }

        if (featureFlagProvider.isFeatureEnabled(FeatureFlags.IS_EVENT_EXPIRED_AD)) {
            writeLogs(
                "${KEY_TAG} expired ad is: %s, \n new ad is: %s",
                oldAd,
                newAd
            )
            // Whatever the helpers name their parameter, every field below is read from newAd, the
            // replacement, not from oldAd.
            val eventParams = constructAdParamsMap(newAd)
            setUpMaxAdDetails(newAd, eventParams)
            setUpMaxAdMediationVersion(eventParams)
            setUpMaxAdNetworkPlacement(eventParams, newAd)
            setUpMaxAdRevenue(eventParams, newAd)
            setUpMaxAdWaterfallDetails(newAd, eventParams)
            setUpMaxAdLatency(newAd, eventParams)
            setUpKeEventData(eventParams)
            // When listener is null, the map is still built but nothing is sent.
            listener?.FAdsEvent("ad_sdk_data", eventParams, EventLevel.DEFAULT.level())
        } else {
            writeLogs("${KEY_TAG} feature is disabled")
        }
    }

    /**
     * Seeds the map with three keys. "network" holds the remapped network name rather than the raw
     * SDK value, and "connection" comes from FAdsConnectivity, called with null and false.
     */
    private fun constructAdParamsMap(expiredAd: MaxAd): HashMap<String, String> {
        val connectionType = FAdsConnectivity.getConnectionName(null, false)
        val networkName = NetworkParamValueMapper.remapNetworkParamValue(expiredAd.networkName)
        return hashMapOf(
            "adUnit" to expiredAd.adUnitId,
            "connection" to connectionType,
            "network" to networkName,
        )
    }

    private fun setUpKeEventData(map: HashMap<String, String>) {
        map["event"] = keyEvent
    }

    private fun setUpMaxAdLatency(
        expiredAd: MaxAd,
        eventParams: HashMap<String, String>,
    ) {
        // The load state passed is always AD_LOADED, together with the ad's waterfall and request
        // latency, so that the helper can add latency keys to eventParams.
        FAdsWaterfall.setUpLatency(
            listener,
            MaxNetworkResponseInfo.AdLoadState.AD_LOADED,
            expiredAd.waterfall,
            expiredAd.requestLatencyMillis,
            eventParams
        )
    }

    private fun setUpMaxAdWaterfallDetails(
        expiredAd: MaxAd,
        eventParams: MutableMap<String, String>,
    ) {
        // Each value is added only when present, so a missing waterfall, name or test name leaves
        // its key out instead of storing null.
        expiredAd.waterfall?.let {
            it.name?.let { name -> eventParams["waterfall"] = name }
            it.testName?.let { testName -> eventParams["waterfallTestName"] = testName }
        }
    }

    private fun setUpMaxAdRevenue(
        eventParams: MutableMap<String, String>,
        expiredAd: MaxAd
    ) {
        // The stored value is the resolver's stringRevenue, computed from the revenue, ad unit,
        // network and feature, and not expiredAd.revenue written directly.
        val revenue = fAdsRevenueResolverUseCase.getRevenueInCaseBlockedNetworkEnabled(
            listener,
            feature,
            expiredAd.revenue,
            expiredAd.adUnitId,
            expiredAd.networkName
        ).stringRevenue
        eventParams["revenue"] = revenue
    }

    private fun setUpMaxAdNetworkPlacement(
        eventParams: HashMap<String, String>,
        expiredAd: MaxAd,
    ) {
        FAdsEventsParamsFactory.setUpNetworkPlacementAdUnit(
            eventParams,
            expiredAd.networkName,
            expiredAd.networkPlacement
        )
        // Written after the placement helper has run, so "precision" keeps this value even if that
        // helper sets the same key.
        eventParams["precision"] = expiredAd.revenuePrecision
    }

    private fun setUpMaxAdMediationVersion(eventParams: MutableMap<String, String>) {
        FAdsUtils.setMediationVersionV3(eventParams)
    }

    private fun setUpMaxAdDetails(
        expiredAd: MaxAd,
        eventParams: MutableMap<String, String>,
    ) {
        // Creative and DSP identifiers are nullable on MaxAd, and null ones are skipped, so none
        // of these keys ever holds null.
        expiredAd.creativeId?.let { eventParams["creative_id"] = it }
        expiredAd.adReviewCreativeId?.let { eventParams["creative_id_ext"] = it }
        expiredAd.dspId?.let { eventParams["dsp_id"] = it }
        expiredAd.dspName?.let { eventParams["dsp_name"] = it }
    }
}
