/*
 * Connects the MibeFen SDK to the three MAX ad formats and reports its outcomes as analytics
 * events. initialize starts the SDK from the params' MibeFen model and stores the metrics
 * listener. Per-format work goes to lazily built banner, interstitial and rewarded helpers. The
 * mode checks read the model from the constructor's params on every call. The track methods
 * flatten an ad and its FAdsMibeFenData into one string map, sent as an "ad_sdk_data" event. The
 * constants at the end name the events, the map keys and the log prefix.
 */
package com.almedex.applovinmax.mibefen

import android.app.Activity
import android.content.Context
import com.mibefen.sdk.engine.MibeFen
import com.mibefen.sdk.engine.InitializationFailureReason
import com.mibefen.sdk.engine.listeners.OnMibeFenInitializationCompleteListener
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.ads.MaxAdView
import com.applovin.mediation.ads.MaxInterstitialAd
import com.applovin.mediation.ads.MaxRewardedAd
import com.almedex.applovinmax.EventLevel
import com.almedex.applovinmax.FAdsApplovinMaxListener
import com.almedex.applovinmax.FAdsConnectivity
import com.almedex.applovinmax.FAdsParams
import com.almedex.applovinmax.FAdsUtils
import com.almedex.applovinmax.Interstitial
import com.almedex.applovinmax.RewardedVideo
import com.almedex.applovinmax.banner.presentation.Banner
import com.almedex.applovinmax.featureprovider.FeatureFlagProvider
import com.almedex.applovinmax.featureprovider.FeatureFlags
import com.almedex.applovinmax.logs.LogManager
import com.almedex.applovinmax.mappers.NetworkParamValueMapper
import com.almedex.applovinmax.safeLet
import com.almedex.applovinmax.trySafety

/**
 * Links MibeFen to the MAX ad formats. Every tracking method here sends nothing until
 * `initialize` has stored a listener.
 */
