/*
 * Rotates two Banner views inside one FrameLayout so that one is on screen while the other loads,
 * optionally after a header-bidding auction. After a banner has been shown for its timeShow and
 * the other has an ad, their visibilities flip, and the hidden one is scheduled to reload after
 * its timeLoad. Each Banner's onLoad and onFailed callbacks feed back into onLoadBanner and
 * bannerLoadFailed, and all delayed work is posted through FadsTaskExecutor.runOnUiThreadBanner.
 * Shared flags (isActiveLoad, pause, isRefresh, needOnScreen, isTimerRestartBannerStarted) are
 * rechecked when a delayed task fires, so the rotation only continues after setActive(true) and a
 * visible setVisibility. In single-view mode only currentBanner is attached and no swapping takes
 * place.
 */
package com.almedex.applovinmax

import android.app.Activity
import android.view.View
import android.widget.FrameLayout
import com.almedex.applovinmax.featureprovider.FeatureFlagProvider
import com.almedex.applovinmax.usecases.FAdsCustomAdImpressionUseCase

internal class FAdsBanner(activity: Activity,
                          private val layout: FrameLayout,
                          private val fAdsParams: FAdsParams,
                          fadsUserReportingCommon: FadsUserReportingCommonAPI?,
                          taskExecutor: FadsTaskExecutor,
                          fAdsRevenuePaidEventUseCase: FAdsRevenuePaidEventUseCase,
                          fAdsCustomAdImpressionUseCase: FAdsCustomAdImpressionUseCase,
                          featureFlagProvider: FeatureFlagProvider
) : BannerAPI {
    private val fadsTaskExecutor: FadsTaskExecutor = taskExecutor
    /**
     * Nullable because destroy clears it; the auction in loadBannerWithAuction receives whatever
     * activity is set at that moment.
     */
    private var activity: Activity?
    private var currentBanner: Banner
    /**
     * Both become null in destroy, whereas currentBanner keeps pointing at whichever of them was
     * last shown, starting with first.
     */
    private var first: Banner?
    private var second: Banner?
    private var isSingleBannerView = false
    /**
     * Holds the last visibility requested through setVisibility, so onPause and onResume can hide
     * and restore the layout without losing that request.
     */
    private var needOnScreen = false
    /**
     * Auto-refresh switch; setAutoRefreshEnabled only changes it in two-view mode, turning it on
     * when visible and off when hidden.
     */
    private var isRefresh = false
    private var isActiveLoad = false
    /**
     * Set while a retry after a failed load is waiting, so isAllowLoadBanner blocks every other
     * load until the retry fires and only one retry is queued.
     */
    private var isTimerRestartBannerStarted = false
    private var pause = false
    /**
     * Allows the first banner that loads to be swapped in even though currentBanner has never
     * finished a show window, which is when isReadyToSwap is still false.
     */
    private var firstSwap = false

    /**
     * Starts a show window: the banner is marked as showing and not swappable, and after timeShow
     * it becomes swappable and, if refresh still holds at that moment, swapBanners runs.
     */
    private fun startShowingFirstBanner(banner: Banner) {
        banner.onBannerSwamped()
        banner.setReadyToSwap(false)
        banner.startShowing(true)
        fadsTaskExecutor.runOnUiThreadBanner({
            banner.setReadyToSwap(true)
            banner.startShowing(false)
            if (checkIsRefresh()) {
                swapBanners()
            }
        }, banner.timeShow)
    }

    /**
     * Same conditions as checkIsRefresh, plus a requirement that the app is in the foreground.
     */
    private val isNotInPauseMode: Boolean
        get() = checkIsRefresh() && SystemDeviceManager.isAppInForegroundMode()

    /**
     * A load is allowed only when the banner exists, the app is in the foreground, nothing is
     * paused, the banner is active, not loading, not in a show window, not holding an ad, and no
     * failure retry is pending; one false condition blocks it.
     */
    private fun isAllowLoadBanner(banner: Banner?): Boolean {
        return banner != null
                && SystemDeviceManager.isAppInForegroundMode()
                && !pause
                && banner.isActive
                && !banner.isBannerLoading
                && !isTimerRestartBannerStarted
                && !banner.isBannerShowing
                && !banner.isLoaded
    }

    /**
     * Evaluated again inside delayed callbacks, so hiding, pausing or setActive(false) during a
     * wait ends the swap chain.
     */
    internal fun checkIsRefresh(): Boolean {
        return isRefresh && currentBanner.visibility == View.VISIBLE && !pause && isActiveLoad
    }

    /**
     * When this holds, loadCurrentBannerAfterPause loads at once instead of waiting timeLoad.
     */
    private fun checkIsNeedRunColdLoadIfEmptyState(): Boolean {
        return isActiveLoad && !currentBanner.isBannerLoading
    }

    /**
     * True once the current banner's show window has ended, which also triggers an immediate load.
     */
    private fun checkIsNeedRunColdLoadAfterShowing(): Boolean {
        return currentBanner.isReadyToSwap && !currentBanner.isBannerShowing
    }

    /**
     * Swaps when the loaded banner is the other one and the current one is done showing, or during
     * firstSwap. The else branch covers the loaded banner being currentBanner itself during
     * firstSwap; it leaves firstSwap set.
     */
    private fun swamBannerIfBothBannersAreReady(banner: Banner) {
        if (isNotInPauseMode) {
            if ((currentBanner.isReadyToSwap || firstSwap) && banner != currentBanner) {
                firstSwap = false
                swapBanners()
            } else if (!currentBanner.isReadyToSwap && firstSwap && currentBanner.isActive) {
                swapBanners()
            }
        }
    }

    /**
     * Rebuilds the layout's children before swapping if they are not the expected count.
     */
    private fun onLoadBanner(banner: Banner) {
        if (isNotInPauseMode) {
            checkNeedResettingLayout()
            swamBannerIfBothBannersAreReady(banner)
        }
    }

    // Shows the other banner once it has loaded and schedules a reload of the hidden one.
    internal fun swapBanners() {
        FAdsUtils.writeLogs("swapBanners")
        // Two-view mode: each branch below handles one direction, and at most one of them runs.
        if (!isSingleBannerView) {
            // First is current, its show window is over and second holds an ad, so second goes on
            // screen.
            if (!currentBanner.isBannerShowing && currentBanner == first && second?.isLoaded == true) {
                // First gives up its ad and swappable state here, so it can pass isAllowLoadBanner
                // when the reload below fires.
                first?.isLoaded = false
                first ?.setReadyToSwap(false)
                second ?.setReadyToSwap(false)
                // The reload of the hidden banner is delayed by timeLoad and its conditions are
                // checked again when it runs.
                fadsTaskExecutor.runOnUiThreadBanner({
                    if (isActiveLoad && isAllowLoadBanner(first)) {
                        loadBannerWithAuction(first)
                    }
                }, currentBanner.timeLoad)
                // Reattaches any detached banner view before visibilities are toggled, so the
                // banner being shown is actually in the layout.
                checkViews()
                if (first ?.parent != null) {
                    first ?.visibility = View.GONE
                    second ?.visibility = View.VISIBLE
                }
                FAdsUtils.writeLogs("banner swap uuid = " + first ?.UID + " to banner uuid = " + second ?.UID)
                // From here on currentBanner is second, so the show window and onBannerSwamped
                // below apply to it.
                second?.let { currentBanner = it }
                currentBanner.startShowing(true)
                // The callback reads currentBanner when it runs rather than capturing it, then
                // marks it swappable and continues the chain if refresh still holds.
                fadsTaskExecutor.runOnUiThreadBanner({
                    val banner = currentBanner
                    banner.startShowing(false)
                    banner.setReadyToSwap(true)
                    if (checkIsRefresh()) {
                        swapBanners()
                    }
                }, currentBanner.timeShow)
                currentBanner.onBannerSwamped()
                return
            }
            // Mirror of the branch above, with second swapping out for first.
            if (!currentBanner.isBannerShowing && currentBanner == second && first?.isLoaded == true) {
                second?.isLoaded = false
                second ?.setReadyToSwap(false)
                first ?.setReadyToSwap(false)
                fadsTaskExecutor.runOnUiThreadBanner({
                    if (isActiveLoad && isAllowLoadBanner(second)) {
                        loadBannerWithAuction(second)
                    }
                }, currentBanner.timeLoad)
                checkViews()
                if (second ?.parent != null) {
                    second ?.visibility = View.GONE
                    first ?.visibility = View.VISIBLE
                }
                FAdsUtils.writeLogs("banner swap uuid = " + second ?.UID + " to banner uuid = " + first ?.UID)
                first?.let { currentBanner = it }
                currentBanner.startShowing(true)
                fadsTaskExecutor.runOnUiThreadBanner({
                    val banner = currentBanner
                    banner.startShowing(false)
                    banner.setReadyToSwap(true)
                    if (checkIsRefresh()) {
                        swapBanners()
                    }
                }, currentBanner.timeShow)
                currentBanner.onBannerSwamped()
                return
            }
            // Neither branch applied and the current banner has not started a show window or
            // received an ad: start its show timer and try to load the other banner.
            if (!currentBanner.isBannerShowing && !currentBanner.isBannerSwamped && !currentBanner.isLoaded) {
                startShowingFirstBanner(currentBanner)
                loadCurrentBannerAfterPause(if (currentBanner == first) second else first)
            }
        } else {
            currentBanner.isLoaded = false
            currentBanner.setReadyToSwap(false)
            currentBanner.startShowing(false)
        }
    }

    private fun setPrecacheDelays(bannerDelayLoad: Long, bannerShowTime: Long) {
        first ?.setPrecacheDefault(bannerDelayLoad, bannerShowTime)
        second ?.setPrecacheDefault(bannerDelayLoad, bannerShowTime)
    }

    /**
     * isSingleBannerView is kept true while the banners are built and then replaced by the value
     * from fAdsParams.
     */
    init {
        this.activity = activity
        isSingleBannerView = true
        firstSwap = true
        // In each anonymous Banner, onLoad clears readyToSwap before onLoadBanner, so a freshly
        // loaded banner is not mistaken for one whose show window has ended.
        first = object : Banner(activity,
                fAdsParams,
                fadsUserReportingCommon,
                fAdsRevenuePaidEventUseCase,
                fAdsCustomAdImpressionUseCase,
                featureFlagProvider) {
            override fun onFailed() {
                bannerLoadFailed(this)
            }

            override fun onLoad() {
                setReadyToSwap(false)
                onLoadBanner(this)
            }
        }
        second = object : Banner(activity,
                fAdsParams,
                fadsUserReportingCommon,
                fAdsRevenuePaidEventUseCase,
                fAdsCustomAdImpressionUseCase,
                featureFlagProvider) {
            override fun onFailed() {
                bannerLoadFailed(this)
            }

            override fun onLoad() {
                setReadyToSwap(false)
                onLoadBanner(this)
            }
        }
        isSingleBannerView = fAdsParams.isSingleViewBanner
        first ?.setSingleBannerView(isSingleBannerView)
        second ?.setSingleBannerView(isSingleBannerView)
        setPrecacheDelays(fAdsParams.bannerDelayLoad, fAdsParams.bannerShowTime)
        // The !! cannot fail because first was assigned just above.
        currentBanner = first!!
        placeBanner(layout)
    }

    private fun placeBanner(layout: FrameLayout) {
        // The layout stays invisible until setVisibility makes it visible.
        layout.visibility = View.INVISIBLE
        try {
            val sizes = layout.layoutParams
            if (sizes == null) {
                FAdsUtils.writeLogs("placeBanner error, getLayoutParams is empty")
            } else {
                addAllViews()
            }
            FAdsUtils.writeLogs("placeBanner ok, first: " + first?.layoutParams?.height + " / " + first?.layoutParams?.width + ", second: " + second?.layoutParams?.height + " / " + second?.layoutParams?.width)
            // These casts throw if a banner's layoutParams are null or of another type; the catch
            // below logs that instead of propagating it.
            FAdsUtils.writeLogs("placeBanner ok, first bottomMargin: " +
                    (first ?.layoutParams as FrameLayout.LayoutParams).bottomMargin +
                    "; second bottomMargin: " +
                    (second ?.layoutParams as FrameLayout.LayoutParams).bottomMargin)
        } catch (e: Exception) {
            FAdsUtils.writeLogs("try to placeBanner error " + e.localizedMessage)
        }
    }

    /**
     * Only in two-view mode, and only for a banner that could load now, one retry is scheduled
     * after readRequestDelay. The flag is cleared first so that isAllowLoadBanner can pass inside
     * the retry.
     */
    private fun bannerLoadFailed(banner: Banner) {
        if (!isSingleBannerView && isAllowLoadBanner(banner)) {
            if (!isTimerRestartBannerStarted) {
                FAdsUtils.writeLogs("banner delay is: " + banner.readRequestDelay())
                isTimerRestartBannerStarted = true
                fadsTaskExecutor.runOnUiThreadBanner({
                    isTimerRestartBannerStarted = false
                    if (isAllowLoadBanner(banner)) {
                        loadBannerWithAuction(banner)
                    } else {
                        FAdsUtils.writeLogs("banner error restart banner load isAllowLoadBanner: false")
                    }
                }, banner.readRequestDelay())
            }
        }
    }

    /**
     * Loads immediately if the current banner's show window is over or the current banner is not
     * loading; otherwise waits timeLoad. For example, load() passes currentBanner, which can only
     * pass isAllowLoadBanner when it is not loading, so that call always takes the immediate path.
     */
    private fun loadCurrentBannerAfterPause(banner: Banner?) {
        if (isActiveLoad && isAllowLoadBanner(banner)) {
            FAdsUtils.writeLogs("loadCurrentBannerAfterPause isAllowLoadBanner ok ")
            if (checkIsNeedRunColdLoadAfterShowing() || checkIsNeedRunColdLoadIfEmptyState()) {
                FAdsUtils.writeLogs("try to load banner with auction")
                loadBannerWithAuction(banner)
            } else if (banner != null) {
                FAdsUtils.writeLogs("try to load banner with auction with pause")
                fadsTaskExecutor.runOnUiThreadBanner({
                    if (isActiveLoad && isAllowLoadBanner(banner)) {
                        loadBannerWithAuction(banner)
                    } else {
                        printErrorState(banner)
                        FAdsUtils.writeLogs("loadCurrentBannerAfterPause state error after timer: " + Unit)
                    }
                }, banner.timeLoad)
            }
        } else {
            FAdsUtils.writeLogs("loadCurrentBannerAfterPause state error: ")
            if (banner != null) {
                printErrorState(banner)
            }
        }
    }

    private fun printErrorState(banner: Banner) {
        FAdsUtils.writeLogs("loadCurrentBannerAfterPause isActiveLoad " + isActiveLoad)
        FAdsUtils.writeLogs("loadCurrentBannerAfterPause banner isActive " + banner.isActive)
        FAdsUtils.writeLogs("loadCurrentBannerAfterPause getIsBannerLoading " + banner.isBannerLoading)
        FAdsUtils.writeLogs("loadCurrentBannerAfterPause isTimerRestartBannerStarted " + isTimerRestartBannerStarted)
        FAdsUtils.writeLogs("loadCurrentBannerAfterPause getIsBannerShowing " + banner.isBannerShowing)
        FAdsUtils.writeLogs("loadCurrentBannerAfterPause banner isLoaded " + banner.isLoaded)
    }

    /**
     * Single-view mode attaches only currentBanner; otherwise first is added before second.
     */
    private fun addAllViews() {
        if (isSingleBannerView) {
            layout.addView(currentBanner.geView())
        } else {
            layout.addView(first?.geView())
            layout.addView(second?.geView())
        }
    }

    /**
     * If either banner is detached, every child is removed, so both banner views end up without a
     * parent and are re-added, first before second.
     */
    private fun checkViews() {
        currentBanner.forceCheckParams()
        if (first?.parent == null || second?.parent == null) {
            layout.removeAllViews()
            first?.let {
                if (it.parent == null) {
                    layout.addView(it.geView())
                }
            }
            second?.let {
                if (it.parent == null) {
                    layout.addView(it.geView())
                }
            }
        }
    }

    /**
     * The layout is expected to hold two children in two-view mode and one in single-view mode. On
     * a mismatch it is rebuilt with hidden views, and the current banner is shown again if
     * needOnScreen is set.
     */
    private fun checkNeedResettingLayout() {
        if (layout.childCount != 2 && !isSingleBannerView) {
            FAdsUtils.writeLogs("banner layout's children count: " + layout.childCount + " \nResetting layout...")
            layout.removeAllViews()
            checkNeedAddViewWhenResettingLayout(first)
            checkNeedAddViewWhenResettingLayout(second)
            if (needOnScreen) {
                currentBanner.visibility = View.VISIBLE
            }
        } else if (layout.childCount != 1 && isSingleBannerView) {
            FAdsUtils.writeLogs("banner layout's children count: " + layout.childCount + " \nResetting layout...")
            layout.removeAllViews()
            checkNeedAddViewWhenResettingLayout(currentBanner)
            if (needOnScreen) {
                currentBanner.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Views re-added here start as GONE, so only the code that follows decides which banner is
     * visible.
     */
    private fun checkNeedAddViewWhenResettingLayout(banner: Banner?) {
        if (banner != null && banner.parent == null) {
            layout.addView(banner.geView())
            banner.visibility = View.GONE
        }
    }

    /**
     * Recovery step: when the current banner is not loading and the given banner has no ad, the
     * banner is reactivated and run through the normal gated load path.
     */
    private fun checkIfWfBannerPotentialStopped(banner: Banner?) {
        if (!currentBanner.isBannerLoading &&
            banner != null &&
            !banner.isLoaded &&
            SystemDeviceManager.isAppInForegroundMode() &&
            !isTimerRestartBannerStarted
        ) {
            banner.isActive = true
            loadCurrentBannerAfterPause(banner)
            FAdsUtils.writeLogs("special case when WF banner is potential stopped, banner is: " + if (banner == first) 1 else if (banner == second) 2 else 0)
        }
    }

    /**
     * With bidders allowed, the auction result is used only if loading is still allowed when the
     * callback arrives, since state may change while the auction runs; otherwise the banner loads
     * with no bid.
     */
    private fun loadBannerWithAuction(banner: Banner?) {
        val fAdsParams = banner?.readFAdsParams()
        if (banner == null || fAdsParams == null) {
            FAdsUtils.writeLogs("banner error, banner is not exist")
        } else if (HeaderBiddingBanner.isAllowStartAuction(fAdsParams.bannerBidders)) {
            HeaderBiddingBanner.startAuction(activity, fAdsParams) { isAllow, bid ->
                if (isActiveLoad && isAllowLoadBanner(banner)) {
                    banner.load(isAllow, bid)
                } else {
                    printErrorState(banner)
                }
            }
        } else {
            banner.load(null, null)
        }
    }

    /**
     * Only stores the flag; loading starts later, through load or setVisibility.
     */
    override fun setActive(isActiveLoad: Boolean) {
        this.isActiveLoad = isActiveLoad
    }

    override fun getCurrentActivity(): Activity? {
        return activity
    }

    override fun setCurrentActivity(activity: Activity) {
        this.activity = activity
    }

    override fun setPlacement(placement: String?) {
        first?.setPlacement(placement)
        second?.setPlacement(placement)
    }

    /**
     * Deactivates both banners, which makes isAllowLoadBanner fail, and hides the view while
     * keeping needOnScreen so onResume can restore it.
     */
    override fun onPause() {
        pause = true
        first?.isActive = false
        second?.isActive = false

        if (needOnScreen) {
            setVisibilityInternal(View.GONE)
        }
    }

    /**
     * Banners are not reactivated here; in two-view mode setVisibilityInternal reaches
     * setAutoRefreshEnabled, which sets isActive on them again.
     */
    override fun onResume() {
        pause = false

        if (needOnScreen) {
            setVisibilityInternal(View.VISIBLE)
        }
    }

    /**
     * Pending UI-thread banner tasks are cancelled first, so delayed swaps and loads do not run
     * against banners that are about to be destroyed and set to null.
     */
    override fun destroy() {
        fadsTaskExecutor.removeMainThreadBanner()
        setActive(false)
        first?.isActive = false
        first?.destroy()
        second?.isActive = false
        second?.destroy()
        layout.removeAllViews()
        first = null
        second = null
        activity = null
    }

    override fun setAnalyticsTag(tag: String?) {
        first?.setAnalyticsTag(tag)
        second?.setAnalyticsTag(tag)
    }

    override fun isBannerAdaptive(): Boolean {
        return currentBanner.isEnabledAdaptiveBanner
    }

    override fun load() {
        loadCurrentBannerAfterPause(currentBanner)
    }

    override fun setListener(listener: FAdsApplovinMaxListener?) {
        first?.setListener(listener)
        second?.setListener(listener)
    }

    /**
     * Unlike onPause, this leaves the banners' active state and visibility unchanged and only sets
     * the pause flag.
     */
    override fun setCustomPause(isPause: Boolean) {
        this.pause = isPause
        FAdsUtils.writeLogs("setCustomPause: $isPause")
    }

    override fun isBannerInPause(): Boolean {
        return pause
    }

    override fun isNeedOnScreen(): Boolean {
        return needOnScreen
    }

    /**
     * Single-view mode updates only currentBanner, while two-view mode updates both and also gives
     * the current one the active-banner parameters. When the mode changes to single view, pending
     * tasks are cancelled and the other banner is hidden; when it changes to two views, firstSwap
     * lets the next loaded banner swap in at once.
     */
    override fun setFadsParamsUpdated(newFAdsParams: FAdsParams) {
        val isChangeAdaptiveView = isSingleBannerView != newFAdsParams.isSingleViewBanner
        isSingleBannerView = newFAdsParams.isSingleViewBanner

        if (isSingleBannerView) {
            currentBanner.setNewFAdsParams(newFAdsParams)
            currentBanner.setSingleBannerView(isSingleBannerView)
            FAdsUtils.writeLogs("single banner view setFadsParamsUpdated ok")
        } else {
            first?.run {
                setFadsParamsUpdated(newFAdsParams)
                if (this@FAdsBanner.currentBanner == this) {
                    setFadsParamsUpdatedActiveBanner(newFAdsParams)
                }
                setSingleBannerView(isSingleBannerView)
                FAdsUtils.writeLogs("banner first setFadsParamsUpdated ok")
            }
            second?.run {
                setFadsParamsUpdated(newFAdsParams)
                if (this@FAdsBanner.currentBanner == this) {
                    setFadsParamsUpdatedActiveBanner(newFAdsParams)
                }
                setSingleBannerView(isSingleBannerView)
                FAdsUtils.writeLogs("banner second setFadsParamsUpdated ok")
            }
        }

        if (isChangeAdaptiveView) {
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

    /**
     * Stores the requested visibility, unlike setVisibilityInternal, which onPause and onResume
     * call without changing needOnScreen.
     */
    override fun setVisibility(visible: Int) {
        needOnScreen = visible == View.VISIBLE
        setVisibilityInternal(visible)
    }

    override fun setVisibilityInternal(visible: Int) {
        // Computed before the assignment below so that only real changes are logged.
        val hasChanged = visible != currentBanner.visibility
        layout.visibility = visible
        currentBanner.visibility = visible

        currentBanner.checkAndSetAutoRefresh()
        // Hiding turns auto-refresh off and showing turns it on, both only in two-view mode.
        if (visible != View.VISIBLE) {
            if (!isSingleBannerView) {
                setAutoRefreshEnabled(false)
            }
            if (hasChanged) {
                FAdsUtils.writeLogs("banner hide with uuid = " + currentBanner.UID)
            }
        } else {
            if (!isSingleBannerView) {
                setAutoRefreshEnabled(true)
            }
            if (hasChanged) {
                FAdsUtils.writeLogs("banner show with uuid = " + currentBanner.UID)
            }
        }
    }

    /**
     * Each call also runs the refresh logic, even when the flag is unchanged. When refresh is on,
     * it swaps if the other banner holds an ad; otherwise it starts the current banner's show
     * window if needed and loads the other banner or attempts recovery.
     */
    private fun setAutoRefreshEnabled(isRefresh: Boolean) {
        if (isRefresh != this.isRefresh) {
            FAdsUtils.writeLogs("auto refresh = $isRefresh")
            this.isRefresh = isRefresh
        }

        if (isActiveLoad && !pause) {
            if (this.isRefresh) {
                FAdsUtils.writeLogs("set auto refresh enabled. isRefresh: " + this.isRefresh)
                // Example: current is second, first has no ad, and second holds an ad and is not
                // loading, so first is activated and loaded.
                if (currentBanner == second) {
                    second ?.isActive = true
                    if (first ?.isLoaded == true) {
                        swapBanners()
                    } else {
                        checkNeedShowingFirstBanner(currentBanner)
                        if (!currentBanner.isBannerLoading && second ?.isLoaded == true) {
                            first ?.isActive = true
                            loadCurrentBannerAfterPause(first)
                        } else {
                            // Recovery targets second if it has no child views, otherwise first.
                            checkIfWfBannerPotentialStopped(if (second ?.childCount == 0) second else first)
                        }
                    }
                } else if (currentBanner == first) {
                    first ?.isActive = true
                    if (second ?.isLoaded == true) {
                        swapBanners()
                    } else {
                        checkNeedShowingFirstBanner(currentBanner)
                        if (!currentBanner.isBannerLoading && first ?.isLoaded == true) {
                            second ?.isActive = true
                            loadCurrentBannerAfterPause(second)
                        } else {
                            checkIfWfBannerPotentialStopped(if (first ?.childCount == 0) first else second)
                        }
                    }
                }
            }
        }
    }

    /**
     * Starts a show window only for a banner that has an ad, is not swappable yet, is not in a
     * show window and has not been swapped in before.
     */
    private fun checkNeedShowingFirstBanner(banner: Banner) {
        if (!banner.isReadyToSwap && banner.isLoaded && !banner.isBannerShowing && !banner.isBannerSwamped) {
            startShowingFirstBanner(banner)
        }
    }
}
