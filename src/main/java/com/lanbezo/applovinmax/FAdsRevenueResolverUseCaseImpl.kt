/*
 * Turns a revenue callback for a MaxAd into an "ad_sdk_data" event and builds FAdsRevenueDataModel
 * values, both gated by flags from the injected FeatureChecker. handleAd fills one reused map and
 * asks FAdsConfigUtils for the revenue string. It then hands that same map to FAdsAdjustEvents and
 * to the listener. createRequest checks isDirectSold first and replaces direct-sold revenue with
 * zeros.
 */
package com.lanbezo.applovinmax

import com.applovin.mediation.MaxAd
import com.almedex.applovinmax.mappers.NetworkParamValueMapper
import features.Feature
import features.FeatureChecker
import logging.Logger
import usecase.FAdsAdjustEvents

class FAdsRevenueResolverUseCaseImpl(
    private val featureFlagProvider: FeatureChecker
) : FAdsRevenueResolverUseCase {

    /**
     * One map is reused by every handleAd call, so after a call it holds that call's values until
     * the next call clears it.
     */
    private val eventParams = HashMap<String, String>()

    override fun handleAd(ad: MaxAd, listener: FAdsApplovinMaxListener?, format: FAdsAdType, revenue: Double) {
        // Clearing comes before the format checks, so a call that returns early leaves the map
        // empty rather than holding the previous event.
        eventParams.clear()

        // Only banner, interstitial and rewarded-video formats whose flag is enabled get past
        // here; for example, BANNER with IS_EVENT_REVENUE_PAID_BANNER off returns and sends
        // nothing.
        when (format) {
            FAdsAdType.BANNER -> {
                if (!featureFlagProvider.isEnabled(Feature.IS_EVENT_REVENUE_PAID_BANNER)) return
                eventParams["event"] = "revenue_paid_banner"
            }
            FAdsAdType.INTERSTITIAL -> {
                if (!featureFlagProvider.isEnabled(Feature.IS_EVENT_REVENUE_PAID_INTERSTITIAL)) return
                eventParams["event"] = "revenue_paid_interstitial"
            }
            FAdsAdType.REWARDED_VIDEO -> {
                if (!featureFlagProvider.isEnabled(Feature.IS_EVENT_REVENUE_PAID_REWARDED)) return
                eventParams["event"] = "revenue_paid_rewarded"
            }
            else -> return
        }

        eventParams["network"] = NetworkParamValueMapper.remapNetworkParamValue(ad.networkName).orEmpty()
        eventParams["adUnit"] = ad.adUnitId

        FAdsConfigUtils.putMediation(eventParams)

        val sendImpressionData = FAdsConfigUtils.sendImpressionData(
            listener,
            revenue,
            ad.adUnitId,
            ad.networkName
        )

        // The revenue argument reaches the map only through sendImpressionData; a null or empty
        // result is stored as "0.0".
        when {
            !sendImpressionData.isNullOrEmpty() -> eventParams["revenue"] = sendImpressionData
            else -> eventParams["revenue"] = "0.0"
        }

        // Both receivers get the same map instance under "ad_sdk_data"; with a null listener the
        // safe call below is skipped.
        FAdsAdjustEvents.sendImmediateEvent(listener, featureFlagProvider, "ad_sdk_data", eventParams, FAdsEventPriority.DEFAULT.value)
        listener?.FAdsEvent("ad_sdk_data", eventParams, FAdsEventPriority.DEFAULT.value)
    }

    /**
     * A direct-sold ad yields revenue 0.0 and string "0.0" after a log line; otherwise the revenue
     * is kept and the string comes from sendImpressionData.
     */
    override fun createRequest(listener: FAdsApplovinMaxListener?, flagKey: Feature?, revenue: Double, adUnitId: String?, networkName: String?): FAdsRevenueDataModel {
        return if (isDirectSold(networkName, flagKey)) {
            Logger.printLog("Attention, skipDirectSoldRevenue for network: %s", networkName)
            FAdsRevenueDataModel(0.0, "0.0")
        } else {
            FAdsRevenueDataModel(revenue, FAdsConfigUtils.sendImpressionData(listener, revenue, adUnitId, networkName))
        }
    }

    // Direct-sold revenue is skipped only when the flag is enabled for the given key
    fun isDirectSold(networkName: String?, flagKey: Feature?): Boolean {
        // Checks run left to right, so a null flagKey returns false without consulting
        // featureFlagProvider; the name match ignores case, so "applovin_directsold" also counts.
        return flagKey != null && featureFlagProvider.isEnabled(flagKey) && networkName != null &&
            networkName.equals("APPLOVIN_DIRECTSOLD", true)
    }
}
