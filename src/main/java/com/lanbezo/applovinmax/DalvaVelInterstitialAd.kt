/*
 * Wraps a MAX interstitial manager and, each time its waterfall caches, fails to load or fails to
 * display, starts a post-bid request through a BidMachine loader whose price floor comes from the
 * MAX ad's revenue. Loader callbacks feed the handle methods, which build analytics params, copy
 * the MAX map's waterfall state and latency into them and send events through the listener. Three
 * fields carry the shared state: isDalvaVelActive says whether a post-bid ad is cached and should
 * be shown, pendingAd holds the newest loader, and currentAd holds the ad it loaded. When a
 * post-bid ad closes, fails to play or show, or expires, the code requests a new bid if the MAX ad
 * is still ready and otherwise calls load(null) on the manager. Showing goes through
 * showWithTestOptions, which plays the post-bid ad while it is active and the MAX ad otherwise.
 */
package com.lanbezo.applovinmax

import android.app.Activity
import com.almedex.applovinmax.FAdsAdInterstitialProxyListener
import com.almedex.applovinmax.FAdsAdInterstitialProxyStatesListener
import com.almedex.applovinmax.FadsApplovinNetwork
import com.almedex.applovinmax.networks.PreBidTimePerformance
import com.almedex.applovinmax.networks.bidmachine.BidMachineInterstitialFAdsAdObject
import com.almedex.applovinmax.networks.bidmachine.BidMachineNetwork
import com.almedex.applovinmax.networks.bidmachine.BidMachineTimers
import com.almedex.applovinmax.networks.bidmachine.FAdsAdObject
import com.almedex.applovinmax.networks.bidmachine.FAdsAdObjectLoadListener
import com.almedex.applovinmax.networks.bidmachine.FAdsFullscreenFAdsAdObject
import events.AdLoadFailureInfo
import features.FeatureChecker
import logging.Logger
import revenue.ImpressionRevenueListener
import usecase.FAdsAdParamsProvider
import usecase.FAdsAdjustEvents
import usecase.FAdsBackgroundTimeTracking
import usecase.FAdsImpressionUseCase
import usecase.FAdsRevenueProcessor
import usecase.SegmentationByAdUnitUseCase
import java.util.UUID
import kotlin.math.max

/**
 * Implements FAdsInterstitial by delegating placement, params, listener and MAX show calls to the
 * manager. The constructor arguments without val are only passed on to that manager, and extras is
 * only handed to it as the event tracker.
 */
