/*
 * Wraps a single BannerExtraWF waterfall banner, labelled "extra", behind BannerAPI and runs its
 * cycle of load, show for a while, mark ready to swap and reload. Every load attempt passes
 * through isAllowLoadBanner, which needs the app in the foreground, no pause, no pending retry and
 * a banner that is neither loading, showing nor loaded. Loads run either at once or later as tasks
 * posted through fadsTaskExecutor, and each delayed task re-checks that gate when it runs. The
 * anonymous subclass turns the base class's load and failure callbacks into a listener
 * notification, with a retry scheduled on failure. The flags pause, isActiveLoad, isRefresh and
 * isTimerRestartBannerStarted are shared by all these paths and are set through onPause/onResume,
 * setActive and setVisibility.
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
import com.almedex.applovinmax.logs.LogManager.Companion.writeLogs
import com.almedex.applovinmax.usecases.FAdsBackgroundTimeTrackingUseCase
import com.almedex.applovinmax.usecases.FAdsCustomAdImpressionUseCase
import com.almedex.applovinmax.usecases.FAdsPrepareParamsForEventUseCase

/**
 * Most constructor arguments are only handed to the inner BannerExtraWF; only the params,
 * executor, precache-time use case and waterfall model are kept as properties.
 */
internal class FAdsPrecacheSingleBannerExtra(
    activity: Activity,
    private val fAdsParams: FAdsParams,
    fAdsUserReportingWrapper: FadsUserReportingCommonAPI?,
    private val fadsTaskExecutor: FadsTaskExecutor,
    fAdsRevenueResolverUseCase: FAdsRevenueResolverUseCase,
    fAdsCustomAdImpressionUseCase: FAdsCustomAdImpressionUseCase,
    featureFlagProvider: FeatureFlagProvider,
    private var fAdsBannerPrecacheTimeUseCase: FAdsBannerPrecacheTimeUseCase,
    fAdsBackgroundTimeTrackingUseCase: FAdsBackgroundTimeTrackingUseCase,
    private val fAdsBannerExtraWFModel: FAdsBannerExtraWFModel,
    fAdsBannerExpandedUseCase: FAdsBannerExpandedUseCase,
    fAdsPrepareParamsForEventUseCase: FAdsPrepareParamsForEventUseCase,
    fAdsJaldaVikProtectionUseCase: FAdsJaldaVikProtectionUseCase,
) :
    BannerAPI {

    /**
     * Nullable so that destroy can drop the reference; setCurrentActivity replaces it.
     */
    private var activity: Activity? = activity
    /**
     * Read once in init; setFadsParamsUpdated does not refresh it.
     */
    private var fAdsBannerManualDelaysModel: FAdsBannerManualDelaysModel? = null

    /**
     * The anonymous subclass sends the base class callbacks back into this wrapper;
     * this@FAdsPrecacheSingleBannerExtra makes the listener receive the wrapper rather than the
     * inner banner.
     */
    private val banner: BannerExtraWF = object : BannerExtraWF(
        activity,
        fAdsParams,
        fAdsUserReportingWrapper,
        fAdsRevenueResolverUseCase,
        fAdsCustomAdImpressionUseCase,
        featureFlagProvider,
        fAdsBackgroundTimeTrackingUseCase,
        fAdsBannerExtraWFModel,
        fAdsBannerExpandedUseCase,
        fAdsPrepareParamsForEventUseCase,
        fAdsJaldaVikProtectionUseCase
    ) {
        // The cold-start flag is set before the retry is scheduled, so later empty-view checks in
        // checkIfWfBannerPotentialStoppedInCaseEmptyViews are allowed to restart loading.
        override fun onFailed() {
            isNotColdStart = true
            bannerLoadFailed()
            fAdsBannerStatesListener?.onBannerStateUpdated(this@FAdsPrecacheSingleBannerExtra)
        }

        override fun onLoad() {
            // Clearing ready-to-swap makes a freshly loaded ad report WaitingDisplay in
            // createWaterfallsStatesValue instead of WaitingRequest.
            setReadyToSwap(false)
            isNotColdStart = true
            onLoadBanner()
            fAdsBannerStatesListener?.onBannerStateUpdated(this@FAdsPrecacheSingleBannerExtra)
        }
    }

    /**
     * Set only through setActive; every load path except the failure retry also requires it, on
     * top of isAllowLoadBanner.
     */
    private var isActiveLoad = false
    /**
     * True while the banner should be on screen, as set by setVisibility; together with pause and
     * isActiveLoad it gates listener notifications after a load.
     */
    private var isRefresh = false
    private var pause = false
    internal var fAdsBannerStatesListener: FAdsBannerStatesListener<BannerAPI>? = null
    /**
     * Stays false until the first load success or failure arrives.
     */
    internal var isNotColdStart = false
    /**
     * True from scheduling a failure retry until that task runs; while true, isAllowLoadBanner
     * rejects every other load.
     */
    private var isTimerRestartBannerStarted = false

    /**
     * Configures the inner banner before use: not a single-banner view, sequential caching off,
     * and "extra" as its waterfall-state label.
     */
    init {
        banner.setSingleBannerView(false)
        banner.setSequentialCachingDisabled()
        banner.setWaterfallsStatesValue("extra")
        fAdsBannerManualDelaysModel = fAdsParams.getFAdsBannerManualDelaysModel()
    }

    /**
     * Restarts a banner that sits idle and empty while the app is in the foreground and no retry
     * is pending; it forces the banner active, but the load still needs isActiveLoad inside
     * loadCurrentBannerAfterPause.
     */
    private fun checkIfWfBannerPotentialStopped() {
        if (!banner.getIsBannerLoading()) {
            if (!banner.isLoaded()) {
                val isAppUsed = SystemDeviceManager.isAppInForegroundMode()
                if (isAppUsed && !isTimerRestartBannerStarted) {
                    banner.setActive(true)
                    loadCurrentBannerAfterPause()
                    writeLogs("[Precache single bannerExtra] special case when WF banner is potential stopped")
                }
            }
        }
    }

    /**
     * True after a shown banner's display time has run out in swapBanners, so the next load may
     * start without a further delay.
     */
    private fun checkIsNeedRunColdLoadAfterShowing(): Boolean {
        return banner.isReadyToSwap() && !banner.getIsBannerShowing()
    }

    /**
     * True when the wrapper is active but the banner holds nothing and is not fetching, so waiting
     * would only leave the slot empty.
     */
    private fun checkIsNeedRunColdLoadIfEmptyState(): Boolean {
        return isActiveLoad && !banner.getIsBannerLoading() && !banner.isLoaded()
    }

    private fun checkIsRefresh(): Boolean {
        return isRefresh && !pause && isActiveLoad
    }

    /**
     * Forces the inner banner to recheck its parameters, then reports the new state to the
     * listener.
     */
    private fun checkViews() {
        banner.forceCheckParams()
        fAdsBannerStatesListener?.onBannerStateUpdated(this)
    }

    /**
     * The checks run in order, so a view that passes the attached-and-visible check reports
     * Displayed even when it is also ready to swap. For a non-null banner some label always
     * matches: loaded, not loading, not ready and not swamped fails the waiting test and gives
     * WaitingDisplay. Idle is returned only for null.
     */
    private fun createWaterfallsStatesValue(bannerWF: BannerExtraWF?): String {
        var state = "Idle"

        if (bannerWF != null) {
            if (
                isOnAttachedToParentViewAndVisible(bannerWF.getView())
            ) {
                state = "Displayed"
            } else if (
                isBannerInStateWaiting(bannerWF)
            ) {
                state = "WaitingRequest"
            } else {
                if (bannerWF.getIsBannerLoading()) {
                    state = "Caching"
                } else if (
                    isBannerInStateCachedOrWaitingDisplay(bannerWF)
                ) {
                    state = "WaitingDisplay"
                }
            }
        }

        return state
    }

    /**
     * isActiveLoad is not part of this gate; callers check it themselves where needed.
     */
    private fun isAllowLoadBanner(
        banner: BannerExtraWF?
    ): Boolean {
        return banner != null && SystemDeviceManager.isAppInForegroundMode() && !pause && !banner.getIsBannerLoading() && !isTimerRestartBannerStarted && !banner.getIsBannerShowing() && !banner.isLoaded()
    }

    private fun isBannerInStateCachedOrWaitingDisplay(bannerWF: BannerExtraWF): Boolean {
        return bannerWF.isLoaded() && !bannerWF.isReadyToSwap() && !bannerWF.isBannerSwamped()
    }

    /**
     * The third clause covers a banner that is fully idle: not loaded, not loading, not ready and
     * not swamped.
     */
    private fun isBannerInStateWaiting(bannerWF: BannerExtraWF): Boolean {
        return bannerWF.isReadyToSwap()
                || bannerWF.isBannerSwamped()
                || !bannerWF.isLoaded() && !bannerWF.isReadyToSwap() && !bannerWF.isBannerSwamped() && !bannerWF.getIsBannerLoading()
    }

    /**
     * True only when refresh is on, the wrapper is active and not paused, and the app is in the
     * foreground.
     */
    private fun isNotInPauseMode(): Boolean {
        return checkIsRefresh() && SystemDeviceManager.isAppInForegroundMode()
    }

    /**
     * Performs no checks of its own; every caller tests isAllowLoadBanner first.
     */
    private fun loadBanner() {
        writeLogs("[Precache single bannerExtra] loadBanner")
        banner.load(null, null)
    }

    /**
     * Loads at once in the two cold cases; otherwise it defers by getBannerTimeToShow() and
     * re-tests isAllowLoadBanner when the task runs, because pause, showing or loading state may
     * change during the delay.
     */
    private fun loadCurrentBannerAfterPause() {
        if (isActiveLoad && isAllowLoadBanner(banner)) {
            writeLogs("[Precache single bannerExtra] loadCurrentBannerAfterPause isAllowLoadBanner ok ")
            if (checkIsNeedRunColdLoadAfterShowing() || checkIsNeedRunColdLoadIfEmptyState()) {
                writeLogs("[Precache single bannerExtra] try to load banner with auction")
                loadBanner()
            } else {
                writeLogs("[Precache single bannerExtra] try to load banner with auction with pause")
                fadsTaskExecutor.runOnUiThreadBanner({
                    if (isAllowLoadBanner(banner)) {
                        loadBanner()
                    } else {
                        writeLogs(
                            "[Precache single bannerExtra] loadCurrentBannerAfterPause state error after timer: %s",
                            printErrorState()
                        )
                    }
                }, getBannerTimeToShow())
            }
        } else {
            writeLogs("[Precache single bannerExtra] loadCurrentBannerAfterPause state error: ")
            printErrorState()
        }
    }

    /**
     * Writes each flag that isAllowLoadBanner and its callers test, so a rejected load can be
     * traced to the condition that failed.
     */
    private fun printErrorState() {
        writeLogs(
            "[Precache bannerExtra] SystemDeviceManager.isAppInForegroundMode() %s ",
            SystemDeviceManager.isAppInForegroundMode()
        )
        writeLogs("[Precache bannerExtra] loadCurrentBannerAfterPause is pause %s ", pause)
        writeLogs(
            "[Precache single bannerExtra] loadCurrentBannerAfterPause isActiveLoad %s",
            isActiveLoad
        )
        writeLogs(
            "[Precache single bannerExtra] loadCurrentBannerAfterPause banner isActive %s",
            banner.isActive()
        )
        writeLogs(
            "[Precache single bannerExtra] loadCurrentBannerAfterPause getIsBannerLoading %s",
            banner.getIsBannerLoading()
        )
        writeLogs(
            "[Precache single bannerExtra] loadCurrentBannerAfterPause isTimerRestartBannerStarted %s",
            isTimerRestartBannerStarted
        )
        writeLogs(
            "[Precache single bannerExtra] loadCurrentBannerAfterPause getIsBannerShowing %s",
            banner.getIsBannerShowing()
        )
        writeLogs(
            "[Precache single bannerExtra] loadCurrentBannerAfterPause banner isLoaded %s ",
            banner.isLoaded()
        )
    }

    /**
     * The flag is stored even when the method then returns early. Reactivation happens only when
     * the wrapper is active or paused; while paused, the follow-up load is still refused by
     * isAllowLoadBanner.
     */
    private fun setAutoRefreshEnabled(isRefresh: Boolean) {
        if (isRefresh != this.isRefresh) {
            this.isRefresh = isRefresh
        }

        if (!isActiveLoad && !pause) return

        if (this.isRefresh) {
            writeLogs(
                "[Precache single bannerExtra] set auto refresh enabled. isRefresh: %s",
                this.isRefresh
            )
            banner.setActive(true)
            checkIfWfBannerPotentialStopped()
        }
    }

    /**
     * Only notifies the listener; it runs under the same refresh, active, not-paused and
     * foreground condition as onLoadBanner.
     */
    private fun swamBannerIfBothBannersAreReady() {
        val isAvailable = isNotInPauseMode()
        if (isAvailable) {
            fAdsBannerStatesListener?.onBannerStateUpdated(this)
        }
    }

    /**
     * The retry waits for the banner's own request delay. The flag is cleared inside the task
     * before the gate is re-tested, because isAllowLoadBanner would otherwise reject the retry
     * because of that same flag.
     */
    fun bannerLoadFailed() {
        if (isAllowLoadBanner(banner) && !isTimerRestartBannerStarted) {
            val delay = banner.readRequestDelay()
            writeLogs("[Precache single bannerExtra] delay is: %s", delay)
            isTimerRestartBannerStarted = true
            fadsTaskExecutor.runOnUiThreadBanner({
                isTimerRestartBannerStarted = false
                if (isAllowLoadBanner(banner)) {
                    loadBanner()
                } else {
                    writeLogs("[Precache single bannerExtra] error restart banner load isAllowLoadBanner: %s", false)
                }
            }, delay)
        }
    }

    /**
     * Does nothing before the first load result. Unlike checkIfWfBannerPotentialStopped it does
     * not test the foreground here; loadCurrentBannerAfterPause tests it later through
     * isAllowLoadBanner.
     */
    fun checkIfWfBannerPotentialStoppedInCaseEmptyViews() {
        if (!isNotColdStart) {
            return
        }
        if (!banner.getIsBannerLoading() && !banner.getIsBannerLoading()) {
            if (!banner.isLoaded() && !banner.isLoaded()) {
                if (!pause && !isTimerRestartBannerStarted) {
                    banner.setActive(true)
                    loadCurrentBannerAfterPause()
                    writeLogs("[Precache single bannerExtra] special case when WF banner is potential stopped")
                }
            }
        }
    }

    /**
     * Called from the inner banner's onLoad, so a fresh ad is announced only while the banner is
     * meant to be on screen.
     */
    internal fun onLoadBanner() {
        val isAvailable = isNotInPauseMode()
        if (isAvailable) {
            swamBannerIfBothBannersAreReady()
        }
    }

    override fun isLoaded(): Boolean {
        return banner.isLoaded()
    }

    override fun isReadyToSwap(): Boolean {
        return banner.isReadyToSwap()
    }

    override fun listenerFAdsBannerStates(listener: FAdsBannerStatesListener<BannerAPI>) {
        fAdsBannerStatesListener = listener
    }

    override fun isBannerShowing(): Boolean {
        return banner.getIsBannerShowing()
    }

    override fun isBannerInPause(): Boolean {
        return pause
    }

    override fun isNeedOnScreen(): Boolean {
        return isRefresh
    }

    /**
     * isNeedLoad is not read. Clearing pause comes first, so the restart check that follows is not
     * blocked by it.
     */
    override fun onResume(isNeedLoad: Boolean) {
        pause = false
        if (isRefresh) {
            setVisibilityInternal(View.VISIBLE)
        }
        checkIfWfBannerPotentialStoppedInCaseEmptyViews()
    }

    override fun setCurrentActivity(activity: Activity) {
        this.activity = activity
    }

    override fun getCurrentActivity(): Activity? {
        return activity
    }

    override fun getBannerView(): View? {
        return banner.getView()
    }

    override fun getCurrentFAdsBannerExtraWFModel(): FAdsBannerExtraWFModel? {
        return fAdsBannerExtraWFModel
    }

    override fun getCurrentFAdsBannerManualDelaysModel(): FAdsBannerManualDelaysModel? {
        return fAdsBannerManualDelaysModel
    }

    /**
     * Returns -1.0 while a load is in flight; otherwise it scales the revenue, e.g. a real revenue
     * of 0.02 with a multiplier of 2 gives 0.01. A zero multiplier yields Infinity or NaN under
     * floating-point division.
     */
    override fun getBannerRevenue(): Double {
        return if (banner.getIsBannerLoading()) -1.0 else {
            banner.getRealRevenue() / fAdsBannerExtraWFModel.revenueTimeMultiplier
        }
    }

    override fun getRealBannerRevenue(): Double {
        return banner.getRealRevenue()
    }

    /**
     * The waterfall id and the state label are joined with no separator, e.g. an id of x1 with a
     * displayed view gives x1Displayed; trim only strips outer whitespace.
     */
    override fun getWaterfallsStatesValue(): String {
        var state = ""
        state += fAdsBannerExtraWFModel.wfExtraId
        state += createWaterfallsStatesValue(banner)

        return state.trim()
    }

    override fun isBannerAdaptive(): Boolean {
        return banner.isEnabledAdaptiveBanner()
    }

    override fun isBannerAdUnitChanged(newAdUnit: String?): Boolean {
        return banner.isBannerAdUnitChanged(newAdUnit)
    }

    /**
     * The display time depends on the waterfall model and on the network that filled the cached
     * ad.
     */
    override fun getBannerTimeToShow(): Long {
        return fAdsBannerPrecacheTimeUseCase.getTimeToShow(
            fAdsBannerExtraWFModel,
            banner.getAdMaxNetworkInCachedCase()
        )
    }

    override fun setPlacement(placement: String?) {
        banner.setPlacement(placement)
    }

    override fun setAnalyticsTag(analyticsTag: String?) {
        banner.setAnalyticsTag(analyticsTag)
    }

    override fun listenerNeedChangeStateProtection(callback: GenericCallback<Boolean>?): Boolean {
        return banner.setListenerNeedChangeStateProtection(callback)
    }

    override fun listenerOnAdDisplayNetwork(callback: GenericCallback<String>?): String {
        return banner.setListenerOnAdDisplayNetwork(callback)
    }

    override fun invokedBlockedZoneClickedEvent(
        adValueEvent: String,
        keyOfBlockedZone: String,
        blockedZone: String
    ) {
        banner.invokedBlockedZoneClickedEvent(adValueEvent, keyOfBlockedZone, blockedZone)
    }

    /**
     * Public entry point; it goes through the same gated path as the restart after a pause.
     */
    override fun load() {
        loadCurrentBannerAfterPause()
    }

    /**
     * Pending UI-thread banner tasks are removed first, so retries and swap timers cannot fire on
     * the destroyed banner; both the wrapper and the inner banner are then deactivated.
     */
    override fun destroy() {
        fadsTaskExecutor.removeMainThreadBanner()
        setActive(false)
        banner.setActive(false)
        banner.destroy()
        this.activity = null
    }

    /**
     * Scheduled tasks are not cancelled; they find pause set and are refused by isAllowLoadBanner.
     */
    override fun onPause() {
        pause = true
        banner.setActive(false)
    }

    /**
     * Unlike onPause, it changes only the flag and leaves the inner banner's active state as it
     * is.
     */
    override fun setCustomPause(isNeedPause: Boolean) {
        pause = isNeedPause
        writeLogs("[Precache single bannerExtra] setCustomPause: %s", isNeedPause)
    }

    override fun setActive(isActive: Boolean) {
        isActiveLoad = isActive
    }

    override fun swapBanners() {
        writeLogs("[Precache single bannerExtra] swapBanners")
        // Only a cached ad that is not already showing is swapped in. Clearing loaded here is what
        // later lets isAllowLoadBanner pass when the display timer fires.
        if (!banner.getIsBannerShowing() && banner.isLoaded()) {
            banner.setLoaded(false)
            banner.setReadyToSwap(false)

            writeLogs("[Precache single bannerExtra] banner swap")
            // The banner counts as showing for getBannerTimeToShow(), already when listeners are
            // notified. After that it is marked ready to swap and the next banner loads, but only
            // if still active and allowed.
            banner.startShowing(true)
            checkViews()
            fadsTaskExecutor.runOnUiThreadBanner({
                banner.startShowing(false)
                banner.setReadyToSwap(true)
                if (isActiveLoad) {
                    if (isAllowLoadBanner(banner)) {
                        loadBanner()
                    }
                }
            }, getBannerTimeToShow())
            // Runs straight after the timer is scheduled, long before the display time ends.
            banner.onBannerSwamped()
        }
    }

    /**
     * Only the inner banner receives the new params; fAdsBannerManualDelaysModel keeps the value
     * read in init.
     */
    override fun setFadsParamsUpdated(newFAdsParams: FAdsParams) {
        banner.setFadsParamsUpdatedActiveBanner(newFAdsParams)
        writeLogs("[Precache single bannerExtra] first setFadsParamsUpdated ok")
    }

    override fun setListener(listener: FAdsApplovinMaxListener?) {
        banner.setListener(listener)
    }

    /**
     * Any value other than View.VISIBLE turns refresh off. The view is updated before auto-refresh
     * is reconsidered, so any reload starts with the visibility already applied.
     */
    override fun setVisibility(visibility: Int) {
        isRefresh = visibility == View.VISIBLE
        setVisibilityInternal(visibility)
        setAutoRefreshEnabled(isRefresh)
    }

    override fun setVisibilityInternal(visibility: Int) {
        banner.setVisibility(visibility)
    }
}
