package com.lanbezo.applovinmax

import com.applovin.mediation.MaxAd
import featureflag.FeatureFlag
import featureflag.FeatureFlagKey
import featureflag.FeatureFlagProvider
import kotlin.text.StringsKt
import logging.Logger
import network.NetworkNameMapper
import usecase.EventSender

class FAdsRevenueResolverUseCaseImpl(
    private val featureFlagProvider: FeatureFlagProvider
) : FAdsRevenueResolverUseCase {

    /**
     * One map is reused and cleared at the start of each handleAd call. The same instance goes to
     * EventSender and the listener.
     */
    private val eventParams = HashMap<String, Any>()

    override fun handleAd(ad: MaxAd, listener: FAdsApplovinMaxListener?, format: AdFormat, revenue: Double) {
        eventParams.clear()

        // Any other format, or a disabled per-format flag, returns before anything is sent.
        when (format) {
            AdFormat.BANNER -> {
                if (!featureFlagProvider.isFeatureEnabled(FeatureFlag.IS_EVENT_REVENUE_PAID_BANNER)) return
                eventParams["event"] = "revenue_paid_banner"
            }
            AdFormat.INTERSTITIAL -> {
                if (!featureFlagProvider.isFeatureEnabled(FeatureFlag.IS_EVENT_REVENUE_PAID_INTERSTITIAL)) return
                eventParams["event"] = "revenue_paid_interstitial"
            }
            AdFormat.REWARDED_VIDEO -> {
                if (!featureFlagProvider.isFeatureEnabled(FeatureFlag.IS_EVENT_REVENUE_PAID_REWARDED)) return
                eventParams["event"] = "revenue_paid_rewarded"
            }
            else -> return
        }

        eventParams["network"] = NetworkNameMapper.normalize(ad.networkName)
        eventParams["adUnit"] = ad.adUnitId

        ImpressionDataHelper.putMediation(eventParams)

        val sendImpressionData = ImpressionDataHelper.sendImpressionData(
            listener,
            revenue,
            ad.adUnitId,
            ad.networkName
        )

        // A null or empty result from sendImpressionData is reported as the string "0.0".
        when {
            !sendImpressionData.isNullOrEmpty() -> eventParams["revenue"] = sendImpressionData
            else -> eventParams["revenue"] = "0.0"
        }

        // The event goes to EventSender and also directly to the listener when one is set.
        EventSender.sendImmediateEvent(listener, featureFlagProvider, "ad_sdk_data", eventParams, EventPriority.DEFAULT.value)
        listener?.FAdsEvent("ad_sdk_data", eventParams, EventPriority.DEFAULT.value)
    }

    /**
     * For direct-sold, revenue becomes 0.0 and sendImpressionData is not called at all.
     */
    override fun createRequest(listener: FAdsApplovinMaxListener?, flagKey: FeatureFlagKey?, revenue: Double, adUnitId: String?, networkName: String?): RevenueResult {
        return if (isDirectSold(networkName, flagKey)) {
            Logger.write("Attention, skipDirectSoldRevenue for network: %s", networkName)
            RevenueResult(0.0, "0.0")
        } else {
            RevenueResult(revenue, ImpressionDataHelper.sendImpressionData(listener, revenue, adUnitId, networkName))
        }
    }

    // Direct-sold revenue is skipped only when the flag is enabled for the given key
    fun isDirectSold(networkName: String?, flagKey: FeatureFlagKey?): Boolean {
        // The checks short-circuit left to right, so the flag provider is not queried for a null
        // key.
        return flagKey != null && featureFlagProvider.isEnabledFor(flagKey) && networkName != null &&
            StringsKt.J(networkName, "APPLOVIN_DIRECTSOLD", true)
    }
}
