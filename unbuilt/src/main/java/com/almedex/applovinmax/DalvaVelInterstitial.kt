/*
 * Wraps a MAX interstitial, held as helper, with a second post-bid auction. Each MAX waterfall
 * outcome starts a new post-bid request whose price floor comes from the revenue the helper
 * currently holds. A cached post-bid ad sets usingBidAd, which then routes revenue, auto-reload,
 * showAd and resumeAd through the post-bid side. Expiry, timeout, load failure and play failure
 * clear that flag and fall back to MAX. dalvaVelAd holds the single live post-bid request,
 * destroyed and replaced on each new request, and every outcome is reported through maxListener
 * with the MAX waterfall state copied in.
 */
package com.almedex.applovinmax

import adapter.AdapterProvider
import android.app.Activity
import featureflag.FeatureFlagProvider
import kotlin.math.max
import logging.Logger
import dalvavel.DalvaVelAd
import dalvavel.DalvaVelAdFactory
import dalvavel.DalvaVelListener
import dalvavel.DalvaVelLoader
import dalvavel.DalvaVelPrice
import dalvavel.ShowableDalvaVelAd
import reporting.UserReportingCommon
import segmentation.SegmentationWfUseCase
import segmentation.SegmentationWfUseCaseByAdUnit
import usecase.BackgroundTimeTrackingUseCase
import usecase.CustomAdImpressionUseCase
import usecase.CustomEventReporter
import usecase.InterstitialReportingThresholdUseCase
import usecase.PrepareParamsForEventUseCase

/**
 * The listener passed in goes to the helper as is; setListener later replaces it on both this
 * class and the helper.
 */
