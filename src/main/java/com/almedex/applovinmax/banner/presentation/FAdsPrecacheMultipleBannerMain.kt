/*
 * Runs a main waterfall banner as a pair of Banner instances that take turns: one is displayed
 * while the other loads in the background, and swapBanners makes the loaded one current. Loads go
 * through loadBannerWithAuction, which first runs a HeaderBiddingBanner auction when the bidders
 * allow it. Each load is gated by isAllowLoadBanner, so a new load is refused while another is
 * under way or a cached banner is still waiting. Showing a banner schedules two delayed UI tasks:
 * one requests the other banner and one marks the shown banner ready to swap. Boolean flags shared
 * across these paths (pause, request and restart timers, wait-response timer) decide when loads
 * may start, and listeners and parameters are forwarded to both banners.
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
import com.almedex.applovinmax.isPositiveValue
import com.almedex.applovinmax.logs.LogManager
import com.almedex.applovinmax.usecases.FAdsBackgroundTimeTrackingUseCase
import com.almedex.applovinmax.usecases.FAdsCustomAdImpressionUseCase
import com.almedex.applovinmax.usecases.FAdsPrepareParamsForEventUseCase

/**
 * Main waterfall banner that keeps two banners: one is shown while the other one is precached,
 * then they are swapped.
 */
