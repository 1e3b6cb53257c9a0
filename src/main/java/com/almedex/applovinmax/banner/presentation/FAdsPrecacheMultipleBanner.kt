/*
 * Runs two Banner instances, first and second, in one FAdsCustomBannerViewGroup, showing one while
 * the other preloads and swapping them when both sides are ready. currentBanner is the banner
 * shown in the layout. Loads, show periods and retries are timed through fadsTaskExecutor, using
 * delays from FAdsBannerPrecacheTimeUseCase. Every load path is gated by shared flags:
 * isActiveLoad (set by setActive), pause, isRefresh (set by visibility changes) and the single
 * pending-retry flag isTimerRestartBannerStarted. The banners report back through onLoadBanner and
 * bannerLoadFailed. FAdsMibeFenWrapper can mark a banner's UID as blocked, which keeps it hidden
 * and can make it reload.
 */
package com.almedex.applovinmax.banner.presentation

import android.app.Activity
import android.view.View
import android.widget.FrameLayout
import com.almedex.applovinmax.FAdsApplovinMaxListener
import com.almedex.applovinmax.FAdsParams
import com.almedex.applovinmax.FAdsRevenueResolverUseCase
import com.almedex.applovinmax.FadsTaskExecutor
import com.almedex.applovinmax.GenericCallback
import com.almedex.applovinmax.SystemDeviceManager
import com.almedex.applovinmax.mibefen.FAdsAppHabrOnAdBlockedCallback
import com.almedex.applovinmax.mibefen.FAdsMibeFenData
import com.almedex.applovinmax.mibefen.FAdsMibeFenWrapper
import com.almedex.applovinmax.mibefen.logBlockedDetails
import com.almedex.applovinmax.banner.BannerAPI
import com.almedex.applovinmax.banner.data.FAdsBannerManualDelaysModel
import com.almedex.applovinmax.banner.domain.FAdsBannerExpandedUseCase
import com.almedex.applovinmax.banner.domain.FAdsBannerPrecacheTimeUseCase
import com.almedex.applovinmax.banner.domain.HeaderBiddingBanner
import com.almedex.applovinmax.banner.domain.ctrbanner.FAdsJaldaVikProtectionUseCase
import com.almedex.applovinmax.feature.reporting.FadsUserReportingCommonAPI
import com.almedex.applovinmax.featureprovider.FeatureFlagProvider
import com.almedex.applovinmax.featureprovider.FeatureFlags
import com.almedex.applovinmax.logs.LogManager
import com.almedex.applovinmax.safeLet
import com.almedex.applovinmax.usecases.FAdsBackgroundTimeTrackingUseCase
import com.almedex.applovinmax.usecases.FAdsCustomAdImpressionUseCase
import com.almedex.applovinmax.usecases.FAdsPrepareParamsForEventUseCase

/**
 * Implements BannerAPI over the two banners. Public state reads such as isLoaded and
 * isBannerShowing describe currentBanner only, while setters such as setListener and setPlacement
 * are applied to both banners.
 */
