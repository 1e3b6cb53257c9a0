/*
 * Runs an extra banner waterfall with two Banner instances that take turns: one is displayed as
 * currentBanner while the other is requested in the background after a delay, and resume swaps
 * them once the hidden one has loaded. Both banners report back through their onBannerEvent and
 * onBannerLoaded overrides, which stop the response timer, set checkStopped, queue a retry on
 * failure and notify the BannerStateListener. Delayed work goes through taskExecutor, and each
 * delayed task rechecks shared flags such as isRetryPending, customPaused and firstBannerShowing
 * when it runs. Readiness is reported only after setAdListener has been called, and prepare
 * destroys both banners and nulls the nullable banner fields.
 */
package banner

import android.app.Activity
import android.view.View
import ads.BannerController
import callback.BannerCallback
import com.almedex.applovinmax.AppForegroundChecker
import com.almedex.applovinmax.FAdsApplovinMaxListener
import com.almedex.applovinmax.FAdsParams
import com.almedex.applovinmax.NumberUtils
import com.almedex.applovinmax.RevenuePaidEventUseCase
import com.almedex.applovinmax.SingleArgCallback
import com.almedex.applovinmax.ThreadScheduler
import events.BackgroundTimeTrackingUseCase
import events.CustomAdImpressionUseCase
import events.PrepareParamsForEventUseCase
import features.FeatureFlagProvider
import logging.Logger
import model.BannerAdInfo
import model.BannerExtraWFModel
import segmentation.SegmentationWfUseCase
import usecase.BannerExpandedUseCase
import usecase.BannerPrecacheTimeUseCase

/**
 * Implements BannerController by forwarding calls to currentBanner or to both banners; several
 * overrides give their names other meanings, for example setMuted stores canShowBanner and isReady
 * returns customPaused.
 */
