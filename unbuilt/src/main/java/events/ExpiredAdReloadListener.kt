package events

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdExpirationListener
import com.applovin.mediation.MaxNetworkResponseInfo
import com.lanbezo.applovinmax.EventType
import com.lanbezo.applovinmax.FAdsApplovinMaxListener
import com.lanbezo.applovinmax.FAdsRevenueResolverUseCase
import com.lanbezo.applovinmax.NetworkAdUnitParams
import com.lanbezo.applovinmax.getConnectionType
import com.lanbezo.applovinmax.putMediation
import com.lanbezo.applovinmax.reportWaterfallLatency
import featureflags.FeatureFlag
import featureflags.FeatureFlagProvider
import featureflags.RevenueConfig
import logging.Logger
import network.NetworkNameMapper

/**
 * Reacts to an expired ad being reloaded. Two independent flags decide whether the new ad reaches
 * the callback and whether an event is reported.
 */
class ExpiredAdReloadListener(
    private val listener: FAdsApplovinMaxListener?,
    private val keyEvent: String,
    private val featureFlagProvider: FeatureFlagProvider,
    private val revenueConfig: RevenueConfig?,
    private val fAdsRevenueResolverUseCase: FAdsRevenueResolverUseCase,
    private val callback: (MaxAd) -> Unit
) : MaxAdExpirationListener {

    override fun onExpiredAdReloaded(oldAd: MaxAd, newAd: MaxAd) {

        if (featureFlagProvider.isEnabled(FeatureFlag.IS_EXPIRED_CHANGE_SHOW_EVENT)) {
            Logger.log(
                "[${FeatureFlag.IS_EXPIRED_CHANGE_SHOW_EVENT}]: expired ad is: %s, \n new ad is: %s",
                oldAd,
                newAd
            )
            // Only the new ad is passed on. The expired one is only logged.
            callback(newAd)
        } else {
            Logger.log("${FeatureFlag.IS_EXPIRED_CHANGE_SHOW_EVENT} feature is disabled")
        }

        if (featureFlagProvider.isEnabled(FeatureFlag.IS_EVENT_EXPIRED_AD)) {
            Logger.log("FAdsExpiredAds:  expired ad is: %s, \n new ad is: %s", oldAd, newAd)

            // Every param describes the new ad, not the expired one.
            val params: HashMap<String, Any?> = buildBaseParams(newAd)
            addCreativeInfo(newAd, params)
            addCommonInfo(params)
            addNetworkPrecision(params, newAd)
            addRevenue(params, newAd)
            addWaterfallInfo(newAd, params)
            // The params map is passed into the latency report and may get keys there.
            addLoadedState(newAd, params)
            // Runs last, so keyEvent replaces any "event" key set by the earlier steps.
            addEventName(params)
            listener?.FAdsEvent("ad_sdk_data", params, EventType.DEFAULT.value)
        } else {
            Logger.log("FAdsExpiredAds:  feature is disabled")
        }
    }

    private fun buildBaseParams(ad: MaxAd): HashMap<String, Any?> =
        hashMapOf(
            "adUnit" to ad.adUnitId,
            "connection" to getConnectionType(null, false),
            "network" to NetworkNameMapper.networkNameFAds(ad.networkName)
        )

    private fun addLoadedState(ad: MaxAd, params: HashMap<String, Any?>) {
        reportWaterfallLatency(
            listener,
            MaxNetworkResponseInfo.AdLoadState.AD_LOADED,
            ad.waterfall,
            ad.requestLatencyMillis,
            params
        )
    }

    private fun addCreativeInfo(ad: MaxAd, params: MutableMap<String, Any?>) {
        // Null fields are skipped, so their keys are absent rather than mapped to null.
        ad.creativeId?.let { params["creative_id"] = it }
        ad.adReviewCreativeId?.let { params["creative_id_ext"] = it }
        ad.dspId?.let { params["dsp_id"] = it }
        ad.dspName?.let { params["dsp_name"] = it }
    }

    private fun addEventName(params: HashMap<String, Any?>) {
        params["event"] = keyEvent
    }

    private fun addNetworkPrecision(params: HashMap<String, Any?>, ad: MaxAd) {
        NetworkAdUnitParams.addNetworkAdUnit(params, ad.networkName, ad.networkPlacement)
        params["precision"] = ad.revenuePrecision
    }

    private fun addCommonInfo(params: MutableMap<String, Any?>) {
        putMediation(params)
    }

    private fun addRevenue(params: MutableMap<String, Any?>, ad: MaxAd) {
        val resolvedRevenue = fAdsRevenueResolverUseCase.createRequest(
            listener = listener,
            featureFlag = revenueConfig,
            revenue = ad.revenue,
            adUnit = ad.adUnitId,
            network = ad.networkName
        )
        // The resolver's value is reported, not the raw ad.revenue.
        params["revenue"] = resolvedRevenue.value
    }

    private fun addWaterfallInfo(ad: MaxAd, params: MutableMap<String, Any?>) {
        // Without a waterfall neither key is added. Each name is optional on its own.
        ad.waterfall?.apply {
            name?.let { params["waterfall"] = it }
            testName?.let { params["waterfallTestName"] = it }
        }
    }
}