internal class FAdsPrecacheMultipleBanner(
    activity: Activity,
    private val layout: FAdsCustomBannerViewGroup,
    private val fAdsParams: FAdsParams,
    api: FadsUserReportingCommonAPI?,
    taskExecutor: FadsTaskExecutor,
    fAdsRevenueResolverUseCase: FAdsRevenueResolverUseCase,
    fAdsCustomAdImpressionUseCase: FAdsCustomAdImpressionUseCase,
    private val featureFlagProvider: FeatureFlagProvider,
    private var fAdsBannerPrecacheTimeUseCase: FAdsBannerPrecacheTimeUseCase,
    fAdsBackgroundTimeTrackingUseCase: FAdsBackgroundTimeTrackingUseCase,
    fAdsBannerExpandedUseCase: FAdsBannerExpandedUseCase,
    fAdsPrepareParamsForEventUseCase: FAdsPrepareParamsForEventUseCase,
    fAdsJaldaVikProtectionUseCase: FAdsJaldaVikProtectionUseCase,
    private val fAdsMibeFenWrapper: FAdsMibeFenWrapper,
) : BannerAPI {

    private val fadsTaskExecutor: FadsTaskExecutor = taskExecutor
    /**
     * Set only through setActive. While false, no load is started and setAutoRefreshEnabled only
     * records the flag.
     */
    private var isActiveLoad: Boolean = false
    private var activity: Activity? = null
    /**
     * Stays true until the first swap made by swamBannerIfBothBannersAreReady, so the very first
     * load of the other banner can swap in without waiting for a show period.
     */
    private var firstSwap = true
    private var fAdsBannerClickZoneBlocker: FAdsBannerClickZoneBlocker? = null
    /**
     * Both banners are nulled by destroy. Most paths use ?. on them, but the swaps use !!.
     */
    private var first: Banner? = null
    private var second: Banner? = null
    /**
     * Always one of first or second. It is assigned in init before placeBanner, which reads it.
     */
    private lateinit var currentBanner: Banner

    override fun getCurrentFAdsBannerManualDelaysModel(): FAdsBannerManualDelaysModel? =
        fAdsBannerManualDelaysModel

    override fun getCurrentActivity(): Activity? = activity
    private var fAdsBannerManualDelaysModel: FAdsBannerManualDelaysModel? = null

    override fun isBannerInPause(): Boolean = pause


    private var needOnScreen: Boolean = false
    private var isRefresh: Boolean = false
    private var isTimerRestartBannerStarted: Boolean = false
    /**
     * Pause set by onPause, onResume or setCustomPause. It blocks every load through
     * isAllowLoadBanner and disables checkIsRefresh.
     */
    private var pause: Boolean = false

    //region flow
    init {
        // The order in init matters: the banners are built with this as their owner, then
        // configured, then currentBanner is set before placeBanner adds its view. The blocked-ad
        // callbacks are wired last because they need both banners to be non-null.
        this.activity = activity
        // Blocked-zone clicks are reported through invokedBlockedZoneClickedEvent, which forwards
        // them to whichever banner is current at the time of the click.
        fAdsBannerClickZoneBlocker = FAdsBannerClickZoneBlocker(
            fAdsParams,
            featureFlagProvider,
            triggerBlockedZoneIsClicked = { blockedZone ->
                invokedBlockedZoneClickedEvent(
                    "block_banner_touch",
                    "block_banner_touch_side",
                    blockedZone
                )
            })

        first = FAdsPrecacheFirstBanner(
            activity,
            api,
            fAdsRevenueResolverUseCase,
            fAdsCustomAdImpressionUseCase,
            fAdsBackgroundTimeTrackingUseCase,
            fAdsBannerExpandedUseCase,
            fAdsPrepareParamsForEventUseCase,
            fAdsJaldaVikProtectionUseCase,
            this,
            fAdsParams,
            featureFlagProvider,
            fAdsMibeFenWrapper
        )
        second = FAdsPrecacheSecondBanner(
            activity,
            api,
            fAdsRevenueResolverUseCase,
            fAdsCustomAdImpressionUseCase,
            fAdsBackgroundTimeTrackingUseCase,
            fAdsBannerExpandedUseCase,
            fAdsPrepareParamsForEventUseCase,
            fAdsJaldaVikProtectionUseCase,
            this,
            fAdsParams,
            featureFlagProvider,
            fAdsMibeFenWrapper
        )
        // Both banners get the same configuration, with the waterfall state value "double_views".
        first?.apply {
            setSingleBannerView(false)
            setSequentialCachingDisabled()
            setWaterfallsStatesValue("double_views")
        }
        second?.apply {
            setSingleBannerView(false)
            setSequentialCachingDisabled()
            setWaterfallsStatesValue("double_views")
        }
        currentBanner = first!!
        // Only first's view is added here. second is attached later, when swapViews puts it in the
        // layout.
        placeBanner(layout)
        fAdsBannerManualDelaysModel = fAdsParams.fAdsBannerManualDelaysModel
        // Runs only when the IS_APP_HARBR_BANNER flag is on.
        setUpAppHarb()
    }

    /**
     * Adds only currentBanner's view. A null view is logged and nothing is added.
     */
    private fun addAllViews() {
        this.currentBanner.getView()?.let {
            layout.addView(it)
        } ?: LogManager.writeLogs("[Precache banner] error addAllView, reason: view null")
    }

    private fun addBannerForAppHabrMonitor(
        callBack: FAdsAppHabrOnAdBlockedCallback,
        banner: Banner,
    ) {
        // A banner with no view yet is not registered. The recreate hook in
        // setUpAppHabrCallbackBanner registers it again later.
        val bannerView = banner.getView() ?: return
        this.fAdsMibeFenWrapper.setUpMibeFenForBanner(callBack, banner, bannerView)
    }

    /**
     * Retries a failed banner after its own request delay. Nothing happens if loading is not
     * allowed right now or a retry is already pending, so at most one retry timer exists at a
     * time.
     */
    fun bannerLoadFailed(banner: Banner) {
        if (!isAllowLoadBanner(banner) ||
            isTimerRestartBannerStarted
        ) return
        val delay = banner.readRequestDelay()

        LogManager.writeLogs("[Precache banner] delay is: %s", delay)
        // The flag is raised before scheduling. This makes isAllowLoadBanner false for every
        // banner until the timer fires.
        isTimerRestartBannerStarted = true
        fadsTaskExecutor.runOnUiThreadBanner({
            // The flag is cleared before the check, because isAllowLoadBanner would otherwise
            // always return false here.
            isTimerRestartBannerStarted = false
            if (isAllowLoadBanner(banner)) {
                loadBannerWithAuction(banner)
            } else {
                LogManager.writeLogs(
                    "[Precache banner] error restart banner load isAllowLoadBanner: %s",
                    isAllowLoadBanner(banner)
                )
            }
        }, delay)

    }

    /**
     * Restarts a banner that may have stalled: one that is neither loading nor loaded, while the
     * app is in the foreground and no retry is pending. It returns early while currentBanner is
     * loading.
     */
    private fun checkIfWfBannerPotentialStopped(banner: Banner?) {
        if (currentBanner.getIsBannerLoading()) return
        if (banner != null &&
            !banner.isLoaded() &&
            SystemDeviceManager.isAppInForegroundMode() &&
            !isTimerRestartBannerStarted
        ) {
            banner.isActive = true
            loadCurrentBannerAfterPause(banner)
            // The number is used only for the log: 1 for first, 2 for second, 0 for any other
            // banner.
            val type = when (banner) {
                first -> 1
                second -> 2
                else -> 0
            }
            LogManager.writeLogs(
                "[Precache banner] special case when WF banner is potential stopped, banner is: %s ",
                type
            )
        }
    }

    /**
     * True once current has finished its show period (ready to swap) and is no longer showing, so
     * the next load can start without a delay.
     */
    private fun checkIsNeedRunColdLoadAfterShowing(): Boolean {
        return currentBanner.isReadyToSwap() && !currentBanner.getIsBannerShowing()
    }

    /**
     * True when loading is on and current is neither loading nor loaded, meaning the layout has
     * nothing to show.
     */
    private fun checkIsNeedRunColdLoadIfEmptyState(): Boolean {
        return isActiveLoad && !currentBanner.getIsBannerLoading() && !currentBanner.isLoaded()
    }

    /**
     * Auto-refresh counts as running only when all four hold: refresh is enabled, current is
     * VISIBLE, there is no pause, and loading is active.
     */
    fun checkIsRefresh(): Boolean {
        return isRefresh && currentBanner.visibility == View.VISIBLE && !pause && isActiveLoad
    }

    /**
     * Re-adds a banner whose view was detached, but keeps it GONE. The caller decides whether to
     * show it.
     */
    private fun checkNeedAddViewWhenResettingLayout(current: Banner?) {
        if (current != null && current.parent == null) {
            layout.addView(current.getView())
            current.visibility = View.GONE
        }
    }

    /**
     * The layout is expected to hold exactly one child. Any other count, including zero, clears
     * the layout and re-adds currentBanner.
     */
    private fun checkNeedResettingLayout() {
        if (layout.childCount != 1) {
            LogManager.writeLogs(
                "[Precache banner] banner layout's children count: Resetting layout...%s",
                layout.childCount
            )
            layout.removeAllViews()
            checkNeedAddViewWhenResettingLayout(currentBanner)
            if (fAdsMibeFenWrapper.isBannerBlocked(currentBanner.getUID())) {
                LogManager.writeLogs(
                    "[Precache banner] error in checkNeedResettingLayout, banner is blocked %s",
                    currentBanner.getUID()
                )
            } else {
                // currentBanner is made visible again only if the caller asked for it through
                // setVisibility, and only if its UID is not blocked.
                if (needOnScreen) currentBanner.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Starts the first show period of a banner that has loaded but has never been shown: it is not
     * ready to swap, not showing and not yet swamped.
     */
    private fun checkNeedShowingFirstBanner(current: Banner) {
        if (!current.isReadyToSwap() &&
            current.isLoaded() &&
            !current.getIsBannerShowing() &&
            !current.isBannerSwamped()
        ) {
            startShowingFirstBanner(current)
        }
    }

    /**
     * Handles a blocked ad in block-all mode. It records the event, and when shouldLoadNewAd is
     * true it hides the banner and resets its state so that it can load again.
     */
    private fun handleAppHabrBannerBlocked(banner: Banner, adHarbrData: FAdsMibeFenData) {
        this.fAdsMibeFenWrapper.trackBlockedBannerEvent(
            this.activity,
            banner,
            1,
            adHarbrData
        )
        LogManager.writeLogs(
            "[Precache banner] handleAppHabrBannerBlocked, try to load banner: %s",
            banner.getUID()
        )
        // A null shouldLoadNewAd counts as false. The banner then stays as it is, with its UID
        // still in the blocked list.
        if (adHarbrData.shouldLoadNewAd != true) return
        logBlockedDetails(adHarbrData, "WATERFALL_STATE_" + banner.getUID())
        // Not loaded, not showing and ready to swap: this combination lets isAllowLoadBanner pass
        // and lets swapBanners treat the banner as free to replace. Impressions are switched off
        // for the blocked creative.
        banner.visibility = View.GONE
        banner.setLoaded(false)
        banner.setReadyToSwap(true)
        banner.setNeedSendImpression(false)
        banner.startShowing(false)
        if (isActiveLoad && isAllowLoadBanner(banner)) loadBannerWithAuction(
            banner
        )
    }

    /**
     * Gate for every load. It requires a non-null banner, the app in the foreground, no pause, an
     * active banner, no load in progress, no pending retry, and a banner that is neither showing
     * nor already loaded. A banner that has loaded but is waiting to be shown is therefore never
     * reloaded over.
     */
    private fun isAllowLoadBanner(banner: Banner?): Boolean =
        (banner != null &&
                SystemDeviceManager.isAppInForegroundMode() &&
                !pause &&
                banner.isActive &&
                !banner.getIsBannerLoading() &&
                !isTimerRestartBannerStarted &&
                !banner.getIsBannerShowing() &&
                !banner.isLoaded())


    private fun isNotInPauseMode(): Boolean {
        return (checkIsRefresh() && SystemDeviceManager.isAppInForegroundMode())
    }

    /**
     * A null banner, or one whose params are null, is logged and skipped.
     */
    private fun loadBannerWithAuction(banner: Banner?) {
        if (banner == null) {
            LogManager.writeLogs("[Precache banner] error: banner is not exist")
            return
        }
        val params = banner.readFAdsParams() ?: run {
            LogManager.writeLogs("[Precache banner] error: banner is not exist")
            return
        }
        // The header-bidding auction runs only when the banner's bidders allow it; otherwise the
        // banner loads with null bid data.
        if (HeaderBiddingBanner.isAllowStartAuction(params.bannerBidders)) {
            // The auction completes later, so the gates are checked again before the bid result is
            // used. If they fail, the state is logged instead.
            HeaderBiddingBanner.startAuction(activity, params) { targetParams, adRevenueData ->
                if (isActiveLoad && isAllowLoadBanner(banner)) {
                    banner.load(targetParams, adRevenueData)
                } else printErrorState(banner)
            }
        } else {
            banner.load(null, null)
        }
    }

    /**
     * Loads the given banner right away if current has finished showing or the layout is empty.
     * Otherwise it waits getTimeForRequest for the current banner's cached network and then checks
     * the gates again. The delay always uses currentBanner's network, even when the banner passed
     * in is the other one.
     */
    private fun loadCurrentBannerAfterPause(banner: Banner?) {
        if (isActiveLoad && isAllowLoadBanner(banner)) {
            LogManager.writeLogs("[Precache banner] loadCurrentBannerAfterPause isAllowLoadBanner ok ")
            if (checkIsNeedRunColdLoadAfterShowing() || checkIsNeedRunColdLoadIfEmptyState()) {
                LogManager.writeLogs("[Precache banner] try to load banner with auction")
                loadBannerWithAuction(banner)
            } else {
                banner?.let {
                    LogManager.writeLogs("[Precache banner] try to load banner with auction with pause")
                    fadsTaskExecutor.runOnUiThreadBanner({
                        if (isActiveLoad && isAllowLoadBanner(banner)) {
                            loadBannerWithAuction(banner)
                        } else {
                            LogManager.writeLogs(
                                "[Precache banner] loadCurrentBannerAfterPause state error after timer: %s",
                                printErrorState(banner)
                            )
                        }
                    }, fAdsBannerPrecacheTimeUseCase.getTimeForRequest(currentBanner.getAdMaxNetworkInCachedCase()))
                }
            }
        } else {
            LogManager.writeLogs("[Precache banner] loadCurrentBannerAfterPause state error: ")
            banner?.apply(::printErrorState)
        }
    }

    /**
     * The wrapper's mode decides the handling. In block-all mode the UID is recorded as blocked
     * and the banner is handled; in observe mode the event is only tracked, and the banner keeps
     * showing.
     */
    fun onAppHarbAdBlockedCallbackInvoked(banner: Banner, adHarbrData: FAdsMibeFenData) {
        when {
            this.fAdsMibeFenWrapper.isBannerModeBlockAll() -> {
                this.fAdsMibeFenWrapper.addBlockedBannerId(banner.getUID())
                handleAppHabrBannerBlocked(banner, adHarbrData)
            }
            this.fAdsMibeFenWrapper.isBannerModeObserve() -> {
                this.fAdsMibeFenWrapper.trackBlockedBannerEvent(
                    this.activity,
                    banner,
                    2,
                    adHarbrData
                )
            }
            else -> {
                LogManager.writeLogs("[Precache banner] onAppHarbAdBlockedCallbackInvoked error, all BannerModes are empty.")
            }
        }
    }

    /**
     * Entry point after a banner loads. With the flag on, both banners' UIDs are first removed
     * from the blocked list, so a fresh load lifts the blocking. Layout repair and any swap happen
     * only while auto-refresh is running, so a load that arrives while hidden or paused just stays
     * cached.
     */
    fun onLoadBanner(banner: Banner) {
        if (featureFlagProvider.isFeatureEnabled(FeatureFlags.IS_APP_HARBR_BANNER)) {
            this.fAdsMibeFenWrapper.removeBlockedBannerIds(
                extendedCreativeId = this.first?.getUID(),
                creativeId = this.second?.getUID(),
            )
        }
        if (isNotInPauseMode()) {
            checkNeedResettingLayout()
            swamBannerIfBothBannersAreReady(banner)
        }
    }

    /**
     * Keeps the layout INVISIBLE until setVisibility is called. The view is added only when the
     * layout already has layout params, and any exception is logged instead of thrown.
     */
    private fun placeBanner(layout: FrameLayout) {
        layout.visibility = View.INVISIBLE
        try {
            if (layout.layoutParams != null) {
                addAllViews()
            } else {
                LogManager.writeLogs("[Precache banner] placeBanner error, getLayoutParams is empty")
            }
            LogManager.writeLogs(
                "placeBanner ok, first: %s %s ",
                first?.layoutParams?.height,
                first?.layoutParams?.width
            )
            LogManager.writeLogs(
                "placeBanner ok, first: %s %s ",
                second?.layoutParams?.height,
                second?.layoutParams?.width
            )
        } catch (e: Exception) {
            LogManager.writeLogs("[Precache banner] try to placeBanner error %s", e.localizedMessage)
        }
    }


    private fun printErrorState(banner: Banner) {
        LogManager.writeLogs("[Precache banner] loadCurrentBannerAfterPause isActiveLoad %s ", isActiveLoad)
        LogManager.writeLogs("[Precache banner] loadCurrentBannerAfterPause banner isActive %s ", banner.isActive)
        LogManager.writeLogs(
            "[Precache banner] loadCurrentBannerAfterPause getIsBannerLoading %s ",
            banner.getIsBannerLoading()
        )
        LogManager.writeLogs(
            "[Precache banner] loadCurrentBannerAfterPause isTimerRestartBannerStarted %s ",
            isTimerRestartBannerStarted
        )
        LogManager.writeLogs(
            "[Precache banner] loadCurrentBannerAfterPause getIsBannerShowing %s ",
            banner.getIsBannerShowing()
        )
        LogManager.writeLogs("[Precache banner] loadCurrentBannerAfterPause banner isLoaded %s ", banner.isLoaded())
    }

    /**
     * Stores the flag, then does nothing more unless loading is active and the class is not
     * paused. With refresh on, it marks the current banner active and then does one of three
     * things: swaps to the other banner if it has loaded, starts loading the other banner if only
     * the current one has loaded, or else restarts a stalled banner.
     */
    private fun setAutoRefreshEnabled(isRefresh: Boolean) {
        if (isRefresh != this.isRefresh) {
            LogManager.writeLogs("[Precache banner] auto refresh = %s", isRefresh)
            this.isRefresh = isRefresh
        }
        if (!isActiveLoad || pause) return
        if (this.isRefresh) {
            LogManager.writeLogs("[Precache banner] set auto refresh enabled. isRefresh = %s", isRefresh)
            // The two branches mirror each other. If the other banner has loaded, swap to it; if
            // only current has loaded, start loading the other; otherwise restart whichever banner
            // looks stalled.
            if (currentBanner == second) {
                second?.isActive = true
                if (first?.isLoaded() == true) {
                    swapBanners()
                } else {
                    checkNeedShowingFirstBanner(currentBanner)
                    // The return after scheduling the other banner's load keeps the stall check
                    // below from starting a second load.
                    if (!currentBanner.getIsBannerLoading()) {
                        if (second?.isLoaded() == true) {
                            first?.isActive = true
                            loadCurrentBannerAfterPause(first)
                            return
                        }
                    }
                    // The banner with no children is the one to restart; if second has children,
                    // first is checked instead.
                    checkIfWfBannerPotentialStopped(if (second?.getChildCount() == 0) second else first)
                }
            } else if (currentBanner == first) {
                first?.isActive = true
                if (second?.isLoaded() == true) {
                    swapBanners()
                } else {
                    checkNeedShowingFirstBanner(currentBanner)
                    if (!currentBanner.getIsBannerLoading()) {
                        if (first?.isLoaded() == true) {
                            second?.isActive = true
                            loadCurrentBannerAfterPause(second)
                            return
                        }
                    }
                    checkIfWfBannerPotentialStopped(if (first?.getChildCount() == 0) first else second)
                }
            }
        }
    }

    /**
     * The banner is registered now and again each time it recreates its view, so the monitor
     * always watches the view that is live.
     */
    private fun setUpAppHabrCallbackBanner(
        callBack: FAdsAppHabrOnAdBlockedCallback,
        banner: Banner,
    ) {
        addBannerForAppHabrMonitor(callBack, banner)
        banner.setFunctionTriggerBannerRecreated {
            addBannerForAppHabrMonitor(callBack, banner)
        }
    }

    private fun setUpAppHarb() {
        if (featureFlagProvider.isFeatureEnabled(FeatureFlags.IS_APP_HARBR_BANNER)) {
            // Each banner gets its own callback object, so a blocked event always reaches the
            // handler with the banner that raised it.
            safeLet(this.first, this.second) { firstBanner, secondBanner ->
                val firstBannerCallback = object : FAdsAppHabrOnAdBlockedCallback {
                    override fun onAdBlocked(fAdsMibeFenData: FAdsMibeFenData) {
                        onAppHarbAdBlockedCallbackInvoked(firstBanner, fAdsMibeFenData)
                    }
                }
                val secondBannerCallBack = object : FAdsAppHabrOnAdBlockedCallback {
                    override fun onAdBlocked(fAdsMibeFenData: FAdsMibeFenData) {
                        onAppHarbAdBlockedCallbackInvoked(secondBanner, fAdsMibeFenData)
                    }
                }

                setUpAppHabrCallbackBanner(firstBannerCallback, firstBanner)
                setUpAppHabrCallbackBanner(secondBannerCallBack, secondBanner)
            }
        }
    }

    /**
     * Marks the banner as swamped and showing for getTimeToShow ms; the delay is computed when the
     * timer is scheduled. When the timer ends, the banner becomes ready to swap and a swap is
     * attempted if auto-refresh is still running.
     */
    private fun startShowingFirstBanner(current: Banner) {
        current.onBannerSwamped()
        current.setReadyToSwap(false)
        current.startShowing(true)
        fadsTaskExecutor.runOnUiThreadBanner({
            current.setReadyToSwap(true)
            current.startShowing(false)
            if (checkIsRefresh()) swapBanners()
        }, fAdsBannerPrecacheTimeUseCase.getTimeToShow(
            currentBanner.getAdMaxNetworkInCachedCase()
        )
        )
    }

    /**
     * First case: another banner has loaded while current is ready to swap, or before any swap has
     * happened, so swap to it. Second case: current itself loaded during the first-swap phase, so
     * swapBanners falls through to start showing current and loading the other.
     */
    private fun swamBannerIfBothBannersAreReady(banner: Banner) {
        if (isNotInPauseMode()) {
            if ((currentBanner.isReadyToSwap() || firstSwap) && banner != currentBanner) {
                firstSwap = false
                swapBanners()
            } else if (!currentBanner.isReadyToSwap() && firstSwap && currentBanner.isActive) {
                swapBanners()
            }
        }
    }

    /**
     * Must be called after currentBanner has been reassigned, because forceCheckParams runs on the
     * new current. The layout is rebuilt only when the new banner's view has no parent. Clearing
     * the layout detaches the old banner's view.
     */
    private fun swapViews(newView: Banner?) {
        currentBanner.forceCheckParams()
        if (newView?.parent == null) {
            layout.removeAllViews()
            newView?.let { layout.addView(it.getView()) }
        }
    }
    //endregion

    //region API
    override fun destroy() {
        // Pending timers are cancelled first, so no scheduled load or swap runs against destroyed
        // banners.
        fadsTaskExecutor.removeMainThreadBanner()
        setActive(false)
        first?.apply {
            isActive = false
            destroy()
        }
        second?.apply {
            isActive = false
            destroy()
        }
        fAdsBannerClickZoneBlocker?.onDestroy()
        fAdsBannerClickZoneBlocker = null
        layout.removeAllViews()
        first = null
        second = null
        activity = null
    }

    override fun disableBannerProtectionToAvoidMisClicks() {
        fAdsBannerClickZoneBlocker?.disableBannerProtectionToAvoidMisClicks(layout)
    }

    override fun enableBannerProtectionToAvoidMisClicks() {
        fAdsBannerClickZoneBlocker?.enableBannerProtectionToAvoidMisClicks(layout)
    }

    override fun isBannerAdaptive(): Boolean = currentBanner.isEnabledAdaptiveBanner()

    override fun isBannerAdUnitChanged(adUnitId: String?): Boolean {
        return currentBanner.isBannerAdUnitChanged(adUnitId)
    }

    override fun isBannerShowing(): Boolean = currentBanner.getIsBannerShowing()

    override fun invokedBlockedZoneClickedEvent(
        adValueEvent: String,
        keyOfBlockedZone: String,
        blockedZone: String,
    ) {
        currentBanner.invokedBlockedZoneClickedEvent(adValueEvent, keyOfBlockedZone, blockedZone)
    }

    override fun isLoaded(): Boolean {
        return currentBanner.isLoaded()
    }

    override fun isNeedOnScreen(): Boolean = needOnScreen

    override fun isReadyToSwap(): Boolean {
        return currentBanner.isReadyToSwap()
    }

    /**
     * The callback is set on both banners, but the value returned is current's.
     */
    override fun listenerNeedChangeStateProtection(callback: GenericCallback<Boolean>?): Boolean {
        if (currentBanner == first) {
            second?.setListenerNeedChangeStateProtection(callback)
        } else {
            first?.setListenerNeedChangeStateProtection(callback)
        }
        return currentBanner.setListenerNeedChangeStateProtection(callback)
    }

    override fun listenerOnAdDisplayNetwork(callback: GenericCallback<String>?): String {
        if (currentBanner == first) {
            second?.setListenerOnAdDisplayNetwork(callback)
        } else {
            first?.setListenerOnAdDisplayNetwork(callback)
        }
        return currentBanner.setListenerOnAdDisplayNetwork(callback)
    }

    override fun load() {
        loadCurrentBannerAfterPause(currentBanner)
    }

    /**
     * Deactivates both banners so that no load passes isAllowLoadBanner. needOnScreen is kept,
     * which lets onResume show the banner again.
     */
    override fun onPause() {
        pause = true
        first?.isActive = false
        second?.isActive = false
        if (needOnScreen) setVisibilityInternal(View.GONE)
    }

    /**
     * Banners are not reactivated here. When the banner is shown again, setVisibilityInternal
     * re-enables refresh, and that marks current as active.
     */
    override fun onResume(isRunCallPausedFromActivity: Boolean) {
        pause = false
        if (needOnScreen) setVisibilityInternal(View.VISIBLE)
    }

    override fun setActive(isActiveLoad: Boolean) {
        this.isActiveLoad = isActiveLoad
    }

    override fun setAnalyticsTag(tag: String?) {
        first?.setAnalyticsTag(tag)
        second?.setAnalyticsTag(tag)
    }

    override fun setCurrentActivity(activity: Activity) {
        this.activity = activity
    }

    /**
     * Sets only the pause flag. Unlike onPause, it neither deactivates the banners nor hides them.
     */
    override fun setCustomPause(isCustomPause: Boolean) {
        this.pause = isCustomPause
        LogManager.writeLogs("[Precache banner] setCustomPause: %s", isCustomPause)
    }

    /**
     * Both banners get the new params. Only the current one also gets the active-banner update.
     */
    override fun setFadsParamsUpdated(newFAdsParams: FAdsParams) {
        (first)?.let {
            it.setFadsParamsUpdated(newFAdsParams)
            if (currentBanner == it) currentBanner.setFadsParamsUpdatedActiveBanner(newFAdsParams)
            LogManager.writeLogs("[Precache banner] first setFadsParamsUpdated ok")
        }
        (second)?.let {
            it.setFadsParamsUpdated(newFAdsParams)
            if (currentBanner == it) currentBanner.setFadsParamsUpdatedActiveBanner(newFAdsParams)
            LogManager.writeLogs("[Precache banner] second setFadsParamsUpdated ok")
        }
    }

    override fun setListener(listener: FAdsApplovinMaxListener?) {
        first?.setListener(listener)
        second?.setListener(listener)
    }


    override fun setPlacement(placement: String?) {
        first?.setPlacement(placement)
        second?.setPlacement(placement)
    }

    /**
     * Records whether the caller wants the banner on screen. setVisibilityInternal alone leaves
     * this intent unchanged, so pause and resume can hide it for a while.
     */
    override fun setVisibility(visibility: Int) {
        needOnScreen = (visibility == View.VISIBLE)
        setVisibilityInternal(visibility)
    }

    override fun setVisibilityInternal(visibility: Int) {
        // Taken before any change, so it reflects the old visibility. It only decides whether the
        // change is logged.
        val isVisibilityChanged = visibility != currentBanner.visibility
        // A blocked UID keeps its old visibility, and the layout's visibility is left alone too.
        // The refresh state below is still updated.
        if (fAdsMibeFenWrapper.isBannerBlocked(currentBanner.getUID())) {
            LogManager.writeLogs(
                "[Precache banner] error in setVisibilityInternal, banner is blocked = %s ",
                currentBanner.getUID()
            )
        } else {
            layout.visibility = visibility
            currentBanner.visibility = visibility
        }
        currentBanner.checkAndSetAutoRefresh()
        if (visibility != View.VISIBLE) {
            setAutoRefreshEnabled(false)
            if (isVisibilityChanged) LogManager.writeLogs(
                "[Precache banner] banner hide with uuid = %s ",
                currentBanner.getUID()
            )
        } else {
            setAutoRefreshEnabled(true)
            if (isVisibilityChanged) LogManager.writeLogs(
                "[Precache banner] banner hide with uuid = %s ",
                currentBanner.getUID()
            )
        }
    }

    /**
     * Swaps only when current is not in a show period and the other banner has loaded. Current is
     * then marked not loaded, so it can load again after getTimeForRequest. The newcomer is shown
     * for getTimeToShow ms, then marked ready, and another swap is tried if auto-refresh is
     * running.
     */
    override fun swapBanners() {
        LogManager.writeLogs("[Precache banner] swapBanners")
        if (!currentBanner.getIsBannerShowing() && currentBanner == first) {
            if (second?.isLoaded() == true) {
                // Both banners lose readiness: first so that it counts as empty and can reload,
                // and second until its own show period ends.
                first?.setLoaded(false)
                first?.setReadyToSwap(false)
                second?.setReadyToSwap(false)
                LogManager.writeLogs(
                    "[Precache banner] banner swap first uuid = %s to banner second uuid = %s ",
                    first?.getUID(),
                    second?.getUID(),
                )
                // Reassigned before swapViews, which reads currentBanner.
                currentBanner = second!!
                swapViews(second)
                fadsTaskExecutor.runOnUiThreadBanner({
                    if (isActiveLoad) if (isAllowLoadBanner(first)) loadBannerWithAuction(first)
                }, fAdsBannerPrecacheTimeUseCase.getTimeForRequest(currentBanner.getAdMaxNetworkInCachedCase()))

                // A blocked second becomes current but stays hidden.
                if (fAdsMibeFenWrapper.isBannerBlocked(second?.getUID())) {
                    LogManager.writeLogs(
                        "[Precache banner] error in swapBanners, banner is blocked, second uuid = %s ",
                        second?.getUID()
                    )
                } else {
                    second?.visibility = View.VISIBLE
                }
                currentBanner.startShowing(true)
                fadsTaskExecutor.runOnUiThreadBanner({
                    currentBanner.startShowing(false)
                    currentBanner.setReadyToSwap(true)
                    if (checkIsRefresh()) swapBanners()
                }, fAdsBannerPrecacheTimeUseCase.getTimeToShow(currentBanner.getAdMaxNetworkInCachedCase()))
                // Called after the timers are scheduled, so the shown banner is marked as swamped
                // and checkNeedShowingFirstBanner ignores it.
                currentBanner.onBannerSwamped()
                return
            }
        }
        // Mirror of the first branch for second to first. Here visibility is set before the reload
        // of second is scheduled.
        if (!currentBanner.getIsBannerShowing() && currentBanner == second) {
            if (first?.isLoaded() == true) {
                second?.setLoaded(false)
                second?.setReadyToSwap(false)
                first?.setReadyToSwap(false)
                LogManager.writeLogs(
                    "[Precache banner] banner swap first uuid = %s to banner second uuid = %s ",
                    first?.getUID(),
                    second?.getUID(),
                )
                currentBanner = first!!
                swapViews(first)
                if (fAdsMibeFenWrapper.isBannerBlocked(first?.getUID())) {
                    LogManager.writeLogs(
                        "[Precache banner] error in swapBanners, banner is blocked, first uuid = %s ",
                        first?.getUID()
                    )
                } else {
                    first?.visibility = View.VISIBLE
                }
                fadsTaskExecutor.runOnUiThreadBanner({
                    if (isActiveLoad) if (isAllowLoadBanner(second)) loadBannerWithAuction(
                        second
                    )
                }, fAdsBannerPrecacheTimeUseCase.getTimeForRequest(currentBanner.getAdMaxNetworkInCachedCase()))
                currentBanner.startShowing(true)
                fadsTaskExecutor.runOnUiThreadBanner({
                    currentBanner.startShowing(false)
                    currentBanner.setReadyToSwap(true)
                    if (checkIsRefresh()) swapBanners()
                }, fAdsBannerPrecacheTimeUseCase.getTimeToShow(currentBanner.getAdMaxNetworkInCachedCase()))

                currentBanner.onBannerSwamped()
                return
            }
        }
        // Neither banner could be swapped in: start showing the current one and load the other
        if (!currentBanner.getIsBannerShowing() &&
            !currentBanner.isBannerSwamped() &&
            currentBanner.isLoaded()
        ) {
            startShowingFirstBanner(currentBanner)
            loadCurrentBannerAfterPause(if (currentBanner == first) second else first)
        }
    }
    //endregion

}


/**
 * Holds the same waterfall state text that init passes to both banners.
 */
private const val WATERFALL_STATE = "double_views"