class FAdsMibeFenWrapper(
    private val featureFlagProvider: FeatureFlagProvider,
    private val fAdsParams: FAdsParams,
) {
    /**
     * Set only by `initialize`, and only when the params hold an MibeFen model. While it is null,
     * every track method does nothing.
     */
    private var fAdsApplovinMaxListener: FAdsApplovinMaxListener? = null
    /**
     * Each helper is built on first use, so a format that is never touched never creates its
     * helper. Kotlin's default lazy makes that first creation thread-safe.
     */
    private val fAdsAppHabrConfiguration by lazy { FAdsAppHabrConfiguration() }
    private val fAdsMibeFenBanner by lazy { FAdsMibeFenBanner() }
    private val fAdsMibeFenInterstitial by lazy { FAdsMibeFenInterstitial() }
    private val fAdsMibeFenRewarded by lazy { FAdsMibeFenRewarded() }

    /**
     * Reports that no MibeFen listener was returned for a placement. The event name is the fixed
     * prefix plus the placement, so placement "main" gives app_harbr_listener_error_main.
     */
    private fun invokeStrategyTrackError(activity: Activity, placement: String) {
        fAdsApplovinMaxListener?.let { metricsListener ->
            val data = HashMap<String, String>()
            data["event"] = "app_harbr_listener_error_${placement}"
            data["connection"] = FAdsConnectivity.getConnectionName(activity, false)

            FAdsUtils.setMediationVersionV3(data)

            metricsListener.FAdsEvent(
                "ad_sdk_data",
                data,
                EventLevel.DEFAULT.level()
            )
        }
    }

    /**
     * Shared by the three per-format track methods. Missing ad unit, ids and uid become empty
     * strings. The reason and analysis texts pass through getMaxAllowedStringForFirebase. Mode is
     * sent as its decimal text, so mode 1 becomes "1".
     */
    private fun trackBlockedEvent(
        context: Context?,
        adUnit: String?,
        event: String,
        creativeId: String?,
        creativeIdExt: String?,
        revenue: String,
        network: String,
        mode: Int,
        data: FAdsMibeFenData,
        uid: String? = null
    ) {
        fAdsApplovinMaxListener?.let { metricsListener ->
            val map = HashMap<String, String>()
            map["connection"] = FAdsConnectivity.getConnectionName(context, false)
            FAdsUtils.setMediationVersionV3(map)
            map["adUnit"] = adUnit.orEmpty()
            map["id"] = uid.orEmpty()
            map["creative_id"] = creativeId.orEmpty()
            map["creative_id_ext"] = creativeIdExt.orEmpty()
            map["revenue"] = revenue
            map["network"] = network
            map["mode"] = mode.toString()
            map["block_reason"] = FAdsUtils.getMaxAllowedStringForFirebase(getAllBlockedDetails(data))
            map["report_reason"] = FAdsUtils.getMaxAllowedStringForFirebase(getAdBlockReasonDetails(data))
            map["analyzed_result"] = FAdsUtils.getMaxAllowedStringForFirebase(data.analyzedResult)
            map["event"] = event

            metricsListener.FAdsEvent(
                "ad_sdk_data",
                map,
                EventLevel.DEFAULT.level()
            )
        }
    }

    // region Configuration
    fun initialize(
        appContext: Context,
        listener: FAdsApplovinMaxListener?,
        fAdsParams: FAdsParams
    ) {
        trySafety {
            // With no MibeFen model, the SDK is never started and the listener is not stored, so
            // all later events are dropped.
            fAdsParams.getfAdsMibeFenDataModel()?.let { model ->
                fAdsApplovinMaxListener = listener

                // The listener is stored before the SDK starts, so onFailure below can already
                // send its failure event.
                MibeFen.initialize(
                    appContext,
                    fAdsAppHabrConfiguration.createConfiguration(model),
                    object : OnMibeFenInitializationCompleteListener {
                        override fun onSuccess() {
                            LogManager.writeLogs(
                                "FAdsMibeFen: %s",
                                "MibeFen SDK Initialized Successfully"
                            )
                        }

                        // Inside initialize, fAdsParams is the parameter, which shadows the
                        // constructor property. The mode checks read the constructor's params, so
                        // clearing the model here turns them off only when both refer to the same
                        // object. The stored listener is kept, so later track calls still send.
                        override fun onFailure(reason: InitializationFailureReason) {
                            // the feature is switched off when the SDK fails to start
                            fAdsParams.setUpFAdsMibeFenDataModel(null)
                            trackOnFailureInitialize(appContext, reason)
                            LogManager.writeLogs(
                                "FAdsMibeFen: %s, %s",
                                "MibeFen SDK Initialization Failed, disable the feature: ",
                                reason.readableHumanReason
                            )
                        }
                    }
                )
            }
        }
    }

    /**
     * Sends mibeFenInitializeFailed with the SDK's readable reason as the error field. Without a
     * stored listener it sends nothing.
     */
    private fun trackOnFailureInitialize(context: Context, reason: InitializationFailureReason) {
        fAdsApplovinMaxListener?.let { metricsListener ->
            val map = HashMap<String, String>()
            map["event"] = "mibeFenInitializeFailed"
            map["connection"] = FAdsConnectivity.getConnectionName(context, false)
            map["error"] = FAdsUtils.getMaxAllowedStringForFirebase(reason.readableHumanReason)
            FAdsUtils.setMediationVersionV3(map)

            metricsListener.FAdsEvent(
                "ad_sdk_data",
                map,
                EventLevel.DEFAULT.level()
            )
        }
    }

    // endregion

    // region Interstitial
    fun isInterstitialObserveAllMode(): Boolean =
        fAdsParams.getfAdsMibeFenDataModel()?.interstitialModeType == 2

    /**
     * Mode 1 blocks all and mode 2 observes all, matching the mapper's constants. A missing model
     * or an unset mode makes both interstitial checks false.
     */
    fun isInterstitialBlockedAllMode(): Boolean {
        return fAdsParams.getfAdsMibeFenDataModel()?.interstitialModeType == 1
    }

    fun checkIsMaxInterstitialAdBlocked(ad: MaxInterstitialAd?): Boolean {
        return fAdsMibeFenInterstitial.checkIsMaxInterstitialAdBlocked(ad)
    }

    fun removeMibeFenInterstitial(vararg interstitial: MaxInterstitialAd) {
        fAdsMibeFenInterstitial.removeMibeFenInterstitial(*interstitial)
    }

    fun createMibeFenListenerForInterstitial(
        onAdBlockedCallback: FAdsAppHabrOnAdBlockedCallback,
        maxAdListener: MaxAdListener,
        maxInterstitialAd: MaxInterstitialAd,
        type: String
    ): MaxAdListener {
        // When no MibeFen listener can be built, the caller's own listener is returned unwrapped,
        // so the ad still works without checks, and an error event is sent.
        return fAdsMibeFenInterstitial.createMibeFenListenerForInterstitial(onAdBlockedCallback, maxAdListener, maxInterstitialAd, type)
            ?: maxAdListener.also {
                // The activity is taken from the ad itself and is used only to name the connection
                // in the error event.
                val activity = maxInterstitialAd.activity
                invokeStrategyTrackError(activity, type)
            }
    }

    /**
     * Interstitial block events pass no uid, so their id field is sent empty. A missing revenue
     * becomes an empty string.
     */
    fun trackBlockedInterstitialEvent(
        context: Context?,
        interstitial: Interstitial,
        mode: Int,
        fAdsMibeFenData: FAdsMibeFenData
    ) {
        trackBlockedEvent(
            context, interstitial.adMaxUnit, "mibeFenBlockInterstitial",
            interstitial.creativeId, interstitial.adReviewCreativeId,
            interstitial.formattedRevenue ?: "",
            NetworkParamValueMapper.remapNetworkParamValue(interstitial.adMaxNetwork),
            mode, fAdsMibeFenData
        )
    }
    // endregion

    // region Banner
    fun isBannerModeBlockAll(): Boolean =
        fAdsParams.getfAdsMibeFenDataModel()?.bannerModeType == 1

    /**
     * Banner modes use the same numbers, 1 to block and 2 to observe. A missing model gives false
     * for both.
     */
    fun isBannerModeObserve(): Boolean =
        fAdsParams.getfAdsMibeFenDataModel()?.bannerModeType == 2

    /**
     * All three conditions must hold: the banner feature flag is on, the banner mode is 1, and the
     * banner helper reports the id as blocked. A null id is checked as an empty string. In observe
     * mode the result is false.
     */
    fun isBannerBlocked(creativeId: String?): Boolean {
        return featureFlagProvider.isFeatureEnabled(FeatureFlags.IS_APP_HARBR_BANNER) &&
            isBannerModeBlockAll() &&
            fAdsMibeFenBanner.isBlocked(creativeId ?: "")
    }

    /**
     * A null creative id is ignored.
     */
    fun addBlockedBannerId(creativeId: String?) {
        creativeId?.let { fAdsMibeFenBanner.addBlockedBannerId(it) }
    }

    fun setUpMibeFenForBanner(
        onAdBlockedCallback: FAdsAppHabrOnAdBlockedCallback,
        listener: MaxAdViewAdListener,
        maxViews: MaxAdView,
    ) {
        fAdsMibeFenBanner.setUpMibeFenForBanner(onAdBlockedCallback, listener, maxViews)
    }

    fun removeMibeFenBanner(maxViews: MaxAdView) {
        fAdsMibeFenBanner.removeMibeFenBanners(maxViews)
    }

    fun removeBlockedBannerIds(
        extendedCreativeId: String?,
        creativeId: String?
    ) {
        // The extended id is passed to the banner helper first and the plain creative id second.
        safeLet(extendedCreativeId, creativeId) { idFirst, idSecond ->
            fAdsMibeFenBanner.removeOldBlockedBannerId(idFirst, idSecond)
        }
    }

    fun trackBlockedBannerEvent(
        context: Context?,
        banner: Banner,
        mode: Int,
        fAdsMibeFenData: FAdsMibeFenData
    ) {
        // Only banners pass a uid, so banner events are the only ones with a filled id field.
        trackBlockedEvent(
            context, banner.adMaxUnit, "mibeFenBlockBanner",
            banner.creativeId, banner.adReviewCreativeId,
            banner.formattedRevenue ?: "",
            NetworkParamValueMapper.remapNetworkParamValue(banner.adMaxNetwork),
            mode, fAdsMibeFenData, banner.uid
        )
    }
    // endregion

    // region Rewarded
    fun isRewardedObserveAllMode(): Boolean =
        fAdsParams.getfAdsMibeFenDataModel()?.rewardedModeType == 2

    /**
     * Rewarded modes follow the same numbering as interstitials and banners.
     */
    fun isRewardedBlockedAllMode(): Boolean =
        fAdsParams.getfAdsMibeFenDataModel()?.rewardedModeType == 1

    fun checkIsMaxRewardedAdBlocked(ad: MaxRewardedAd?): Boolean {
        return fAdsMibeFenRewarded.checkIsMaxRewardedAdBlocked(ad)
    }

    fun removeMibeFenRewarded(vararg rewarded: MaxRewardedAd) {
        fAdsMibeFenRewarded.removeMibeFenRewarded(*rewarded)
    }

    fun createMibeFenListenerForRewarded(
        onAdBlockedCallback: FAdsAppHabrOnAdBlockedCallback,
        listener: MaxRewardedAdListener,
        rewarded: MaxRewardedAd,
        type: String
    ): MaxRewardedAdListener {
        // The rewarded helper answers a throw with the plain listener, so null here means MibeFen
        // itself returned no listener. Only that case sends the error event.
        return fAdsMibeFenRewarded.createMibeFenListenerForRewarded(onAdBlockedCallback, listener, rewarded, type)
            ?: listener.also {
                val activity = rewarded.activity
                invokeStrategyTrackError(activity, type)
            }
    }

    fun trackBlockedRewardedEvent(
        context: Context?,
        rewardedVideo: RewardedVideo,
        mode: Int,
        fAdsMibeFenData: FAdsMibeFenData
    ) {
        // Rewarded block events carry no uid, as with interstitials.
        trackBlockedEvent(
            context, rewardedVideo.adMaxUnit, "mibeFenBlockRewarded",
            rewardedVideo.creativeId, rewardedVideo.adReviewCreativeId,
            rewardedVideo.formattedRevenue ?: "",
            NetworkParamValueMapper.remapNetworkParamValue(rewardedVideo.adMaxNetwork),
            mode, fAdsMibeFenData
        )
    }
    // endregion
}


/**
 * Event names reported when MibeFen blocks an ad of each format.
 */
internal const val KEY_APP_HARBR_EVENT_BANNER = "mibeFenBlockBanner"
internal const val KEY_APP_HARBR_EVENT_INTERSTITIAL = "mibeFenBlockInterstitial"
internal const val KEY_APP_HARBR_EVENT_REWARDED = "mibeFenBlockRewarded"
internal const val KEY_APP_HARBR_EVENT_INIT_FAILED = "mibeFenInitializeFailed"
/**
 * Prefix of the event names built by invokeStrategyTrackError, followed by the placement.
 */
internal const val KEY_APP_HARBR_ERROR_LISTENER = "app_harbr_listener_error_"
/**
 * Map keys that match the keys trackBlockedEvent writes.
 */
internal const val KEY_APP_HARBR_ANALYZED_RESULT = "analyzed_result"
internal const val KEY_APP_HARBR_MODE = "mode"
internal const val KEY_APP_HARBR_BLOCK_REASON = "block_reason"
internal const val KEY_APP_HARBR_REPORT_REASON = "report_reason"
/**
 * Prefix for every MibeFen log line.
 */
internal const val KEY_TAG = "FAdsMibeFen: "