internal class DalvaVelInterstitialAd(
    private val activity: Activity,
    private val fAdsParams: FAdsParams,
    private var listener: FAdsApplovinMaxListener?,
    extras: FAdsAdInterstitialProxyStatesListener?,
    private val fadsUserReportingCommon: ImpressionRevenueListener,
    fAdsRevenueResolverUseCase: FAdsRevenueResolverUseCase,
    fAdsAdImpressionUseCase: FAdsImpressionUseCase,
    private val fadsFailToShowUseCase: FailToShowTimer,
    private val featureFlagProvider: FeatureChecker,
    private val tasksManager: TaskScheduler,
    fAdsSegmentationWfUseCaseByAdUnit: SegmentationByAdUnitUseCase,
    private val fAdsBackgroundTimeTrackingUseCase: FAdsBackgroundTimeTracking,
    private val fAdsPrepareParamsForEventUseCase: FAdsAdParamsProvider,
    private val fAdsInterstitialReportingThresholdUseCase: FAdsRevenueProcessor,
    fAdsAdLoadFailureInfo: AdLoadFailureInfo
) : FAdsInterstitial {

    /**
     * Becomes true in handleCached and becomes false on a close, play failure, load failure,
     * expiry, timeout or the QA expiry task. It decides whether showWithTestOptions, revenue,
     * setRetryEnabled and showWithFailOption address the post-bid ad or the MAX ad.
     */
    private var isDalvaVelActive: Boolean = false
    /**
     * Holds the newest post-bid loader. requestDalvaVel destroys the previous one before replacing
     * it, and destroy() clears it. It stays set after a load failure or timeout, so isLoaded and
     * canShowDalvaVel still consult it.
     */
    private var pendingAd: FAdsFullscreenFAdsAdObject? = null
    /**
     * Holds the ad object delivered by the loader's onLoaded. It feeds revenue while the post-bid
     * ad is active and supplies the failtoshow params, and it is cleared together with pendingAd.
     */
    private var currentAd: FAdsAdObject? = null
    /**
     * Set through setFailCallback. It is invoked only when a post-bid load fails or times out
     * while the MAX ad is not ready, so neither source has an ad.
     */
    private var failCallback: (() -> Unit)? = null

    /**
     * Built in a property initializer from this class's listener and collaborators, so it exists
     * before the init block wires the proxy listener into it. Its second argument is passed as
     * null.
     */
    private val dalvaVelInterstitialAd: InterstitialAdManager2 =
        InterstitialAdManager2(activity, null, fAdsParams, listener, fadsUserReportingCommon, fAdsRevenueResolverUseCase, fAdsAdImpressionUseCase, featureFlagProvider, fAdsSegmentationWfUseCaseByAdUnit, fAdsBackgroundTimeTrackingUseCase, fAdsPrepareParamsForEventUseCase, fAdsInterstitialReportingThresholdUseCase, fAdsAdLoadFailureInfo)

    /** The MAX manager's shared event map (a raw map on the Java side). */
    @Suppress("UNCHECKED_CAST")
    private val maxEventParams: HashMap<String, String>
        get() = dalvaVelInterstitialAd.eventParams as HashMap<String, String>

    /**
     * Created on first access, and only the QA fail-to-play branch of showWithTestOptions accesses
     * it.
     */
    private val dalvaVelHandler: FAdsAdObject by lazy {
        BidMachineInterstitialFAdsAdObject(BidMachineTimers(), PreBidTimePerformance())
    }

    /**
     * Passed to the manager as its display-fail callback. Here load() only cancels the
     * "interstitial" fail-to-show timer.
     */
    private val onCloseAction: () -> Unit = { load() }

    /**
     * The manager calls this listener on its own outcomes. Each trigger label ends up as the
     * "type" field of the dalvavel_request event, and clicks, hides and displays are ignored.
     */
    private val adEventListener: FAdsAdInterstitialProxyListener = object : FAdsAdInterstitialProxyListener {
        override fun onAdLoaded(params: HashMap<String, String>) = requestDalvaVel("MAX_cached")
        override fun onAdLoadFailed(params: HashMap<String, String>) = requestDalvaVel("MAX_failed")
        // Cancels the fail-to-show timer first, then requests a post-bid ad with the
        // MAX_failtoplay label.
        override fun onAdDisplayFailed(params: HashMap<String, String>) {
            load()
            requestDalvaVel("MAX_failtoplay")
        }
        override fun onAdClicked(params: HashMap<String, String>) {}
        override fun onAdHidden(params: HashMap<String, String>) {}
        override fun onAdDisplayed(params: HashMap<String, String>) {}
    }

    // Every MAX waterfall outcome triggers a post-bid request
    init {
        // adEventListener and onCloseAction are declared above this block, so they are already set
        // when it runs.
        dalvaVelInterstitialAd.setFAdsAdInterstitialProxyListener(adEventListener)
        dalvaVelInterstitialAd.setDisplayFailCallback(onCloseAction)
        dalvaVelInterstitialAd.setEventTracker(extras)
    }

    /**
     * True only when a loader exists that is neither loading nor able to show. With no loader,
     * both comparisons see null and the result is false.
     */
    private val isAnyAdLoading: Boolean
        get() = pendingAd?.isLoading() == false && pendingAd?.canShow() == false

    /**
     * Reads the QA expired option and returns false when there is no dalvaVelConfig. While it is
     * true, every post-bid load schedules scheduleShowDelay.
     */
    private val isDalvaVelEnabled: Boolean
        get() = fAdsParams.dalvaVelConfig?.isTestExpired() ?: false

    private val isTestFailToPlayEnabled: Boolean
        get() = fAdsParams.dalvaVelConfig?.isTestFailToPlay() ?: false

    private val isTestFailToShowEnabled: Boolean
        get() = fAdsParams.dalvaVelConfig?.isTestFailToShow() ?: false

    private val isTestRequestTimeoutEnabled: Boolean
        get() = fAdsParams.dalvaVelConfig?.isTestRequestTimeout() ?: false

    /**
     * Runs only when the QA expired option is on (see isDalvaVelEnabled). One second after a
     * post-bid load it acts like onAdExpired: it requests a new bid if the MAX ad is ready, and
     * otherwise clears the placement.
     */
    private fun scheduleShowDelay() {
        Logger.printLog("DalvaVel:  %s", "isQaOptionIsTestExpiredEnabled true")

        tasksManager.postDelayed({
            isDalvaVelActive = false
            if (dalvaVelInterstitialAd.isLoadedAndReady) {
                requestDalvaVel("BM_expired")
            } else {
                clearCurrentPlacement()
            }
        }, 1000L)
    }

    /**
     * Called when a post-bid ad closes, fails to play or show, expires or times out while the MAX
     * ad is not ready.
     */
    private fun clearCurrentPlacement() {
        dalvaVelInterstitialAd.load(null)
    }

    /**
     * Destroys the loader and drops both references. requestDalvaVel calls it first, so at most
     * one loader is held.
     */
    private fun cleanPendingAd() {
        currentAd = null
        pendingAd?.destroy()
        pendingAd = null
    }

    /**
     * The id goes to the manager's tag, while getPlacement reads the manager's placement, which
     * setAdUnitId sets.
     */
    override fun setPlacement(id: String?) {
        dalvaVelInterstitialAd.setTag(id)
    }

    override fun getActivity(): Activity = dalvaVelInterstitialAd.activity

    override fun getPlacement(): String? = dalvaVelInterstitialAd.placement

    override fun setAdUnitId(id: String?) {
        dalvaVelInterstitialAd.setPlacement(id)
    }

    /**
     * Starts the fail-to-show timer. Only load() cancels it in this class, and the impression,
     * play-failure and MAX display-failure paths all call load().
     */
    override fun trackEvent(type: String, interface_: String?, functionCallback: VoidAction) {
        fadsFailToShowUseCase.startTimer(type, interface_, functionCallback)
    }

    /**
     * Also reached from showWithTestOptions with dalvaVelHandler under the QA fail-to-play option.
     * It clears the active flag, reports ad_interstitial_failtoplay with the truncated error and
     * the MAX waterfall states, then falls back the same way the other post-bid endings do.
     */
    private fun handleFailToPlay(adObject: FAdsAdObject, errorMessage: String) {
        load()

        isDalvaVelActive = false
        val connType = NetworkState.getConnectionType(dalvaVelInterstitialAd.activity, false)

        val params = AdEventParamsBuilder.buildErrorParams(
            connType, adObject.getCreativeId(), dalvaVelInterstitialAd.adUnitId, null, FAdsConfigUtils.truncateToMax(errorMessage)
        )

        FAdsConfigUtils.putMediation(params)
        val eventParams = maxEventParams
        addWaterfallStates(params, eventParams)

        listener?.FAdsEvent("ad_interstitial_failtoplay", params, FAdsEventPriority.DEFAULT.value)

        // A ready MAX ad gets a fresh post-bid request whose floor comes from its revenue.
        // Otherwise the placement is cleared through load(null).
        if (dalvaVelInterstitialAd.isLoadedAndReady) {
            requestDalvaVel("BM_failtoplay")
        } else {
            clearCurrentPlacement()
        }
    }

    /**
     * Reports the click immediately, both as an event and as an Adjust event, at IMPORTANT
     * priority. Revenue is the price CPM passed through BidMachineNetwork.toRevenue, or null when
     * the ad has no price.
     */
    private fun handleClick(adObject: FAdsAdObject) {
        val connType = NetworkState.getConnectionType(dalvaVelInterstitialAd.activity, false)
        val revenue = adObject.getPriceCPM()
        val revenueValue = if (revenue != null) BidMachineNetwork.toRevenue(revenue) else null

        val params = AdEventParamsBuilder.buildRevenueParams(
            connType,
            "BM_${adObject.getNetwork()}",
            adObject.getCreativeId(),
            null,
            revenueValue.toDecimalString(),
            dalvaVelInterstitialAd.placement,
            dalvaVelInterstitialAd.tag,
            dalvaVelInterstitialAd.adUnitId
        )


        val eventParams = maxEventParams
        addWaterfallStates(params, eventParams)

        FAdsConfigUtils.putMediation(params)

        // Background time tracking starts with the params before EVENT_ID and USER_ID are added to
        // them.
        fAdsBackgroundTimeTrackingUseCase.onTrackingStart("ad_interstitial_click", params)

        // Each click event gets a new random id, and a null userId becomes an empty string.
        params["EVENT_ID"] = UUID.randomUUID().toString()

        params["USER_ID"] = fAdsParams.userId.orEmpty()

        listener?.let {
            it.FAdsEventImmediately("ad_interstitial_click", params, FAdsEventPriority.IMPORTANT.value)
            it.FAdsEventImmediatelyAdjust(
                FAdsAdjustEvents.getAdjustToken("ad_interstitial_click"),
                params,
                FAdsEventPriority.IMPORTANT.value
            )
        }
    }

    /**
     * With a MAX ad ready, the failure is written onto the MAX map itself and reported as
     * ad_interstitial_cached, since the MAX ad is still available. Otherwise it reports
     * ad_interstitial_failed, asks the manager to reset and retry, and invokes failCallback.
     */
    private fun handleFailed(errorMessage: String) {
        if (dalvaVelInterstitialAd.isLoadedAndReady) {
            val eventParams = maxEventParams
            eventParams["dalvavel_state"] = "BM_failed"
            eventParams["dalvavel_error"] = FAdsConfigUtils.truncateToMax(errorMessage)
            // Both arguments are the same map here, so the summed latency overwrites the MAX map's
            // own waterfall_latency entry.
            addWaterfallLatency(eventParams, eventParams)
            isDalvaVelActive = false

            FAdsConfigUtils.putMediation(eventParams)
            listener?.FAdsEvent("ad_interstitial_cached", eventParams, FAdsEventPriority.DEFAULT.value)
        } else {
            isDalvaVelActive = false

            val errParams = AdEventParamsBuilder.buildAdUnitErrorParams(
                NetworkState.getConnectionType(dalvaVelInterstitialAd.activity, false),
                dalvaVelInterstitialAd.adUnitId,
                null,
                FAdsConfigUtils.truncateToMax(errorMessage)
            )
            errParams["dalvavel_state"] = "BM_failed"
            errParams["dalvavel_error"] = FAdsConfigUtils.truncateToMax(errorMessage)

            val eventParams = maxEventParams
            addWaterfallStates(errParams, eventParams)

            val waterfallParams = maxEventParams
            addWaterfallLatency(errParams, waterfallParams)

            FAdsConfigUtils.putMediation(errParams)
            listener?.FAdsEvent("ad_interstitial_failed", errParams, FAdsEventPriority.DEFAULT.value)

            dalvaVelInterstitialAd.resetAndRetry()
            failCallback?.invoke()
        }
    }

    /**
     * Cancels the fail-to-show timer first, then reports revenue to the impression listener. It
     * sends the impression both as an Adjust event and as a regular event, at DEBUG priority. For
     * example, a network "X" yields the networkName "BM_X".
     */
    private fun handleImpression(adObject: FAdsAdObject) {
        load()
        val connType = NetworkState.getConnectionType(dalvaVelInterstitialAd.activity, false)
        val networkName = "BM_${adObject.getNetwork()}"
        val networkPlacement = adObject.getCreativeId()

        val revenue = adObject.getPriceCPM()
        val revenueValue = if (revenue != null) BidMachineNetwork.toRevenue(revenue) else null
        val revenueText = revenueValue.toDecimalString()

        val params = AdEventParamsBuilder.buildRevenueParams(
            connType,
            networkName,
            networkPlacement,
            null,
            revenueText,
            dalvaVelInterstitialAd.placement,
            dalvaVelInterstitialAd.tag,
            dalvaVelInterstitialAd.adUnitId
        )

        // The same revenue text goes both to the impression listener and into the event params.
        fadsUserReportingCommon.onImpression(revenueText, ImpressionDataBuilder.buildImpressionData(networkName, dalvaVelInterstitialAd.adUnitId, dalvaVelInterstitialAd.adFormat, revenueText, null))


        val eventParams = maxEventParams
        addWaterfallStates(params, eventParams)

        // Impression, show and cached events carry the manager's floor param; click events do not.
        dalvaVelInterstitialAd.addFloorParam(params)
        FAdsConfigUtils.putMediation(params)

        FAdsAdjustEvents.sendImmediateAdjustEvent(
            listener, featureFlagProvider, "ad_interstitial_impression", params, FAdsEventPriority.DEBUG.value, fAdsParams
        )
        listener?.FAdsEvent("ad_interstitial_impression", params, FAdsEventPriority.DEBUG.value)
    }

    /**
     * tryPlayPendingAd calls this just before loader.show(), so the show event and the revenue
     * threshold update are sent even if the display then fails.
     */
    private fun handleShow(adObject: FAdsAdObject) {
        val revenue = adObject.getPriceCPM()
        val revenueValue = if (revenue != null) BidMachineNetwork.toRevenue(revenue) else null
        val revenueText = revenueValue.toDecimalString()

        val connectionType = NetworkState.getConnectionType(dalvaVelInterstitialAd.activity, false)
        val params = AdEventParamsBuilder.buildRevenueParams(
            connectionType,
            "BM_${adObject.getNetwork()}",
            adObject.getCreativeId(),
            null,
            revenueText,
            dalvaVelInterstitialAd.placement,
            dalvaVelInterstitialAd.tag,
            dalvaVelInterstitialAd.adUnitId
        )


        val eventParams = maxEventParams
        addWaterfallStates(params, eventParams)

        FAdsConfigUtils.putMediation(params)
        dalvaVelInterstitialAd.addFloorParam(params)
        // The show's revenue text goes to the reporting threshold processor.
        fAdsInterstitialReportingThresholdUseCase.onRevenue(revenueText)

        listener?.FAdsEvent("ad_interstitial_show", params, FAdsEventPriority.DEFAULT.value)
    }

    /**
     * Runs on each post-bid load. It passes the bid's revenue (0.0 when there is no price) to the
     * manager's updateRevenueFloor, marks the post-bid ad active and reports
     * ad_interstitial_cached with state BM_cached. Placement and tag are null here, unlike in the
     * show and click events.
     */
    private fun handleCached(adObject: FAdsAdObject) {
        val connType = NetworkState.getConnectionType(dalvaVelInterstitialAd.activity, false)
        val networkName = "BM_${adObject.getNetwork()}"
        val networkPlacement = adObject.getCreativeId()

        val revenue = adObject.getPriceCPM()
        val revenueValue = if (revenue != null) BidMachineNetwork.toRevenue(revenue) else null


        val params = AdEventParamsBuilder.buildRevenueParams(
            connType,
            networkName,
            networkPlacement,
            null,
            revenueValue.toDecimalString(),
            null,
            null,
            dalvaVelInterstitialAd.adUnitId
        )


        val dalvaVelRevenue = adObject.getPriceCPM()
        dalvaVelInterstitialAd.updateRevenueFloor(if (dalvaVelRevenue != null) BidMachineNetwork.toRevenue(dalvaVelRevenue) else 0.0)

        // From here on, revenue, showWithTestOptions, setRetryEnabled and showWithFailOption
        // address the post-bid ad.
        isDalvaVelActive = true
        params["dalvavel_state"] = "BM_cached"

        val eventParams = maxEventParams
        addWaterfallLatency(params, eventParams)

        val waterfallParams = maxEventParams
        addWaterfallStates(params, waterfallParams)

        FAdsConfigUtils.putMediation(params)
        dalvaVelInterstitialAd.addFloorParam(params)
        listener?.FAdsEvent("ad_interstitial_cached", params, FAdsEventPriority.DEFAULT.value)
    }

    /**
     * Unlike the other endings, the close event is sent only when the MAX ad is ready. A close
     * with no MAX ad just clears the placement and sends no event. The "BM_" network label becomes
     * the request params' placement.
     */
    private fun handleClosed(adObject: FAdsAdObject) {
        val networkPlacement = "BM_${adObject.getNetwork()}"
        // Resets the MAX and loader show flags so that isReadyToShow no longer reports a show in progress.
        dalvaVelInterstitialAd.setShowCalled(false)
        pendingAd?.isShowCalled(false)
        isDalvaVelActive = false

        if (dalvaVelInterstitialAd.isLoadedAndReady) {
            val params = AdEventParamsBuilder.buildAdRequestParams(
                NetworkState.getConnectionType(dalvaVelInterstitialAd.activity, false),
                networkPlacement,
                dalvaVelInterstitialAd.adUnitId
            )

            val eventParams = maxEventParams
            addWaterfallStates(params, eventParams)

            FAdsConfigUtils.putMediation(params)

            listener?.FAdsEvent("ad_interstitial_close", params, FAdsEventPriority.IMPORTANT.value)

            requestDalvaVel("BM_closed")
        } else {
            clearCurrentPlacement()
        }
    }

    /**
     * Describes the request with the MAX ad's own network, creative, review id and revenue, the
     * same revenue the floor in requestDalvaVel is built from.
     */
    private fun reportDalvaVelRequest(trigger: String) {
        val connType = NetworkState.getConnectionType(dalvaVelInterstitialAd.activity, false)

        val params = AdEventParamsBuilder.buildRevenueParams(
            connType,
            dalvaVelInterstitialAd.networkName,
            dalvaVelInterstitialAd.creativeId,
            dalvaVelInterstitialAd.adReviewCreativeId,
            FAdsConfigUtils.sendImpressionData(null, dalvaVelInterstitialAd.revenue, null, null),
            null,
            null,
            null
        )
        // The request type is derived from the trigger label passed to requestDalvaVel, such as
        // "MAX_cached" or "BM_closed".
        params["type"] = trigger

        AdEventParamsBuilder.addNetworkAdUnit(params, dalvaVelInterstitialAd.networkName, dalvaVelInterstitialAd.networkPlacement)

        FAdsConfigUtils.putMediation(params)
        val eventParams = maxEventParams
        addWaterfallStates(params, eventParams)

        listener?.FAdsEvent("ad_interstitial_dalvavel_request", params, FAdsEventPriority.DEFAULT.value)
    }

    /**
     * True only when no post-bid ad can show, no show is in progress and the manager is not
     * showing. setAutoReload forwards the flag only then.
     */
    private val canShowDalvaVel: Boolean
        get() = (pendingAd?.canShow() != true) && !isReadyToShow() && dalvaVelInterstitialAd.isNotShowingState

    override fun setAutoReload(active: Boolean) {
        if (canShowDalvaVel) {
            dalvaVelInterstitialAd.setActive(active)
        } else {
            Logger.printLog("DalvaVel:  %s ", "setActive, Interstitial had been loaded.")
        }
    }

    override fun setTestMode(it: Boolean) {
        dalvaVelInterstitialAd.setRewardQueued(it)
    }

    /**
     * The listener is cleared first, so handle methods that run afterwards send no events through
     * this class's reference.
     */
    override fun destroy() {
        listener = null
        dalvaVelInterstitialAd.destroy()
        cleanPendingAd()
    }

    /**
     * With a ready MAX ad, the result is true unless a post-bid loader is still loading. Without
     * one, it is true only when the post-bid ad can show. For example, MAX ready plus a loader
     * that is neither loading nor showable gives true through isAnyAdLoading.
     */
    override fun isLoaded(): Boolean {
        // A post-bid ad that is still loading blocks the MAX ad as well
        if (dalvaVelInterstitialAd.isLoadedAndReady && pendingAd?.isLoading() == true) {
            return false
        }
        return dalvaVelInterstitialAd.isLoadedAndReady && pendingAd?.canShow() == true || dalvaVelInterstitialAd.isLoadedAndReady && isAnyAdLoading || dalvaVelInterstitialAd.isLoadedAndReady && pendingAd == null || !dalvaVelInterstitialAd.isLoadedAndReady && pendingAd?.canShow() == true
    }

    /**
     * Only logs FAIL_ENABLE_PROTECT_ACTION_ERROR; displaying goes through showWithTestOptions.
     */
    override fun show() {
        Logger.printLog("DalvaVel:  %s ", FAIL_ENABLE_PROTECT_ACTION_ERROR)
    }

    /**
     * When a post-bid ad is active, the QA fail-to-show option is checked before fail-to-play, and
     * with neither option set the post-bid ad plays. When no post-bid ad is active, the MAX ad is
     * shown if it is ready.
     */
    override fun showWithTestOptions() {
        if (isDalvaVelActive) {
            when {
                isTestFailToShowEnabled -> {
                    Logger.printLog("DalvaVel:  %s", "isQaOptionIsTestFailToShowEnabled true")
                    // Cancels the timer; because the post-bid ad is active, showWithFailOption
                    // then ends in reportFailToShow.
                    load()
                    showWithFailOption()
                }

                isTestFailToPlayEnabled -> {
                    Logger.printLog("DalvaVel:  %s", "isQaOptionIsTestFailToPlayEnabled true")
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

    /**
     * While active, returns the post-bid CPM converted through toRevenue, or -1.0 when currentAd
     * or its price is missing. Otherwise returns the MAX manager's revenue.
     */
    override val revenue: Double
        get() = if (isDalvaVelActive) {
            val result = currentAd?.getPriceCPM()
            if (result != null) {
                BidMachineNetwork.toRevenue(result)
            } else {
                -1.0
            }
        } else {
            dalvaVelInterstitialAd.revenue
        }

    override val revenueMicros: Long
        get() = dalvaVelInterstitialAd.lastEventTime

    /**
     * Starts a new post-bid request. The floor is max(min floor, MAX CPM × multiplier), with
     * defaults 0.05 and 1.1 when dalvaVelConfig is null. For example, a MAX CPM of 2.0 gives
     * max(0.05, 2.2) = 2.2, and a MAX CPM of 0 gives 0.05.
     */
    private fun requestDalvaVel(after: String) {
        // The previous loader is destroyed before anything else, so only the new loader remains.
        cleanPendingAd()

        val defaultDalvaVelMinPriceFloor = fAdsParams.dalvaVelConfig?.getDalvaVelBidderInterstitialPriceFloorMin() ?: 0.05
        val cmpMaxAdRevenue = FadsApplovinNetwork.convertToCPM(dalvaVelInterstitialAd.revenue)
        val priceFloorFromConfig = fAdsParams.dalvaVelConfig?.getDalvaVelBidderInterstitialPriceFloor() ?: 1.1

        Logger.printLog("DalvaVel:  %s %s ", "defaultDalvaVelMinPriceFloor: ", defaultDalvaVelMinPriceFloor)
        Logger.printLog("DalvaVel:  %s %s ", "cmpMaxAdRevenue: ", cmpMaxAdRevenue)
        Logger.printLog("DalvaVel:  %s %s ", "priceFloorFromConfig:", priceFloorFromConfig)

        val priceFloor = max(defaultDalvaVelMinPriceFloor, cmpMaxAdRevenue * priceFloorFromConfig)

        Logger.printLog("DalvaVel:  %s %s ", "request:, max(defaultDalvaVelMinPriceFloor,cmpRevenueFromMAX * priceFloorFromConfig), priceFloor: ", priceFloor)

        // The request event is sent before the load starts, and it is also sent when the QA
        // timeout option skips the load.
        reportDalvaVelRequest(after)
        val dalvaVelLoader = BidMachineInterstitialFAdsAdObject(BidMachineTimers(), PreBidTimePerformance())

        // Under the QA timeout option, the loader is never loaded yet is still stored as pendingAd
        // below.
        if (isTestRequestTimeoutEnabled) {
            Logger.printLog("DalvaVel:  %s ", "isQaOptionIsTestRequestTimeoutEnabled true")
            handleBidTimeout()
        } else {
            // Each loader callback routes to a handle method. The placement id comes from the
            // config and is null when there is no config.
            dalvaVelLoader.load(activity, fAdsParams.dalvaVelConfig?.readPlacementId(), priceFloor, object : FAdsAdObjectLoadListener<FAdsAdObject> {
                override fun onAdClicked(adObject: FAdsAdObject) {
                    Logger.printLog("DalvaVel:  %s %s %s %s ", "onAdClicked: ", adObject.getNetwork(), "/", adObject.getCreativeId())
                    handleClick(adObject)
                }

                override fun onFailToLoad(adObject: FAdsAdObject, errorMessage: String) {
                    Logger.printLog("DalvaVel:  %s %s %s %s %s %s ", "onFailToLoad: ", adObject.getNetwork(), "/", adObject.getCreativeId(), "/", errorMessage)
                    handleFailed(errorMessage)
                }

                override fun onAdShowFailed(adObject: FAdsAdObject, errorMessage: String) {
                    Logger.printLog("DalvaVel:  %s %s %s %s", "onAdShowFailed: ", adObject.getNetwork(), "/", adObject.getCreativeId())
                    handleFailToPlay(adObject, errorMessage)
                }

                override fun onAdClosed(adObject: FAdsAdObject) {
                    Logger.printLog("DalvaVel:  %s %s %s %s ", "onAdClosed: ", adObject.getNetwork(), "/", adObject.getCreativeId())
                    handleClosed(adObject)
                }

                override fun onAdImpression(adObject: FAdsAdObject) {
                    Logger.printLog("DalvaVel:  %s %s %s %s", "onAdImpression: ", adObject.getNetwork(), "/", adObject.getCreativeId())
                    handleImpression(adObject)
                }

                // currentAd is set before handleCached, so revenue reads the new bid as soon as
                // the ad is marked active.
                override fun onLoaded(adObject: FAdsAdObject) {
                    Logger.printLog("DalvaVel:  %s %s %s %s %s %s ", "onLoaded: ", adObject.getNetwork(), "/", adObject.getCreativeId(), "/ getPriceCPM:", adObject.getPriceCPM())
                    currentAd = adObject
                    handleCached(adObject)
                    if (isDalvaVelEnabled) {
                        scheduleShowDelay()
                    }
                }

                // Uses the same fallback as the QA expiry task in scheduleShowDelay.
                override fun onAdExpired(adObject: FAdsAdObject) {
                    Logger.printLog("DalvaVel:  %s %s %s %s", "onAdExpired: ", adObject.getNetwork(), "/", adObject.getCreativeId())
                    isDalvaVelActive = false
                    if (dalvaVelInterstitialAd.isLoadedAndReady) {
                        requestDalvaVel("BM_expired")
                    } else {
                        clearCurrentPlacement()
                    }
                }

                override fun onRequestTimeout() {
                    Logger.printLog("DalvaVel:  %s ", "onTimeOutToLoad")
                    handleBidTimeout()
                }
            })
        }
        // Assigned only after load() returns. A callback run synchronously inside load would see
        // pendingAd as null, and addWaterfallLatency would then add nothing.
        pendingAd = dalvaVelLoader
    }

    /**
     * Writes the timeout state and latency straight into the MAX map and sends that map as the
     * event. With the MAX ad ready, the event is ad_interstitial_cached; otherwise it is
     * ad_interstitial_failed, followed by load(null) and failCallback. Unlike handleFailed, no
     * resetAndRetry is called.
     */
    private fun handleBidTimeout() {
        val impression = maxEventParams
        impression["dalvavel_state"] = "BM_timeout"

        addWaterfallLatency(impression, impression)

        val waterfallParams = maxEventParams
        addWaterfallStates(impression, waterfallParams)

        FAdsConfigUtils.putMediation(impression)

        if (dalvaVelInterstitialAd.isLoadedAndReady) {
            isDalvaVelActive = false
            listener?.FAdsEvent("ad_interstitial_cached", impression, FAdsEventPriority.DEFAULT.value)
        } else {
            isDalvaVelActive = false
            listener?.FAdsEvent("ad_interstitial_failed", impression, FAdsEventPriority.DEFAULT.value)
            clearCurrentPlacement()
            failCallback?.invoke()
        }
    }

    /**
     * Plays the post-bid ad when it can show, reporting the show and the PostBidding A/B
     * engagement first. A loader that cannot show has its show flag reset and the MAX ad is shown
     * instead, the same as when there is no loader.
     */
    private fun tryPlayPendingAd() {
        val loader = pendingAd
        if (loader != null) {
            if (loader.canShow()) {
                handleShow(loader)
                listener?.FAdsABTestFeatureEngaged("FAdsAB-PostBidding", true)
                loader.show()
            } else {
                loader.isShowCalled(false)
                restartLoad()
            }
        } else {
            restartLoad()
        }
    }


    /**
     * True while either the manager or the loader has its show flag set.
     */
    override fun isReadyToShow(): Boolean =
        dalvaVelInterstitialAd.isShowCalled() || pendingAd?.isShowCalled() == true

    /**
     * Sets the show flag on the post-bid loader while active, otherwise on the manager. With no
     * loader, the active branch does nothing.
     */
    override fun setRetryEnabled(condition: Boolean) {
        if (isDalvaVelActive) {
            pendingAd?.isShowCalled(condition)
        } else {
            dalvaVelInterstitialAd.setShowCalled(condition)
        }
    }

    /**
     * Shows the MAX ad when it is ready; otherwise does nothing.
     */
    private fun restartLoad() {
        if (dalvaVelInterstitialAd.isLoadedAndReady) {
            dalvaVelInterstitialAd.show()
        }
    }

    override fun setParams(params: FAdsParams) {
        dalvaVelInterstitialAd.setParams(params)
    }

    /**
     * Both are updated because the manager was given the listener at construction.
     */
    override fun setListener(listener: FAdsApplovinMaxListener?) {
        this.listener = listener
        dalvaVelInterstitialAd.setListener(listener)
    }

    /**
     * Only cancels the fail-to-show timer named "interstitial"; it starts no load.
     */
    override fun load() {
        fadsFailToShowUseCase.cancelTimer("interstitial")
    }

    fun setFailCallback(callback: () -> Unit) {
        failCallback = callback
    }

    /**
     * While active, the failure is reported for the post-bid ad. Otherwise the manager retries its
     * own show with a null argument.
     */
    override fun showWithFailOption() {
        if (isDalvaVelActive) {
            reportFailToShow()
        } else {
            dalvaVelInterstitialAd.retryShowAfterFail(null)
        }
    }

    /**
     * Adds the loader's line-item latency to the waterfall latency and writes both into
     * impression. Nothing changes without a loader or without a waterfall_latency entry. For
     * example, waterfall_latency "300" and a line-item latency of 120 give lineitem_latency "120"
     * and waterfall_latency "420".
     */
    private fun addWaterfallLatency(impression: HashMap<String, String>, waterfallParams: HashMap<String, String>) {
        pendingAd?.let { pendingAd ->
            val waterfallLatency = waterfallParams["waterfall_latency"]
                ?.let { it.toLong() + pendingAd.getLineItemLatency() }

            waterfallLatency?.let {
                impression["lineitem_latency"] = pendingAd.getLineItemLatency().toString()
                impression["waterfall_latency"] = it.toString()
            }
        }
    }

    /**
     * Builds params from a StubMaxError for "interstitial" and the current post-bid ad's network
     * and creative, then reports ad_interstitial_failtoshow. Afterwards it requests a new bid if
     * the MAX ad is ready, or clears the placement.
     */
    private fun reportFailToShow() {
        val interstitialParams = StubMaxError("interstitial")
        val params = AdEventParamsBuilder.buildLoadErrorParams(currentAd?.getNetwork(), currentAd?.getCreativeId(), null, interstitialParams.code.toString(), FAdsConfigUtils.truncateToMax(interstitialParams.message))

        val eventParams = maxEventParams
        addWaterfallStates(params, eventParams)

        FAdsConfigUtils.putMediation(params)
        listener?.FAdsEvent("ad_interstitial_failtoshow", params, FAdsEventPriority.DEFAULT.value)

        if (dalvaVelInterstitialAd.isLoadedAndReady) {
            requestDalvaVel("BM_failtoshow")
        } else {
            clearCurrentPlacement()
        }
    }

    /**
     * Copies only the waterfallsStates entry, and only when it is present. Every event path uses
     * this to carry the MAX waterfall state.
     */
    private fun addWaterfallStates(impression: HashMap<String, String>, waterfallParams: HashMap<String, String>) {
        waterfallParams["waterfallsStates"]?.let {
            impression["waterfallsStates"] = it
        }
    }

    companion object {

        /**
         * Logged by show().
         */
        private const val FAIL_ENABLE_PROTECT_ACTION_ERROR = "error in enableProtectionInCaseClosedStateNotReceived"

        /**
         * Error message passed to handleFailToPlay under the QA fail-to-play option.
         */
        private const val FAIL_TO_PLAY_ERROR = "Custom developer error in case isQaOptionIsTestFailToPlayEnabled"
    }

}
