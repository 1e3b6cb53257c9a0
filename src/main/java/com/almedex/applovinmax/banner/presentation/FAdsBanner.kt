/*
 * Rotates two Banner views inside one layout. One banner is on screen as currentBanner while the
 * other loads, and once the hidden one has loaded the two are swapped after a timed show period.
 * Each Banner's onLoad and onFailed callbacks lead into onLoadBanner and bannerLoadFailed. Those
 * check the shared flags isActiveLoad, pause, isRefresh and isTimerRestartBannerStarted before
 * they swap or schedule a retry. Delayed steps go through the executor's runOnUiThreadBanner, and
 * a cycle starts once setActive(true) and setVisibility(View.VISIBLE) have both been called; in
 * single-view mode swapBanners only resets the current banner's flags.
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
 * Apart from the properties, the constructor parameters are only passed on to the two Banner
 * objects and the click-zone blocker; activity is copied into a nullable field so that destroy can
 * release it.
 */
internal class FAdsBanner(
    activity: Activity,
    private val layout: FAdsCustomBannerViewGroup,
    private val fAdsParams: FAdsParams,
    userReportingApi: FadsUserReportingCommonAPI?,
    taskExecutor: FadsTaskExecutor,
    fAdsRevenueResolverUseCase: FAdsRevenueResolverUseCase,
    fAdsCustomAdImpressionUseCase: FAdsCustomAdImpressionUseCase,
    featureFlagProvider: FeatureFlagProvider,
    private val fAdsBannerPrecacheTimeUseCase: FAdsBannerPrecacheTimeUseCase,
    fAdsBackgroundTimeTrackingUseCase: FAdsBackgroundTimeTrackingUseCase,
    fAdsBannerExpandedUseCase: FAdsBannerExpandedUseCase,
    fAdsPrepareParamsForEventUseCase: FAdsPrepareParamsForEventUseCase,
    fAdsJaldaVikProtectionUseCase: FAdsJaldaVikProtectionUseCase,
    fAdsMibeFenWrapper: FAdsMibeFenWrapper,
) : BannerAPI {

    private val fadsTaskExecutor: FadsTaskExecutor = taskExecutor
    private var activity: Activity? = activity
    /**
     * Changed only through setActive. Every load path checks it, and destroy sets it to false.
     */
    private var isActiveLoad: Boolean = false
    /**
     * Records whether the caller last asked for VISIBLE, so onPause, onResume and layout resets
     * change visibility only when the banner is meant to be on screen.
     */
    private var needOnScreen = false
    /**
     * Set only in setAutoRefreshEnabled; checkIsRefresh needs it to be true before any timed swap
     * can chain into the next one.
     */
    private var isRefresh = false
    /**
     * Set by onPause and setCustomPause and cleared by onResume or setCustomPause(false); while it
     * is true, isAllowLoadBanner and checkIsRefresh both return false.
     */
    private var pause = false
    /**
     * Stays true until swamBannerIfBothBannersAreReady takes its swapping else-branch, and is set
     * back to true when the params switch from single-view to two-view.
     */
    private var firstSwap = true
    /**
     * When true there is no rotation: failed loads are not retried here, visibility changes do not
     * toggle auto refresh, and swapBanners only clears the current banner's flags.
     */
    private var isSingleBannerView = true
    /**
     * Allows only one delayed retry at a time. While it is set, isAllowLoadBanner returns false
     * for both banners, so every other load path waits as well.
     */
    private var isTimerRestartBannerStarted = false

    private var fAdsBannerClickZoneBlocker: FAdsBannerClickZoneBlocker? = null
    private var first: Banner? = null
    private var second: Banner? = null
    /**
     * Points at first or second and is reassigned only in swapBanners; it stays non-null after
     * destroy clears first and second.
     */
    private var currentBanner: Banner
    private var fAdsBannerManualDelaysModel: FAdsBannerManualDelaysModel? = null

    init {
        // The callback routes each blocked touch to whichever banner is current when the touch
        // happens.
        fAdsBannerClickZoneBlocker = FAdsBannerClickZoneBlocker(
            fAdsParams,
            featureFlagProvider
        ) {
            invokedBlockedZoneClickedEvent(
                "block_banner_touch",
                "block_banner_touch_side",
                it
            )
        }

        // Both anonymous banners override onLoad and onFailed the same way. Clearing ready-to-swap
        // on the newly loaded banner means it has to run a full show period before it can be
        // swapped out again.
        first = object : Banner(
            activity,
            fAdsParams,
            userReportingApi,
            fAdsRevenueResolverUseCase,
            fAdsCustomAdImpressionUseCase,
            featureFlagProvider,
            fAdsBackgroundTimeTrackingUseCase,
            fAdsBannerExpandedUseCase,
            fAdsPrepareParamsForEventUseCase,
            fAdsJaldaVikProtectionUseCase,
            fAdsMibeFenWrapper
        ) {
            override fun onLoad() {
                setReadyToSwap(false)
                onLoadBanner(this)
            }

            override fun onFailed() {
                bannerLoadFailed(this)
            }
        }

        second = object : Banner(
            activity,
            fAdsParams,
            userReportingApi,
            fAdsRevenueResolverUseCase,
            fAdsCustomAdImpressionUseCase,
            featureFlagProvider,
            fAdsBackgroundTimeTrackingUseCase,
            fAdsBannerExpandedUseCase,
            fAdsPrepareParamsForEventUseCase,
            fAdsJaldaVikProtectionUseCase,
            fAdsMibeFenWrapper
        ) {
            override fun onLoad() {
                setReadyToSwap(false)
                onLoadBanner(this)
            }

            override fun onFailed() {
                bannerLoadFailed(this)
            }
        }

        // The same value goes to both banners so each one knows whether it is shown alone.
        isSingleBannerView = fAdsParams.isSingleViewBanner()

        first?.setSingleBannerView(isSingleBannerView)
        first?.setWaterfallsStatesValue("autorefresh")
        second?.setSingleBannerView(isSingleBannerView)
        second?.setWaterfallsStatesValue("autorefresh")

        currentBanner = first!!
        // placeBanner adds only the current banner's view, so the second banner has no parent
        // until swapViews or a layout reset adds it.
        placeBanner(layout)

        fAdsBannerManualDelaysModel = fAdsParams.fAdsBannerManualDelaysModel
    }

    /**
     * Works only in two-view mode. It schedules one reload of the failed banner after that
     * banner's own request delay, then checks isAllowLoadBanner again when the timer fires,
     * because pause, activity or loading state may have changed in the meantime.
     */
    private fun bannerLoadFailed(banner: Banner) {
        if (!isSingleBannerView) {
            val allowLoadBanner = isAllowLoadBanner(banner)
            if (allowLoadBanner && !isTimerRestartBannerStarted) {
                val delayMillis: Long = banner.readRequestDelay()
                LogManager.writeLogs("banner delay is: %s ", delayMillis)
                isTimerRestartBannerStarted = true
                fadsTaskExecutor.runOnUiThreadBanner({
                    // This is cleared before the re-check; otherwise isAllowLoadBanner would see
                    // the flag and return false.
                    isTimerRestartBannerStarted = false
                    val allowLoadBannerAfterTime = isAllowLoadBanner(banner)
                    if (allowLoadBannerAfterTime) {
                        loadBannerWithAuction(banner)
                    } else {
                        LogManager.writeLogs(
                            "banner error restart banner load isAllowLoadBanner: %s",
                            allowLoadBannerAfterTime
                        )
                    }
                }, delayMillis)
            }
        }
    }

    // Restarts loading of a banner whose waterfall may have stopped without a result
    private fun checkIfWfBannerPotentialStopped(waterfallsPotentialStucked: Banner?) {
        // A loading current banner counts as progress, so nothing is restarted then.
        if (currentBanner.isBannerLoading) return
        if (waterfallsPotentialStucked != null
            && !waterfallsPotentialStucked.isLoaded
            && SystemDeviceManager.isAppInForegroundMode()
            && !isTimerRestartBannerStarted) {
            waterfallsPotentialStucked.setActive(true)
            loadCurrentBannerAfterPause(waterfallsPotentialStucked)
            LogManager.writeLogs(
                "special case when WF banner is potential stopped, banner is: %s ",
                if (waterfallsPotentialStucked == first
                ) 1 else if (waterfallsPotentialStucked == second
                ) 2 else 0
            )
        }
    }

    /**
     * True when the current banner has finished its show period but is no longer marked as
     * showing; the other banner can then be loaded at once instead of after the request delay.
     */
    private fun checkIsNeedRunColdLoadAfterShowing(): Boolean =
        currentBanner.isReadyToSwap && !currentBanner.isBannerShowing

    private fun checkIsNeedRunColdLoadIfEmptyState(): Boolean =
        isActiveLoad && !currentBanner.isBannerLoading

    /**
     * Every chained swap depends on this. For example, if onPause runs while a show timer is
     * pending, pause is true when the timer fires, this returns false and the chain stops.
     */
    internal fun checkIsRefresh(): Boolean =
        isRefresh && currentBanner.visibility == View.VISIBLE && !pause && isActiveLoad

    /**
     * Re-attaches a detached banner as GONE; the caller makes it VISIBLE again only when
     * needOnScreen is set.
     */
    private fun checkNeedAddViewWhenResettingLayout(banner: Banner?) {
        if (banner != null && banner.parent == null) {
            layout.addView(banner.view)
            banner.visibility = View.GONE
        }
    }

    /**
     * The layout is expected to hold exactly one child. With 0 or 2 children it is cleared and
     * rebuilt with the current banner's view alone.
     */
    private fun checkNeedResettingLayout() {
        if (layout.childCount != 1) {
            LogManager.writeLogs("banner layout's children count: Resetting layout...%s",
                layout.childCount)
            layout.removeAllViews()
            checkNeedAddViewWhenResettingLayout(currentBanner)
            if (needOnScreen) {
                currentBanner.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Starts the first show of a banner that has an ad but has never been shown or swapped in, for
     * example when auto refresh is turned on while the current banner already holds a loaded ad.
     */
    private fun checkNeedShowingFirstBanner(banner: Banner) {
        val condition1 = !banner.isReadyToSwap
        val condition2 = banner.isLoaded
        val condition3 = !banner.isBannerShowing
        val condition4 = !banner.isBannerSwamped
        if (condition1 && condition2 && condition3 && condition4) {
            startShowingFirstBanner(banner)
        }
    }

    /**
     * All seven conditions must hold, and a null banner is never allowed. For example, a banner
     * that is loaded but not showing fails condition7, so it is not reloaded until swapBanners
     * clears its loaded flag.
     */
    private fun isAllowLoadBanner(banner: Banner?): Boolean {
        if (banner == null) {
            return false
        }
        val condition1 = SystemDeviceManager.isAppInForegroundMode()
        val condition2 = !pause
        val condition3 = banner.isActive()
        val condition4 = !banner.isBannerLoading
        val condition5 = !isTimerRestartBannerStarted
        val condition6 = !banner.isBannerShowing
        val condition7 = !banner.isLoaded
        return condition1
                && condition2
                && condition3
                && condition4
                && condition5
                && condition6
                && condition7
    }

    /**
     * True only when checkIsRefresh holds and the app is in the foreground.
     */
    private fun isNotInPauseMode(): Boolean =
        checkIsRefresh() && SystemDeviceManager.isAppInForegroundMode()

    /**
     * When header bidding is allowed for the configured bidders, the auction result arrives in a
     * callback. The load conditions are checked again there, since the auction takes time.
     * Otherwise the banner loads with null bidding data. A null banner or null params only produce
     * a log line.
     */
    private fun loadBannerWithAuction(banner: Banner?) {
        banner?.readFAdsParams()?.let {
            if (HeaderBiddingBanner.isAllowStartAuction(it.bannerBidders)) {
                HeaderBiddingBanner.startAuction(activity, it) { adAuctionBuyerBanner, biddingConfig ->
                    val allowLoadBanner = isAllowLoadBanner(banner)
                    if (isActiveLoad && allowLoadBanner) {
                        banner.load(adAuctionBuyerBanner, biddingConfig)
                    } else {
                        printErrorState(banner)
                    }
                }
            } else {
                banner.load(null, null)
            }
        } ?: LogManager.writeLogs("banner error, banner is not exist")
    }

    /**
     * This is the shared loading entry for load and auto refresh. It loads at once when the
     * current banner has finished its show or is not loading; otherwise it waits getTimeForRequest
     * and checks again. Example: load() on an idle current banner passes isAllowLoadBanner, which
     * already requires that it is not loading, so checkIsNeedRunColdLoadIfEmptyState is true and
     * the load starts immediately.
     */
    private fun loadCurrentBannerAfterPause(banner: Banner?) {
        val allowLoadBanner = isAllowLoadBanner(banner)
        if (isActiveLoad && allowLoadBanner) {
            LogManager.writeLogs("loadCurrentBannerAfterPause isAllowLoadBanner ok ")
            if (checkIsNeedRunColdLoadAfterShowing()
                || checkIsNeedRunColdLoadIfEmptyState()) {
                LogManager.writeLogs("try to load banner with auction")
                loadBannerWithAuction(banner)
            } else {
                if (banner != null) {
                    LogManager.writeLogs("try to load banner with auction with pause")
                    fadsTaskExecutor.runOnUiThreadBanner({
                        val canReloadBanner = isAllowLoadBanner(banner)
                        if (!isActiveLoad || !canReloadBanner) {
                            printErrorState(banner)
                            LogManager.writeLogs(" loadCurrentBannerAfterPause state error after timer")
                        } else {
                            loadBannerWithAuction(banner)
                        }
                    }, fAdsBannerPrecacheTimeUseCase.getTimeForRequest(currentBanner.adMaxNetworkInCachedCase))
                }
            }
        } else {
            LogManager.writeLogs("loadCurrentBannerAfterPause state error: ")
            if (banner != null) {
                printErrorState(banner)
            }
        }
    }

    /**
     * A load that finishes while hidden, paused, inactive or in the background is dropped here.
     * The banner stays loaded so that setAutoRefreshEnabled can use it later.
     */
    internal fun onLoadBanner(banner: Banner) {
        if (isNotInPauseMode()) {
            checkNeedResettingLayout()
            swamBannerIfBothBannersAreReady(banner)
        } else {
            LogManager.writeLogs("banner error in onLoadBanner, reason: isNotInPauseMode false")
        }
    }

    /**
     * Leaves the layout INVISIBLE and adds the current banner's view only when the layout already
     * has layout params. Exceptions are logged rather than thrown, so construction finishes either
     * way.
     */
    private fun placeBanner(layout: FrameLayout) {
        layout.visibility = View.INVISIBLE
        try {
            layout.layoutParams?.let {
                addAllViews()
            } ?: LogManager.writeLogs("placeBanner error, getLayoutParams is empty")
            LogManager.writeLogs(
                "placeBanner ok, first: %s %s ",
                first?.layoutParams?.height,
                first?.layoutParams?.width
            )
            LogManager.writeLogs(
                "placeBanner ok, second: %s %s ",
                second?.layoutParams?.height,
                second?.layoutParams?.width
            )
        } catch (e: Exception) {
            LogManager.writeLogs("try to placeBanner error %s ", e.localizedMessage)
        }
    }

    private fun printErrorState(banner: Banner) {
        LogManager.writeLogs("loadCurrentBannerAfterPause isActiveLoad %s ", isActiveLoad)
        LogManager.writeLogs("loadCurrentBannerAfterPause banner isActive %s ", banner.isActive())
        LogManager.writeLogs(
            "loadCurrentBannerAfterPause getIsBannerLoading %s ",
            banner.isBannerLoading
        )
        LogManager.writeLogs(
            "loadCurrentBannerAfterPause isTimerRestartBannerStarted %s ",
            isTimerRestartBannerStarted
        )
        LogManager.writeLogs(
            "loadCurrentBannerAfterPause getIsBannerShowing %s ",
            banner.isBannerShowing
        )
        LogManager.writeLogs("loadCurrentBannerAfterPause banner isLoaded %s ", banner.isLoaded)
    }

    /**
     * When refresh is on, this moves the rotation forward from whichever banner is current.
     * Example: current is first and second is not loaded. If first is loaded and not loading,
     * checkNeedShowingFirstBanner starts its show and second is activated and loaded; otherwise
     * the stalled-waterfall check runs.
     */
    private fun setAutoRefreshEnabled(refresh: Boolean) {
        if (refresh != this.isRefresh) {
            LogManager.writeLogs("auto refresh = %s ", refresh)
            isRefresh = refresh
        }
        // Continues only while loading is active and the banner is not paused; otherwise just the
        // flag is recorded.
        if (!isActiveLoad || pause) return

        if (isRefresh) {
            LogManager.writeLogs("set auto refresh enabled. isRefresh %s ", isRefresh)
            if (currentBanner == second) {
                second?.setActive(true)
                if (first?.isLoaded == true) {
                    swapBanners()
                } else {
                    checkNeedShowingFirstBanner(currentBanner)
                    if (!currentBanner.isBannerLoading && second?.isLoaded == true) {
                        first?.setActive(true)
                        loadCurrentBannerAfterPause(first)
                    } else {
                        // Passes second when it has no child views, otherwise first.
                        checkIfWfBannerPotentialStopped(if (second?.childCount == 0) second else first)
                    }
                }
            } else if (currentBanner == first) {
                first?.setActive(true)
                if (second?.isLoaded == true) {
                    swapBanners()
                } else {
                    checkNeedShowingFirstBanner(currentBanner)
                    if (!currentBanner.isBannerLoading && first?.isLoaded == true) {
                        second?.setActive(true)
                        loadCurrentBannerAfterPause(second)
                    } else {
                        checkIfWfBannerPotentialStopped(if (first?.childCount == 0) first else second)
                    }
                }
            }
        }
    }

    /**
     * The banner is marked as swapped and showing. After getTimeToShow it stops showing, becomes
     * ready to swap and triggers a swap if refresh still holds; while it is showing, swapBanners
     * skips its rotation branches.
     */
    private fun startShowingFirstBanner(banner: Banner) {
        banner.onBannerSwamped()
        banner.setReadyToSwap(false)
        banner.startShowing(true)
        fadsTaskExecutor.runOnUiThreadBanner({
            banner.setReadyToSwap(true)
            banner.startShowing(false)
            val isRefresh = checkIsRefresh()
            if (isRefresh) {
                swapBanners()
            }
        }, fAdsBannerPrecacheTimeUseCase.getTimeToShow(currentBanner.adMaxNetworkInCachedCase))
    }

    /**
     * Example trace: at start firstSwap is true and current is first. When first loads, it is the
     * current banner and not ready, so swapBanners shows first and loads second. When second
     * loads, firstSwap is still true, so the else-branch clears firstSwap and swaps to second.
     * Later loads swap only once the current banner is ready.
     */
    private fun swamBannerIfBothBannersAreReady(banner: Banner) {
        if (isNotInPauseMode()) {
            if ((!currentBanner.isReadyToSwap && !firstSwap) || banner == currentBanner) {
                if (!currentBanner.isReadyToSwap && firstSwap && currentBanner.isActive()) {
                    swapBanners()
                }
            } else {
                firstSwap = false
                swapBanners()
            }
        }
    }

    /**
     * The layout contents are replaced only when the incoming view has no parent; an already
     * attached view stays where it is.
     */
    private fun swapViews(banner: Banner?) {
        currentBanner.forceCheckParams()
        if (banner?.parent == null) {
            layout.removeAllViews()
            banner?.let { layout.addView(it.view) }
        }
    }

    private fun addAllViews() {
        currentBanner.view
            ?.let { layout.addView(it) }
            ?: LogManager.writeLogs("banner error addAllView, reason: view null")
    }

    // ------------------------------------- PUBLIC -------------------------------------

    override fun getCurrentActivity(): Activity? = activity

    override fun getCurrentFAdsBannerManualDelaysModel() = fAdsBannerManualDelaysModel

    /**
     * Pending banner tasks are removed before the banners are destroyed. setActive(false) makes
     * any load path that still runs stop at its isActiveLoad check.
     */
    override fun destroy() {
        fadsTaskExecutor.removeMainThreadBanner()
        setActive(false)
        first?.setActive(false)
        first?.destroy()

        second?.setActive(false)
        second?.destroy()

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

    override fun invokedBlockedZoneClickedEvent(adValueEvent: String, keyOfBlockedZone: String, blockedZone: String) {
        currentBanner.invokedBlockedZoneClickedEvent(adValueEvent, keyOfBlockedZone, blockedZone)
    }

    override fun isBannerAdUnitChanged(adUnit: String?): Boolean =
        currentBanner.isBannerAdUnitChanged(adUnit)

    override fun isBannerAdaptive(): Boolean =
        currentBanner.isEnabledAdaptiveBanner()

    override fun isBannerInPause(): Boolean = pause

    override fun isBannerShowing(): Boolean =
        currentBanner.isBannerShowing

    override fun isLoaded(): Boolean = currentBanner.isLoaded

    override fun isNeedOnScreen(): Boolean = needOnScreen

    override fun isReadyToSwap(): Boolean = currentBanner.isReadyToSwap

    /**
     * The other banner gets the same callback so that it is already attached after a swap; only
     * the current banner's return value is passed back.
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
     * Both banners are deactivated here, and onResume does not reactivate them;
     * setAutoRefreshEnabled does that once refresh runs again.
     */
    override fun onPause() {
        this.pause = true
        first?.setActive(false)
        second?.setActive(false)
        if (needOnScreen) setVisibilityInternal(View.GONE)
    }

    /**
     * Restoring VISIBLE goes through setVisibilityInternal, which in two-view mode turns auto
     * refresh back on and restarts the rotation.
     */
    override fun onResume(isMediationResume: Boolean) {
        pause = false
        if (needOnScreen) setVisibilityInternal(View.VISIBLE)
    }

    override fun setActive(activeLoad: Boolean) {
        isActiveLoad = activeLoad
    }

    override fun setAnalyticsTag(tag: String?) {
        first?.setAnalyticsTag(tag)
        second?.setAnalyticsTag(tag)
    }

    override fun setCurrentActivity(activity: Activity) {
        this.activity = activity
    }

    /**
     * Only the flag changes here: visibility and banner activation are left as they are, unlike in
     * onPause.
     */
    override fun setCustomPause(pause: Boolean) {
        this.pause = pause
        LogManager.writeLogs("setCustomPause: %s ", pause)
    }

    /**
     * In single-view mode only the current banner gets the new params. In two-view mode both
     * banners get them and the current one also receives the active-banner update. On a mode
     * change, switching to single-view removes pending tasks and hides the other banner, while
     * switching to two-view re-arms firstSwap and clears the current banner's showing state.
     */
    override fun setFadsParamsUpdated(newFAdsParams: FAdsParams) {
        val oldValue = isSingleBannerView
        isSingleBannerView = newFAdsParams.isSingleViewBanner()
        if (isSingleBannerView) {
            currentBanner.setNewFAdsParams(newFAdsParams)
            currentBanner.setSingleBannerView(isSingleBannerView)
            LogManager.writeLogs("single banner view setFadsParamsUpdated ok")
        } else {
            first?.let {
                it.setFadsParamsUpdated(newFAdsParams)
                if (currentBanner == it) {
                    it.setFadsParamsUpdatedActiveBanner(newFAdsParams)
                }
                it.setSingleBannerView(isSingleBannerView)
                LogManager.writeLogs("banner first setFadsParamsUpdated ok")
            }
            second?.let {
                it.setFadsParamsUpdated(newFAdsParams)
                if (currentBanner == it) {
                    it.setFadsParamsUpdatedActiveBanner(newFAdsParams)
                }
                it.setSingleBannerView(isSingleBannerView)
                LogManager.writeLogs("banner second setFadsParamsUpdated ok")
            }
        }

        if (oldValue != isSingleBannerView) {
            if (isSingleBannerView) {
                fadsTaskExecutor.removeMainThreadBanner()
                when (currentBanner) {
                    first -> second?.visibility = View.GONE
                    second -> first?.visibility = View.GONE
                }
            } else {
                firstSwap = true
                currentBanner.startShowing(false)
            }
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

    override fun setVisibility(visibility: Int) {
        // needOnScreen changes only here, not in setVisibilityInternal, so onPause can hide the
        // banner without losing the fact that it should be shown.
        needOnScreen = visibility == View.VISIBLE
        setVisibilityInternal(visibility)
    }

    override fun setVisibilityInternal(visibility: Int) {
        // oldValue is true when the requested visibility differs from the current banner's, and it
        // only decides whether the show or hide is logged.
        val oldValue = visibility != currentBanner.visibility
        layout.visibility = visibility
        currentBanner.visibility = visibility
        currentBanner.checkAndSetAutoRefresh()
        if (visibility != View.VISIBLE) {
            if (!isSingleBannerView) setAutoRefreshEnabled(false)
            if (oldValue) {
                LogManager.writeLogs("banner hide with uuid = %s ", currentBanner.uid)
            }
        } else {
            if (!isSingleBannerView) setAutoRefreshEnabled(true)
            if (oldValue) {
                LogManager.writeLogs("banner show with uuid = %s ", currentBanner.uid)
            }
        }
    }

    /**
     * In two-view mode there are three cases: swap to second, swap to first, or, when neither
     * banner can be swapped in, start the current banner's first show and load the other one. Any
     * branch except the last applies only while the current banner is not showing and the other
     * one is loaded.
     */
    override fun swapBanners() {
        LogManager.writeLogs("swapBanners")
        if (!isSingleBannerView) {
            if (!currentBanner.isBannerShowing && currentBanner == first && second?.isLoaded == true) {
                // Clearing the old banner's loaded flag lets isAllowLoadBanner pass for it once
                // the request delay has passed.
                first?.setLoaded(false)
                first?.setReadyToSwap(false)
                second?.setReadyToSwap(false)

                fadsTaskExecutor.runOnUiThreadBanner({
                    if (isActiveLoad && isAllowLoadBanner(first)) {
                        loadBannerWithAuction(first)
                    }
                }, fAdsBannerPrecacheTimeUseCase.getTimeForRequest(currentBanner.adMaxNetworkInCachedCase))

                LogManager.writeLogs(
                    "banner swap uuid = %s to banner uuid = %s ",
                    first?.uid,
                    second?.uid
                )
                currentBanner = (second ?: currentBanner)
                swapViews(second)

                second?.visibility = View.VISIBLE
                currentBanner.startShowing(true)
                // The timer reads currentBanner when it fires, so it acts on whichever banner is
                // current at that time.
                fadsTaskExecutor.runOnUiThreadBanner({
                    currentBanner.startShowing(false)
                    currentBanner.setReadyToSwap(true)
                    if (checkIsRefresh()) {
                        swapBanners()
                    }
                }, fAdsBannerPrecacheTimeUseCase.getTimeToShow(currentBanner.adMaxNetworkInCachedCase))
                currentBanner.onBannerSwamped()
            } else if (!currentBanner.isBannerShowing && currentBanner == second && first?.isLoaded == true) {
                // This mirrors the branch above, with first and second exchanged.
                second?.setLoaded(false)
                second?.setReadyToSwap(false)
                first?.setReadyToSwap(false)

                fadsTaskExecutor.runOnUiThreadBanner({
                    if (isActiveLoad && isAllowLoadBanner(second)) {
                        loadBannerWithAuction(second)
                    }
                }, fAdsBannerPrecacheTimeUseCase.getTimeForRequest(currentBanner.adMaxNetworkInCachedCase))
                LogManager.writeLogs(
                    "banner swap uuid = %s to banner uuid = %s ",
                    first?.uid,
                    second?.uid
                )
                currentBanner = (first ?: currentBanner)
                swapViews(first)

                first?.visibility = View.VISIBLE
                currentBanner.startShowing(true)
                fadsTaskExecutor.runOnUiThreadBanner({
                    currentBanner.startShowing(false)
                    currentBanner.setReadyToSwap(true)
                    if (checkIsRefresh()) {
                        swapBanners()
                    }
                }, fAdsBannerPrecacheTimeUseCase.getTimeToShow(currentBanner.adMaxNetworkInCachedCase))
                currentBanner.onBannerSwamped()
            } else if (!currentBanner.isBannerShowing) {
                // Only a banner that has loaded but has never been shown starts here, and its
                // partner is loaded alongside it.
                if (!currentBanner.isBannerSwamped && currentBanner.isLoaded) {
                    startShowingFirstBanner(currentBanner)
                    loadCurrentBannerAfterPause(if (currentBanner == first) second else first)
                }
            }
        } else {
            // Single-view mode has no partner to swap to, so only the current banner's loaded,
            // ready and showing flags are reset.
            currentBanner.setLoaded(false)
            currentBanner.setReadyToSwap(false)
            currentBanner.startShowing(false)
        }
    }
}