class FAdsPrecacheMultipleBannerMain
constructor(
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

    private var firstSwap: Boolean = false
    // True between onPause, or setCustomPause(true), and onResume. While it is set,
    // isAllowLoadBanner refuses every load and the empty-view recovery does nothing.
    private var pause: Boolean = false
    // Follows whether the container was last made visible; setVisibility and setVisibilityInternal
    // derive it from View.VISIBLE, and isNeedOnScreen reports it.
    private var isRefresh: Boolean = false
    // Holds the pending wait-response task so stopTimerToWaitResponse can remove it from the
    // executor before it fires. It is null when no such task is scheduled.
    private var callbackTimeToWaitResponseFinished: (() -> Unit)? = null
    // Set by stopTimerToWaitResponse on a load or fail result and cleared whenever
    // loadBannerWithAuction starts a new load. While it is true, startTimerToWaitResponse will not
    // start another wait timer for the same load.
    private var isDoneFirstResponse = false

    // Called by swapBanners only after currentBanner has been reassigned, so the call acts on the
    // newly promoted banner.
    private fun swapViews() {
        currentBanner.forceCheckParams()
    }

    private fun checkIsTimerToWaitResponseEnabled(banner: Banner): Boolean {
        // The banner argument is only logged. The result is true while the wait-response timer
        // runs or while header bidding adapters are still loading, whichever banner is passed.
        val timeToWait = timerToWaitResponseIsOn || HeaderBiddingBanner.isAdaptersLoading()
        LogManager.writeLogs(
            "[Precache banner] checkIsTimerToWaitResponseEnabled %s %s %s",
            timerToWaitResponseIsOn, banner.isBannerLoading, HeaderBiddingBanner.isAdaptersLoading()
        )
        return timeToWait
    }

    private fun checkNeedShowingFirstBanner(banner: Banner) {
        // A banner starts its first show only when it is loaded and is not showing, not ready to
        // swap and never shown, and no request timer from an earlier show is pending. Otherwise
        // the method falls back to the stalled-load check.
        if (banner.isLoaded && !banner.isBannerShowing && !banner.isReadyToSwap && !banner.wasShown
            && !isTimerForRequestOn
        ) {
            LogManager.writeLogs("[Precache banner] checkNeedShowingFirstBanner")
            startShowingFirstBanner(banner)
        } else {
            LogManager.writeLogs("[Precache banner] checkNeedShowingFirstBanner false")
            printErrorState(banner)
            checkIsBannerStoppedInCaseLongCachedCallback()
        }
    }

    override fun checkIsBannerStoppedInCaseLongCachedCallback() {
        // Recovery path: when nothing is showing, loading, waiting on a timer or already cached,
        // the banner that is not current is loaded so the pair does not sit idle. Example: current
        // is first and nothing else is pending, so second is picked and loaded.
        if (!currentBanner.isBannerShowing && !isBannersLoading() &&
            !isTimerForRequestOn && !isTimerRestartBannerStarted && !isPrecachedBannerLoaded()
        ) {
            val banner: Banner? = if (currentBanner == first)
                second else first
            LogManager.writeLogs(
                "[Precache banner] checkIsBannerStoppedInCaseLongCachedCallback %s: ",
                banner?.uid
            )
            loadBannerWithAuction(banner)
        } else {
            LogManager.writeLogs("[Precache banner] checkIsBannerStoppedInCaseLongCachedCallback false")
            printErrorState(currentBanner)
        }
    }

    // Marks the banner as showing, then schedules two independent delayed tasks on the UI
    // executor: the request for the other banner after getTimeForRequest, and the ready-to-swap
    // marking after getBannerTimeToShow. Both delays come from the current banner's cached
    // network, which need not be the banner argument.
    private fun startShowingFirstBanner(banner: Banner) {
        banner.isReadyToSwap = false
        banner.startShowing(true)
        banner.setVisibility(View.VISIBLE)
        // Runs when the request delay ends. It clears isTimerForRequestOn first so the allow-load
        // checks stop being blocked by it, then loads the other banner only if loading is active
        // and that banner is free to load.
        val requestNextBanner: () -> Unit = {
            val anotherBanner: Banner? = if (banner == first)
                second else first
            isTimerForRequestOn = false
            LogManager.writeLogs(
                "[Precache banner] startShowingFirstBanner try to request %s: ",
                anotherBanner?.uid
            )
            if (isActiveLoad && isAllowLoadBanner(anotherBanner)) {
                loadBannerWithAuction(anotherBanner)
            } else {
                LogManager.writeLogs("[Precache banner] startShowingFirstBanner error request")
                anotherBanner?.let {
                    LogManager.writeLogs(
                        "[Precache banner] startShowingFirstBanner error request, banner id %s: ",
                        it.uid
                    )
                    printErrorState(it)
                }
            }
        }

        // Runs when the show delay ends. The banner becomes ready to swap and is recorded as
        // shown, which takes it out of the cached state used by isPrecachedBannerLoaded, and then
        // the state listener is told.
        val showAndMarkShown: () -> Unit = {
            banner.isReadyToSwap = true
            banner.startShowing(false)
            banner.setWasShown(true)
            fAdsBannerStatesListener?.onBannerStateUpdated(this)
        }
        val timeForRequest =
            fAdsBannerPrecacheTimeUseCase.getTimeForRequest(currentBanner.adMaxNetworkInCachedCase)
        // Set before scheduling so that checkNeedShowingFirstBanner and the stalled-load check
        // cannot start another show or load during the request delay. Example: when the request
        // delay is shorter than the show delay, the other banner starts loading while this one is
        // still inside its display time.
        isTimerForRequestOn = true
        fadsTaskExecutor.runOnUiThreadBanner(
            requestNextBanner,
            timeForRequest
        )
        fadsTaskExecutor.runOnUiThreadBanner(
            showAndMarkShown,
            getBannerTimeToShow()
        )
        LogManager.writeLogs("[Precache banner] startShowingFirstBanner %s ", getBannerTimeToShow())
    }

    override fun onPause() {
        // Only the flag and the banners' active state change. Tasks already queued on the executor
        // stay queued and re-check pause through isAllowLoadBanner when they run.
        pause = true
        first?.isActive = false
        second?.isActive = false
    }

    override fun onResume(forceResumed: Boolean) {
        pause = false
        // The empty-view check runs before both banners are reactivated. The banner it chooses to
        // reload is activated by the check itself.
        checkIfWfBannerPotentialStoppedInCaseEmptyViews()
        first?.isActive = true
        second?.isActive = true
    }

    private fun isBannerInStateCached(banner: Banner?): Boolean {
        // Cached means loaded but not showing, not ready to swap and never shown: the precached
        // banner waiting for its turn.
        return banner != null &&
                banner.isLoaded &&
                !banner.isReadyToSwap &&
                !banner.isBannerShowing &&
                !banner.wasShown
    }

    private fun isBannerWaitingDisplay(banner: Banner?): Boolean {
        // Differs from the cached state by ignoring wasShown and by also requiring that the banner
        // was not swapped in and has no pending impression.
        return banner != null &&
                banner.isLoaded &&
                !banner.isBannerSwamped &&
                !banner.isReadyToSwap &&
                !banner.isBannerShowing &&
                !banner.isNeedSendImpression
    }

    // Gate used before loads and restarts. It returns false for a null banner, in background,
    // while paused or during a restart timer. It also returns false when this banner is already
    // loaded or loading, when any banner is cached, and while either banner or the header bidding
    // adapters are loading.
    internal fun isAllowLoadBanner(banner: Banner?): Boolean {
        return if (banner == null)
            false
        else
            SystemDeviceManager.isAppInForegroundMode()
                    && !pause
                    && !isTimerRestartBannerStarted
                    && !banner.isLoaded
                    && !banner.isBannerLoading
                    && !isPrecachedBannerLoaded()
                    && !isBannersLoading()
    }

    private fun isBannersLoading(): Boolean {
        // Header bidding adapters that are still loading count as loading too, even when neither
        // banner is.
        val firstToLoad = first
        if (firstToLoad != null && firstToLoad.isBannerLoading) return true
        val secondToLoad = second
        if (secondToLoad != null && secondToLoad.isBannerLoading) return true
        return HeaderBiddingBanner.isAdaptersLoading()
    }

    private fun checkIsAmazonState(): Boolean {
        // Only before the first header bidding auction: it reports whether the current banner's
        // bidders would allow one. getWaterfallsStatesValue then shows a single fixed label
        // instead of the state of each banner.
        if (HeaderBiddingBanner.getIsFirstAuction()) {
            val bannerBidders = currentBanner.readFAdsParams()?.bannerBidders
            return HeaderBiddingBanner.isAllowStartAuction(bannerBidders)
        }
        return false
    }

    // Enabled only for a positive timeToWaitResponse in the manual delays model; a missing model
    // or value counts as disabled.
    private fun isFeatureTimeToWaitResponseEnabled(): Boolean =
        getCurrentFAdsBannerManualDelaysModel()?.timeToWaitResponse?.isPositiveValue() ?: false

    override fun checkIsFeatureTimeToWaitResponseEnabled(): Boolean =
        getCurrentFAdsBannerManualDelaysModel()?.timeToWaitResponse?.isPositiveValue() ?: false

    // Reports whether the timer is running, not whether the feature is enabled.
    override fun checkIsTimerFromFeatureTimeToWaitResponseEnabled() = timerToWaitResponseIsOn

    // Loads a banner, going through a header bidding auction when the banner's bidders allow it.
    // The auction callback re-checks isAllowLoadBanner because state may change while bidding
    // runs, and passes the auction keywords and slot to load; without an auction, load gets nulls.
    // Both paths clear isDoneFirstResponse so a wait timer can start for this new load.
    internal fun loadBannerWithAuction(banner: Banner?) {
        LogManager.writeLogs("[Precache banner] loadBanner")
        banner ?: run {
            LogManager.writeLogs("[Precache banner] error: banner is not exist")
            return
        }
        val fadsParams = banner.readFAdsParams() ?: run {
            LogManager.writeLogs("[Precache banner] error: banner is not exist")
            return
        }
        if (HeaderBiddingBanner.isAllowStartAuction(fadsParams.bannerBidders)) {
            HeaderBiddingBanner.startAuction(activity, fadsParams) { keywords, amazonSlot ->
                if (isAllowLoadBanner(banner)) {
                    isDoneFirstResponse = false
                    banner.load(keywords, amazonSlot)
                } else {
                    printErrorState(banner)
                }
            }
        } else {
            isDoneFirstResponse = false
            banner.load(null, null)
        }
    }

    // Writes the gating flags, the banner's own flags and its uid in one log line, so a refused or
    // skipped load can be traced to the flag that blocked it.
    internal fun printErrorState(banner: Banner) {
        LogManager.writeLogs(
            "[Precache banner] ErrorState: %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s ",
            SystemDeviceManager.isAppInForegroundMode(),
            isActiveLoad,
            pause,
            banner.isActive,
            banner.isBannerLoading,
            isTimerRestartBannerStarted,
            isTimerForRequestOn,
            banner.isBannerShowing,
            banner.isLoaded,
            banner.isReadyToSwap,
            isBannersLoading(),
            isRefresh,
            isOnAttachedToParentViewAndVisible(currentBanner.view),
            isPrecachedBannerLoaded(),
            isBannersLoading(),
            banner.uid
        )
    }

    // Checks each banner for the cached state, in the same terms as isBannerInStateCached. Header
    // bidding adapters that are still loading also make it return true, and through
    // isAllowLoadBanner that refuses new loads.
    private fun isPrecachedBannerLoaded(): Boolean {
        val firstToLoad = first
        if (firstToLoad != null &&
            firstToLoad.isLoaded &&
            !firstToLoad.isReadyToSwap &&
            !firstToLoad.wasShown &&
            !firstToLoad.isBannerShowing
        ) return true
        val secondToLoad = second
        if (secondToLoad != null &&
            secondToLoad.isLoaded &&
            !secondToLoad.isReadyToSwap &&
            !secondToLoad.wasShown &&
            !secondToLoad.isBannerShowing
        ) return true
        return HeaderBiddingBanner.isAdaptersLoading()
    }

    // Retry after a failure: schedules one restart after the banner's own request delay and sets
    // isTimerRestartBannerStarted, so other loads are refused until the restart runs. The restart
    // clears the flag before re-checking, so a refused restart leaves no timer flag behind and the
    // stalled-load checks can take over.
    internal fun bannerLoadFailed(banner: Banner) {
        if (isAllowLoadBanner(banner) && !isTimerRestartBannerStarted) {
            val bannerTimeout = banner.readRequestDelay()
            LogManager.writeLogs(
                "[Precache banner] bannerLoadFailed delay is: %s", bannerTimeout
            )
            isTimerRestartBannerStarted = true
            val restartBanner: () -> Unit = {
                isTimerRestartBannerStarted = false
                if (isAllowLoadBanner(banner)) {
                    loadBannerWithAuction(banner)
                } else {
                    LogManager.writeLogs(
                        "[Precache banner] error restart banner inside, isAllowLoadBanner: %s",
                        false
                    )
                    printErrorState(banner)
                }
            }
            fadsTaskExecutor.runOnUiThreadBanner(restartBanner, bannerTimeout)
        } else {
            LogManager.writeLogs(
                "[Precache banner] error restart banner outside, isAllowLoadBanner: %s",
                false
            )
            printErrorState(banner)
        }
    }

    override fun isNeedOnScreen(): Boolean = isRefresh

    override fun isBannerInPause(): Boolean = pause

    // Any banner or adapter loading means loading. If none is, the wait-response timer still
    // counts, so the banner reports loading until that timer ends.
    override fun isLoading(): Boolean {
        val isBannersLoadingValue = isBannersLoading()
        if (isBannersLoadingValue.not()) {
            val isTimerToWaitResponseEnabled =
                checkIsTimerToWaitResponseEnabled(currentBanner)
            LogManager.writeLogs(
                "[Precache banner] isLoading %s %s",
                isBannersLoading(),
                checkIsTimerToWaitResponseEnabled(currentBanner)
            )
            if (isTimerToWaitResponseEnabled.not()) {
                return false
            }
        }
        return true
    }

    override fun isBannerShowing(): Boolean {
        return currentBanner.isBannerShowing
    }

    override fun setActive(isActiveLoad: Boolean) {
        this.isActiveLoad = isActiveLoad
    }

    // With the wait-response feature on, nothing is reported loaded while the timer or adapters
    // are pending, even if a banner is cached. Otherwise the result is the cached check.
    override fun isLoaded(): Boolean {
        if (isFeatureTimeToWaitResponseEnabled() &&
            checkIsTimerToWaitResponseEnabled(currentBanner)
        ) {
            return false
        }
        return isPrecachedBannerLoaded()
    }

    override fun isBannerAdaptive(): Boolean = currentBanner.isEnabledAdaptiveBanner

    override fun getCurrentFAdsBannerManualDelaysModel(): FAdsBannerManualDelaysModel? =
        fAdsBannerManualDelaysModel

    override fun isReadyToSwap(): Boolean = currentBanner.isReadyToSwap

    // Set through setActive and cleared by destroy. The delayed request for the next banner loads
    // only while it is true.
    internal var isActiveLoad = false
    private val fAdsBannerPrecacheTimeUseCase: FAdsBannerPrecacheTimeUseCase
    private val fadsTaskExecutor: FadsTaskExecutor
    // Nullable because destroy clears it, and setCurrentActivity replaces it.
    // loadBannerWithAuction passes it to the header bidding auction.
    private var activity: Activity?
    private var fAdsBannerManualDelaysModel: FAdsBannerManualDelaysModel? = null
    // Both banners are created in init and set to null only in destroy, which is why each access
    // goes through a null check.
    internal var first: Banner?
    internal var second: Banner?
    internal var isNotColdStart = false
    // Starts as first and is switched between the pair by swapBanners; most getters report on this
    // banner alone.
    private var currentBanner: Banner
    // True from startShowingFirstBanner until its delayed request task runs.
    internal var isTimerForRequestOn: Boolean = false
    // True while a failure restart scheduled by bannerLoadFailed is pending.
    private var isTimerRestartBannerStarted: Boolean = false
    // True from startTimerToWaitResponse until stopTimerToWaitResponse runs, either from a load or
    // fail result or from the timer's own callback.
    private var timerToWaitResponseIsOn: Boolean = false

    // The display time depends on the current banner's network in the cached case.
    override fun getBannerTimeToShow(): Long =
        fAdsBannerPrecacheTimeUseCase.getTimeToShow(currentBanner.adMaxNetworkInCachedCase)

    // The two banner states are joined without a separator; for example, Displayed followed by
    // Caching gives DisplayedCaching.
    override fun getWaterfallsStatesValue(): String {
        val waterfallsStates = StringBuilder()
        if (checkIsAmazonState()) {
            waterfallsStates.append("Amazon")
        } else {
            waterfallsStates.append(createWaterfallsStatesValue(first))
            waterfallsStates.append(createWaterfallsStatesValue(second))
        }
        return waterfallsStates.trim().toString()
    }

    // Timer callback: ends the wait with the timer reason and tells the listener, so state strings
    // and isLoading change when the time runs out.
    private fun createStopTimerToWaitResponseCallback() {
        stopTimerToWaitResponse(FADS_BANNER_LOG_TIMER_TO_WAIT_RESPONSE_OFF_CASE_TIMER)
        fAdsBannerStatesListener?.onBannerStateUpdated(this)
    }

    // Checks run in order and the first match wins: a pending impression gives Displayed, then
    // WaitingDisplay, then Cached, then loading. Loading shows WaitingResponse while the wait
    // timer or adapters are pending and Caching otherwise, and after that comes WaitingRequest. A
    // null banner stays Idle.
    private fun createWaterfallsStatesValue(banner: Banner?): String {
        var waterfallsStatesValue = "Idle"
        banner ?: return waterfallsStatesValue
        LogManager.writeLogs("[Precache banner] createWaterfallsStatesValue = %s", banner)
        waterfallsStatesValue = when {
            banner.checkNeedShowImpression() -> "Displayed"
            isBannerWaitingDisplay(banner) -> "WaitingDisplay"
            isBannerInStateCached(banner) -> "Cached"
            banner.isBannerLoading -> if (checkIsTimerToWaitResponseEnabled(banner)) "WaitingResponse" else "Caching"
            isTimerForRequestOn || !isBannerInStateCached(banner) || isTimerRestartBannerStarted || banner.isBannerFailed -> "WaitingRequest"
            else -> waterfallsStatesValue
        }
        return waterfallsStatesValue
    }

    override fun getCurrentActivity(): Activity? = activity

    // Falls back to "main" when the model or its wfId is null.
    override fun getWFBannerId(): String =
        getCurrentFAdsBannerManualDelaysModel()?.wfId
            ?: "main"

    // The banner that is not current gets the callback first; the returned value comes from the
    // current banner's call.
    override fun listenerNeedChangeStateProtection(callback: GenericCallback<Boolean>?): Boolean {
        if (currentBanner == first) {
            second?.setListenerNeedChangeStateProtection(callback)
        } else {
            first?.setListenerNeedChangeStateProtection(callback)
        }
        return currentBanner.setListenerNeedChangeStateProtection(callback)
    }

    // Same order as for the protection callback: the other banner first, then the current one,
    // whose result is returned.
    override fun listenerOnAdDisplayNetwork(callback: GenericCallback<String>?): String {
        if (currentBanner == first) {
            second?.setListenerOnAdDisplayNetwork(callback)
        } else {
            first?.setListenerOnAdDisplayNetwork(callback)
        }
        return currentBanner.setListenerOnAdDisplayNetwork(callback)
    }

    internal var fAdsBannerStatesListener: FAdsBannerStatesListener<BannerAPI>? = null

    override fun listenerFAdsBannerStates(listener: FAdsBannerStatesListener<BannerAPI>) {
        fAdsBannerStatesListener = listener
    }

    override fun getRealBannerRevenue(): Double = currentBanner.realRevenue

    override fun getBannerView(): View? = currentBanner.view

    override fun getBannerId(): String = currentBanner.uid.toString()

    // Returns -1.0 unless the current banner is cached and not loading. In that case its real
    // revenue is divided by the model's revenueTimeMultiplier; for example, revenue 0.004 with
    // multiplier 2 gives 0.002. Without a model, the revenue is returned unchanged.
    override fun getBannerRevenue(): Double {
        var revenue = -1.0
        if (!currentBanner.isBannerLoading && isBannerInStateCached(currentBanner)) {
            revenue = currentBanner.realRevenue
            fAdsBannerManualDelaysModel?.let { fAdsBannerManualDelaysModel ->
                val multiplier = fAdsBannerManualDelaysModel.revenueTimeMultiplier
                revenue /= multiplier
            }
        }
        return revenue
    }

    override fun invokedBlockedZoneClickedEvent(
        adValueEvent: String,
        keyOfBlockedZone: String,
        blockedZone: String
    ) {
        currentBanner.invokedBlockedZoneClickedEvent(
            adValueEvent,
            keyOfBlockedZone,
            blockedZone
        )
    }

    override fun isBannerAdUnitChanged(currentBannerAdUnit: String?): Boolean {
        return currentBanner.isBannerAdUnitChanged(currentBannerAdUnit)
    }

    override fun setPlacement(placement: String?) {
        first?.setPlacement(placement)
        second?.setPlacement(placement)
    }

    override fun setAnalyticsTag(analyticsTag: String?) {
        first?.setAnalyticsTag(analyticsTag)
        second?.setAnalyticsTag(analyticsTag)
    }

    /**
     * Passes new parameters to both banners; the current banner also gets them as the active one.
     */
    override fun setFadsParamsUpdated(newFAdsParams: FAdsParams) {
        first?.let {
            it.setFadsParamsUpdated(newFAdsParams)
            if (currentBanner == it) {
                it.setFadsParamsUpdatedActiveBanner(newFAdsParams)
            }
            LogManager.writeLogs("[Precache banner] first setFadsParamsUpdated ok")
        }
        second?.let {
            it.setFadsParamsUpdated(newFAdsParams)
            if (currentBanner == it) {
                it.setFadsParamsUpdatedActiveBanner(newFAdsParams)
            }
            LogManager.writeLogs("[Precache banner] second setFadsParamsUpdated ok")
        }
    }

    // Unlike onPause, leaves both banners' active state unchanged.
    override fun setCustomPause(pause: Boolean) {
        this.pause = pause
        LogManager.writeLogs("[Precache banner] setCustomPause: %s", pause)
    }

    override fun setListener(fAdsListener: FAdsApplovinMaxListener?) {
        first?.setListener(fAdsListener)
        second?.setListener(fAdsListener)
    }

    // Kotlin runs property initializers and init blocks in declaration order, so the fields
    // declared above, such as the timer flags and isActiveLoad, are already set when the banners
    // are built here.
    init {
        this.fAdsBannerPrecacheTimeUseCase = fAdsBannerPrecacheTimeUseCase
        this.fadsTaskExecutor = taskExecutor
        this.activity = activity
        firstSwap = true
        first = object : Banner(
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
            // Both anonymous banners share this callback logic. A failure ends the cold start and
            // stops the wait timer before the retry is scheduled; the retry still passes through
            // isAllowLoadBanner, which refuses it if the other banner is loading or cached.
            override fun onFailed() {
                isNotColdStart = true
                stopTimerToWaitResponse(FADS_BANNER_LOG_TIMER_TO_WAIT_RESPONSE_OFF_CASE_FAILED)
                bannerLoadFailed(this)
                fAdsBannerStatesListener?.onBannerStateUpdated(this@FAdsPrecacheMultipleBannerMain)
            }

            // A successful load only ends the cold start, stops the wait timer with the loaded
            // reason and notifies the listener. Showing the banner is left to the visibility and
            // swap paths.
            override fun onLoad() {
                isNotColdStart = true
                stopTimerToWaitResponse(FADS_BANNER_LOG_TIMER_TO_WAIT_RESPONSE_OFF_CASE_LOADED)
                fAdsBannerStatesListener?.onBannerStateUpdated(this@FAdsPrecacheMultipleBannerMain)
            }
        }
        second = object : Banner(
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
            override fun onFailed() {
                isNotColdStart = true
                stopTimerToWaitResponse(FADS_BANNER_LOG_TIMER_TO_WAIT_RESPONSE_OFF_CASE_FAILED)
                bannerLoadFailed(this)
                fAdsBannerStatesListener?.onBannerStateUpdated(this@FAdsPrecacheMultipleBannerMain)
            }

            override fun onLoad() {
                isNotColdStart = true
                stopTimerToWaitResponse(FADS_BANNER_LOG_TIMER_TO_WAIT_RESPONSE_OFF_CASE_LOADED)
                fAdsBannerStatesListener?.onBannerStateUpdated(this@FAdsPrecacheMultipleBannerMain)
            }
        }
        // The manual delays model is read once from the construction params, before the banners
        // take its waterfall id. Every later wait-time and revenue calculation uses it.
        fAdsBannerManualDelaysModel = fAdsParams.fAdsBannerManualDelaysModel
        // Both banners get the same setup, including the waterfall id resolved from the model just
        // read.
        first?.apply {
            this.setSingleBannerView(false)
            this.setSequentialCachingDisabled()
            this.setWaterfallsStatesValue("main")
            this.setWaterfallIdValue(this@FAdsPrecacheMultipleBannerMain.getWFBannerId())
        }
        second?.apply {
            this.setSingleBannerView(false)
            this.setSequentialCachingDisabled()
            this.setWaterfallsStatesValue("main")
            this.setWaterfallIdValue(this@FAdsPrecacheMultipleBannerMain.getWFBannerId())
        }
        // currentBanner starts as first, so the first show and the first swap begin from it.
        currentBanner = first as Banner

    }

    override fun setAutoRefresh(isRefresh: Boolean) {
        if (isRefresh != this.isRefresh) {
            this.isRefresh = isRefresh
        }
        LogManager.writeLogs(
            "[Precache banner] set auto refresh enabled. isRefresh = %s",
            this.isRefresh
        )
    }

    override fun setVisibility(visibility: Int) {
        // isRefresh is set here and again inside setVisibilityInternal, so setAutoRefresh then
        // finds the value unchanged and only logs it.
        isRefresh = (visibility == View.VISIBLE)
        setVisibilityInternal(visibility)
        setAutoRefresh(isRefresh)
    }

    override fun destroy() {
        // The banners are deactivated and destroyed before the references and the activity are
        // cleared.
        fadsTaskExecutor.removeMainThreadBanner()
        setActive(false)
        first?.let {
            it.isActive = false
            it.destroy()
        }
        second?.let {
            it.isActive = false
            it.destroy()
        }
        first = null
        second = null
        activity = null
    }

    // The current banner's visibility is left as it is while it has a pending impression. The
    // refresh flag still follows the requested visibility, and each call may start the first
    // display.
    override fun setVisibilityInternal(visibility: Int) {
        val banner = currentBanner
        if (!banner.isNeedSendImpression) {
            banner.setVisibility(visibility)
        }
        isRefresh = (visibility == View.VISIBLE)
        checkNeedShowingFirstBanner(banner)
    }

    // Cold start entry: loads the current banner only if isAllowLoadBanner accepts it; otherwise
    // nothing happens and nothing is logged.
    override fun load() {
        if (isAllowLoadBanner(currentBanner)) {
            loadBannerWithAuction(currentBanner)
            LogManager.writeLogs("[Precache banner] cold load()")
        }
    }

    override fun setCurrentActivity(activity: Activity) {
        this.activity = activity
    }

    // Recovery after resume, once a load or failure has happened. If neither banner is loading or
    // loaded and no pause or restart timer holds, it reloads the current banner when its view has
    // no children, and otherwise the other banner. Example: current is second and second has no
    // children, so second is reloaded. Its own checks stand in for isAllowLoadBanner here.
    fun checkIfWfBannerPotentialStoppedInCaseEmptyViews() {
        if (isNotColdStart) {
            val viewFirst = first ?: return
            val viewSecond = second ?: return
            var banner = if (currentBanner == first) {
                if (viewFirst.childCount != 0) {
                    viewSecond
                } else {
                    viewFirst
                }
            } else {
                if (viewSecond.childCount == 0) {
                    viewSecond
                } else {
                    viewFirst
                }
            }
            if (!viewFirst.isBannerLoading && !viewSecond.isBannerLoading && !viewFirst.isLoaded
                && !viewSecond.isLoaded && !pause && !isTimerRestartBannerStarted
            ) {
                banner.isActive = true
                loadBannerWithAuction(banner)
                LogManager.writeLogs("[Precache banner] special case when WF banner is potential stopped")
            }
        }
    }

    // Starts the wait timer only when the feature is on, no timer is running, a banner or adapter
    // is loading and the current load has not answered yet. The timeout is timeToWaitResponse;
    // when it fires, the stop callback clears the flag and notifies the listener.
    override fun startTimerToWaitResponse() {
        if (isFeatureTimeToWaitResponseEnabled() && !timerToWaitResponseIsOn && isBannersLoading() && !isDoneFirstResponse) {
            LogManager.writeLogs(
                "[Precache banner] TimeToWaitResponse enabled %s: ",
                currentBanner.uid
            )
            timerToWaitResponseIsOn = true
            getCurrentFAdsBannerManualDelaysModel()?.timeToWaitResponse?.toLong()?.let {
                LogManager.writeLogs(
                    "[Precache banner] TimeToWaitResponse startTimerToWaitResponse, %s %s ",
                    it,
                    getWFBannerId()
                )
                val callback: () -> Unit = {
                    createStopTimerToWaitResponseCallback()
                }
                callbackTimeToWaitResponseFinished = callback
                fadsTaskExecutor.runOnUiThreadBanner(callback, it)
            }
        } else {
            LogManager.writeLogs(
                "[Precache banner] TimeToWaitResponse, error to startTimerToWaitResponse, %s %s %s %s",
                isFeatureTimeToWaitResponseEnabled(),
                timerToWaitResponseIsOn,
                isBannersLoading(),
                isDoneFirstResponse
            )
        }
    }

    // Marks the first response as done on every call, even with no timer running, which keeps
    // startTimerToWaitResponse from starting until the next loadBannerWithAuction. When a timer is
    // running, the method clears the flag and removes the queued callback so it cannot fire later.
    internal fun stopTimerToWaitResponse(type: String?) {
        isDoneFirstResponse = true
        if (timerToWaitResponseIsOn.not())
            return
        timerToWaitResponseIsOn = false
        LogManager.writeLogs(
            "[Precache banner] TimeToWaitResponse stopTimerToWaitResponse %s wfId: %s",
            type,
            getWFBannerId()
        )
        callbackTimeToWaitResponseFinished?.let {
            fadsTaskExecutor.removeOnUiThreadBanner(it)
        }
        callbackTimeToWaitResponseFinished = null
    }

    // Promotes the other banner only when the current one is not in its show and the other is
    // loaded. The outgoing banner is reset to not loaded and not ready to swap, so
    // isAllowLoadBanner will accept it for the next precache, and the incoming one starts with
    // ready-to-swap cleared. Each branch returns after its swap, so one call cannot swap back. If
    // neither branch applies, only the error state is logged.
    override fun swapBanners() {
        LogManager.writeLogs("[Precache banner] swapBanners")
        firstSwap = false
        if (currentBanner.isBannerShowing.not() && currentBanner == first) {
            val firstToSwap = first
            val secondToSwap = second
            if (secondToSwap != null && secondToSwap.isLoaded) {
                firstToSwap?.let {
                    it.isLoaded = false
                    it.isReadyToSwap = false
                }
                currentBanner = secondToSwap
                secondToSwap.isReadyToSwap = false
                LogManager.writeLogs(
                    "[Precache banner] banner swap second uuid = %s to banner first uuid = %s ",
                    secondToSwap.uid,
                    firstToSwap?.uid
                )
                swapViews()
                currentBanner.onBannerSwamped()
                LogManager.writeLogs("[Precache banner] onBannerSwamped %s", currentBanner.uid)
                return
            }
        }
        if (currentBanner.isBannerShowing.not() && currentBanner == second) {
            val firstToSwap = first
            if (firstToSwap != null && firstToSwap.isLoaded) {
                second?.let {
                    it.isLoaded = false
                    it.isReadyToSwap = false
                }
                currentBanner = firstToSwap
                firstToSwap.isReadyToSwap = false
                LogManager.writeLogs(
                    "[Precache banner] banner swap first uuid = %s to banner second uuid = %s ",
                    firstToSwap.uid,
                    second?.uid
                )
                swapViews()
                currentBanner.onBannerSwamped()
                LogManager.writeLogs("[Precache banner] onBannerSwamped %s", currentBanner.uid)
                return
            }
        }
        LogManager.writeLogs("[Precache banner] error in swapBanners, error to startShowingFirstBanner")
        printErrorState(currentBanner)
    }

}
