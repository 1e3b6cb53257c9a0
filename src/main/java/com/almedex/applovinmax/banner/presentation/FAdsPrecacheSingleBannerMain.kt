/*
 * Drives one precached banner through repeating load, show and reload cycles. The anonymous Banner
 * subclass reports each result through onLoad or onFailed. Each of these ends the cold start, then
 * either notifies the listener or schedules a retry, and then tells fAdsBannerStatesListener that
 * the state changed. The flags pause, isRefresh, isActiveLoad and isTimerRestartBannerStarted are
 * shared by every path, and every load passes through isAllowLoadBanner, so only one failure retry
 * timer is pending at a time. When the listener calls swapBanners, the banner is marked as showing
 * for getBannerTimeToShow, after which the next load starts. The entry points that start loading
 * are load, setVisibility and onResume.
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
import com.almedex.applovinmax.mibefen.FAdsMibeFenWrapper
import com.almedex.applovinmax.banner.BannerAPI
import com.almedex.applovinmax.banner.data.FAdsBannerManualDelaysModel
import com.almedex.applovinmax.banner.domain.FAdsBannerExpandedUseCase
import com.almedex.applovinmax.banner.domain.FAdsBannerPrecacheTimeUseCase
import com.almedex.applovinmax.banner.domain.HeaderBiddingBanner
import com.almedex.applovinmax.banner.domain.ctrbanner.FAdsJaldaVikProtectionUseCase
import com.almedex.applovinmax.feature.reporting.FadsUserReportingCommonAPI
import com.almedex.applovinmax.featureprovider.FeatureFlagProvider
import com.almedex.applovinmax.logs.LogManager
import com.almedex.applovinmax.usecases.FAdsBackgroundTimeTrackingUseCase
import com.almedex.applovinmax.usecases.FAdsCustomAdImpressionUseCase
import com.almedex.applovinmax.usecases.FAdsPrepareParamsForEventUseCase

/**
 * Precache single banner
 */
