/*
 * Builds and sends one revenue event per paid ad impression, for banner, interstitial and rewarded
 * formats only, each gated by its own feature flag. The event name, normalized network name, ad
 * unit id, mediation tag and revenue string go into a reused map. That map is sent through the
 * send-event use case and then handed to the listener under "ad_sdk_data".
 */
package com.almedex.applovinmax

import com.applovin.mediation.MaxAd
import featureflag.FeatureFlag
import featureflag.FeatureFlagProvider
import network.NetworkNameMapper
import usecase.FAdsSendEventUseCase

internal class FAdsRevenuePaidEventUseCaseImpl(
        private val featureFlags: FeatureFlagProvider
) : FAdsRevenuePaidEventUseCase {

    private val eventParams: HashMap<String, String> = HashMap()

    override fun onAdEvent(
        ad: MaxAd,
        listener: FAdsApplovinMaxListener?,
        eventTrigger: FAdsAdFormat
    ) {
        // The map is shared across calls, so clearing it first keeps keys from an earlier ad out
        // of this event.
        eventParams.clear()
        // Only formats whose revenue event is enabled by a feature flag are reported
        when (eventTrigger) {
            FAdsAdFormat.BANNER -> {
                if (!this.featureFlags.isEnabled(FeatureFlag.IS_EVENT_REVENUE_PAID_BANNER)) {
                    return
                }
                eventParams["event"] = "revenue_paid_banner"
            }
            FAdsAdFormat.INTERSTITIAL -> {
                if (!this.featureFlags.isEnabled(FeatureFlag.IS_EVENT_REVENUE_PAID_INTERSTITIAL)) {
                    return
                }
                eventParams["event"] = "revenue_paid_interstitial"
            }
            FAdsAdFormat.REWARDED_VIDEO -> {
                if (!this.featureFlags.isEnabled(FeatureFlag.IS_EVENT_REVENUE_PAID_REWARDED)) {
                    return
                }
                eventParams["event"] = "revenue_paid_rewarded"
            }
            else -> {
                return
            }
        }
        eventParams["network"] = NetworkNameMapper.instance.normalizeNetworkName(ad.networkName)
        eventParams["adUnit"] = ad.adUnitId
        FAdsEventUtils.addMediationTag(eventParams)
        val revenueValue = FAdsEventUtils.sendImpressionData(listener, ad.revenue, ad.adUnitId, ad.networkName)
        // A null or empty revenue string from sendImpressionData is reported as "0.0".
        if (revenueValue?.isNotEmpty() == true) {
            eventParams["revenue"] = revenueValue
        }else{
            eventParams["revenue"] = 0.0.toString()
        }
        FAdsSendEventUseCase.instance.sendImmediately(
            listener,
            featureFlags,
            "ad_sdk_data",
            eventParams,
            FAdsEventType.DEFAULT.value
        )
        listener?.FAdsEvent("ad_sdk_data", eventParams, FAdsEventType.DEFAULT.value)
    }

}