class DalvaVelInterstitial(
    private val activity: Activity,
    private val params: FAdsParams,
    maxListener: FAdsApplovinMaxListener?,
    adHandler: AdHandler?,
    private val userReporting: UserReportingCommon,
    revenueResolverUseCase: RevenueResolverUseCase,
    customAdImpressionUseCase: CustomAdImpressionUseCase,
    private val failToShowUseCase: FailToShowUseCase,
    private val featureFlagProvider: FeatureFlagProvider,
    private val tasksManager: TaskExecutor,
    private val segmentationUseCase: SegmentationWfUseCase,
    segmentationUseCaseByAdUnit: SegmentationWfUseCaseByAdUnit,
    private val backgroundTimeTrackingUseCase: BackgroundTimeTrackingUseCase,
    private val prepareParamsUseCase: PrepareParamsForEventUseCase,
    private val reportingThresholdUseCase: InterstitialReportingThresholdUseCase
) : InterstitialController {

    /**
     * Nulled by destroy; every send below goes through ?. and is skipped from then on.
     */
    private var maxListener: FAdsApplovinMaxListener? = maxListener

    /**
     * The one live post-bid request. It is replaced in requestDalvaVelAd after the previous one is
     * destroyed, and it is null before the first request and after clearDalvaVelAd.
     */
    private var dalvaVelAd: ShowableDalvaVelAd? = null
    /**
     * Set only in onLoaded and cleared with dalvaVelAd. It gives getRevenue the bid price and
     * gives reportFailToShow the network and unit names.
     */
    private var loadedAd: DalvaVelAd? = null
    /**
     * Runs when a post-bid timeout or load failure leaves no MAX ad ready. It is not cleared after
     * running, so it fires again on the next such outcome.
     */
    private var pendingTrigger: (() -> Unit)? = null
    /**
     * Turned true only in reportCached; expiry, timeout, load failure and play failure set it
     * false. It decides whether revenue, auto-reload, showAd and resumeAd use the post-bid ad or
     * MAX.
     */
    private var usingBidAd: Boolean = false

    /**
     * Built on the first read of adFactory, which only the QA fail-to-play path does; real
     * requests build their own loader.
     */
    private val lazyAdFactory = lazy {
        DalvaVelLoader(DalvaVelAdFactory(), AdapterProvider())
    }

    /**
     * Handed to the helper so that a MAX show failure cancels the interstitial fail-to-show timer.
     */
    private val failToShowAction: () -> Unit = {
        hideAd()
    }

    private val eventListener = object : MaxWaterfallListener {
        // Cancels the fail-to-show timer before a new post-bid auction replaces the failed one.
        override fun onFailToPlay(eventParams: HashMap<String, String>) {
            hideAd()
            requestDalvaVelAd("MAX_failtoplay")
        }

        // A post-bid request goes out even after a MAX failure; its floor still comes from
        // helper.getRevenue(), with the default minimum as the lower bound.
        override fun onFailed(eventParams: HashMap<String, String>) {
            requestDalvaVelAd("MAX_failed")
        }

        override fun onCached(eventParams: HashMap<String, String>) {
            requestDalvaVelAd("MAX_cached")
        }
    }

    /**
     * The MAX interstitial that does the waterfall loading. Its hooks are set in apply, so they
     * are in place as soon as the field exists.
     */
    private val helper = MaxInterstitial(
        activity,
        params,
        maxListener,
        userReporting,
        revenueResolverUseCase,
        customAdImpressionUseCase,
        featureFlagProvider,
        segmentationUseCase,
        segmentationUseCaseByAdUnit,
        backgroundTimeTrackingUseCase,
        prepareParamsUseCase,
        reportingThresholdUseCase
    ).apply {
        setWaterfallListener(eventListener)
        setFailToShowAction(failToShowAction)
        setAdHandler(adHandler)
    }

    // QA options simulate post-bid show failures before the real show.
    private fun handleQaTestOptions(): Unit = when {
        // Runs only from resumeAd with usingBidAd true, so showAd here takes the reportFailToShow
        // path. That sends a fail-to-show event and then either re-requests or clears state.
        isQaFailToShowEnabled() -> {
            Logger.log("DalvaVel:  %s", "isQaOptionIsTestFailToShowEnabled true")
            hideAd()
            showAd()
        }
        isQaFailToPlayEnabled() -> {
            Logger.log("DalvaVel:  %s", "isQaOptionIsTestFailToPlayEnabled true")
            // Reports a play failure against the lazily built loader. This clears usingBidAd and
            // then re-requests or clears state, as a real play failure would.
            reportFailToPlay(
                adFactory,
                "Custom developer error in case isQaOptionIsTestFailToPlayEnabled"
            )
        }
        else -> {
            showOrSkipDalvaVelAd()
        }
    }


    /**
     * Shows the MAX ad when the helper reports ready; otherwise it does nothing.
     */
    private fun resetMaxAdIfLoaded() {
        if (helper.isReady()) {
            helper.show()
        }
    }

    private val adFactory
        get() = lazyAdFactory.value

    /**
     * True when no post-bid ad is loaded, nothing is showing and the helper may load. It is used
     * only to gate setMuted.
     */
    private fun shouldReloadAd() =
        !(dalvaVelAd?.isLoaded() ?: false) && !isShowing() && helper.canLoad()

    /**
     * A null ad is not pending: isFailed() ?: true gives true, which negates to false. A non-null
     * ad that is neither failed nor loaded is pending.
     */
    private val isDalvaVelAdPending
        get() = !(dalvaVelAd?.isFailed() ?: true) && !(dalvaVelAd?.isLoaded() ?: true)

    /**
     * Destroys the old request before dropping it. loadedAd is cleared too, so getRevenue and
     * reportFailToShow do not read an old ad.
     */
    private fun clearDalvaVelAd() {
        loadedAd = null
        dalvaVelAd?.destroy()
        dalvaVelAd = null
    }

    private fun isQaExpiryEnabled() =
        params.adDataProvider?.isQaOptionIsTestExpiredEnabled() ?: false

    private fun isQaFailToPlayEnabled() =
        params.adDataProvider?.isQaOptionIsTestFailToPlayEnabled() ?: false

    private fun isQaFailToShowEnabled() =
        params.adDataProvider?.isQaOptionIsTestFailToShowEnabled() ?: false

    private fun isQaRequestTimeoutEnabled() =
        params.adDataProvider?.isQaOptionIsTestRequestTimeoutEnabled() ?: false

    /**
     * QA only: fakes an expiry one second after a load.
     */
    private fun scheduleExpiryCheck() {
        Logger.log("DalvaVel:  %s", "isQaOptionIsTestExpiredEnabled true")
        tasksManager.postDelayed({ onExpired() }, 1000L)
    }

    /**
     * With MAX ready, a fresh post-bid auction starts against the MAX price; otherwise the request
     * state is cleared and nothing is requested.
     */
    private fun onExpired() {
        usingBidAd = false
        if (helper.isReady()) {
            requestDalvaVelAd("BM_expired")
        } else {
            clearRequestState()
        }
    }

    /**
     * Reuses the MAX event parameters, tagged BM_timeout with latency added. A ready MAX ad is
     * reported as cached. Otherwise a failed event is sent, segmentation is told of the failure,
     * state is cleared and the dismiss trigger runs.
     */
    private fun onRequestTimeout() {
        helper.getMaxEventsParams().let { hashMap ->
            hashMap["dalvavel_state"] = "BM_timeout"
            // In the QA timeout path this runs after clearDalvaVelAd and before the new loader is
            // stored, so dalvaVelAd is null and no latency is added.
            addLatencyParams(hashMap, hashMap)
            copyWaterfallsState(hashMap, helper.getMaxEventsParams())
            EventUtils.putMediation(hashMap)

            if (helper.isReady()) {
                usingBidAd = false
                maxListener?.FAdsEvent("ad_interstitial_cached", hashMap, EventPriority.DEFAULT.code())
            } else {
                usingBidAd = false
                segmentationUseCase.onLoadFailed(AdType.INTERSTITIAL)
                maxListener?.FAdsEvent("ad_interstitial_failed", hashMap, EventPriority.DEFAULT.code())
                clearRequestState()
                pendingTrigger?.invoke()
            }
        }
    }

    private fun clearRequestState() {
        helper.setState(null)
    }

    /**
     * The error event names the network and unit of loadedAd, which are null if nothing loaded. It
     * then re-requests with BM_failtoshow when MAX is ready, or clears state otherwise.
     */
    private fun reportFailToShow() {
        AdShowError("interstitial").also { error ->
            EventParams.createNetworkErrorParams(
                loadedAd?.getNetworkName(),
                loadedAd?.getAdUnitName(),
                null,
                error.code.toString(),
                EventUtils.getMaxAllowedStringForFirebase(error.message)
            ).apply {
                copyWaterfallsState(this, helper.getMaxEventsParams())
                EventUtils.putMediation(this)
                maxListener?.FAdsEvent(
                    "ad_interstitial_failtoshow", this, EventPriority.DEFAULT.code()
                )
            }

            if (helper.isReady()) {
                requestDalvaVelAd("BM_failtoshow")
            } else {
                clearRequestState()
            }
        }
    }

    /**
     * A loaded post-bid ad is reported and shown. A post-bid ad that is still pending or has
     * failed gets auto-reload turned off, and the MAX ad is shown instead if it is ready.
     */
    private fun showOrSkipDalvaVelAd() {
        dalvaVelAd?.also { dalvaVel ->
            if (dalvaVel.isLoaded()) {
                reportShown(dalvaVel)
                maxListener?.FAdsABTestFeatureEngaged(
                    "FAdsAB-PostBidding",
                    true
                )
                dalvaVel.show()
            } else {
                dalvaVel.setAutoReload(false)
                resetMaxAdIfLoaded()
            }
        } ?: run {
            resetMaxAdIfLoaded()
        }
    }

    /**
     * Cancels only the timer registered under the interstitial type; timers that registerCallback
     * started under other types keep running.
     */
    override fun hideAd() {
        failToShowUseCase.cancelTimer("interstitial")
    }

    override fun pauseAd() {
        // Only logs; it changes no state.
        Logger.log("DalvaVel:  %s ", "error in enableProtectionInCaseClosedStateNotReceived")
    }

    /**
     * With a cached post-bid ad this goes through the QA checks to the post-bid show; otherwise
     * the MAX ad is shown if ready.
     */
    override fun resumeAd() {
        if (usingBidAd)
            handleQaTestOptions()
        else
            resetMaxAdIfLoaded()
    }

    override fun getLoadTime() = helper.getLoadTime()

    /**
     * The CPM price of loadedAd converted to revenue, or -1.0 when no ad has loaded or the ad has
     * no price.
     */
    override fun getRevenue() = if (usingBidAd) {
        loadedAd?.getPriceCpm()?.let { DalvaVelPrice.cpmToRevenue(it) }
            ?: -1.0
    } else {
        helper.getRevenue()
    }

    override fun getNetworkName(): String? = helper.getNetworkName()

    override fun getAdUnitId(): String = helper.getAdUnit()

    /**
     * The order of steps is fixed: destroy the old request, compute the floor from the helper's
     * revenue, send the request event, then start the load.
     */
    private fun requestDalvaVelAd(dalvaVelState: String) {
        clearDalvaVelAd()

        val defaultDalvaVelMinPriceFloor = params.adDataProvider?.getDefaultMinPriceFloor()
            ?: 0.05

        val cmpMaxAdRevenue =
            CmpPriceConverter.convert(helper.getRevenue())
        val priceFloorFromConfig =
            params.adDataProvider?.getPriceFloorFactor() ?: 1.1
        Logger.log("DalvaVel:  %s %s ", "defaultDalvaVelMinPriceFloor: ", defaultDalvaVelMinPriceFloor)
        Logger.log("DalvaVel:  %s %s ", "cmpMaxAdRevenue: ", cmpMaxAdRevenue)
        Logger.log("DalvaVel:  %s %s ", "priceFloorFromConfig:", priceFloorFromConfig)
        // Example: a default of 0.05, a factor of 1.1 and a converted MAX revenue of 2.0 give
        // max(0.05, 2.2) = 2.2. A revenue of 0 gives 0.05. With no adDataProvider, the defaults
        // 0.05 and 1.1 apply.
        val priceFloor = max(
            defaultDalvaVelMinPriceFloor,
            cmpMaxAdRevenue * priceFloorFromConfig
        )

        // Sent before loading, so the request is logged even when the QA timeout path runs instead
        // of the load.
        reportDalvaVelRequest(dalvaVelState)

        // A fresh loader for each request, separate from lazyAdFactory.
        val dalvaVelRequest = DalvaVelLoader(
            DalvaVelAdFactory(), AdapterProvider()
        )

        Logger.log(
            "DalvaVel:  %s %s ",
            "request:, max(defaultDalvaVelMinPriceFloor,cmpRevenueFromMAX * priceFloorFromConfig), priceFloor: ",
            priceFloor
        )

        // The QA timeout skips the load, but the unloaded loader is still stored below as
        // dalvaVelAd.
        if (isQaRequestTimeoutEnabled()) {
            Logger.log("DalvaVel:  %s ", "isQaOptionIsTestRequestTimeoutEnabled true")
            onRequestTimeout()
        } else dalvaVelRequest.load(
            activity,
            params.adDataProvider?.getRequestConfig(),
            priceFloor,
            object : DalvaVelListener<DalvaVelAd> {
                override fun onTimeOutToLoad() {
                    Logger.log("DalvaVel:  %s ", "onTimeOutToLoad")
                    onRequestTimeout()
                }

                override fun onAdImpression(adObject: DalvaVelAd) {
                    Logger.log(
                        "DalvaVel:  %s %s %s %s",
                        "onAdImpression: ",
                        adObject.getNetworkName(),
                        "/",
                        adObject.getAdUnitName()
                    )
                    reportImpression(adObject)
                }

                override fun onAdClosed(adObject: DalvaVelAd) {
                    Logger.log(
                        "DalvaVel:  %s %s %s %s ",
                        "onAdClosed: ",
                        adObject.getNetworkName(),
                        "/",
                        adObject.getAdUnitName()
                    )
                    reportClosed(adObject)
                }

                override fun onLoaded(adObject: DalvaVelAd) {
                    Logger.log(
                        "DalvaVel:  %s %s %s %s %s %s ",
                        "onLoaded: ",
                        adObject.getNetworkName(),
                        "/",
                        adObject.getAdUnitName(),
                        "/ getPriceCPM:", adObject.getPriceCpm()
                    )
                    // Stored before reportCached turns usingBidAd on, so getRevenue and
                    // reportFailToShow read this ad from then on.
                    loadedAd = adObject
                    reportCached(adObject)
                    // QA only: queues a fake expiry for this load.
                    if (isQaExpiryEnabled()) scheduleExpiryCheck()
                }

                override fun onAdClicked(adObject: DalvaVelAd) {
                    Logger.log(
                        "DalvaVel:  %s %s %s %s ",
                        "onAdClicked: ",
                        adObject.getNetworkName(),
                        "/",
                        adObject.getAdUnitName()
                    )
                    reportClicked(adObject)
                }

                override fun onAdExpired(adObject: DalvaVelAd) {
                    Logger.log(
                        "DalvaVel:  %s %s %s %s",
                        "onAdExpired: ",
                        adObject.getNetworkName(),
                        "/",
                        adObject.getAdUnitName()
                    )
                    // Handled the same way as the QA expiry: re-request against MAX, or clear
                    // state.
                    onExpired()
                }

                override fun onFailToLoad(adObject: DalvaVelAd, errorMessage: String) {
                    Logger.log(
                        "DalvaVel:  %s %s %s %s %s %s ",
                        "onFailToLoad: ",
                        adObject.getNetworkName(),
                        "/",
                        adObject.getAdUnitName(),
                        "/",
                        errorMessage
                    )
                    // Only the message reaches reporting; the ad object is used just for the log.
                    reportFailedWithError(errorMessage)
                }

                override fun onAdShowFailed(adObject: DalvaVelAd, errorMessage: String) {
                    Logger.log(
                        "DalvaVel:  %s %s %s %s",
                        "onAdShowFailed: ",
                        adObject.getNetworkName(),
                        "/",
                        adObject.getAdUnitName()
                    )
                    // Play failure of a shown post-bid ad; this leaves bid mode before reporting.
                    reportFailToPlay(adObject, errorMessage)
                }
            })

        // Stored whether load ran or the QA timeout path ran instead.
        dalvaVelAd = dalvaVelRequest
    }

    // With a MAX ad ready the post-bid state decides; otherwise only a loaded post-bid ad counts.
    override fun isReady(): Boolean {
        // Order matters. When a MAX ad is ready, a failed post-bid ad still counts as ready,
        // since the MAX ad is shown instead. A pending post-bid ad, or none at all, still counts
        // as ready. Without a ready MAX ad, only a loaded post-bid ad makes this true.
        return when {

            helper.isReady() && dalvaVelAd?.isFailed() == true -> true

            helper.isReady() && dalvaVelAd?.isLoaded() == true -> true

            helper.isReady() && isDalvaVelAdPending || helper.isReady() && dalvaVelAd == null -> true

            helper.isReady() -> false

            // Reached only when the MAX ad is not ready.
            dalvaVelAd?.isLoaded() == true -> true

            else -> false

        }
    }

    /**
     * With usingBidAd set, this never shows the post-bid ad. It reports a show failure and
     * re-requests, and the post-bid ad is shown through resumeAd instead.
     */
    override fun showAd() {
        if (usingBidAd) {
            reportFailToShow()
        } else {
            helper.showWithPlacement(null)
        }
    }

    override fun setExtra(extra: String?) {
        helper.setExtra(extra)
    }

    /**
     * Muting reaches the helper only while a reload is possible; once an ad is loaded or showing,
     * the call only logs.
     */
    override fun setMuted(muted: Boolean) {
        if (shouldReloadAd()) {
            helper.setMuted(muted)
        } else {
            Logger.log(
                "DalvaVel:  %s ",
                "setActive, Interstitial had been loaded."
            )
        }
    }

    override fun getActivity(): Activity? = helper.getActivity()

    override fun setAutoReload(enabled: Boolean) {
        if (usingBidAd) {
            // Goes to the post-bid request, and does nothing if there is none.
            dalvaVelAd?.setAutoReload(enabled)
        } else {
            helper.setAutoReload(enabled)
        }
    }

    /**
     * Counts as showing if either the MAX ad or the post-bid ad is showing.
     */
    override fun isShowing() = helper.isShowing() || dalvaVelAd?.isShowing() == true

    /**
     * The request event carries the MAX connection, waterfall, line item and revenue, and its type
     * comes from the state label given to requestDalvaVelAd.
     */
    private fun reportDalvaVelRequest(dalvaVelState: String) {
        EventParams.createRevenueParams(
            ConnectionUtils.getConnectionName(helper.getActivity(), false),
            helper.getWaterfallName(),
            helper.getLineItemName(),
            helper.getLineItemId(),
            EventUtils.sendImpressionData(null, helper.getRevenue(), null, null),
            null,
            null,
            null
        ).also { event ->
            event["type"] = DalvaVelTypes.toEventType(dalvaVelState)

            EventParams.addNetworkAdUnit(
                event,
                helper.getWaterfallName(),
                helper.getWaterfallAdUnit()
            )

            EventUtils.putMediation(event)

            copyWaterfallsState(event, helper.getMaxEventsParams())

            maxListener?.FAdsEvent("ad_interstitial_dalvavel_request", event, EventPriority.DEFAULT.code())

        }
    }

    /**
     * After a post-bid close, MAX auto-reload is turned off. The close event and the next post-bid
     * request happen only when MAX is ready; otherwise only state is cleared.
     */
    private fun reportClosed(adsint: DalvaVelAd) {
        val waterfallsId = "BM_${adsint.getNetworkName()}"

        helper.setAutoReload(false)


        if (helper.isReady()) {
            EventParams.createAdParams(
                ConnectionUtils.getConnectionName(helper.getActivity(), false),
                waterfallsId,
                helper.getAdUnit()
            )
                .also { adData ->
                    copyWaterfallsState(adData, helper.getMaxEventsParams())
                    EventUtils.putMediation(adData)
                    maxListener?.FAdsEvent(
                        "ad_interstitial_close",
                        adData,
                        EventPriority.IMPORTANT.code()
                    )
                }

            requestDalvaVelAd("BM_closed")
        } else {
            clearRequestState()
        }
    }

    override fun setParams(params: FAdsParams) = helper.setParams(params)

    /**
     * Adds post-bid latency on top of waterfall latency. Example: waterfall_latency "300" and a
     * post-bid latency of 120 give lineitem_latency 120 and waterfall_latency 420. Nothing is
     * written when there is no post-bid ad or no waterfall_latency entry.
     */
    private fun addLatencyParams(
        dst: HashMap<String, String>,
        src: HashMap<String, String>
    ) {
        dalvaVelAd?.let { dalvaVel ->
            val totalLatency = src["waterfall_latency"]?.toLong()?.plus(
                dalvaVel.getLatency()
            )
            if (totalLatency != null) {
                dst["lineitem_latency"] = dalvaVel.getLatency().toString()
                dst["waterfall_latency"] = totalLatency.toString()
            }
        }
    }

    /**
     * Updates both this class and the helper, so events from either side reach the new listener.
     */
    override fun setListener(maxListener: FAdsApplovinMaxListener?) {
        this.maxListener = maxListener
        helper.setListener(maxListener)
    }

    override fun setPlacement(triggeredPlacement: String?) {
        helper.setPlacement(triggeredPlacement)
    }

    fun setOnDismissTrigger(trigger: () -> Unit) {
        pendingTrigger = trigger
    }

    /**
     * The listener is dropped first, so later callbacks send no events from this class.
     */
    override fun destroy() {
        maxListener = null
        helper.destroy()
        clearDalvaVelAd()
    }

    /**
     * The click event goes out under one name on three paths: it is passed to
     * CustomEventReporter.reportClick, sent directly to maxListener, and recorded by background
     * time tracking.
     */
    private fun reportClicked(adsint: DalvaVelAd) {
        EventParams.createRevenueParams(
            ConnectionUtils.getConnectionName(helper.getActivity(), false),
            "BM_${adsint.getNetworkName()}",
            adsint.getAdUnitName(),
            null,
            PriceFormatter.toSafeString(adsint.getPriceCpm()?.let { DalvaVelPrice.cpmToRevenue(it) }),
            helper.getNetworkName(),
            helper.getCreativeId(),
            helper.getAdUnit()
        ).also { adLtvData ->

            copyWaterfallsState(adLtvData, helper.getMaxEventsParams())

            EventUtils.putMediation(adLtvData)
        }.apply {

            CustomEventReporter.reportClick(
                maxListener,
                featureFlagProvider,
                "ad_interstitial_click",
                this,
                EventPriority.IMPORTANT.code()
            )

            maxListener?.FAdsEvent(
                "ad_interstitial_click",
                this,
                EventPriority.IMPORTANT.code()
            )

            backgroundTimeTrackingUseCase.trackEvent(
                "ad_interstitial_click", this
            )
        }
    }

    /**
     * Starts a fail-to-show timer for the given type. For the interstitial type, hideAd cancels it
     * on impression, on play failure or on a MAX show failure.
     */
    override fun registerCallback(type: String, functionCallback: Callback2) {
        failToShowUseCase.startTimer(type, functionCallback)
    }

    /**
     * Copies only the waterfallsStates entry; when src lacks it, dst is left unchanged.
     */
    private fun copyWaterfallsState(
        dst: HashMap<String, String>,
        src: HashMap<String, String>
    ) {
        src["waterfallsStates"]?.let { params ->
            dst["waterfallsStates"] = params
        }
    }

    /**
     * Cancels the timer and leaves bid mode before reporting, so getRevenue and setAutoReload fall
     * back to MAX.
     */
    private fun reportFailToPlay(adsint: DalvaVelAd, errorMessage: String) {
        hideAd()
        usingBidAd = false
        EventParams.createErrorParams(
            ConnectionUtils.getConnectionName(helper.getActivity(), false),
            adsint.getAdUnitName(),
            helper.getAdUnit(),
            null,
            EventUtils.getMaxAllowedStringForFirebase(errorMessage)
        ).also { event ->
            EventUtils.putMediation(event)
            copyWaterfallsState(event, helper.getMaxEventsParams())
            maxListener?.FAdsEvent("ad_interstitial_failtoplay", event, EventPriority.DEFAULT.code())
        }

        if (helper.isReady()) {
            requestDalvaVelAd("BM_failtoplay")
        } else {
            clearRequestState()
        }
    }

    /**
     * With MAX ready, the load failure is written into the MAX event map and reported as a MAX
     * cache, since MAX stays the ad to show. Otherwise a failure event is sent, the MAX load is
     * retried and the dismiss trigger runs.
     */
    private fun reportFailedWithError(
        errorMessage: String
    ) {
        if (helper.isReady()) {

            helper.getMaxEventsParams().also { waterfall ->
                waterfall["dalvavel_state"] = "BM_failed"
                waterfall["dalvavel_error"] = EventUtils.getMaxAllowedStringForFirebase(errorMessage)
                addLatencyParams(waterfall, waterfall)
                usingBidAd = false

                EventUtils.putMediation(waterfall)

                maxListener?.FAdsEvent("ad_interstitial_cached", waterfall, EventPriority.DEFAULT.code())
            }
        } else {
            usingBidAd = false

            EventParams.createFailureParams(
                ConnectionUtils.getConnectionName(helper.getActivity(), false),
                helper.getAdUnit(),
                null,
                EventUtils.getMaxAllowedStringForFirebase(errorMessage)
            ).also { adEvent ->

                adEvent["dalvavel_state"] = "BM_failed"
                adEvent["dalvavel_error"] = EventUtils.getMaxAllowedStringForFirebase(errorMessage)

                copyWaterfallsState(adEvent, helper.getMaxEventsParams())

                addLatencyParams(adEvent, helper.getMaxEventsParams())

                EventUtils.putMediation(adEvent)

                maxListener?.FAdsEvent("ad_interstitial_failed", adEvent, EventPriority.DEFAULT.code())

                helper.retryLoad()

                pendingTrigger?.invoke()
            }
        }
    }

    /**
     * The impression cancels the fail-to-show timer. It then reports revenue to user reporting,
     * notifies segmentation and stores the event as the helper's last params before sending it.
     */
    private fun reportImpression(adsint: DalvaVelAd) {
        hideAd()

        val waterfallsId = "BM_${adsint.getNetworkName()}"
        val revenue = PriceFormatter.toSafeString(adsint.getPriceCpm()?.let { DalvaVelPrice.cpmToRevenue(it) })

        EventParams.createRevenueParams(
            ConnectionUtils.getConnectionName(helper.getActivity(), false),
            waterfallsId,
            adsint.getAdUnitName(),
            null,
            revenue,
            helper.getNetworkName(),
            helper.getCreativeId(),
            helper.getAdUnit()
        ).also { event ->
            userReporting.report(
                revenue,
                UserReportingData.create(
                    waterfallsId,
                    helper.getAdUnit(),
                    helper.getAdNetwork(),
                    revenue,
                    null
                )
            )

            copyWaterfallsState(event, helper.getMaxEventsParams())
            segmentationUseCase.onImpression(AdType.INTERSTITIAL)

            helper.setLastEventParams(event)

            EventUtils.putMediation(event)

            CustomEventReporter.reportImpression(
                maxListener,
                featureFlagProvider,
                "ad_interstitial_impression",
                event,
                EventPriority.IMPORTANT.code()
            )

            maxListener?.FAdsEvent(
                "ad_interstitial_impression", event,
                EventPriority.IMPORTANT.code()
            )
        }
    }

    /**
     * The show event is priced from the post-bid CPM, and that revenue also goes to the
     * interstitial reporting threshold use case.
     */
    private fun reportShown(adsint: DalvaVelAd) {
        val revenue = PriceFormatter.toSafeString(adsint.getPriceCpm()?.let { DalvaVelPrice.cpmToRevenue(it) })

        EventParams.createRevenueParams(
            ConnectionUtils.getConnectionName(helper.getActivity(), false),
            "BM_${adsint.getNetworkName()}",
            adsint.getAdUnitName(),
            null,
            revenue,
            helper.getNetworkName(),
            helper.getCreativeId(),
            helper.getAdUnit()
        ).also { event ->
            copyWaterfallsState(event, helper.getMaxEventsParams())
            EventUtils.putMediation(event)

            helper.setLastEventParams(event)

            reportingThresholdUseCase.onRevenue(revenue)

            maxListener?.FAdsEvent(
                "ad_interstitial_show",
                event,
                EventPriority.IMPORTANT.code()
            )
        }
    }

    /**
     * Called on every post-bid load; this is the only place usingBidAd turns true.
     */
    private fun reportCached(adsint: DalvaVelAd) {
        EventParams.createRevenueParams(
            ConnectionUtils.getConnectionName(helper.getActivity(), false),
            "BM_${adsint.getNetworkName()}",
            adsint.getAdUnitName(),
            null,
            PriceFormatter.toSafeString(adsint.getPriceCpm()?.let { DalvaVelPrice.cpmToRevenue(it) }),
            null,
            null,
            helper.getAdUnit()
        ).apply {
            // Stores the post-bid revenue on the helper, or 0.0 when there is no price. The next
            // requestDalvaVelAd bases its floor on helper.getRevenue(), so the next post-bid
            // request must beat this ad's price rather than the MAX ad's.
            helper.setRevenue(adsint.getPriceCpm()?.let { DalvaVelPrice.cpmToRevenue(it) } ?: 0.0)
            usingBidAd = true

            this["dalvavel_state"] = "BM_cached"

            // The latency is the current dalvaVelAd latency added to the MAX waterfall latency.
            addLatencyParams(this, helper.getMaxEventsParams())
            copyWaterfallsState(this, helper.getMaxEventsParams())


            EventUtils.putMediation(this)

            helper.setLastEventParams(this)

            maxListener?.FAdsEvent("ad_interstitial_cached", this, EventPriority.DEFAULT.code())
        }
    }
}
