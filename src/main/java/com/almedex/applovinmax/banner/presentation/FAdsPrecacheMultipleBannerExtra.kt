/*
 * Runs one banner slot on two waterfall banners that take turns: one is on screen while the other
 * loads in the background, and then they swap. The constructor wires each banner's load and
 * failure callbacks back into this class. Those callbacks stop the wait-for-response timer,
 * schedule a retry after a failure and notify the states listener. When the current banner is
 * cached and visibility is applied, startShowingFirstBanner shows it and schedules two tasks: a
 * request for the other banner, and marking the shown banner ready to swap. Delays go through the
 * task executor's banner UI-thread queue, and flags on this instance keep loads and retries from
 * overlapping.
 */
package com.almedex.applovinmax.banner.presentation

import android.app.Activity
import android.view.View
import com.almedex.applovinmax.FAdsApplovinMaxListener
import com.almedex.applovinmax.FAdsParams
import com.almedex.applovinmax.FAdsRevenueResolverUseCase
import com.almedex.applovinmax.FadsTaskExecutor
import com.almedex.applovinmax.GenericCallback
import com.almedex.applovinmax.SystemDeviceManager
import com.almedex.applovinmax.banner.BannerAPI
import com.almedex.applovinmax.banner.data.FAdsBannerExtraWFModel
import com.almedex.applovinmax.banner.data.FAdsBannerManualDelaysModel
import com.almedex.applovinmax.banner.domain.FAdsBannerExpandedUseCase
import com.almedex.applovinmax.banner.domain.FAdsBannerPrecacheTimeUseCase
import com.almedex.applovinmax.banner.domain.ctrbanner.FAdsJaldaVikProtectionUseCase
import com.almedex.applovinmax.feature.reporting.FadsUserReportingCommonAPI
import com.almedex.applovinmax.featureprovider.FeatureFlagProvider
import com.almedex.applovinmax.logs.LogManager
import com.almedex.applovinmax.isPositiveValue
import com.almedex.applovinmax.usecases.FAdsBackgroundTimeTrackingUseCase
import com.almedex.applovinmax.usecases.FAdsCustomAdImpressionUseCase
import com.almedex.applovinmax.usecases.FAdsPrepareParamsForEventUseCase

/**
 * Implements BannerAPI. Most per-banner queries go to currentBanner, while listener, placement,
 * analytics tag and params calls go to both banners.
 */