internal class FAdsPrecacheSingleBannerMain(
    activity: Activity,
    private val fAdsParams: FAdsParams,
    api: FadsUserReportingCommonAPI?,
    taskExecutor: FadsTaskExecutor,
    fAdsRevenueResolverUseCase: FAdsRevenueResolverUseCase,
    fAdsCustomAdImpressionUseCase: FAdsCustomAdImpressionUseCase,
    featureFlagProvider: FeatureFlagProvider,
    fAdsBannerPrecacheTimeUseCase: FAdsBannerPrecacheTimeUseCase,
    fAdsBackgroundTimeTrackingUseCase: FAdsBackgroundTimeTrackingUseCase,
    fAdsBannerExpandedUseCase: FAdsBannerExpandedUseCase,
    fAdsPrepareParamsForEventUseCase: FAdsPrepareParamsForEventUseCase,
    fAdsJaldaVikProtectionUseCase: FAdsJaldaVikProtectionUseCase,
    fAdsMibeFenWrapper: FAdsMibeFenWrapper
) : BannerAPI {

    /**
     * Receives this object on every load, failure, swap and view check. It stays null until
     * listenerFAdsBannerStates sets it, and every call site uses a safe call, so nothing is sent
     * before then.
     */
    internal var fAdsBannerStatesListener: FAdsBannerStatesListener<BannerAPI>? = null

    private val fadsTaskExecutor: FadsTaskExecutor = taskExecutor
    /**
     * Held as nullable so destroy can drop the reference. setCurrentActivity replaces it, and the
     * header bidding auction receives whichever value is current.
     */
    private var activity: Activity? = activity
    /**
     * True between onPause (or setCustomPause(true)) and onResume. While it is set, both
     * isAllowLoadBanner and checkIsRefresh return false.
     */
    private var pause = false
    /**
     * True only when the last setVisibility value was View.VISIBLE. It starts false because init
     * passes INVISIBLE, and isNeedOnScreen reports it.
     */
    private var isRefresh = false
    /**
     * Set when bannerLoadFailed schedules a delayed load and cleared when that task runs. Repeated
     * failures therefore do not stack timers, and every other path refuses to load in the
     * meantime.
     */
    private var isTimerRestartBannerStarted = false
    /**
     * Changed only through setActive, and destroy resets it. Load paths that require it stay idle
     * until a caller enables it.
     */
    private var isActiveLoad = false

    /**
     * Set once the banner has finished its first load attempt (loaded or failed)
     */
    internal var isNotColdStart = false

    /**
     * The wrapped Banner makes the actual ad requests. Its onLoad and onFailed hooks are
     * overridden so that results flow back into this class.
     */
    private var banner: Banner = object : Banner(
        activity,
        fAdsParams,
        api,
        fAdsRevenueResolverUseCase,
        fAdsCustomAdImpressionUseCase,
        featureFlagProvider,
        fAdsBackgroundTimeTrackingUseCase,
        fAdsBannerExpandedUseCase,
        fAdsPrepareParamsForEventUseCase,
        fAdsJaldaVikProtectionUseCase,
        fAdsMibeFenWrapper
    ) {
        // Ends the cold start, tries to schedule a retry after the request delay, then tells the
        // listener.
        override fun onFailed() {
            isNotColdStart = true
            bannerLoadFailed()
            fAdsBannerStatesListener?.onBannerStateUpdated(this@FAdsPrecacheSingleBannerMain)
        }

        override fun onLoad() {
            // Cleared on each fresh load. The show timer in swapBanners sets it to true again, and
            // checkIsNeedRunColdLoadAfterShowing reads it.
            setReadyToSwap(false)
            isNotColdStart = true
            onLoadBanner()
            fAdsBannerStatesListener?.onBannerStateUpdated(this@FAdsPrecacheSingleBannerMain)
        }
    }

    private var fAdsBannerPrecacheTimeUseCase: FAdsBannerPrecacheTimeUseCase
    private var fAdsBannerManualDelaysModel: FAdsBannerManualDelaysModel? =
        fAdsParams.getFAdsBannerManualDelaysModel()

    /**
     * setVisibility(INVISIBLE) leaves isRefresh false, and setAutoRefreshEnabled returns early
     * because isActiveLoad and pause are both false. So nothing loads during construction, and the
     * precache time use case assigned afterwards is never read before that assignment.
     */
    init {
        banner.setSingleBannerView(false)
        banner.setSequentialCachingDisabled()
        banner.setWaterfallsStatesValue("main")
        setVisibility(View.INVISIBLE)
        this.fAdsBannerPrecacheTimeUseCase = fAdsBannerPrecacheTimeUseCase
    }

    /**
     * Called when the banner has loaded
     */
    internal fun onLoadBanner() {
        // The listener is told only when refresh is on, the object is not paused, loading is
        // active and the app is in foreground. Otherwise the loaded banner waits for a later state
        // check.
        if (isNotInPauseMode()) {
            swamBannerIfBothBannersAreReady()
        }
    }

    /**
     * Schedules a new load after the request delay when a load has failed
     */
    internal fun bannerLoadFailed() {
        // Retries only if a load is allowed right now and no retry is pending. The delay comes
        // from the banner's readRequestDelay.
        if (isAllowLoadBanner(banner) && !isTimerRestartBannerStarted) {
            val timer = banner.readRequestDelay()
            LogManager.writeLogs("[Precache single banner] delay is: %s", timer)
            isTimerRestartBannerStarted = true
            fadsTaskExecutor.runOnUiThreadBanner(
                {
                    // The flag is cleared before the check because isAllowLoadBanner returns false
                    // while it is set, and the retry would otherwise always be rejected.
                    isTimerRestartBannerStarted = false
                    if (isAllowLoadBanner(banner)) {
                        loadBannerWithAuction()
                    } else {
                        LogManager.writeLogs(
                            "[Precache single banner] error restart banner load isAllowLoadBanner: %s",
                            false
                        )
                    }
                },
                timer
            )
        }
    }

    /**
     * Starts loading again if the banner is neither loading nor loaded while the app is in foreground
     */
    private fun checkIfWfBannerPotentialStopped() {
        // Recovers a stalled cycle. When nothing is loading, nothing is loaded, the app is in
        // foreground and no retry is pending, no other path will start a load on its own.
        if (!banner.getIsBannerLoading() && !banner.isLoaded() && SystemDeviceManager.isAppInForegroundMode() && !isTimerRestartBannerStarted) {
            banner.setActive(true)
            loadCurrentBannerAfterPause()
            LogManager.writeLogs("[Precache single banner] special case when WF banner is potential stopped")
        }
    }

    /**
     * Only forwards a state update to the listener; the listener decides whether to call
     * swapBanners.
     */
    private fun swamBannerIfBothBannersAreReady() {
        if (isNotInPauseMode()) {
            fAdsBannerStatesListener?.onBannerStateUpdated(this)
        }
    }

    /**
     * Called from onResume. It does nothing until the first load attempt has finished, and also
     * while a load is running, an ad is loaded, the object is paused or a retry is pending.
     */
    fun checkIfWfBannerPotentialStoppedInCaseEmptyViews() {
        if (!isNotColdStart || banner.getIsBannerLoading() || banner.getIsBannerLoading() || banner.isLoaded() || banner.isLoaded() || pause || isTimerRestartBannerStarted) return
        banner.setActive(true)
        loadCurrentBannerAfterPause()
        LogManager.writeLogs("[Precache single banner] special case when WF banner is potential stopped")
    }

    /**
     * For example, isRefresh true, pause false and isActiveLoad true still give false while the
     * app is in background.
     */
    private fun isNotInPauseMode(): Boolean = checkIsRefresh() && SystemDeviceManager.isAppInForegroundMode()

    /**
     * Updates the refresh flag and restarts loading when refresh is enabled
     */
    private fun setAutoRefreshEnabled(isRefresh: Boolean) {
        if (isRefresh != this.isRefresh) {
            this.isRefresh = isRefresh
        }
        // Returns without touching the banner unless loading is active or the object is paused. If
        // pause is true and isActiveLoad is false it continues, but loadCurrentBannerAfterPause
        // then declines and logs the state.
        if (!isActiveLoad && !pause) return
        if (this.isRefresh) {
            LogManager.writeLogs(
                "[Precache single banner] set auto refresh enabled. isRefresh: %s",
                this.isRefresh
            )
            banner.setActive(true)
            checkIfWfBannerPotentialStopped()
        }
    }

    /**
     * Loads the banner right away or after the show time, depending on its state
     */
    private fun loadCurrentBannerAfterPause() {
        // Loads at once in two cases: the banner finished its show time and is not showing, or
        // nothing is loading or loaded. Otherwise it waits getBannerTimeToShow and checks the gate
        // again before loading.
        if (isActiveLoad && isAllowLoadBanner(banner)) {
            LogManager.writeLogs("[Precache single banner] loadCurrentBannerAfterPause isAllowLoadBanner ok ")
            if (checkIsNeedRunColdLoadAfterShowing() || checkIsNeedRunColdLoadIfEmptyState()) {
                LogManager.writeLogs("[Precache single banner] try to load banner with auction")
                loadBannerWithAuction()
            } else {
                LogManager.writeLogs("[Precache single banner] try to load banner with auction with pause")
                fadsTaskExecutor.runOnUiThreadBanner(
                    {
                        if (isAllowLoadBanner(banner)) {
                            loadBannerWithAuction()
                        } else {
                            LogManager.writeLogs(
                                "[Precache single banner] loadCurrentBannerAfterPause state error after timer: %s",
                                printErrorState()
                            )
                        }
                    },
                    getBannerTimeToShow()
                )
            }
        } else {
            LogManager.writeLogs("[Precache single banner] loadCurrentBannerAfterPause state error: ")
            printErrorState()
        }
    }

    /**
     * True once a swap's show timer has ended, because that timer sets readyToSwap to true and
     * showing to false.
     */
    private fun checkIsNeedRunColdLoadAfterShowing(): Boolean =
        banner.isReadyToSwap() && !banner.getIsBannerShowing()

    private fun checkIsNeedRunColdLoadIfEmptyState(): Boolean =
        isActiveLoad && !banner.getIsBannerLoading() && !banner.isLoaded()

    /**
     * The single gate for every load. It needs a non-null banner, a foreground app, no pause, no
     * running load, no pending retry, no active show time and no unshown loaded ad. For example,
     * right after swapBanners, startShowing(true) keeps it false until the show timer ends.
     */
    private fun isAllowLoadBanner(banner: Banner?): Boolean =
        banner != null && SystemDeviceManager.isAppInForegroundMode() && !pause && !banner.getIsBannerLoading() && !isTimerRestartBannerStarted && !banner.getIsBannerShowing() && !banner.isLoaded()

    private fun printErrorState() {
        LogManager.writeLogs("[Precache banner] SystemDeviceManager.isAppInForegroundMode() %s ", SystemDeviceManager.isAppInForegroundMode())
        LogManager.writeLogs("[Precache banner] loadCurrentBannerAfterPause is pause %s ", pause)
        LogManager.writeLogs("[Precache single banner] loadCurrentBannerAfterPause isActiveLoad %s", isActiveLoad)
        LogManager.writeLogs("[Precache single banner] loadCurrentBannerAfterPause banner isActive %s", banner.isActive())
        LogManager.writeLogs("[Precache single banner] loadCurrentBannerAfterPause getIsBannerLoading %s", banner.getIsBannerLoading())
        LogManager.writeLogs("[Precache single banner] loadCurrentBannerAfterPause isTimerRestartBannerStarted %s", isTimerRestartBannerStarted)
        LogManager.writeLogs("[Precache single banner] loadCurrentBannerAfterPause getIsBannerShowing %s", banner.getIsBannerShowing())
        LogManager.writeLogs("[Precache single banner] loadCurrentBannerAfterPause banner isLoaded %s ", banner.isLoaded())
    }

    /**
     * All three conditions must hold; isNotInPauseMode adds the foreground check on top.
     */
    private fun checkIsRefresh(): Boolean = isRefresh && !pause && isActiveLoad

    private fun loadBannerWithAuction() {
        LogManager.writeLogs("[Precache single banner] loadBannerWithAuction")
        // When readFAdsParams returns null, the load is skipped and only logged.
        banner.readFAdsParams()?.let { params ->
            if (HeaderBiddingBanner.isAllowStartAuction(params.getBannerBidders())) {
                HeaderBiddingBanner.startAuction(activity, params) { bids, requestAdUnit ->
                    if (isActiveLoad && isAllowLoadBanner(banner)) {
                        banner.load(bids, requestAdUnit)
                    } else {
                        printErrorState()
                    }
                }
            } else {
                banner.load(null, null)
            }
        } ?: run {
            LogManager.writeLogs("[Precache single banner] error: banner is not exist")
        }
    }

    private fun checkViews() {
        // Makes the banner recheck its params, then notifies the listener so it can update views.
        banner.forceCheckParams()
        fAdsBannerStatesListener?.onBannerStateUpdated(this@FAdsPrecacheSingleBannerMain)
    }

    /**
     * The "Amazon" label applies only during the first header bidding auction, and only when the
     * current bidders allow one.
     */
    private fun checkIsAmazonState(): Boolean {
        if (HeaderBiddingBanner.getIsFirstAuction()) {
            val params = banner.readFAdsParams()
            return HeaderBiddingBanner.isAllowStartAuction(params?.getBannerBidders())
        }
        return false
    }

    private fun createWaterfallsStatesValue(banner: Banner?): String {
        // Order matters. A banner that is attached and visible reads Displayed even if it is also
        // loading or waiting, and Idle is returned only when no earlier case fits.
        return when {
            banner == null -> "Idle"
            isOnAttachedToParentViewAndVisible(banner.getView()) -> "Displayed"
            isBannerInStateWaiting(banner) -> "WaitingRequest"
            banner.getIsBannerLoading() -> "Caching"
            isBannerInStateCachedOrWaitingDisplay(banner) -> "WaitingDisplay"
            else -> "Idle"
        }
    }

    /**
     * True when the banner is ready to swap, already swapped, or empty and not loading. An empty
     * idle banner therefore reads WaitingRequest rather than Idle.
     */
    private fun isBannerInStateWaiting(banner: Banner): Boolean {
        return banner.isReadyToSwap()
                || banner.isBannerSwamped()
                || !banner.isLoaded() && !banner.isReadyToSwap() && !banner.isBannerSwamped() && !banner.getIsBannerLoading()
    }

    /**
     * True when an ad is loaded but has not yet been swapped in or marked ready.
     */
    private fun isBannerInStateCachedOrWaitingDisplay(banner: Banner): Boolean {
        return banner.isLoaded()
                && !banner.isReadyToSwap()
                && !banner.isBannerSwamped()
    }

    /**
     * Returns -1.0 while a load is running. Otherwise it divides real revenue by the manual
     * revenueTimeMultiplier, or by 1.0 when there is no model. For example, revenue 0.02 with a
     * multiplier of 2.0 gives 0.01.
     */
    override fun getBannerRevenue(): Double {
        val value = if (banner.getIsBannerLoading()) {
            -1.0
        } else {
            banner.getRealRevenue() / (fAdsBannerManualDelaysModel?.revenueTimeMultiplier ?: 1.0)
        }
        return value
    }

    override fun getRealBannerRevenue(): Double = banner.getRealRevenue()

    override fun setActive(active: Boolean) {
        isActiveLoad = active
    }

    override fun destroy() {
        // Asks the executor to remove its main-thread banner tasks before deactivating this object
        // and the banner and dropping the activity.
        fadsTaskExecutor.removeMainThreadBanner()
        setActive(false)
        banner.run {
            setActive(false)
            destroy()
        }
        activity = null
    }

    /**
     * Only sets the flag. Unlike onPause it leaves the Banner active, and unlike onResume,
     * clearing it starts no load.
     */
    override fun setCustomPause(customPause: Boolean) {
        pause = customPause
        LogManager.writeLogs("[Precache single banner] setCustomPause: %s", customPause)
    }

    override fun isReadyToSwap(): Boolean = banner.isReadyToSwap()


    override fun getBannerView(): View? = banner.getView()

    override fun setListener(listener: FAdsApplovinMaxListener?) {
        banner.setListener(listener)
    }

    override fun listenerFAdsBannerStates(listener: FAdsBannerStatesListener<BannerAPI>) {
        fAdsBannerStatesListener = listener
    }

    /**
     * Clears pause, shows the view again only if refresh is on, and restarts loading if the cycle
     * stalled.
     */
    override fun onResume(withLoad: Boolean) {
        pause = false
        if (isRefresh) {
            setVisibilityInternal(View.VISIBLE)

        }
        checkIfWfBannerPotentialStoppedInCaseEmptyViews()
    }

    /**
     * Also deactivates the Banner. onResume does not reactivate it directly; only
     * checkIfWfBannerPotentialStoppedInCaseEmptyViews does, when it restarts loading.
     */
    override fun onPause() {
        pause = true
        banner.setActive(false)
    }

    override fun isBannerShowing(): Boolean = banner.getIsBannerShowing()


    /**
     * Visibility doubles as the refresh switch. VISIBLE turns refresh on and may restart loading,
     * while any other value turns it off.
     */
    override fun setVisibility(visibility: Int) {
        isRefresh = visibility == View.VISIBLE
        setVisibilityInternal(visibility)
        setAutoRefreshEnabled(isRefresh)

    }

    /**
     * Changes only the view and leaves isRefresh unchanged, which is how onResume shows the banner
     * again without touching the refresh state.
     */
    override fun setVisibilityInternal(visibility: Int) {
        banner.setVisibility(visibility)
    }

    override fun swapBanners() {
        LogManager.writeLogs("[Precache single banner] swapBanners")
        // Swaps only a loaded ad that is not already in its show time. Otherwise the call does
        // nothing beyond logging.
        if (!banner.getIsBannerShowing() && banner.isLoaded()) {
            banner.run {
                setLoaded(false)
                setReadyToSwap(false)
            }
            LogManager.writeLogs("[Precache single banner] banner swap")
            // Showing stays true for the whole show time, and isAllowLoadBanner refuses to load
            // while showing, so the next load waits for the timer. It is set before the listener
            // hears of the swap, so the listener keeps this banner on screen.
            banner.startShowing(true)
            checkViews()
            // When the show time ends, the banner stops showing, is marked ready to swap and, if
            // the gate allows it, requests the next ad.
            fadsTaskExecutor.runOnUiThreadBanner(
                {
                    banner.startShowing(false)
                    banner.setReadyToSwap(true)
                    if (isActiveLoad && isAllowLoadBanner(banner)) {
                        loadBannerWithAuction()
                    }
                },
                getBannerTimeToShow()
            )
            // Runs right after the timer is scheduled, before the timer fires.
            banner.onBannerSwamped()
        }
    }

    override fun setPlacement(placement: String?) {
        banner.setPlacement(placement)
    }

    override fun setAnalyticsTag(tag: String?) {
        banner.setAnalyticsTag(tag)
    }

    override fun setFadsParamsUpdated(newFAdsParams: FAdsParams) {
        banner.setFadsParamsUpdatedActiveBanner(newFAdsParams)
        LogManager.writeLogs("[Precache single banner] first setFadsParamsUpdated ok")
    }

    override fun isBannerInPause(): Boolean = pause

    override fun load() {
        loadCurrentBannerAfterPause()
    }

    override fun setCurrentActivity(activity: Activity) {
        this.activity = activity
    }

    override fun getCurrentActivity(): Activity? = activity

    /**
     * Yields either "Amazon" or one of Displayed, WaitingRequest, Caching, WaitingDisplay or Idle;
     * these labels have no surrounding spaces for trim to remove.
     */
    override fun getWaterfallsStatesValue(): String =
        StringBuilder().apply {
            if (checkIsAmazonState()) {
                append("Amazon")
            } else {
                append(createWaterfallsStatesValue(banner))
            }
        }.trim().toString()

    override fun invokedBlockedZoneClickedEvent(
        adValueEvent: String,
        keyOfBlockedZone: String,
        blockedZone: String
    ) {
        banner.invokedBlockedZoneClickedEvent(adValueEvent, keyOfBlockedZone, blockedZone)
    }

    override fun listenerOnAdDisplayNetwork(callback: GenericCallback<String>?): String {
        return banner.setListenerOnAdDisplayNetwork(callback)
    }

    override fun listenerNeedChangeStateProtection(callback: GenericCallback<Boolean>?): Boolean {
        return banner.setListenerNeedChangeStateProtection(callback)
    }

    /**
     * Mirrors the refresh flag, so the banner counts as needed on screen only after
     * setVisibility(VISIBLE).
     */
    override fun isNeedOnScreen(): Boolean {
        return isRefresh
    }

    override fun isLoaded(): Boolean = banner.isLoaded()

    override fun isBannerAdUnitChanged(newId: String?): Boolean = banner.isBannerAdUnitChanged(newId)

    override fun isBannerAdaptive(): Boolean = banner.isEnabledAdaptiveBanner()

    override fun getCurrentFAdsBannerManualDelaysModel(): FAdsBannerManualDelaysModel? = fAdsBannerManualDelaysModel

    /**
     * The show time depends on the network of the cached ad. It serves both as the swap's show
     * timer and as the delay before a deferred load.
     */
    override fun getBannerTimeToShow(): Long {
        val timer = fAdsBannerPrecacheTimeUseCase.getTimeToShow(banner.getAdMaxNetworkInCachedCase())
        return timer
    }
}
