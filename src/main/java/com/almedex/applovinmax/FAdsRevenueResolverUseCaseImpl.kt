/*
 * Reports ad revenue and builds revenue-paid analytics events, both gated by feature flags.
 * getRevenueInCaseBlockedNetworkEnabled uses isLoadedNetworkBlocked to zero out direct-sold
 * revenue instead of reporting it. trackAdRevenuePaidEvent fills one shared map and passes it to
 * the immediate-send use case and the listener.
 */
package com.almedex.applovinmax

import com.applovin.mediation.MaxAd
import com.almedex.applovinmax.featureprovider.Feature
import com.almedex.applovinmax.featureprovider.FeatureFlagProvider
import com.almedex.applovinmax.featureprovider.FeatureFlags
import com.almedex.applovinmax.logs.LogManager
import com.almedex.applovinmax.mappers.NetworkParamValueMapper
import com.almedex.applovinmax.usecases.FAdsEventImmediatelyUseCase

class FAdsRevenueResolverUseCaseImpl(private val featureFlagProvider: FeatureFlagProvider) :
    FAdsRevenueResolverUseCase {

    /**
     * Reused by every trackAdRevenuePaidEvent call, so the map handed out is emptied and refilled
     * on the next call.
     */
    val map = hashMapOf<String, String>()

    override fun getRevenueInCaseBlockedNetworkEnabled(
        listener: FAdsApplovinMaxListener?,
        feature: Feature?,
        revenue: Double,
        adUnit: String?,
        network: String?
    ): FAdsRevenueDataModel {
        // Blocked revenue is logged and returned as zero without calling sendImpressionData.
        return if (isLoadedNetworkBlocked(network, feature)) {
            LogManager.writeLogs(
                "Attention, skipDirectSoldRevenue for network: %s",
                network
            )
            FAdsRevenueDataModel(
                0.0,
                "0.0"
            )
        } else {
            val sendRevenue = FAdsUtils.sendImpressionData(listener, revenue, adUnit, network)
            FAdsRevenueDataModel(
                revenue,
                sendRevenue
            )
        }
    }

    override fun isLoadedNetworkBlocked(network: String?, feature: Feature?): Boolean {
        // Example: with the flag on, the network "applovin_directsold" gives true because case is
        // ignored, while a null feature or network gives false.
        return (feature != null
            && featureFlagProvider.isFeatureEnabled(feature)
            && network != null
            && network.equals("APPLOVIN_DIRECTSOLD", true)
            )
    }

    override fun trackAdRevenuePaidEvent(
        ad: MaxAd,
        listener: FAdsApplovinMaxListener?,
        format: AdFormat,
        revenue: Double
    ) {
        map.clear()
        // Each handled format needs its own flag. With that flag off, or for any other format,
        // nothing is sent.
        when (format) {
            AdFormat.BANNER -> {
                if (featureFlagProvider.isFeatureEnabled(FeatureFlags.IS_EVENT_REVENUE_PAID_BANNER)) {
                    map["event"] = "revenue_paid_banner"
                } else {
                    return
                }
            }
            AdFormat.INTERSTITIAL -> {
                if (featureFlagProvider.isFeatureEnabled(FeatureFlags.IS_EVENT_REVENUE_PAID_INTERSTITIAL)) {
                    map["event"] = "revenue_paid_interstitial"
                } else {
                    return
                }
            }
            AdFormat.REWARDED_VIDEO -> {
                if (featureFlagProvider.isFeatureEnabled(FeatureFlags.IS_EVENT_REVENUE_PAID_REWARDED)) {
                    map["event"] = "revenue_paid_rewarded"
                } else {
                    return
                }
            }
            else -> return
        }

        // The event gets the remapped network name, but sendImpressionData below receives the raw
        // one.
        map["network"] = NetworkParamValueMapper.remapNetworkParamValue(ad.networkName)
        map["adUnit"] = ad.adUnitId

        FAdsUtils.setMediationVersionV3(map)

        val sendRevenue = FAdsUtils.sendImpressionData(listener, revenue, ad.adUnitId, ad.networkName)
        // A null or empty result becomes "0.0", so the revenue key is always set.
        if (sendRevenue != null && sendRevenue.isNotEmpty()) {
            map["revenue"] = sendRevenue
        } else {
            map["revenue"] = "0.0"
        }

        val eventLevel = EventLevel.DEFAULT
        // The same map is sent under the name ad_sdk_data at the default level.
        FAdsEventImmediatelyUseCase.sendEventImmediately(listener, featureFlagProvider, "ad_sdk_data", map, eventLevel.level())
        listener?.FAdsEvent("ad_sdk_data", map, eventLevel.level())
    }
}