class PrecacheBannerExtra(
    activity: Activity,
    private val params: FAdsParams,
    callback: BannerCallback?,
    private val taskExecutor: ThreadScheduler,
    fAdsRevenuePaidEventUseCase: RevenuePaidEventUseCase,
    fAdsCustomAdImpressionUseCase: CustomAdImpressionUseCase,
    featureFlagProvider: FeatureFlagProvider,
    fAdsSegmentationWfUseCase: SegmentationWfUseCase,
    fAdsBannerPrecacheTimeUseCase: BannerPrecacheTimeUseCase,
    fAdsBackgroundTimeTrackingUseCase: BackgroundTimeTrackingUseCase,
    fAdsBannerExtraWFModel: BannerExtraWFModel,
    fAdsBannerExpandedUseCase: BannerExpandedUseCase,
    fAdsPrepareParamsForEventUseCase: PrepareParamsForEventUseCase
) : BannerController {

    /**
     * Filled once in init from params and returned unchanged by getAdInfo.
     */
    private var bannerInfo: BannerAdInfo? = null

    /**
     * True from scheduling a retry until its delayed task starts; it blocks a second retry and
     * makes canLoadBanner false meanwhile.
     */
    private var isRetryPending = false
    /**
     * Written only by setMuted; the delayed background request in startShowingFirstBanner runs
     * only while it is true, and prepare sets it to false.
     */
    private var canShowBanner = false
    private var listener: BannerStateListener<BannerController>? = null
    /**
     * True when the last visibility passed to setIndex or setTimeout was View.VISIBLE; returned by
     * isLoaded.
     */
    private var autoRefreshEnabled = false
    /**
     * Set by either banner's callbacks and never cleared in this class; swapOnStopped does nothing
     * until it is set.
     */
    private var checkStopped = false
    /**
     * True from startTimerToWaitResponse until the timer fires or a banner callback stops it.
     */
    private var waitingForResponse = false
    /**
     * Set by pauseBanners or setAutoLoad and cleared by setVisible; while true canLoadBanner
     * refuses every load.
     */
    private var customPaused = false
    /**
     * True while startShowingFirstBanner's request delay runs; it blocks another start and keeps
     * checkIsBannerStoppedInCaseLongCachedCallback from loading.
     */
    private var firstBannerShowing = false
    /**
     * Holds the pending timer lambda; clearing it disarms a task that is already queued.
     */
    private var responseTimerTask: (() -> Unit)? = null

    /**
     * Routes the first banner's callbacks to the host; a failure stops the response timer and
     * queues a retry of this same banner before the listener is notified.
     */
    private class FirstBanner(
        context: Activity,
        params: FAdsParams,
        callback: BannerCallback?,
        revenueUseCase: RevenuePaidEventUseCase,
        impressionUseCase: CustomAdImpressionUseCase,
        featureFlags: FeatureFlagProvider,
        segmentationUseCase: SegmentationWfUseCase,
        backgroundUseCase: BackgroundTimeTrackingUseCase,
        extraWfModel: BannerExtraWFModel,
        expandedUseCase: BannerExpandedUseCase,
        prepareParamsUseCase: PrepareParamsForEventUseCase,
        private val host: PrecacheBannerExtra
    ) : Banner(
        context,
        params,
        callback,
        revenueUseCase,
        impressionUseCase,
        featureFlags,
        segmentationUseCase,
        backgroundUseCase,
        extraWfModel,
        expandedUseCase,
        prepareParamsUseCase
    ) {
        override fun onBannerEvent() {
            host.checkStopped = true
            host.stopResponseTimer(TimerStopReason.getFailedMessage())
            host.scheduleRetryLoad(this)
            host.listener?.onReady(host)
        }

        override fun onBannerLoaded() {
            host.checkStopped = true
            host.stopResponseTimer(TimerStopReason.getCachedMessage())
            host.listener?.onReady(host)
        }
    }

    /**
     * Same callbacks as FirstBanner for the second slot; the retry targets this instance, so each
     * banner retries only itself.
     */
    private class SecondBanner(
        context: Activity,
        params: FAdsParams,
        callback: BannerCallback?,
        revenueUseCase: RevenuePaidEventUseCase,
        impressionUseCase: CustomAdImpressionUseCase,
        featureFlags: FeatureFlagProvider,
        segmentationUseCase: SegmentationWfUseCase,
        backgroundUseCase: BackgroundTimeTrackingUseCase,
        extraWfModel: BannerExtraWFModel,
        expandedUseCase: BannerExpandedUseCase,
        prepareParamsUseCase: PrepareParamsForEventUseCase,
        private val host: PrecacheBannerExtra
    ) : Banner(
        context,
        params,
        callback,
        revenueUseCase,
        impressionUseCase,
        featureFlags,
        segmentationUseCase,
        backgroundUseCase,
        extraWfModel,
        expandedUseCase,
        prepareParamsUseCase
    ) {
        override fun onBannerEvent() {
            host.checkStopped = true
            host.stopResponseTimer(TimerStopReason.getFailedMessage())
            host.scheduleRetryLoad(this)
            host.listener?.onReady(host)
        }

        override fun onBannerLoaded() {
            host.checkStopped = true
            host.stopResponseTimer(TimerStopReason.getCachedMessage())
            host.listener?.onReady(host)
        }
    }

    /**
     * firstBanner and secondBanner become null only in prepare; currentBanner always refers to one
     * of the two instances and prepare leaves it set.
     */
    private var firstBanner: Banner?
    private var secondBanner: Banner?
    private var currentBanner: Banner
    private val precacheTimeUseCase: BannerPrecacheTimeUseCase = fAdsBannerPrecacheTimeUseCase
    private val extraWfModel: BannerExtraWFModel = fAdsBannerExtraWFModel

    private var activity: Activity? = activity
    /**
     * Set by every stopResponseTimer call and cleared by loadBanner, so the response timer can be
     * armed at most once per load.
     */
    private var bannerLoadPending = false

    init {
        firstBanner =
            FirstBanner(
                activity,
                params,
                callback,
                fAdsRevenuePaidEventUseCase,
                fAdsCustomAdImpressionUseCase,
                featureFlagProvider,
                fAdsSegmentationWfUseCase,
                fAdsBackgroundTimeTrackingUseCase,
                fAdsBannerExtraWFModel,
                fAdsBannerExpandedUseCase,
                fAdsPrepareParamsForEventUseCase,
                this
            )
        secondBanner =
            SecondBanner(
                activity,
                params,
                callback,
                fAdsRevenuePaidEventUseCase,
                fAdsCustomAdImpressionUseCase,
                featureFlagProvider,
                fAdsSegmentationWfUseCase,
                fAdsBackgroundTimeTrackingUseCase,
                fAdsBannerExtraWFModel,
                fAdsBannerExpandedUseCase,
                fAdsPrepareParamsForEventUseCase,
                this
            )

        // Auto refresh and the banner's own precache are turned off so that reloading and
        // preloading are driven only by this class.
        firstBanner?.run {
            setAutoRefresh(false)
            disablePrecache()
            setWaterfallStates("extra")
            setExtraTag(this@PrecacheBannerExtra.getStatus())
        }
        secondBanner?.run {
            setAutoRefresh(false)
            disablePrecache()
            setWaterfallStates("extra")
            setExtraTag(this@PrecacheBannerExtra.getStatus())
        }

        // The first banner starts as the displayed one; the second is the one requested in the
        // background.
        currentBanner = firstBanner!!
        bannerInfo = params.getInterstitialListener()
    }

    /**
     * Runs when the response timer expires before any banner callback: it ends the wait and
     * notifies the listener as a callback would.
     */
    private fun markStopped() {
        stopResponseTimer(TimerStopReason.getStoppedByItselfMessage())
        listener?.onReady(this)
    }

    /**
     * Despite its name, returns true while either banner reports isLoading.
     */
    private fun isAnyBannerReady(): Boolean {
        return firstBanner?.isLoading() == true || secondBanner?.isLoading() == true
    }

    /**
     * A missing TimeToWaitResponse, or one that NumberUtils.isPositiveLong rejects, turns the
     * response timer off.
     */
    private fun isResponseTimeoutEnabled(): Boolean {
        val timeout = extraWfModel.getTimeToWaitResponse()
        return timeout != null && NumberUtils.isPositiveLong(timeout)
    }

    /**
     * True when either slot holds a loaded ad that has not started showing, been marked ready to
     * swap or been shown, i.e. the isCached test applied to each banner.
     */
    private fun isCacheBusy(): Boolean =
        (firstBanner != null && firstBanner!!.isLoadedState() && !firstBanner!!.isReadyToSwap() && !firstBanner!!.wasShown && !firstBanner!!.isStartShowingState()) ||
            (secondBanner != null && secondBanner!!.isLoadedState() && !secondBanner!!.isReadyToSwap() && !secondBanner!!.wasShown && !secondBanner!!.isStartShowingState())

    private fun hasPendingResponse(): Boolean = waitingForResponse

    private fun refreshCurrentBanner() {
        currentBanner.reloadParams()
    }

    /**
     * Only one retry may be queued at a time; a refused retry is logged with the banner's full
     * state instead.
     */
    private fun scheduleRetryLoad(banner: Banner) {
        if (!canLoadBanner(banner) || isRetryPending) {
            Logger.writeLog("[Precache bannerExtra] error restart banner outside, isAllowLoadBanner: %s", false)
            logErrorStateOf(banner)
            return
        }
        // The retry waits the banner's own refresh time.
        val delay = banner.getRefreshTime()
        Logger.writeLog("[Precache bannerExtra] bannerLoadFailed delay is: %s", delay)
        isRetryPending = true
        // The flag is cleared before canLoadBanner is rechecked, because canLoadBanner returns
        // false while a retry is pending.
        taskExecutor.runOnBannerThreadDelayed({
            isRetryPending = false
            if (canLoadBanner(banner)) {
                loadBanner(banner)
            } else {
                Logger.writeLog("[Precache bannerExtra] error restart banner inside, isAllowLoadBanner: %s", false)
                logErrorStateOf(banner)
            }
        }, delay)
    }

    /**
     * Starts the show cycle only for a freshly cached banner when no cycle is running; otherwise
     * it falls back to checking whether the waterfall has stalled.
     */
    private fun showFirstBannerIfNeeded(banner: Banner) {
        if (banner.isLoadedState() && !banner.isStartShowingState() && !banner.isReadyToSwap() && !banner.wasShown && !firstBannerShowing) {
            Logger.writeLog("[Precache bannerExtra] checkNeedShowingFirstBanner")
            startShowingFirstBanner(banner)
        } else {
            Logger.writeLog("[Precache bannerExtra] checkNeedShowingFirstBanner false")
            logErrorStateOf(banner)
            checkIsBannerStoppedInCaseLongCachedCallback()
        }
    }

    /**
     * Picks the first matching state in a fixed order, so a banner that can show an impression
     * reports Displayed even if it is also cached; a null banner reports Idle.
     */
    private fun getWaterfallState(banner: Banner?): String {
        var state = "Idle"
        banner?.let {
            Logger.writeLog("[Precache bannerExtra] createWaterfallsStatesValue = %s", it)
            if (it.canShowImpression()) {
                state = "Displayed"
            } else if (isWaitingDisplay(it)) {
                state = "WaitingDisplay"
            } else if (isCached(it)) {
                state = "Cached"
            } else if (it.isLoading()) {
                // A loading banner gives WaitingResponse while the response timer runs and Caching
                // otherwise.
                state = if (hasPendingResponse()) "WaitingResponse" else "Caching"
            } else if (firstBannerShowing || !isCached(it) || isRetryPending || it.isBannerFailedState()) {
                state = "WaitingRequest"
            }
        }
        return state
    }

    /**
     * Every call sets bannerLoadPending, even when no timer is running, so the timer cannot be
     * re-armed until the next loadBanner.
     */
    private fun stopResponseTimer(reason: String) {
        bannerLoadPending = true
        if (waitingForResponse) {
            waitingForResponse = false
            Logger.writeLog("[Precache bannerExtra] TimeToWaitResponse stopTimerToWaitResponse %s wfId: %s", reason, getStatus())
            responseTimerTask?.let { taskExecutor.removeFromUiThread(it) }
            responseTimerTask = null
        }
    }

    /**
     * A non-null banner may load only when it is neither loaded nor loading, the app is in the
     * foreground, nothing is paused or retrying, no cached ad waits in either slot and neither
     * slot is loading.
     */
    private fun canLoadBanner(banner: Banner?): Boolean {
        return banner != null &&
            AppForegroundChecker.isAppInForeground() &&
            !customPaused &&
            !isRetryPending &&
            !banner.isLoadedState() &&
            !banner.isLoading() &&
            !isCacheBusy() &&
            !isAnyBannerReady()
    }

    /**
     * A loaded ad that is still waiting its turn: not started showing, not ready to swap and not
     * yet shown.
     */
    private fun isCached(banner: Banner?): Boolean =
        banner != null && banner.isLoadedState() && !banner.isReadyToSwap() && !banner.isStartShowingState() && !banner.wasShown

    /**
     * Like isCached, but it also excludes swapped banners and banners that still need to send an
     * impression, and it ignores wasShown.
     */
    private fun isWaitingDisplay(banner: Banner?): Boolean =
        banner != null && banner.isLoadedState() && !banner.isBannerSwampedState() && !banner.isReadyToSwap() && !banner.isStartShowingState() && !banner.isNeedSendImpression()

    /**
     * Clears bannerLoadPending first so that startTimerToWaitResponse may arm the timer for this
     * load; a null banner is only logged.
     */
    private fun loadBanner(banner: Banner?) {
        bannerLoadPending = false
        if (banner != null) {
            banner.startLoading(null, null)
        } else {
            Logger.writeLog("[Precache bannerExtra] error: banner is not exist")
        }
        Logger.writeLog("[Precache bannerExtra] loadBanner")
    }

    /**
     * Logs the foreground flag, the host flags and the banner's states in a fixed order, ending
     * with the banner uid.
     */
    private fun logErrorStateOf(banner: Banner) {
        Logger.writeLog(
            "[Precache bannerExtra] ErrorState: %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s ",
            AppForegroundChecker.isAppInForeground(),
            canShowBanner,
            customPaused,
            banner.isActive(),
            banner.isLoading(),
            isRetryPending,
            firstBannerShowing,
            banner.isStartShowingState(),
            banner.isLoadedState(),
            banner.isReadyToSwap(),
            isAnyBannerReady(),
            autoRefreshEnabled,
            ViewUtils.isBackgroundState(currentBanner.getAdView()),
            isCacheBusy(),
            isAnyBannerReady(),
            banner.getUid()
        )
    }

    /**
     * Marks the banner as showing and visible, then schedules two independent tasks: a background
     * request for the other slot and the point at which this banner becomes swappable.
     */
    private fun startShowingFirstBanner(banner: Banner) {
        banner.setReadyToSwap(false)
        banner.setStartShowing(true)
        banner.setBannerVisibility(View.VISIBLE)

        // The request delay comes from the precache use case for the displayed banner's network
        // label.
        val delay = precacheTimeUseCase.getTimeForRequest(extraWfModel, currentBanner.getNetworkLabel())
        firstBannerShowing = true
        // after the delay, request the banner that is not currently shown
        taskExecutor.runOnBannerThreadDelayed({
            // currentBanner is read when the task runs, so a swap in between changes which banner
            // is requested.
            val loadingBanner = if (currentBanner == firstBanner) secondBanner else firstBanner
            firstBannerShowing = false
            Logger.writeLog("[Precache bannerExtra] startShowingFirstBanner try to request %s: ", loadingBanner?.getUid())
            // prepare sets canShowBanner to false, so after teardown this request is skipped.
            if (canShowBanner && canLoadBanner(loadingBanner)) {
                loadBanner(loadingBanner)
            } else {
                Logger.writeLog("[Precache bannerExtra] startShowingFirstBanner error request")
                loadingBanner?.let {
                    Logger.writeLog("[Precache bannerExtra] startShowingFirstBanner error request, banner id %s: ", it.getUid())
                    logErrorStateOf(it)
                }
            }
        }, delay)
        // mark the shown banner as ready to swap once the precache delay has passed
        taskExecutor.runOnBannerThreadDelayed({
            // After the show delay the banner counts as shown, which removes it from isCached and
            // isCacheBusy and lets resume swap.
            banner.setReadyToSwap(true)
            banner.setStartShowing(false)
            banner.setWasShown(true)
            listener?.onReady(this)
        }, getPrecacheDelay())

        Logger.writeLog("[Precache bannerExtra] startShowingFirstBanner %s ", getPrecacheDelay())
    }

    /**
     * Delay after which the shown banner becomes ready to be swapped.
     */
    fun getPrecacheDelay(): Long {
        // Uses the network label of currentBanner at call time, so the delay follows the displayed
        // banner.
        return precacheTimeUseCase.getTimeToShow(extraWfModel, currentBanner.getNetworkLabel())
    }

    /**
     * The callback is registered on the hidden banner as well, but only the displayed banner's
     * result is returned.
     */
    override fun resolveString(callback: SingleArgCallback<String>?): String {
        if (currentBanner == firstBanner) {
            secondBanner?.setNetworkCallback(callback)
        } else {
            firstBanner?.setNetworkCallback(callback)
        }

        return currentBanner.setNetworkCallback(callback)
    }

    /**
     * Removes queued banner tasks before destroying the banners so that no delayed load runs on a
     * destroyed instance.
     */
    override fun prepare() {
        taskExecutor.removeBannerCallbacks()
        setMuted(false)
        firstBanner?.setActive(false)
        firstBanner?.destroy()
        secondBanner?.setActive(false)
        secondBanner?.destroy()
        firstBanner = null
        secondBanner = null
        activity = null
    }

    /**
     * ind is a View visibility constant; making the banner visible may start the show cycle for a
     * cached ad.
     */
    override fun setIndex(ind: Int) {
        val current = currentBanner
        // A banner that still needs to send its impression keeps its current visibility.
        if (!current.isNeedSendImpression()) {
            current.setBannerVisibility(ind)
        }
        autoRefreshEnabled = ind == View.VISIBLE
        showFirstBannerIfNeeded(current)
    }

    override fun attachActivity(activity: Activity) {
        this.activity = activity
    }

    override fun setApplovinListener(listener: FAdsApplovinMaxListener?) {
        firstBanner?.setMaxListener(listener)
        secondBanner?.setMaxListener(listener)
    }

    override fun setAdListener(listener: BannerStateListener<BannerController>) {
        this.listener = listener
    }

    override fun setAdUnitId(adUnitId: String?) {
        firstBanner?.setPlacement(adUnitId)
        secondBanner?.setPlacement(adUnitId)
    }

    override fun logEvent(adValueEvent: String, keyOfBlockedZone: String, blockedZone: String) {
        currentBanner.sendSdkData(adValueEvent, keyOfBlockedZone, blockedZone)
    }

    override fun setMuted(enabled: Boolean) {
        canShowBanner = enabled
    }

    override fun getActivity(): Activity? {
        return activity
    }

    /**
     * timeout is treated as a View visibility constant; autoRefreshEnabled is already updated
     * first, so the final setDebug call only logs.
     */
    override fun setTimeout(timeout: Int) {
        autoRefreshEnabled = timeout == View.VISIBLE
        setIndex(timeout)
        setDebug(autoRefreshEnabled)
    }

    override fun setCustomParam(value: String?) {
        firstBanner?.setCustomParam(value)
        secondBanner?.setCustomParam(value)
    }

    override fun setAutoLoad(customPause: Boolean) {
        customPaused = customPause
        Logger.writeLog("[Precache bannerExtra] setCustomPause: %s", customPause)
    }

    /**
     * As in resolveString, both banners receive the callback and the displayed banner's result is
     * returned.
     */
    override fun evaluateFlag(callback: SingleArgCallback<Boolean>?): Boolean {
        if (currentBanner == firstBanner) {
            secondBanner?.setShowCallback(callback)
        } else {
            firstBanner?.setShowCallback(callback)
        }
        return currentBanner.setShowCallback(callback)
    }

    /**
     * Writes the flag only when it changes; the log always shows the resulting value.
     */
    override fun setDebug(enabled: Boolean) {
        val shouldRefresh = enabled != autoRefreshEnabled
        if (shouldRefresh) {
            autoRefreshEnabled = enabled
        }
        Logger.writeLog("[Precache bannerExtra] set auto refresh enabled. isRefresh = %s", autoRefreshEnabled)
    }

    /**
     * With the response timer enabled, a cached ad counts only while no response is awaited; for
     * example, a cached ad with a running timer gives false.
     */
    override fun isLoading(): Boolean =
        if (isResponseTimeoutEnabled()) {
            !waitingForResponse && isCacheBusy()
        } else {
            isCacheBusy()
        }

    override fun hasPlacement(placement: String?): Boolean =
        currentBanner.isAdUnitChanged(placement)

    override fun getAdUnitIdValue(): String = currentBanner.getUid().toString()

    /**
     * customPaused is cleared before swapOnStopped, which returns early while paused; both banners
     * are reactivated afterwards.
     */
    override fun setVisible(visible: Boolean) {
        customPaused = false
        swapOnStopped()
        firstBanner?.setActive(true)
        secondBanner?.setActive(true)
    }

    override fun getAdView(): View? = currentBanner.getAdView()

    override fun isReady(): Boolean = customPaused

    override fun pauseBanners() {
        customPaused = true
        firstBanner?.setActive(false)
        secondBanner?.setActive(false)
    }

    /**
     * True while either banner is loading or the response timer is running.
     */
    override fun isShowing(): Boolean {
        val loading = isAnyBannerReady()
        if (!loading) {
            val waiting = hasPendingResponse()
            Logger.writeLog("[Precache bannerExtra] isLoading %s %s", isAnyBannerReady(), hasPendingResponse())
            if (!waiting) {
                return false
            }
        }
        return true
    }

    /**
     * Swaps only when the displayed banner is not in its show cycle and the other slot is loaded;
     * the outgoing banner is marked not loaded and not ready so it can load again.
     */
    override fun resume() {
        val logger = Logger
        logger.writeLog("[Precache bannerExtra] swapBanners")
        if (!currentBanner.isStartShowingState() && currentBanner == firstBanner && secondBanner?.isLoadedState() == true) {
            firstBanner?.setLoaded(false)
            firstBanner?.setReadyToSwap(false)
            secondBanner?.let { currentBanner = it }
            secondBanner?.setReadyToSwap(false)
            logger.writeLog(
                "[Precache bannerExtra] banner swap first uuid = %s to banner second uuid = %s ",
                firstBanner?.getUid(),
                secondBanner?.getUid()
            )
            // reloadParams and markBannerSwamped apply to the banner that has just become current.
            refreshCurrentBanner()
            currentBanner.markBannerSwamped()
            logger.writeLog("[Precache bannerExtra] onBannerSwamped %s", currentBanner.getUid())
            return
        }
        if (!currentBanner.isStartShowingState() && currentBanner == secondBanner && firstBanner?.isLoadedState() == true) {
            secondBanner?.setLoaded(false)
            secondBanner?.setReadyToSwap(false)
            firstBanner?.let { currentBanner = it }
            firstBanner?.setReadyToSwap(false)
            logger.writeLog(
                "[Precache bannerExtra] banner swap second uuid = %s to banner first uuid = %s ",
                secondBanner?.getUid(),
                firstBanner?.getUid()
            )
            refreshCurrentBanner()
            currentBanner.markBannerSwamped()
            logger.writeLog("[Precache bannerExtra] onBannerSwamped %s", currentBanner.getUid())
            return
        }
        logger.writeLog("[Precache bannerExtra] error in swapBanners, error to startShowingFirstBanner")
        logErrorStateOf(currentBanner)
    }

    /**
     * Appends each slot's state to the waterfall id; for example, a cached first slot and a second
     * slot loading without a timer give the suffix CachedCaching.
     */
    override fun getNetworkName(): String {
        return "${getStatus()}${getWaterfallState(firstBanner)}${getWaterfallState(secondBanner)}".trim()
    }

    override fun getStatus(): String = extraWfModel.getWfExtraId()

    /**
     * Requests the hidden slot only when nothing is showing, loading, retrying or cached, i.e. the
     * waterfall has no work in progress.
     */
    override fun checkIsBannerStoppedInCaseLongCachedCallback() {
        if (!currentBanner.isStartShowingState() && !isAnyBannerReady() && !firstBannerShowing && !isRetryPending && !isCacheBusy()) {
            val nextBanner = if (currentBanner == firstBanner) secondBanner else firstBanner
            Logger.writeLog("[Precache bannerExtra] checkIsBannerStoppedInCaseLongCachedCallback %s: ", nextBanner?.getUid())
            loadBanner(nextBanner)
        } else {
            Logger.writeLog("[Precache bannerExtra] checkIsBannerStoppedInCaseLongCachedCallback false")
            logErrorStateOf(currentBanner)
        }
    }

    /**
     * Returns -1.0 while the displayed banner is loading or not cached; otherwise its revenue is
     * divided by the multiplier, e.g. 2.0 with a multiplier of 4 gives 0.5.
     */
    override fun getRevenue(): Double =
        if (currentBanner.isLoading() || !isCached(currentBanner)) -1.0 else (currentBanner.getRevenue() / extraWfModel.getRevenueTimeMultiplier())

    override fun getAdInfo(): BannerAdInfo? {
        return bannerInfo
    }

    override fun isTimeToWaitResponseEnabled(): Boolean = isResponseTimeoutEnabled()

    override fun isLoaded(): Boolean = autoRefreshEnabled

    /**
     * Loads the displayed banner directly when canLoadBanner allows it; otherwise nothing happens.
     */
    override fun clear() {
        if (canLoadBanner(currentBanner)) {
            loadBanner(currentBanner)
            Logger.writeLog("[Precache bannerExtra] cold load()")
        }
    }

    override fun isClicked(): Boolean = currentBanner.isStartShowingState()

    override fun hasRewarded(): Boolean = currentBanner.isAdaptiveState()

    override fun getEcpm(): Double = currentBanner.getRevenue()

    override fun isWaitingResponse(): Boolean = waitingForResponse

    override fun isEnabled(): Boolean = currentBanner.isReadyToSwap()

    /**
     * Arms the timer only when it is enabled, not already running, a banner is loading and no
     * callback has ended this load yet.
     */
    override fun startTimerToWaitResponse() {
        if (!isResponseTimeoutEnabled() || waitingForResponse || !isAnyBannerReady() || bannerLoadPending) {
            Logger.writeLog(
                "[Precache bannerExtra] TimeToWaitResponse, error to startTimerToWaitResponse, %s %s %s %s",
                isResponseTimeoutEnabled(),
                waitingForResponse,
                isAnyBannerReady(),
                bannerLoadPending
            )
            return
        }

        val logger = Logger
        logger.writeLog("[Precache bannerExtra] TimeToWaitResponse enabled %s: ", currentBanner.getUid())
        waitingForResponse = true
        val responseDelay = extraWfModel.getTimeToWaitResponse()
        if (responseDelay != null) {
            logger.writeLog("[Precache bannerExtra] TimeToWaitResponse startTimerToWaitResponse, %s %s ", responseDelay, getStatus())
            // lateinit lets the lambda refer to itself for the identity check below.
            lateinit var task: () -> Unit
            task = { if (responseTimerTask === task) markStopped() }
            // The exact lambda instance is kept so that this task fires markStopped only while
            // stopResponseTimer has not cleared it.
            responseTimerTask = task
            taskExecutor.runOnBannerThreadDelayed(task, responseDelay)
        }
    }

    /**
     * Restarts the waterfall after a callback when both slots are idle. For example, if
     * currentBanner is the first banner and it has child views, the second is loaded; with no
     * children the first is reloaded.
     */
    fun swapOnStopped() {
        if (!checkStopped) return
        val banner1 = firstBanner ?: return
        val banner2 = secondBanner ?: return
        val nextBanner = if (currentBanner == banner1) {
            if (banner1.getChildCount() != 0) banner2 else banner1
        } else {
            if (banner2.getChildCount() == 0) banner2 else banner1
        }
        // Any load in progress, loaded ad, pause or pending retry means the waterfall is still
        // running, so nothing is started.
        if (banner1.isLoading() || banner2.isLoading() || banner1.isLoadedState() || banner2.isLoadedState() || customPaused || isRetryPending) {
            return
        }
        nextBanner.setActive(true)
        loadBanner(nextBanner)
        Logger.writeLog("[Precache bannerExtra] special case when WF banner is potential stopped")
    }
}
