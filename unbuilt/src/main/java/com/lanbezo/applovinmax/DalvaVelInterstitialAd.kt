package com.lanbezo.applovinmax

import android.app.Activity
import flags.FeatureFlagProvider
import loadfailure.AdLoadFailureInfo
import logging.Logger
import dalvavel.DalvaVelAd
import dalvavel.DalvaVelAdListener
import dalvavel.DalvaVelAdLoader
import dalvavel.DalvaVelInterstitialLoader
import dalvavel.DalvaVelSettings
import dalvavel.PriceConverter
import reporting.UserReportingCommon
import segmentation.SegmentationWfUseCaseByAdUnit
import support.LoaderSupport
import usecase.AdImpressionUseCase
import usecase.BackgroundTimeTrackingUseCase
import usecase.EventSenderUseCaseImpl
import usecase.InterstitialReportingThresholdUseCase
import usecase.PrepareParamsForEventUseCase
import java.util.UUID
import kotlin.math.max

class DalvaVelInterstitialAd(
    private val activity: Activity,
    private val fAdsParams: FAdsParams,
    private var listener: FAdsApplovinMaxListener?,
    extras: InterstitialExtras?,
    private val fadsUserReportingCommon: UserReportingCommon,
    fAdsRevenueResolverUseCase: RevenueResolverUseCase,
    fAdsAdImpressionUseCase: AdImpressionUseCase,
    private val fadsFailToShowUseCase: FailToShowUseCase,
    private val featureFlagProvider: FeatureFlagProvider,
    private val tasksManager: TaskScheduler,
    fAdsSegmentationWfUseCaseByAdUnit: SegmentationWfUseCaseByAdUnit,
    private val fAdsBackgroundTimeTrackingUseCase: BackgroundTimeTrackingUseCase,
    private val fAdsPrepareParamsForEventUseCase: PrepareParamsForEventUseCase,
    private val fAdsInterstitialReportingThresholdUseCase: InterstitialReportingThresholdUseCase,
    fAdsAdLoadFailureInfo: AdLoadFailureInfo
) : InterstitialController {

    private var isDalvaVelActive: Boolean = false
    private var pendingAd: DalvaVelAdLoader? = null
    private var currentAd: DalvaVelAd? = null
    private var failCallback: (() -> Unit)? = null

    private val dalvaVelInterstitialAd: InterstitialAdManager2 =
        InterstitialAdManager2(activity, null, fAdsParams, listener, fadsUserReportingCommon, fAdsRevenueResolverUseCase, fAdsAdImpressionUseCase, featureFlagProvider, fAdsSegmentationWfUseCaseByAdUnit, fAdsBackgroundTimeTrackingUseCase, fAdsPrepareParamsForEventUseCase, fAdsInterstitialReportingThresholdUseCase, fAdsAdLoadFailureInfo)

    private val dalvaVelHandler: DalvaVelInterstitialLoader by lazy {
        DalvaVelInterstitialLoader(DalvaVelSettings(), LoaderSupport(), featureFlagProvider, fAdsParams)
    }

    /**
     * Closing the MAX ad only cancels the interstitial fail-to-show timer through load().
     */
    private val onCloseAction: () -> Unit = { load() }

    private val adEventListener: WaterfallEventListener = object : WaterfallEventListener {
        override fun onCached(eventParams: HashMap<String, String>) = requestDalvaVel("MAX_cached")
        override fun onFailed(eventParams: HashMap<String, String>) = requestDalvaVel("MAX_failed")
        // Cancels the pending fail-to-show timer before the new bid request.
        override fun onFailToPlay(eventParams: HashMap<String, String>) {
            load()
            requestDalvaVel("MAX_failtoplay")
        }
    }

    // Every MAX waterfall outcome triggers a post-bid request
    init {
        dalvaVelInterstitialAd.setWaterfallEventListener(adEventListener)
        dalvaVelInterstitialAd.setOnCloseAction(onCloseAction)
        dalvaVelInterstitialAd.setExtras(extras)
    }

    private val isAnyAdLoading: Boolean
        get() = pendingAd?.isLoading == false && pendingAd?.isReady == false

    private val isDalvaVelEnabled: Boolean
        get() = fAdsParams.bannerListeners?.isQaOptionIsTestExpiredEnabled ?: false

    private val isTestFailToPlayEnabled: Boolean
        get() = fAdsParams.bannerListeners?.isQaOptionIsTestFailToPlayEnabled ?: false

    private val isTestFailToShowEnabled: Boolean
        get() = fAdsParams.bannerListeners?.isQaOptionIsTestFailToShowEnabled ?: false

    private val isTestRequestTimeoutEnabled: Boolean
        get() = fAdsParams.bannerListeners?.isQaOptionIsTestRequestTimeoutEnabled ?: false

    /**
     * Runs only when the QA expired option is on (see isDalvaVelEnabled). One second after a
     * post-bid load it acts like onAdExpired: it requests a new bid if the MAX ad is ready, and
     * otherwise clears the placement.
     */
    private fun scheduleShowDelay() {
        Logger.writer.write("DalvaVel:  %s", "isQaOptionIsTestExpiredEnabled true")

        tasksManager.postDelayed({
            isDalvaVelActive = false
            if (dalvaVelInterstitialAd.isLoadedAndReady) {
                requestDalvaVel("BM_expired")
            } else {
                clearCurrentPlacement()
            }
        }, 1000L)
    }

    private fun clearCurrentPlacement() {
        // Passes null to the MAX manager's load. Every branch that finds no ready MAX ad ends
        // here.
        dalvaVelInterstitialAd.load(null)
    }

    private fun cleanPendingAd() {
        currentAd = null
        pendingAd?.destroy()
        pendingAd = null
    }

    override fun setPlacement(id: String) {
        dalvaVelInterstitialAd.setTag(id)
    }

    override fun getActivity(): Activity = dalvaVelInterstitialAd.activity

    override fun getPlacement(): String? = dalvaVelInterstitialAd.placement

    override fun setAdUnitId(id: String) {
        dalvaVelInterstitialAd.setPlacement(id)
    }

    override fun trackEvent(type: String, interface_: String?, functionCallback: FunctionCallback) {
        fadsFailToShowUseCase.startTimer(type, interface_, functionCallback)
    }

    private fun handleFailToPlay(it: DalvaVelAd, errorMessage: String) {
        // Cancels the fail-to-show timer first, since a play failure ends this show attempt.
        load()

        isDalvaVelActive = false
        val connType = NetworkUtils.getConnectionType(dalvaVelInterstitialAd.activity, false)

        val params = EventParamsBuilder.buildErrorParams(
            connType, it.networkPlacement, dalvaVelInterstitialAd.adUnitId, null, truncateToMax(errorMessage)
        )

        putMediation(params)
        val eventParams = dalvaVelInterstitialAd.eventParams
        addWaterfallStates(params, eventParams)

        listener?.FAdsEvent("ad_interstitial_failtoplay", params, EventPriority.DEFAULT.value)

        // After a failed post-bid play, a ready MAX ad triggers a new bid. Otherwise the placement
        // is cleared through load(null).
        if (dalvaVelInterstitialAd.isLoadedAndReady) {
            requestDalvaVel("BM_failtoplay")
        } else {
            clearCurrentPlacement()
        }
    }

    private fun handleClick(it: DalvaVelAd) {
        val connType = NetworkUtils.getConnectionType(dalvaVelInterstitialAd.activity, false)
        val revenue = it.priceCpm
        val revenueValue = if (revenue != null) PriceConverter.convertMillis(revenue) else null

        val params = EventParamsBuilder.buildRevenueParams(
            connType,
            "BM_${it.networkName}",
            it.networkPlacement,
            null,
            revenueValue.toDecimalString(),
            dalvaVelInterstitialAd.placement,
            dalvaVelInterstitialAd.tag,
            dalvaVelInterstitialAd.adUnitId
        )


        val eventParams = dalvaVelInterstitialAd.eventParams
        addWaterfallStates(params, eventParams)

        putMediation(params)

        fAdsBackgroundTimeTrackingUseCase.trackEvent("ad_interstitial_click", params)

        // trackEvent has already been called without EVENT_ID and USER_ID. USER_ID falls back to
        // an empty string when interstitialClicked is null.
        params["EVENT_ID"] = UUID.randomUUID().toString()

        params["USER_ID"] = fAdsParams.interstitialClicked.orEmpty()

        listener?.let {
            it.FAdsEventImmediately("ad_interstitial_click", params, EventPriority.IMPORTANT.value)
            it.FAdsEventImmediatelyAdjust(
                EventSenderUseCaseImpl.getAdjustToken("ad_interstitial_click"),
                params,
                EventPriority.IMPORTANT.value
            )
        }
    }

    private fun handleFailed(it: String) {
        // If a MAX ad is still ready, a post-bid load failure is reported as a cached event that
        // carries the post-bid error, and nothing is retried.
        if (dalvaVelInterstitialAd.isLoadedAndReady) {
            val eventParams = dalvaVelInterstitialAd.eventParams
            eventParams["dalvavel_state"] = "BM_failed"
            eventParams["dalvavel_error"] = truncateToMax(it)
            // The MAX event params are both source and target here, so they are modified in place.
            addWaterfallLatency(eventParams, eventParams)
            isDalvaVelActive = false

            putMediation(eventParams)
            listener?.FAdsEvent("ad_interstitial_cached", eventParams, EventPriority.DEFAULT.value)
        } else {
            isDalvaVelActive = false

            val errParams = EventParamsBuilder.buildAdUnitErrorParams(
                NetworkUtils.getConnectionType(dalvaVelInterstitialAd.activity, false),
                dalvaVelInterstitialAd.adUnitId,
                null,
                truncateToMax(it)
            )
            errParams["dalvavel_state"] = "BM_failed"
            errParams["dalvavel_error"] = truncateToMax(it)

            val eventParams = dalvaVelInterstitialAd.eventParams
            addWaterfallStates(errParams, eventParams)

            val waterfallParams = dalvaVelInterstitialAd.eventParams
            addWaterfallLatency(errParams, waterfallParams)

            putMediation(errParams)
            listener?.FAdsEvent("ad_interstitial_failed", errParams, EventPriority.DEFAULT.value)

            // With no ready ad the round has failed: the failed event has gone out, the MAX
            // manager retries, and failCallback runs.
            dalvaVelInterstitialAd.resetAndRetry()
            failCallback?.invoke()
        }
    }

    private fun handleImpression(it: DalvaVelAd) {
        load()
        val connType = NetworkUtils.getConnectionType(dalvaVelInterstitialAd.activity, false)
        val networkName = "BM_${it.networkName}"
        val networkPlacement = it.networkPlacement

        val revenue = it.priceCpm
        val revenueValue = if (revenue != null) PriceConverter.convertMillis(revenue) else null
        val revenueText = revenueValue.toDecimalString()

        val params = EventParamsBuilder.buildRevenueParams(
            connType,
            networkName,
            networkPlacement,
            null,
            revenueText,
            dalvaVelInterstitialAd.placement,
            dalvaVelInterstitialAd.tag,
            dalvaVelInterstitialAd.adUnitId
        )

        fadsUserReportingCommon.reportRevenue(revenueText, RevenueReportFactory.create(networkName, dalvaVelInterstitialAd.adUnitId, dalvaVelInterstitialAd.adFormat, revenueText, null))


        val eventParams = dalvaVelInterstitialAd.eventParams
        addWaterfallStates(params, eventParams)

        dalvaVelInterstitialAd.addFloorParam(params)
        putMediation(params)

        EventSenderUseCaseImpl.sendEvent(
            listener, featureFlagProvider, "ad_interstitial_impression", params, EventPriority.DEBUG.value, fAdsParams
        )
        listener?.FAdsEvent("ad_interstitial_impression", params, EventPriority.DEBUG.value)
    }

    private fun handleShow(it: DalvaVelAd) {
        val revenue = it.priceCpm
        val revenueValue = if (revenue != null) PriceConverter.convertMillis(revenue) else null
        val revenueText = revenueValue.toDecimalString()

        val connectionType = NetworkUtils.getConnectionType(dalvaVelInterstitialAd.activity, false)
        val params = EventParamsBuilder.buildRevenueParams(
            connectionType,
            "BM_${it.networkName}",
            it.networkPlacement,
            null,
            revenueText,
            dalvaVelInterstitialAd.placement,
            dalvaVelInterstitialAd.tag,
            dalvaVelInterstitialAd.adUnitId
        )


        val eventParams = dalvaVelInterstitialAd.eventParams
        addWaterfallStates(params, eventParams)

        putMediation(params)
        dalvaVelInterstitialAd.addFloorParam(params)
        fAdsInterstitialReportingThresholdUseCase.showMessage(revenueText)

        listener?.FAdsEvent("ad_interstitial_show", params, EventPriority.DEFAULT.value)
    }

    private fun handleCached(it: DalvaVelAd) {
        val connType = NetworkUtils.getConnectionType(dalvaVelInterstitialAd.activity, false)
        val networkName = "BM_${it.networkName}"
        val networkPlacement = it.networkPlacement

        val revenue = it.priceCpm
        val revenueValue = if (revenue != null) PriceConverter.convertMillis(revenue) else null


        val params = EventParamsBuilder.buildRevenueParams(
            connType,
            networkName,
            networkPlacement,
            null,
            revenueValue.toDecimalString(),
            null,
            null,
            dalvaVelInterstitialAd.adUnitId
        )


        val dalvaVelRevenue = it.priceCpm
        // A missing price sets the MAX revenue floor to 0.0.
        dalvaVelInterstitialAd.updateRevenueFloor(if (dalvaVelRevenue != null) PriceConverter.convertMillis(dalvaVelRevenue) else 0.0)

        // From here on, the show path, the revenue getter and setRetryEnabled use the post-bid ad
        // instead of the MAX ad.
        isDalvaVelActive = true
        params["dalvavel_state"] = "BM_cached"

        val eventParams = dalvaVelInterstitialAd.eventParams
        addWaterfallLatency(params, eventParams)

        val waterfallParams = dalvaVelInterstitialAd.eventParams
        addWaterfallStates(params, waterfallParams)

        putMediation(params)
        dalvaVelInterstitialAd.addFloorParam(params)
        listener?.FAdsEvent("ad_interstitial_cached", params, EventPriority.DEFAULT.value)
    }

    private fun handleClosed(it: DalvaVelAd) {
        val networkPlacement = "BM_${it.networkName}"
        // Resets the MAX show flag so that isReadyToShow no longer reports a show in progress.
        dalvaVelInterstitialAd.setShowCalled(false)

        // A close event is sent only when the MAX ad is still ready, and a new bid follows.
        // Otherwise the placement is cleared and no close event is sent.
        if (dalvaVelInterstitialAd.isLoadedAndReady) {
            val params = EventParamsBuilder.buildAdRequestParams(
                NetworkUtils.getConnectionType(dalvaVelInterstitialAd.activity, false),
                networkPlacement,
                dalvaVelInterstitialAd.adUnitId
            )

            val eventParams = dalvaVelInterstitialAd.eventParams
            addWaterfallStates(params, eventParams)

            putMediation(params)

            listener?.FAdsEvent("ad_interstitial_close", params, EventPriority.IMPORTANT.value)

            requestDalvaVel("BM_closed")
        } else {
            clearCurrentPlacement()
        }
    }

    private fun reportDalvaVelRequest(it: String) {
        val connType = NetworkUtils.getConnectionType(dalvaVelInterstitialAd.activity, false)

        val params = EventParamsBuilder.buildRevenueParams(
            connType,
            dalvaVelInterstitialAd.networkName,
            dalvaVelInterstitialAd.creativeId,
            dalvaVelInterstitialAd.adReviewCreativeId,
            sendImpressionData(null, dalvaVelInterstitialAd.revenue, null, null),
            null,
            null,
            null
        )
        // The request type is derived from the trigger label passed to requestDalvaVel, such as
        // "MAX_cached" or "BM_closed".
        params["type"] = RequestTypeMapper.toType(it)

        EventParamsBuilder.addNetworkAdUnit(params, dalvaVelInterstitialAd.networkName, dalvaVelInterstitialAd.networkPlacement)

        putMediation(params)
        val eventParams = dalvaVelInterstitialAd.eventParams
        addWaterfallStates(params, eventParams)

        listener?.FAdsEvent("ad_interstitial_dalvavel_request", params, EventPriority.DEFAULT.value)
    }

    private val canShowDalvaVel: Boolean
        get() = (pendingAd?.isReady != true) && !isReadyToShow && dalvaVelInterstitialAd.isNotShowingState

    override fun setAutoReload(active: Boolean) {
        if (canShowDalvaVel) {
            dalvaVelInterstitialAd.setActive(active)
        } else {
            Logger.writer.write("DalvaVel:  %s ", "setActive, Interstitial had been loaded.")
        }
    }

    override fun setTestMode(it: Boolean) {
        dalvaVelInterstitialAd.isRewardQueued = it
    }

    override fun destroy() {
        // The listener is cleared first, so this class sends no further events during the teardown
        // that follows.
        listener = null
        dalvaVelInterstitialAd.destroy5()
        cleanPendingAd()
    }

    override fun isLoaded(): Boolean {
        // A post-bid ad that is still loading blocks the MAX ad as well
        if (dalvaVelInterstitialAd.isLoadedAndReady && pendingAd?.isLoading == true) {
            return false
        }
        // Four cases return true: the MAX ad is ready and the post-bid loader is ready; the MAX ad
        // is ready and a loader exists that is neither loading nor ready; the MAX ad is ready and
        // there is no loader; or only the post-bid loader is ready. Every other case returns
        // false, including when there is no ad at all.
        return dalvaVelInterstitialAd.isLoadedAndReady && pendingAd?.isReady == true || dalvaVelInterstitialAd.isLoadedAndReady && isAnyAdLoading || dalvaVelInterstitialAd.isLoadedAndReady && pendingAd == null || !dalvaVelInterstitialAd.isLoadedAndReady && pendingAd?.isReady == true
    }

    override fun show() {
        Logger.writer.write("DalvaVel:  %s ", FAIL_ENABLE_PROTECT_ACTION_ERROR)
    }

    override fun showWithTestOptions() {
        // Only an active post-bid ad takes the QA branches. Otherwise the MAX ad is shown if it is
        // ready.
        if (isDalvaVelActive) {
            when {
                isTestFailToShowEnabled -> {
                    Logger.writer.write("DalvaVel:  %s", "isQaOptionIsTestFailToShowEnabled true")
                    load()
                    showWithFailOption()
                }

                isTestFailToPlayEnabled -> {
                    Logger.writer.write("DalvaVel:  %s", "isQaOptionIsTestFailToPlayEnabled true")
                    // dalvaVelHandler never has load called on it. It serves only as the ad object
                    // for this simulated failure.
                    handleFailToPlay(dalvaVelHandler, FAIL_TO_PLAY_ERROR)
                }

                else -> tryPlayPendingAd()
            }
        } else {
            restartLoad()
        }
    }

    override val revenue: Double
        get() = if (isDalvaVelActive) {
            val result = currentAd?.priceCpm
            if (result != null) {
                PriceConverter.convertMillis(result)
            } else {
                -1.0
            }
        } else {
            dalvaVelInterstitialAd.revenue
        }

    override fun getRevenueMicros(): Long = dalvaVelInterstitialAd.lastEventTime

    private fun requestDalvaVel(after: String) {
        // Any earlier loader is destroyed and currentAd is cleared before a new request, so at
        // most one loader is held at a time.
        cleanPendingAd()

        val defaultDalvaVelMinPriceFloor = fAdsParams.bannerListeners?.defaultDalvaVelMinPriceFloor ?: 0.05
        val cmpMaxAdRevenue = RevenueCalculator.cmpRevenueFromMAX(dalvaVelInterstitialAd.revenue)
        val priceFloorFromConfig = fAdsParams.bannerListeners?.priceFloorFromConfig ?: 1.1

        Logger.writer.write("DalvaVel:  %s %s ", "defaultDalvaVelMinPriceFloor: ", defaultDalvaVelMinPriceFloor)
        Logger.writer.write("DalvaVel:  %s %s ", "cmpMaxAdRevenue: ", cmpMaxAdRevenue)
        Logger.writer.write("DalvaVel:  %s %s ", "priceFloorFromConfig:", priceFloorFromConfig)

        // The floor is the MAX revenue scaled by the config multiplier, never below the minimum.
        // With the defaults 0.05 and 1.1, a cmp revenue of 2.0 gives max(0.05, 2.2) = 2.2, and a
        // revenue of 0.0 gives 0.05.
        val priceFloor = max(defaultDalvaVelMinPriceFloor, cmpMaxAdRevenue * priceFloorFromConfig)

        Logger.writer.write("DalvaVel:  %s %s ", "request:, max(defaultDalvaVelMinPriceFloor,cmpRevenueFromMAX * priceFloorFromConfig), priceFloor: ", priceFloor)

        reportDalvaVelRequest(after)
        val dalvaVelLoader = DalvaVelInterstitialLoader(DalvaVelSettings(), LoaderSupport(), featureFlagProvider, fAdsParams)

        if (isTestRequestTimeoutEnabled) {
            Logger.writer.write("DalvaVel:  %s ", "isQaOptionIsTestRequestTimeoutEnabled true")
            handleBidTimeout()
        } else {
            dalvaVelLoader.load(activity, fAdsParams.bannerListeners?.getPlacementId(), priceFloor, object : DalvaVelAdListener {
                override fun onAdClicked(adObject: DalvaVelAd) {
                    Logger.writer.write("DalvaVel:  %s %s %s %s ", "onAdClicked: ", adObject.networkName, "/", adObject.networkPlacement)
                    handleClick(adObject)
                }

                override fun onFailToLoad(adObject: DalvaVelAd, errorMessage: String) {
                    Logger.writer.write("DalvaVel:  %s %s %s %s %s %s ", "onFailToLoad: ", adObject.networkName, "/", adObject.networkPlacement, "/", errorMessage)
                    handleFailed(errorMessage)
                }

                override fun onAdShowFailed(adObject: DalvaVelAd, errorMessage: String) {
                    Logger.writer.write("DalvaVel:  %s %s %s %s", "onAdShowFailed: ", adObject.networkName, "/", adObject.networkPlacement)
                    handleFailToPlay(adObject, errorMessage)
                }

                override fun onAdClosed(adObject: DalvaVelAd) {
                    Logger.writer.write("DalvaVel:  %s %s %s %s ", "onAdClosed: ", adObject.networkName, "/", adObject.networkPlacement)
                    handleClosed(adObject)
                }

                override fun onAdImpression(adObject: DalvaVelAd) {
                    Logger.writer.write("DalvaVel:  %s %s %s %s", "onAdImpression: ", adObject.networkName, "/", adObject.networkPlacement)
                    handleImpression(adObject)
                }

                override fun onLoaded(adObject: DalvaVelAd) {
                    Logger.writer.write("DalvaVel:  %s %s %s %s %s %s ", "onLoaded: ", adObject.networkName, "/", adObject.networkPlacement, "/ getPriceCPM:", adObject.priceCpm)
                    currentAd = adObject
                    handleCached(adObject)
                    if (isDalvaVelEnabled) {
                        scheduleShowDelay()
                    }
                }

                override fun onAdExpired(adObject: DalvaVelAd) {
                    Logger.writer.write("DalvaVel:  %s %s %s %s", "onAdExpired: ", adObject.networkName, "/", adObject.networkPlacement)
                    isDalvaVelActive = false
                    if (dalvaVelInterstitialAd.isLoadedAndReady) {
                        requestDalvaVel("BM_expired")
                    } else {
                        clearCurrentPlacement()
                    }
                }

                override fun onTimeOutToLoad() {
                    Logger.writer.write("DalvaVel:  %s ", "onTimeOutToLoad")
                    handleBidTimeout()
                }
            })
        }
        // The loader is stored even when the request-timeout QA option has skipped its load call.
        pendingAd = dalvaVelLoader
    }

    private fun handleBidTimeout() {
        val impression = dalvaVelInterstitialAd.eventParams
        // The timeout state and latency are written into the map returned by eventParams.
        impression["dalvavel_state"] = "BM_timeout"

        addWaterfallLatency(impression, impression)

        val waterfallParams = dalvaVelInterstitialAd.eventParams
        addWaterfallStates(impression, waterfallParams)

        putMediation(impression)

        // A timeout with a ready MAX ad is reported as cached. Without one it is a failure: the
        // placement is cleared and failCallback runs.
        if (dalvaVelInterstitialAd.isLoadedAndReady) {
            isDalvaVelActive = false
            listener?.FAdsEvent("ad_interstitial_cached", impression, EventPriority.DEFAULT.value)
        } else {
            isDalvaVelActive = false
            listener?.FAdsEvent("ad_interstitial_failed", impression, EventPriority.DEFAULT.value)
            clearCurrentPlacement()
            failCallback?.invoke()
        }
    }

    private fun tryPlayPendingAd() {
        val loader = pendingAd
        if (loader != null) {
            // A loader that is not ready is marked not showing, and the MAX ad is shown instead if
            // it is ready.
            if (loader.isReady) {
                handleShow(loader)
                listener?.FAdsABTestFeatureEngaged("FAdsAB-PostBidding", true)
                loader.show()
            } else {
                loader.setShowing(false)
                restartLoad()
            }
        } else {
            restartLoad()
        }
    }


    override val isReadyToShow: Boolean
        get() = dalvaVelInterstitialAd.isShowCalled4 || pendingAd?.isShowing == true

    override fun setRetryEnabled(condition: Boolean) {
        // The flag goes to whichever ad would be shown: the post-bid loader while active,
        // otherwise the MAX manager.
        if (isDalvaVelActive) {
            pendingAd?.setShowing(condition)
        } else {
            dalvaVelInterstitialAd.setShowCalled(condition)
        }
    }

    private fun restartLoad() {
        // Shows the MAX ad only when it is loaded. Otherwise nothing happens and no event is sent.
        if (dalvaVelInterstitialAd.isLoadedAndReady) {
            dalvaVelInterstitialAd.show()
        }
    }

    override fun setParams(params: FAdsParams) {
        dalvaVelInterstitialAd.setParams(params)
    }

    override fun setListener(listener: FAdsApplovinMaxListener?) {
        this.listener = listener
        dalvaVelInterstitialAd.setListener(listener)
    }

    /**
     * Only cancels the fail-to-show timer for the interstitial type. No ad request is made here.
     */
    override fun load() {
        fadsFailToShowUseCase.cancelTimer("interstitial")
    }

    fun setFailCallback(callback: () -> Unit) {
        failCallback = callback
    }

    override fun showWithFailOption() {
        if (isDalvaVelActive) {
            reportFailToShow()
        } else {
            dalvaVelInterstitialAd.retryShowAfterFail(setupForRequest = null)
        }
    }

    /**
     * When the same map is passed as both arguments, the summed value replaces the stored
     * waterfall_latency in that map.
     */
    private fun addWaterfallLatency(impression: HashMap<String, String>, waterfallParams: HashMap<String, String>) {
        // Nothing is added unless both a loader and a waterfall_latency entry exist. For example,
        // a stored "1200" and a loader latency of 300 give lineitem_latency "300" and
        // waterfall_latency "1500". A non-numeric stored value makes toLong throw
        // NumberFormatException.
        pendingAd?.let { pendingAd ->
            val waterfallLatency = waterfallParams["waterfall_latency"]
                ?.let { it.toLong() + pendingAd.latency }

            waterfallLatency?.let {
                impression["lineitem_latency"] = pendingAd.latency.toString()
                impression["waterfall_latency"] = it.toString()
            }
        }
    }

    private fun reportFailToShow() {
        val interstitialParams = AdFormatInfo("interstitial")
        val params = EventParamsBuilder.buildLoadErrorParams(currentAd?.networkName, currentAd?.networkPlacement, null, interstitialParams.code.toString(), truncateToMax(interstitialParams.message))

        val eventParams = dalvaVelInterstitialAd.eventParams
        addWaterfallStates(params, eventParams)

        putMediation(params)
        listener?.FAdsEvent("ad_interstitial_failtoshow", params, EventPriority.DEFAULT.value)

        if (dalvaVelInterstitialAd.isLoadedAndReady) {
            requestDalvaVel("BM_failtoshow")
        } else {
            clearCurrentPlacement()
        }
    }

    private fun addWaterfallStates(impression: HashMap<String, String>, waterfallParams: HashMap<String, String>) {
        waterfallParams["waterfallsStates"]?.let {
            impression["waterfallsStates"] = it
        }
    }

    companion object {

        private const val FAIL_ENABLE_PROTECT_ACTION_ERROR = "error in enableProtectionInCaseClosedStateNotReceived"

        private const val FAIL_TO_PLAY_ERROR = "Custom developer error in case isQaOptionIsTestFailToPlayEnabled"
    }

}