class FAdsPrecacheMultipleBannerExtra(
    activity: Activity,
    fAdsParams: FAdsParams,
    api: FadsUserReportingCommonAPI?,
    taskExecutor: FadsTaskExecutor,
    fAdsRevenueResolverUseCase: FAdsRevenueResolverUseCase,
    fAdsCustomAdImpressionUseCase: FAdsCustomAdImpressionUseCase,
    featureFlagProvider: FeatureFlagProvider,
    fAdsBannerPrecacheTimeUseCase: FAdsBannerPrecacheTimeUseCase,
    fAdsBackgroundTimeTrackingUseCase: FAdsBackgroundTimeTrackingUseCase,
    fAdsBannerExtraWFModel: FAdsBannerExtraWFModel,
    fAdsBannerExpandedUseCase: FAdsBannerExpandedUseCase,
    fAdsPrepareParamsForEventUseCase: FAdsPrepareParamsForEventUseCase,
    fAdsJaldaVikProtectionUseCase: FAdsJaldaVikProtectionUseCase
) : BannerAPI {

    private val fAdsParams: FAdsParams
    private val fAdsBannerPrecacheTimeUseCase: FAdsBannerPrecacheTimeUseCase
    private val fAdsBannerExtraWFModel: FAdsBannerExtraWFModel
    private val fadsTaskExecutor: FadsTaskExecutor

    /**
     * Nullable so destroy can drop the reference; setCurrentActivity replaces it.
     */
    private var activity: Activity? = null

    /**
     * Set only through setActive; when false, the delayed request in startShowingFirstBanner does
     * not load the other banner.
     */
    private var isActiveLoad = false
    /**
     * Blocks isAllowLoadBanner and the recovery check; set by onPause, onResume and
     * setCustomPause.
     */
    private var pause = false

    /**
     * Set true at construction and cleared by every swapBanners call.
     */
    private var firstSwap = false
    private var first: BannerExtraWF? = null
    private var second: BannerExtraWF? = null
    /**
     * Starts as first and is reassigned only in swapBanners, always to the other banner of the
     * pair once that one is loaded.
     */
    private var currentBanner: BannerExtraWF

    /**
     * True when the last visibility applied was View.VISIBLE, or when setAutoRefresh set it;
     * isNeedOnScreen returns it.
     */
    private var isRefresh = false
    /**
     * True while the delayed request scheduled by startShowingFirstBanner is pending; while set,
     * no new show starts and the stopped-banner recovery does not load.
     */
    private var isTimerForRequestOn = false
    /**
     * True while a retry after a failure is pending; isAllowLoadBanner refuses loads while it is
     * set, so at most one retry is queued.
     */
    private var isTimerRestartBannerStarted = false

    /**
     * While on, isLoaded reports false and isLoading reports true, so callers wait for the first
     * answer to the current request.
     */
    private var timerToWaitResponseIsOn = false
    /**
     * Set by stopTimerToWaitResponse on a load, a failure or a timeout, and cleared by loadBanner;
     * it stops the wait timer from restarting for a request that already answered.
     */
    private var isDoneFirstResponse = false
    /**
     * Kept so stopTimerToWaitResponse can remove the same lambda instance from the executor.
     */
    private var callbackTimeToWaitResponseFinished: (() -> Unit)? = null

    /**
     * Becomes true on the first load or failure callback from either banner; until then
     * checkIfWfBannerPotentialStoppedInCaseEmptyViews does nothing.
     */
    internal var isNotColdStart = false

    /** Listener for all Events of Banner */
    internal var fAdsBannerStatesListener: FAdsBannerStatesListener<BannerAPI>? = null

    /**
     * Copied once from the constructor params; setFadsParamsUpdated does not change it.
     */
    private var fAdsBannerManualDelaysModel: FAdsBannerManualDelaysModel? = null


    init {
        this.fAdsParams = fAdsParams

        this.fAdsBannerPrecacheTimeUseCase = fAdsBannerPrecacheTimeUseCase
        this.fAdsBannerExtraWFModel = fAdsBannerExtraWFModel
        this.fadsTaskExecutor = taskExecutor
        this.activity = activity
        this.firstSwap = true

        // Each banner is an anonymous subclass whose callbacks report to the outer instance. The
        // this@ qualifier is needed because a bare this inside the object is the banner itself,
        // which is exactly what bannerLoadFailed receives.
        first = object : BannerExtraWF(
            activity,
            fAdsParams,
            api,
            fAdsRevenueResolverUseCase,
            fAdsCustomAdImpressionUseCase,
            featureFlagProvider,
            fAdsBackgroundTimeTrackingUseCase,
            fAdsBannerExtraWFModel,
            fAdsBannerExpandedUseCase,
            fAdsPrepareParamsForEventUseCase,
            fAdsJaldaVikProtectionUseCase
        ) {

            // A successful load does not show or swap anything here; swapBanners and
            // setVisibilityInternal do that when they are called.
            override fun onLoad() {
                this@FAdsPrecacheMultipleBannerExtra.isNotColdStart = true
                this@FAdsPrecacheMultipleBannerExtra.stopTimerToWaitResponse(FADS_BANNER_LOG_TIMER_TO_WAIT_RESPONSE_OFF_CASE_LOADED)
                this@FAdsPrecacheMultipleBannerExtra.fAdsBannerStatesListener?.onBannerStateUpdated(this@FAdsPrecacheMultipleBannerExtra)
            }

            // The order matters: stopping the timer sets isDoneFirstResponse, and bannerLoadFailed
            // sets isTimerRestartBannerStarted before the listener runs, so the listener sees the
            // pending retry.
            override fun onFailed() {
                this@FAdsPrecacheMultipleBannerExtra.isNotColdStart = true
                this@FAdsPrecacheMultipleBannerExtra.stopTimerToWaitResponse(FADS_BANNER_LOG_TIMER_TO_WAIT_RESPONSE_OFF_CASE_FAILED)
                this@FAdsPrecacheMultipleBannerExtra.bannerLoadFailed(this)
                this@FAdsPrecacheMultipleBannerExtra.fAdsBannerStatesListener?.onBannerStateUpdated(this@FAdsPrecacheMultipleBannerExtra)
            }
        }

        // Built the same way as first; the two differ only in which one currentBanner points to.
        second = object : BannerExtraWF(
            activity,
            fAdsParams,
            api,
            fAdsRevenueResolverUseCase,
            fAdsCustomAdImpressionUseCase,
            featureFlagProvider,
            fAdsBackgroundTimeTrackingUseCase,
            fAdsBannerExtraWFModel,
            fAdsBannerExpandedUseCase,
            fAdsPrepareParamsForEventUseCase,
            fAdsJaldaVikProtectionUseCase
        ) {

            override fun onLoad() {
                this@FAdsPrecacheMultipleBannerExtra.isNotColdStart = true
                this@FAdsPrecacheMultipleBannerExtra.stopTimerToWaitResponse(FADS_BANNER_LOG_TIMER_TO_WAIT_RESPONSE_OFF_CASE_LOADED)
                this@FAdsPrecacheMultipleBannerExtra.fAdsBannerStatesListener?.onBannerStateUpdated(this@FAdsPrecacheMultipleBannerExtra)
            }

            override fun onFailed() {
                this@FAdsPrecacheMultipleBannerExtra.isNotColdStart = true
                this@FAdsPrecacheMultipleBannerExtra.stopTimerToWaitResponse(FADS_BANNER_LOG_TIMER_TO_WAIT_RESPONSE_OFF_CASE_FAILED)
                this@FAdsPrecacheMultipleBannerExtra.bannerLoadFailed(this)
                this@FAdsPrecacheMultipleBannerExtra.fAdsBannerStatesListener?.onBannerStateUpdated(this@FAdsPrecacheMultipleBannerExtra)
            }
        }

        // getWFBannerId reads the fAdsBannerExtraWFModel field, so that field must be assigned
        // earlier in this block. Both banners get the same setup: single-view off, sequential
        // caching off, state tag "extra" and the extra waterfall id.
        first?.apply {
            setSingleBannerView(false)
            setSequentialCachingDisabled()
            setWaterfallsStatesValue("extra")
            setWaterfallIdValue(this@FAdsPrecacheMultipleBannerExtra.getWFBannerId())
        }
        second?.apply {
            setSingleBannerView(false)
            setSequentialCachingDisabled()
            setWaterfallsStatesValue("extra")
            setWaterfallIdValue(this@FAdsPrecacheMultipleBannerExtra.getWFBannerId())
        }
        // currentBanner is a non-null var, so it must get a value in init; first was just
        // assigned, so requireNotNull only narrows the type.
        currentBanner = requireNotNull(first)
        fAdsBannerManualDelaysModel = fAdsParams.fAdsBannerManualDelaysModel
    }

    /**
     * Follows currentBanner, so the id changes after a swap.
     */
    override fun getBannerId(): String {
        return "${currentBanner.uid}"
    }

    override fun getWFBannerId(): String {
        return fAdsBannerExtraWFModel.wfExtraId
    }

    override fun isReadyToSwap(): Boolean {
        return currentBanner.isReadyToSwap
    }

    override fun isBannerShowing(): Boolean {
        return currentBanner.isBannerShowing
    }

    override fun isNeedOnScreen(): Boolean {
        return isRefresh
    }

    override fun getCurrentActivity(): Activity? {
        return activity
    }

    override fun isBannerInPause(): Boolean {
        return pause
    }

    override fun isBannerAdaptive(): Boolean {
        return currentBanner.isEnabledAdaptiveBanner()
    }

    /**
     * Returns -1.0 unless the current banner is cached and not yet shown. Since the cached state
     * excludes a showing banner, a banner on screen also reports -1.0. Otherwise the real revenue
     * is divided by the multiplier: 0.02 with a multiplier of 2 gives 0.01, and a multiplier of 0
     * gives Infinity or NaN from Double division instead of throwing.
     */
    override fun getBannerRevenue(): Double {
        return when {
            currentBanner.isBannerLoading -> {
                -1.0
            }

            isBannerInStateCached(currentBanner) -> {
                currentBanner.realRevenue / fAdsBannerExtraWFModel.revenueTimeMultiplier
            }

            else -> {
                -1.0
            }
        }
    }

    /**
     * Unlike getBannerRevenue, this applies no state check and no multiplier.
     */
    override fun getRealBannerRevenue(): Double {
        return currentBanner.realRevenue
    }

    override fun getBannerView(): View? {
        return currentBanner.view
    }

    /**
     * Concatenates the waterfall id and the states of first and second with no separators. For
     * example, an id of wf1 with a cached first and a loading second gives wf1CachedCaching. A
     * banner that is null after destroy contributes Idle.
     */
    override fun getWaterfallsStatesValue(): String {
        var payload = ""
        payload += fAdsBannerExtraWFModel.wfExtraId
        payload += createWaterfallsStatesValue(first)
        payload += createWaterfallsStatesValue(second)
        return payload.trim()
    }

    /**
     * Records whether the slot is visible, applies that to the current banner through
     * setVisibilityInternal, and then passes the flag to setAutoRefresh, which logs it.
     */
    override fun setVisibility(visibility: Int) {
        isRefresh = if (visibility == View.VISIBLE) {
            true
        } else {
            false
        }
        setVisibilityInternal(visibility)
        setAutoRefresh(isRefresh)
    }

    /**
     * Recovery for a slot where neither banner is loading or loaded after the first callback, with
     * no pause and no pending retry. It calls loadBanner directly, so the foreground check in
     * isAllowLoadBanner is not applied here.
     */
    fun checkIfWfBannerPotentialStoppedInCaseEmptyViews() {
        if (isNotColdStart) {
            if (first == null || second == null) {
                return
            }
            // When current is first, second is loaded if first has child views; when current is
            // second, second is loaded only if it has none. For example, current first with one
            // child loads second, and current second with one child loads first.
            val needLoadSecond = if (currentBanner == first) {
                first?.childCount != 0
            } else {
                second?.childCount == 0
            }
            val wf = if (needLoadSecond) second else first
            if (first?.isBannerLoading == false &&
                second?.isBannerLoading == false &&
                first?.isLoaded() == false &&
                second?.isLoaded() == false &&
                !pause && !isTimerRestartBannerStarted
            ) {
                // Reactivates the chosen banner before loading, since onPause may have deactivated
                // it.
                wf?.setActive(true)
                loadBanner(wf)
                LogManager.writeLogs("[Precache bannerExtra] special case when WF banner is potential stopped")
            }

        }
    }

    /**
     * The banner's own visibility is left alone while it still needs to send an impression.
     * checkNeedShowingFirstBanner then either starts showing a fresh cached banner or falls back
     * to the stopped-banner recovery.
     */
    override fun setVisibilityInternal(visibility: Int) {
        val waterfallBanner = currentBanner
        if (!waterfallBanner.isNeedSendImpression) {
            waterfallBanner.setVisibility(visibility)
        }
        isRefresh = if (visibility == View.VISIBLE) {
            true
        } else {
            false
        }
        checkNeedShowingFirstBanner(waterfallBanner)
    }


    /**
     * Cold start: this loads only the current banner, and only when every isAllowLoadBanner
     * condition holds; otherwise it returns without logging.
     */
    override fun load() {
        if (isAllowLoadBanner(currentBanner)) {
            loadBanner(currentBanner)
            LogManager.writeLogs("[Precache bannerExtra] cold load()")
        }
    }

    override fun invokedBlockedZoneClickedEvent(
        adValueEvent: String,
        keyOfBlockedZone: String,
        blockedZone: String
    ) {
        currentBanner.invokedBlockedZoneClickedEvent(adValueEvent, keyOfBlockedZone, blockedZone)
    }

    override fun isBannerAdUnitChanged(adUnit: String?): Boolean {
        return currentBanner.isBannerAdUnitChanged(adUnit)
    }

    override fun setAnalyticsTag(tag: String?) {
        first?.setAnalyticsTag(tag)
        second?.setAnalyticsTag(tag)
    }


    override fun setPlacement(placement: String?) {
        first?.setPlacement(placement)
        second?.setPlacement(placement)
    }

    /**
     * Sets the callback on both banners, with the other banner first and currentBanner last, so
     * the returned String is the current banner's result.
     */
    override fun listenerOnAdDisplayNetwork(callback: GenericCallback<String>?): String {
        return if (currentBanner == first) {
            second?.setListenerOnAdDisplayNetwork(callback)
            currentBanner.setListenerOnAdDisplayNetwork(callback)
        } else {
            first?.setListenerOnAdDisplayNetwork(callback)
            currentBanner.setListenerOnAdDisplayNetwork(callback)
        }
    }

    /**
     * Same pattern as listenerOnAdDisplayNetwork: both banners get the callback and the result
     * comes from currentBanner.
     */
    override fun listenerNeedChangeStateProtection(callback: GenericCallback<Boolean>?): Boolean {
        return if (currentBanner == first) {
            second?.setListenerNeedChangeStateProtection(callback)
            currentBanner.setListenerNeedChangeStateProtection(callback)
        } else {
            first?.setListenerNeedChangeStateProtection(callback)
            currentBanner.setListenerNeedChangeStateProtection(callback)
        }
    }

    override fun listenerFAdsBannerStates(listener: FAdsBannerStatesListener<BannerAPI>) {
        fAdsBannerStatesListener = listener
    }

    /**
     * Both banners receive the new params, but only the banner that is current at this moment also
     * gets the active-banner update.
     */
    override fun setFadsParamsUpdated(newFAdsParams: FAdsParams) {
        first?.let {
            it.setFadsParamsUpdated(newFAdsParams)
            if (currentBanner == it) {
                it.setFadsParamsUpdatedActiveBanner(newFAdsParams)
            }
            LogManager.writeLogs("[Precache bannerExtra] first setFadsParamsUpdated ok")
        }
        second?.let {
            it.setFadsParamsUpdated(newFAdsParams)
            if (currentBanner == it) {
                it.setFadsParamsUpdatedActiveBanner(newFAdsParams)
            }
            LogManager.writeLogs("[Precache bannerExtra] second setFadsParamsUpdated ok")
        }
    }

    /**
     * Stores the flag for this class only; the banners' own active state is changed by onPause,
     * onResume, destroy and the recovery check.
     */
    override fun setActive(isActiveLoad: Boolean) {
        this.isActiveLoad = isActiveLoad
    }

    override fun setListener(listener: FAdsApplovinMaxListener?) {
        first?.setListener(listener)
        second?.setListener(listener)
    }

    /**
     * Besides setting pause, this deactivates both banners.
     */
    override fun onPause() {
        pause = true
        first?.setActive(false)
        second?.setActive(false)
    }

    /**
     * pause is cleared before the recovery check, which refuses to load while paused. The banners
     * are reactivated only after that check.
     */
    override fun onResume(isResumed: Boolean) {
        pause = false
        checkIfWfBannerPotentialStoppedInCaseEmptyViews()
        first?.setActive(true)
        second?.setActive(true)
    }

    /**
     * Only stores and logs the flag; no refresh timer is started here.
     */
    override fun setAutoRefresh(isRefresh: Boolean) {
        if (isRefresh != this.isRefresh) {
            this.isRefresh = isRefresh
        }
        LogManager.writeLogs(
            "[Precache bannerExtra] set auto refresh enabled. isRefresh = %s",
            this.isRefresh
        )
    }

    /**
     * Unlike onPause and onResume, this changes only the flag and leaves the banners' active state
     * untouched.
     */
    override fun setCustomPause(pause: Boolean) {
        this.pause = pause
        LogManager.writeLogs("[Precache bannerExtra] setCustomPause: %s", pause)
    }

    override fun setCurrentActivity(activity: Activity) {
        this.activity = activity
    }

    /**
     * While the wait timer runs this reports false. Otherwise it reports whether either banner
     * holds a fresh ad: loaded, not ready to swap, never shown and not showing.
     */
    override fun isLoaded(): Boolean {
        if (isFeatureTimeToWaitResponseEnabled) {
            if (timerToWaitResponseIsOn) {
                return false
            }
            return isPrecachedBannerLoaded
        }
        return isPrecachedBannerLoaded
    }

    /**
     * Reports true while any banner is loading. When none is loading, it returns whether the wait
     * timer is still on.
     */
    override fun isLoading(): Boolean {
        val isBannerLoading = isBannersLoading
        if (!isBannerLoading) {
            val isTimerToWaitResponseEnabled = checkIsTimerToWaitResponseEnabled()
            LogManager.writeLogs(
                "[Precache bannerExtra] isLoading %s %s",
                isBannerLoading,
                isTimerToWaitResponseEnabled
            )
            return isTimerToWaitResponseEnabled
        }
        return isBannerLoading
    }

    /**
     * Starts the timer only when the feature is on, no timer is running, a banner is loading and
     * that request has not answered yet. On expiry, createStopTimerToWaitResponseCallback clears
     * the timer and notifies the listener.
     */
    override fun startTimerToWaitResponse() {
        if (isFeatureTimeToWaitResponseEnabled &&
            !timerToWaitResponseIsOn &&
            isBannersLoading &&
            !isDoneFirstResponse
        ) {
            LogManager.writeLogs(
                "[Precache bannerExtra] TimeToWaitResponse enabled %s: ",
                currentBanner.uid
            )
            // Set before scheduling so a repeated call falls into the error branch instead of
            // scheduling twice.
            timerToWaitResponseIsOn = true
            val timeToWaitResponse = fAdsBannerExtraWFModel.timeToWaitResponse
            timeToWaitResponse?.let {
                val timeToWaitResponseLong = it.toLong()
                LogManager.writeLogs(
                    "[Precache bannerExtra] TimeToWaitResponse startTimerToWaitResponse, %s %s ",
                    timeToWaitResponseLong,
                    getWFBannerId()
                )
                // The lambda is stored so the same instance can be removed if a response arrives
                // first.
                callbackTimeToWaitResponseFinished = {
                    createStopTimerToWaitResponseCallback()
                }
                fadsTaskExecutor.runOnUiThreadBanner(
                    callbackTimeToWaitResponseFinished as () -> Unit,
                    timeToWaitResponseLong
                )
            }
        } else {
            LogManager.writeLogs(
                "[Precache bannerExtra] TimeToWaitResponse, " +
                        "error to startTimerToWaitResponse, %s %s %s %s",
                isFeatureTimeToWaitResponseEnabled,
                timerToWaitResponseIsOn,
                isBannersLoading,
                isDoneFirstResponse
            )
        }
    }

    /**
     * Swaps only when the current banner is not showing and the other banner is loaded. The
     * outgoing banner is marked not loaded and not ready to swap, which lets isAllowLoadBanner
     * accept it for a new load. The new current banner has readyToSwap cleared until its own show
     * timer sets it again.
     */
    override fun swapBanners() {
        LogManager.writeLogs("[Precache bannerExtra] swapBanners")
        firstSwap = false
        if (!currentBanner.isBannerShowing && currentBanner == first) {
            second?.let {
                if (it.isLoaded()) {
                    first?.setLoaded(false)
                    first?.setReadyToSwap(false)
                    currentBanner = it
                    currentBanner.setReadyToSwap(false)
                    LogManager.writeLogs(
                        "[Precache bannerExtra] banner swap first uuid = %s to banner second uuid = %s ",
                        first?.uid,
                        second?.uid
                    )
                    swapViews()
                    currentBanner.onBannerSwamped()
                    LogManager.writeLogs(
                        "[Precache bannerExtra] onBannerSwamped %s",
                        currentBanner.uid
                    )
                    // Returning here keeps the check below from running against the
                    // just-reassigned currentBanner.
                    return
                }
            }
        }
        if (!currentBanner.isBannerShowing && currentBanner == second) {
            first?.let {
                if (it.isLoaded()) {
                    second?.setLoaded(false)
                    second?.setReadyToSwap(false)
                    currentBanner = it
                    currentBanner.setReadyToSwap(false)
                    LogManager.writeLogs(
                        "[Precache bannerExtra] banner swap second uuid = %s to banner first uuid = %s ",
                        second?.uid,
                        first?.uid
                    )
                    swapViews()
                    currentBanner.onBannerSwamped()
                    LogManager.writeLogs(
                        "[Precache bannerExtra] onBannerSwamped %s",
                        currentBanner.uid
                    )
                    return
                }
            }
        }
        // Reached when neither branch swapped, for example when the current banner is still
        // showing or the other banner is not loaded.
        LogManager.writeLogs("[Precache bannerExtra] error in swapBanners, error to startShowingFirstBanner")
        printErrorState(currentBanner)
    }

    /**
     * Marks the first response as done even when no timer runs. A running timer has its pending
     * callback removed, so the timeout never fires after a real answer.
     */
    internal fun stopTimerToWaitResponse(caseLog: String) {
        isDoneFirstResponse = true
        if (timerToWaitResponseIsOn) {
            timerToWaitResponseIsOn = false
            LogManager.writeLogs(
                "[Precache bannerExtra] TimeToWaitResponse stopTimerToWaitResponse %s wfId: %s",
                caseLog,
                getWFBannerId()
            )
            callbackTimeToWaitResponseFinished?.let { fadsTaskExecutor.removeOnUiThreadBanner(it) }
            callbackTimeToWaitResponseFinished = null
        }
    }

    /**
     * Schedules one retry after the banner's own request delay. The retry flag is set before
     * scheduling and cleared first inside the task, because isAllowLoadBanner refuses while it is
     * set. When loading is not allowed or a retry is already pending, only the state is logged.
     */
    internal fun bannerLoadFailed(wfBanner: BannerExtraWF) {
        if (isAllowLoadBanner(wfBanner) && !isTimerRestartBannerStarted) {
            val delay = wfBanner.readRequestDelay()

            LogManager.writeLogs("[Precache bannerExtra] bannerLoadFailed delay is: %s", delay)
            isTimerRestartBannerStarted = true
            // The failed banner is captured, so the retry reloads that same banner even if
            // currentBanner changes meanwhile.
            val lastBannerApiEnabler = wfBanner
            fadsTaskExecutor.runOnUiThreadBanner(
                {
                    isTimerRestartBannerStarted = false
                    if (isAllowLoadBanner(lastBannerApiEnabler)) {
                        loadBanner(lastBannerApiEnabler)
                    } else {
                        LogManager.writeLogs(
                            "[Precache bannerExtra] error restart banner inside, isAllowLoadBanner: %s",
                            false
                        )
                        printErrorState(lastBannerApiEnabler)
                    }
                },
                delay
            )
        } else {
            LogManager.writeLogs(
                "[Precache bannerExtra] error restart banner outside, isAllowLoadBanner: %s",
                false
            )
            printErrorState(wfBanner)
        }
    }

    /**
     * True when either banner is loaded, not ready to swap and not loading.
     */
    private val isAtLeastOneBannerLoaded: Boolean
        get() = (first != null && first?.isLoaded() == true && first?.isReadyToSwap() == false && first?.isBannerLoading == false) ||
                (second != null && second?.isLoaded() == true && second?.isReadyToSwap() == false && second?.isBannerLoading == false)

    private val isBannersLoading: Boolean
        private get() = first?.isBannerLoading == true || second?.isBannerLoading == true

    /**
     * The feature is on only for a non-null, positive timeToWaitResponse.
     */
    private val isFeatureTimeToWaitResponseEnabled: Boolean
        private get() {
            val timeToWaitResponse = fAdsBannerExtraWFModel.timeToWaitResponse
            return timeToWaitResponse != null && timeToWaitResponse.isPositiveValue()
        }

    private fun checkIsTimerToWaitResponseEnabled(): Boolean {
        return timerToWaitResponseIsOn
    }

    /**
     * A fresh ad is waiting in either banner: loaded, not ready to swap, never shown and not
     * showing. While this holds, isAllowLoadBanner blocks every load, so at most one fresh ad is
     * cached at a time.
     */
    private val isPrecachedBannerLoaded: Boolean
        get() = (first != null && first?.isLoaded() == true && first?.isReadyToSwap() == false && first?.wasShown == false && first?.isBannerShowing == false) ||
                (second != null && second?.isLoaded() == true && second?.isReadyToSwap() == false && second?.wasShown == false && second?.isBannerShowing == false)

    /**
     * The same test as isPrecachedBannerLoaded, applied to a single banner; null counts as not
     * cached.
     */
    private fun isBannerInStateCached(wfBanner: BannerExtraWF?): Boolean {
        return wfBanner != null && wfBanner.isLoaded() && !wfBanner.isReadyToSwap && !wfBanner.isBannerShowing && !wfBanner.wasShown
    }

    /**
     * Loads are serialized: nothing loads while any banner is loading, a retry is pending, or any
     * fresh ad is cached. For example, with first cached and unshown, an empty second still cannot
     * load. The app must also be in the foreground and not paused.
     */
    private fun isAllowLoadBanner(wfBanner: BannerExtraWF?): Boolean {
        return wfBanner != null &&
                SystemDeviceManager.isAppInForegroundMode() &&
                !pause &&
                !isTimerRestartBannerStarted &&
                !wfBanner.isLoaded() &&
                !wfBanner.isBannerLoading &&
                !isPrecachedBannerLoaded &&
                !isBannersLoading
    }

    /**
     * Starts showing only a fresh cached banner, and only when no delayed request is pending.
     * Otherwise it logs the state and tries the stopped-banner recovery.
     */
    private fun checkNeedShowingFirstBanner(wfBanner: BannerExtraWF) {
        if (wfBanner.isLoaded() && !wfBanner.isBannerShowing && !wfBanner.isReadyToSwap && !wfBanner.wasShown && !isTimerForRequestOn) {
            LogManager.writeLogs("[Precache bannerExtra] checkNeedShowingFirstBanner")
            startShowingFirstBanner(wfBanner)
        } else {
            LogManager.writeLogs("[Precache bannerExtra] checkNeedShowingFirstBanner false")
            printErrorState(wfBanner)
            checkIsBannerStoppedInCaseLongCachedCallback()
        }
    }

    /**
     * When the current banner is not showing and nothing is loading, pending or cached, the banner
     * other than currentBanner is loaded. That load goes straight to loadBanner, so pause and
     * foreground mode are not checked here.
     */
    override fun checkIsBannerStoppedInCaseLongCachedCallback() {
        if (!currentBanner.isBannerShowing && !isBannersLoading && !isTimerForRequestOn && !isTimerRestartBannerStarted && !isPrecachedBannerLoaded) {
            val banner: BannerExtraWF? = if (currentBanner == first) {
                second
            } else first
            LogManager.writeLogs(
                "[Precache bannerExtra] checkIsBannerStoppedInCaseLongCachedCallback %s: ",
                banner?.uid
            )
            loadBanner(banner)
        } else {
            LogManager.writeLogs("[Precache bannerExtra] checkIsBannerStoppedInCaseLongCachedCallback false")
            printErrorState(currentBanner)
        }
    }

    /**
     * Shows wfBanner at once and schedules two independent tasks: a request for the other banner
     * after the request time, and marking this banner shown and swappable after the show time.
     * With delays of 10 and 30, the other banner starts loading at 10 and this one becomes
     * swappable at 30.
     */
    private fun startShowingFirstBanner(wfBanner: BannerExtraWF) {
        wfBanner.setReadyToSwap(false)
        wfBanner.startShowing(true)
        wfBanner.setVisibility(View.VISIBLE)
        // Both delays come from the use case, based on the current banner's cached-case network
        // and the extra waterfall model.
        val timeForRequest = fAdsBannerPrecacheTimeUseCase.getTimeForRequest(
            fAdsBannerExtraWFModel,
            currentBanner.adMaxNetworkInCachedCase
        )
        // Set before scheduling, the request callback clears it
        isTimerForRequestOn = true
        fadsTaskExecutor.runOnUiThreadBanner({
            // The next banner is chosen when the task fires, relative to currentBanner at that
            // moment, so a swap in between changes the target.
            val nextBanner: BannerExtraWF? = if (currentBanner == first) second else first
            isTimerForRequestOn = false
            LogManager.writeLogs(
                "[Precache bannerExtra] startShowingFirstBanner try to request %s: ",
                nextBanner?.uid
            )
            // Requires isActiveLoad on top of the normal load conditions.
            if (isActiveLoad && isAllowLoadBanner(nextBanner)) {
                loadBanner(nextBanner)
            } else {
                LogManager.writeLogs("[Precache bannerExtra] startShowingFirstBanner error request")
                if (nextBanner != null) {
                    LogManager.writeLogs(
                        "[Precache bannerExtra] startShowingFirstBanner error request, banner id %s: ",
                        nextBanner.uid
                    )
                    printErrorState(nextBanner)
                }
            }
        }, timeForRequest)
        // Captures wfBanner, so the banner shown here is marked, even if a swap has changed
        // currentBanner meanwhile. Then the listener is notified of the new state.
        fadsTaskExecutor.runOnUiThreadBanner({
            wfBanner.setReadyToSwap(true)
            wfBanner.startShowing(false)
            wfBanner.setWasShown(true)
            fAdsBannerStatesListener?.onBannerStateUpdated(this@FAdsPrecacheMultipleBannerExtra)
        }, getBannerTimeToShow())
        LogManager.writeLogs(
            "[Precache bannerExtra] startShowingFirstBanner %s ",
            getBannerTimeToShow()
        )
    }

    /**
     * Clears isDoneFirstResponse so startTimerToWaitResponse can run for this new request; a null
     * banner is only logged.
     */
    private fun loadBanner(wfBanner: BannerExtraWF?) {
        isDoneFirstResponse = false
        wfBanner?.let {
            it.load(null, null)
        } ?: run {
            LogManager.writeLogs("[Precache bannerExtra] error: banner is not exist")
        }
        LogManager.writeLogs("[Precache bannerExtra] loadBanner")
    }

    /**
     * A swap only asks the new current banner to recheck its params; no views are moved here.
     */
    private fun swapViews() {
        currentBanner.forceCheckParams()
    }

    /**
     * Pending banner tasks are removed first, so no scheduled retry, request or show task runs
     * against destroyed banners. Then both banners are deactivated, destroyed and dropped.
     */
    override fun destroy() {
        fadsTaskExecutor.removeMainThreadBanner()
        setActive(false)
        first?.let {
            it.setActive(false)
            it.destroy()
            first = null
        }
        second?.let {
            it.setActive(false)
            it.destroy()
            second = null
        }
        activity = null
    }

    /**
     * The first matching state wins: Displayed, WaitingDisplay, Cached, a loading state, then
     * WaitingRequest. A loading banner reports WaitingResponse while the wait timer is on and
     * Caching otherwise. The Cached branch has already failed by the last branch, so every
     * non-null banner that reaches it becomes WaitingRequest; Idle comes only from a null banner.
     */
    private fun createWaterfallsStatesValue(wfBanner: BannerExtraWF?): String {
        var wfStatesValue = "Idle"
        if (wfBanner != null) {
            LogManager.writeLogs("[Precache bannerExtra] createWaterfallsStatesValue = %s", wfBanner)
            if (wfBanner.checkNeedShowImpression()) {
                wfStatesValue = "Displayed"
            } else if (isBannerWaitingDisplay(wfBanner)) {
                wfStatesValue = "WaitingDisplay"
            } else if (isBannerInStateCached(wfBanner)) {
                wfStatesValue = "Cached"
            } else if (wfBanner.isBannerLoading) {
                wfStatesValue = if (checkIsTimerToWaitResponseEnabled()) {
                    "WaitingResponse"
                } else {
                    "Caching"
                }
            } else if (isTimerForRequestOn) {
                wfStatesValue = "WaitingRequest"
            } else if (!isBannerInStateCached(wfBanner) || isTimerRestartBannerStarted || wfBanner.isBannerFailed()) {
                wfStatesValue = "WaitingRequest"
            }
        }
        return wfStatesValue
    }

    /**
     * Unlike the cached test, this also requires that the banner has not been swapped in and has
     * no pending impression, and it ignores wasShown.
     */
    private fun isBannerWaitingDisplay(wfBanner: BannerExtraWF?): Boolean {
        return wfBanner != null && wfBanner.isLoaded() && !wfBanner.isBannerSwamped() && !wfBanner.isReadyToSwap &&
                !wfBanner.isBannerShowing && !wfBanner.isNeedSendImpression
    }

    /**
     * The arguments fill the placeholders by position, so any value added or removed needs a
     * matching change to the format string.
     */
    private fun printErrorState(wfBanner: BannerExtraWF) {
        LogManager.writeLogs(
            "[Precache bannerExtra] ErrorState: %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s ",
            SystemDeviceManager.isAppInForegroundMode(),
            isActiveLoad,
            pause,
            wfBanner.isActive(),
            wfBanner.isBannerLoading,
            isTimerRestartBannerStarted,
            isTimerForRequestOn,
            wfBanner.isBannerShowing,
            wfBanner.isLoaded(),
            wfBanner.isReadyToSwap(),
            isBannersLoading,
            isRefresh,
            isOnAttachedToParentViewAndVisible(currentBanner.view),
            isPrecachedBannerLoaded,
            isBannersLoading,
            wfBanner.uid
        )
    }

    override fun getCurrentFAdsBannerManualDelaysModel(): FAdsBannerManualDelaysModel? {
        return fAdsBannerManualDelaysModel
    }

    /**
     * Runs when the wait time expires: the timer is stopped as if an answer had arrived, and the
     * listener is told it can read isLoaded and isLoading again.
     */
    private fun createStopTimerToWaitResponseCallback() {
        stopTimerToWaitResponse(FADS_BANNER_LOG_TIMER_TO_WAIT_RESPONSE_OFF_CASE_TIMER)
        fAdsBannerStatesListener?.onBannerStateUpdated(this@FAdsPrecacheMultipleBannerExtra)
    }

    override fun getCurrentFAdsBannerExtraWFModel(): FAdsBannerExtraWFModel? {
        return fAdsBannerExtraWFModel
    }

    /**
     * The delay depends on the current banner's cached-case network, so after a swap it follows
     * the new current banner.
     */
    override fun getBannerTimeToShow(): Long {
        return fAdsBannerPrecacheTimeUseCase.getTimeToShow(
            fAdsBannerExtraWFModel,
            currentBanner.adMaxNetworkInCachedCase
        )
    }

    /**
     * The same test as isFeatureTimeToWaitResponseEnabled, exposed through the interface.
     */
    override fun checkIsFeatureTimeToWaitResponseEnabled(): Boolean {
        val bannerTimeToWaitResponse: Long? = fAdsBannerExtraWFModel.timeToWaitResponse
        return bannerTimeToWaitResponse != null && bannerTimeToWaitResponse.isPositiveValue()
    }

    /**
     * Exposes the same flag that makes isLoaded report false and isLoading report true.
     */
    override fun checkIsTimerFromFeatureTimeToWaitResponseEnabled(): Boolean {
        return timerToWaitResponseIsOn
    }
}
