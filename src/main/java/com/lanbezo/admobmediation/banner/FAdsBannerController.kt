/*
 * Drives one banner slot in which two ad controllers take turns: while one is shown in
 * bannerLayout, the other is requested, and once it reports loaded, swapBanners moves it into the
 * layout and starts a timer before the next swap. Load results from the two inner subclasses come
 * back through onLoadBanner and scheduleDelayedLoad. These check shared flags (activeLoad,
 * customPaused, autoRefresh, timerRestartStarted, visibility, app foreground) before loading or
 * swapping. Delayed work is posted to taskExecutor with delays from precacheTimeUseCase, keyed by
 * a network name, and posted tasks recheck state when they run. Because every load path checks
 * activeLoad or is reached only after it, nothing is requested until setActiveLoad(true) is called
 * before start() or a visibility change.
 */
package com.lanbezo.admobmediation.banner

import android.app.Activity
import android.view.View
import android.widget.FrameLayout
import com.lanbezo.admobmediation.ConfigProvider
import com.lanbezo.admobmediation.FAdsAdmobMediationListener
import com.lanbezo.admobmediation.FAdsCustomBannerViewGroup
import com.lanbezo.admobmediation.FAdsUtils
import com.lanbezo.admobmediation.FAdsParams
import com.lanbezo.admobmediation.FAdsTaskRunner
import com.lanbezo.admobmediation.ValueAction
import com.lanbezo.admobmediation.featureprovider.FeatureChecker
import com.lanbezo.admobmediation.reporting.FAdsRevenueReporting

/**
 * Keeps two BannerAdControllers that take turns in bannerLayout: currentBanner is the one placed
 * in the layout, and the other can load in the background. Rotation only runs while singleBannerView is
 * false. singleBannerView is read from isSingleBannerView().
 */
class FAdsBannerController(
    activity: Activity,
    private val bannerLayout: FAdsCustomBannerViewGroup,
    private val fAdsParams: FAdsParams,
    reporter: FAdsRevenueReporting?,
    private val taskExecutor: FAdsTaskRunner,
    prepareParamsUseCase: f.EventParamsProvider,
    featureChecker: FeatureChecker,
    backgroundTimeTracker: f.BackgroundTimeTracker,
    private val precacheTimeUseCase: FAdsBannerPrecacheTimeUseCase,
) : BannerController {

    /**
     * Nullable so destroy can drop it; setActivity replaces only this field, and both banners keep
     * the Activity they were constructed with.
     */
    private var activity: Activity? = activity
    /**
     * Always refers to firstBanner or secondBanner, whichever is in the layout; set in init and
     * not cleared by destroy, unlike the two fields below.
     */
    private lateinit var currentBanner: BannerAdController
    private var firstBanner: BannerAdController? = null
    private var secondBanner: BannerAdController? = null
    /**
     * Read once in init; updateParams does not refresh it.
     */
    private var bannerAdSettings: FAdsBannerManualDelaysModel? = null

    private var activeLoad: Boolean = false
    /**
     * True while a retry posted by scheduleDelayedLoad is pending; isAllowLoadBanner rejects every
     * banner while it is set, so no other load starts until the retry fires.
     */
    private var timerRestartStarted: Boolean = false
    /**
     * Set by onPause and setCustomPause; it blocks isAllowLoadBanner, updateAutoRefresh's load
     * logic and resolveFixedAdSize.
     */
    private var customPaused: Boolean = false
    private var singleBannerView: Boolean = true
    /**
     * Records what the host asked for, independent of the layout's actual visibility, so
     * onPause/onResume can hide and restore and layoutChildrenCheck can re-show.
     */
    private var visibleFlag: Boolean = false
    /**
     * Changed only by updateAutoRefresh, which setVisibility calls only in two-banner mode.
     */
    private var autoRefresh: Boolean = false
    /**
     * True at start and again when updateParams enters two-banner mode; refreshIfPaused clears it
     * on the swap in its else branch.
     */
    private var firstLoad: Boolean = true
    private var layoutWatcher: FAdsBannerTouchBlocker? = null

    init {
        // Blocked touches are reported through reportBlockedTouch, so each event goes to whichever
        // banner is current when it fires.
        layoutWatcher = FAdsBannerTouchBlocker(fAdsParams, featureChecker) { paramValue ->
            reportBlockedTouch(
                adValueEvent = "block_banner_touch",
                keyOfBlockedZone = "block_banner_touch_side",
                blockedZone = paramValue,
            )
        }
        // Both banners get this controller as owner so their load callbacks route back to
        // onLoadBanner and scheduleDelayedLoad.
        firstBanner = FirstBanner(activity, reporter, prepareParamsUseCase, featureChecker, backgroundTimeTracker, this, fAdsParams)
        secondBanner = SecondBanner(activity, reporter, prepareParamsUseCase, featureChecker, backgroundTimeTracker, this, fAdsParams)
        // Must be read before the two apply blocks below, which pass it to setSkipInitialLoad.
        singleBannerView = fAdsParams.isSingleBannerView()
        firstBanner?.apply {
            setSkipInitialLoad(singleBannerView)
            setWaterfallStates("autorefresh")
        }
        secondBanner?.apply {
            setSkipInitialLoad(singleBannerView)
            setWaterfallStates("autorefresh")
        }

        // firstBanner is always the first one shown; placeBanner adds its view.
        currentBanner = checkNotNull(firstBanner)
        placeBanner(bannerLayout)
        this.bannerAdSettings = fAdsParams.getBannerAd()
    }

    /**
     * Answers from the current banner only; the other banner is not consulted.
     */
    override fun isReadyToShow(): Boolean {
        return currentBanner.isAdaptive()
    }

    override fun isCustomPaused(): Boolean = customPaused

    /**
     * visibleFlag is set before setVisibility runs, and onPause/onResume later rely on it to
     * restore this request.
     */
    override fun setVisibilityState(visibility: Int) {
        visibleFlag = visibility == View.VISIBLE
        setVisibility(visibility)
    }

    override fun setSubPlacement(placement: String?) {
        firstBanner?.setPlacement(placement)
        secondBanner?.setPlacement(placement)
    }

    override fun setCustomPause(pause: Boolean) {
        customPaused = pause
        FAdsUtils.logIfDebug("setCustomPause: $pause")
    }

    override fun isAdUnitChanged(networkName: String?): Boolean {
        return currentBanner.isAdUnitChanged(networkName)
    }

    override fun getDelaysModel(): FAdsBannerManualDelaysModel? = bannerAdSettings

    override fun setActivity(activity: Activity) {
        this.activity = activity
    }

    override fun setAdListener(listener: FAdsAdmobMediationListener?) {
        firstBanner?.setListener(listener)
        secondBanner?.setListener(listener)
    }

    /**
     * Hands the callback to both banners, the hidden one first, and returns the current banner's
     * result so the value reflects the banner on screen.
     */
    override fun setBlockedZoneListener(callback: ValueAction<String>?): String {
        if (currentBanner == firstBanner) {
            secondBanner?.setNetworkCallback(callback)
        } else {
            firstBanner?.setNetworkCallback(callback)
        }
        return currentBanner.setNetworkCallback(callback)
    }

    /**
     * Same pattern as setBlockedZoneListener: both banners get the callback, and the shown one's
     * result is returned.
     */
    override fun setTouchBlockListener(callback: ValueAction<Boolean>?): Boolean {
        if (currentBanner == firstBanner) {
            secondBanner?.setVisibilityCallback(callback)
        } else {
            firstBanner?.setVisibilityCallback(callback)
        }
        return currentBanner.setVisibilityCallback(callback)
    }

    override fun reportBlockedTouch(
        adValueEvent: String,
        keyOfBlockedZone: String,
        blockedZone: String,
    ) {
        currentBanner.sendCustomEvent(adValueEvent, keyOfBlockedZone, blockedZone)
    }

    override fun setPlacement(userId: String?) {
        firstBanner?.setTag(userId)
        secondBanner?.setTag(userId)
    }

    override fun setActiveLoad(active: Boolean) {
        activeLoad = active
    }

    override fun setVisibility(visibility: Int) {
        // Compared before the call two lines down changes the current banner's state, so only a
        // real change is logged.
        val visibilityChanged = visibility != currentBanner.getVisibilityState()
        bannerLayout.visibility = visibility
        currentBanner.setVisibility(visibility)
        // Only while singleBannerView is false does visibility drive auto-refresh: hiding turns it off
        // and showing turns it on. Turning it off cancels nothing already posted; those tasks
        // check resolveFixedAdSize when they run.
        if (visibility != View.VISIBLE) {
            if (!singleBannerView) {
                updateAutoRefresh(false)
            }
            if (visibilityChanged) {
                FAdsUtils.logIfDebug("banner hide with uuid = ${currentBanner.uid}")
            }
        } else {
            if (!singleBannerView) {
                updateAutoRefresh(true)
            }
            if (visibilityChanged) {
                FAdsUtils.logIfDebug("banner show with uuid = ${currentBanner.uid}")
            }
        }
    }

    override fun enableTouchBlocking() {
        layoutWatcher?.attachBannerLayout(bannerLayout)
    }

    override fun refreshLayout() {
        currentBanner.updateVisibilityForSize()
    }

    override fun disableTouchBlocking() {
        layoutWatcher?.detachBannerLayout(bannerLayout)
    }

    /**
     * Does nothing but log state unless activeLoad is already true and isAllowLoadBanner passes
     * for the current banner.
     */
    override fun start() {
        loadCurrentBannerAfterPause(currentBanner)
    }

    override fun getActivity(): Activity? = activity

    /**
     * Returns the larger of the two max heights, with a missing or negative first value treated as
     * 0; e.g. first -1, second 50 gives 50; first 90, second 50 gives 90.
     */
    override fun getAdSizeHeight(): Int {
        var first = firstBanner?.getMaxHeight() ?: 0
        if (first <= 0) {
            first = 0
        }
        val second = secondBanner?.getMaxHeight() ?: 0
        if (second > first) {
            first = second
        }
        return first
    }

    override fun isNeedOnScreen(): Boolean = visibleFlag

    override fun onPause() {
        // Set before setVisibility(GONE) so updateAutoRefresh(false) only clears the flag and
        // skips its load logic; visibleFlag is left untouched for onResume.
        customPaused = true
        firstBanner?.apply {
            setViewAttached(false)
            pauseAdView()
        }
        secondBanner?.apply {
            setViewAttached(false)
            pauseAdView()
        }
        if (visibleFlag) setVisibility(View.GONE)
    }

    override fun onResume() {
        // Cleared before setVisibility(VISIBLE) so updateAutoRefresh(true) can run its swap and
        // load logic.
        customPaused = false
        firstBanner?.resumeAdView()
        secondBanner?.resumeAdView()
        if (visibleFlag) setVisibility(View.VISIBLE)
    }

    override fun destroy() {
        layoutWatcher?.reset()
        layoutWatcher = null
        // After this, the ?. calls on firstBanner and secondBanner do nothing, but members that
        // use currentBanner still reach the last shown controller.
        taskExecutor.stop()
        setActiveLoad(false)
        firstBanner?.apply {
            setViewAttached(false)
            destroy()
        }
        secondBanner?.apply {
            setViewAttached(false)
            destroy()
        }
        bannerLayout.removeAllViews()
        firstBanner = null
        secondBanner = null
        activity = null
    }

    override fun updateParams(newFAdsParams: FAdsParams) {
        // Computed before singleBannerView is overwritten on the next line.
        val singleBannerViewChanged = singleBannerView != newFAdsParams.isSingleBannerView()
        singleBannerView = newFAdsParams.isSingleBannerView()
        // In single mode only the shown banner gets the params directly; in two-banner mode both
        // get them as next params, and the shown one also as pending.
        if (singleBannerView) {
            val single = currentBanner
            single.updateParams(newFAdsParams)
            single.setSkipInitialLoad(singleBannerView)
            FAdsUtils.logIfDebug("single banner view setFadsParamsUpdated ok")
        } else {
            firstBanner?.let { banner ->
                banner.setNextParams(newFAdsParams)
                if (currentBanner == banner) banner.setPendingParams(newFAdsParams)
                banner.setSkipInitialLoad(singleBannerView)
                FAdsUtils.logIfDebug("banner first setFadsParamsUpdated ok")
            }
            secondBanner?.let { banner ->
                banner.setNextParams(newFAdsParams)
                if (currentBanner == banner) banner.setPendingParams(newFAdsParams)
                banner.setSkipInitialLoad(singleBannerView)
                FAdsUtils.logIfDebug("banner second setFadsParamsUpdated ok")
            }
        }
        // Switching to single view stops posted timers, clears the retry flag and hides the
        // non-current banner. Switching to two-banner view resets firstLoad, so the next finished
        // load swaps at once, and clears the current banner's destroyed flag, which swapBanners
        // otherwise treats as blocking a swap.
        if (singleBannerViewChanged) {
            if (singleBannerView) {
                taskExecutor.stop()
                timerRestartStarted = false
                if (currentBanner == firstBanner) {
                    secondBanner?.setVisibility(View.GONE)
                } else if (currentBanner == secondBanner) {
                    firstBanner?.setVisibility(View.GONE)
                }
            } else {
                firstLoad = true
                currentBanner.setDestroyed(false)
            }
        }
    }

    private fun placeBanner(layout: FrameLayout) {
        // Stays INVISIBLE until setVisibility is called. If the layout has no layout params, no
        // view is added here; layoutChildrenCheck adds it after a later load. Exceptions are
        // logged, not rethrown.
        layout.visibility = View.INVISIBLE
        try {
            val layoutParams = layout.layoutParams
            if (layoutParams != null) {
                addCurrentBannerView()
            } else {
                FAdsUtils.logIfDebug("placeBanner error, getLayoutParams is empty")
            }

            // The remaining lines only log both banners' sizes and bottom margins.
            val heightOne = firstBanner?.getLayoutParams()?.height
            val widthOne = firstBanner?.getLayoutParams()?.width
            val heightTwo = secondBanner?.getLayoutParams()?.height
            val widthTwo = secondBanner?.getLayoutParams()?.width
            val logLine = "placeBanner ok, first: $heightOne / $widthOne, second: $heightTwo / $widthTwo"
            FAdsUtils.logIfDebug(logLine)

            val bottomMarginOne = (firstBanner?.getLayoutParams() as? FrameLayout.LayoutParams)?.bottomMargin
            val bottomMarginTwo = (secondBanner?.getLayoutParams() as? FrameLayout.LayoutParams)?.bottomMargin
            val logBottomLine = "placeBanner ok, first bottomMargin: $bottomMarginOne; second bottomMargin: $bottomMarginTwo"
            FAdsUtils.logIfDebug(logBottomLine)
        } catch (e: Exception) {
            FAdsUtils.logIfDebug("try to placeBanner error ${e.localizedMessage}")
        }
    }

    /**
     * Only the current banner's view is added; the other banner's view joins the layout only
     * through a swap or a layout reset.
     */
    private fun addCurrentBannerView() {
        val view = currentBanner.getAdView()
        if (view != null) {
            bannerLayout.addView(view)
        } else {
            FAdsUtils.logIfDebug("banner error addAllView, reason: view null")
        }
    }

    /**
     * Failure asks the owner for a delayed retry. Success clears the fill flag before
     * onLoadBanner, so refreshIfPaused sees it cleared when this banner is current.
     */
    private class FirstBanner(
        activity: Activity,
        reporter: FAdsRevenueReporting?,
        prepareParamsUseCase: f.EventParamsProvider,
        featureChecker: FeatureChecker,
        backgroundTimeTracker: f.BackgroundTimeTracker,
        private val owner: FAdsBannerController,
        params: FAdsParams,
    ) : BannerAdController(activity, params, reporter, prepareParamsUseCase, featureChecker, backgroundTimeTracker) {

        override fun onLoadFailed() {
            owner.scheduleDelayedLoad(this)
        }

        override fun onLoaded() {
            setFillRequested(false)
            owner.onLoadBanner(this)
        }
    }

    /**
     * Same routing as FirstBanner, with the two callbacks in the opposite order.
     */
    private class SecondBanner(
        activity: Activity,
        reporter: FAdsRevenueReporting?,
        prepareParamsUseCase: f.EventParamsProvider,
        featureChecker: FeatureChecker,
        backgroundTimeTracker: f.BackgroundTimeTracker,
        private val owner: FAdsBannerController,
        params: FAdsParams,
    ) : BannerAdController(activity, params, reporter, prepareParamsUseCase, featureChecker, backgroundTimeTracker) {
        override fun onLoaded() {
            setFillRequested(false)
            owner.onLoadBanner(this)
        }

        override fun onLoadFailed() {
            owner.scheduleDelayedLoad(this)
        }
    }

    /**
     * Runs from swapBanners' delayed task on the banner just taken off screen; it loads only if
     * activeLoad and the gate pass, otherwise it only logs.
     */
    private fun preloadBanner(banner: BannerAdController?) {
        if (activeLoad && isAllowLoadBanner(banner)) {
            loadBanner(banner)
        } else {
            FAdsUtils.logIfDebug("delayed precache load skipped uid=${banner?.uid}")
            banner?.let { logBannerState(it) }
        }
    }

    private fun resolveNewAdSize(): Boolean {
        return activeLoad && !currentBanner.isLoading()
    }

    /**
     * isAllowLoadBanner already requires nothing about activeLoad, but the activeLoad check here
     * makes resolveNewAdSize reduce to "current banner not loading". The delayed branch is
     * therefore taken only while the current banner is loading and is not idle.
     */
    private fun loadCurrentBannerAfterPause(targetBanner: BannerAdController?) {
        if (activeLoad && isAllowLoadBanner(targetBanner)) {
            FAdsUtils.logIfDebug("loadCurrentBannerAfterPause isAllowLoadBanner ok ")
            if (isCurrentBannerIdle() || resolveNewAdSize()) {
                FAdsUtils.logIfDebug("try to load banner with auction")
                loadBanner(targetBanner)
            } else if (targetBanner != null) {
                FAdsUtils.logIfDebug("try to load banner with auction with pause")
                // The posted task goes through loadBannerAfterTimer, which rechecks the gate,
                // because state may change during the delay.
                taskExecutor.postToMainDelayed({
                    loadBannerAfterTimer(targetBanner)
                }, precacheTimeUseCase.getTimeToShow(currentBanner.getNetworkName()))
            }
        } else {
            FAdsUtils.logIfDebug("loadCurrentBannerAfterPause state error: ")
            targetBanner?.let { logBannerState(it) }
        }
    }

    private fun logBannerState(banner: BannerAdController) {
        FAdsUtils.logIfDebug("loadCurrentBannerAfterPause isActiveLoad $activeLoad")
        FAdsUtils.logIfDebug("loadCurrentBannerAfterPause banner isActive ${banner.isViewAttached()}")
        FAdsUtils.logIfDebug("loadCurrentBannerAfterPause getIsBannerLoading ${banner.isLoading()}")
        FAdsUtils.logIfDebug("loadCurrentBannerAfterPause isTimerRestartBannerStarted $timerRestartStarted")
        FAdsUtils.logIfDebug("loadCurrentBannerAfterPause getIsBannerShowing ${banner.isDestroyed()}")
        FAdsUtils.logIfDebug("loadCurrentBannerAfterPause banner isLoaded ${banner.isLoaded()}")
    }

    private fun loadBannerAfterTimer(targetBanner: BannerAdController?) {
        if (activeLoad && isAllowLoadBanner(targetBanner)) {
            targetBanner?.let { loadBanner(it) }
        } else {
            val message = "loadCurrentBannerAfterPause state error after timer: ${targetBanner?.let { logBannerState(it) }}"
            FAdsUtils.logIfDebug(message)
        }
    }

    /**
     * True once the current banner's show timer has finished: startBannerTimer and swapBanners set
     * fill true and destroyed false when their delay ends.
     */
    private fun isCurrentBannerIdle(): Boolean {
        return currentBanner.isFillRequested() && !currentBanner.isDestroyed()
    }

    /**
     * All conditions must hold; any one false blocks the load. activeLoad is not part of this
     * gate, so callers check it themselves; scheduleDelayedLoad does not.
     */
    private fun isAllowLoadBanner(banner: BannerAdController?): Boolean {
        return banner != null &&
            ConfigProvider.isAppInForeground() &&
            !customPaused &&
            banner.isViewAttached() &&
            !banner.isLoading() &&
            !timerRestartStarted &&
            !banner.isDestroyed() &&
            !banner.isLoaded()
    }

    /**
     * Ignored unless resolveFixedAdSize holds and the app is in the foreground, e.g. a load
     * completing while hidden or paused neither resets the layout nor swaps.
     */
    private fun onLoadBanner(controller: BannerAdController) {
        if (isNotInPauseMode()) {
            layoutChildrenCheck()
            refreshIfPaused(controller)
        } else {
            FAdsUtils.logIfDebug("banner error in onLoadBanner, reason: isNotInPauseMode false")
        }
    }

    /**
     * Rebuilds the layout when it does not hold exactly one child, or its one child is not the
     * current banner's view; e.g. 0 children after placeBanner skipped the add, or 2 children.
     */
    private fun layoutChildrenCheck() {
        val adView = currentBanner.getAdView()
        if (bannerLayout.childCount != 1 ||
            isLayoutChildChanged(adView)
        ) {
            FAdsUtils.logIfDebug(
                "banner layout's children count: ${bannerLayout.childCount} \nResetting layout...",
            )
            bannerLayout.removeAllViews()
            addBannerIfEmpty(currentBanner)
            // addBannerIfEmpty sets the view GONE, so it is re-shown here only if the host asked
            // for VISIBLE.
            if (visibleFlag) {
                currentBanner.setVisibility(View.VISIBLE)
            }
            currentBanner.destroyPendingBannerViewIfDetached()
        }
    }

    /**
     * Uses reference identity, so a different view instance counts as a change.
     */
    private fun isLayoutChildChanged(activeBannerView: View?): Boolean {
        return bannerLayout.childCount == 1 &&
            activeBannerView != null &&
            bannerLayout.getChildAt(0) !== activeBannerView
    }

    /**
     * Adds only a view with no parent, so a view already in some layout is never added twice.
     */
    private fun addBannerIfEmpty(controller: BannerAdController?) {
        if (controller != null && controller.getAdViewParent() == null) {
            bannerLayout.addView(controller.getAdView())
            controller.setVisibility(View.GONE)
            controller.destroyPendingBannerViewIfDetached()
        }
    }

    // Swaps right away on the first load, or when a banner other than the shown one finished loading.
    private fun refreshIfPaused(banner: BannerAdController) {
        if (isNotInPauseMode()) {
            // Since && binds tighter than ||, the first branch runs when the loaded banner is
            // current, or when the fill flag is false after the first load. It swaps only on the
            // first load, for an attached current banner with fill false. Otherwise, e.g.
            // firstLoad true and secondBanner finishing while firstBanner is shown, the else
            // branch clears firstLoad and swaps.
            if (!currentBanner.isFillRequested() && !firstLoad || banner == currentBanner) {
                if (!currentBanner.isFillRequested() && firstLoad && currentBanner.isViewAttached()) {
                    swapBanners()
                }
            } else {
                firstLoad = false
                swapBanners()
            }
        }
    }

    private fun isNotInPauseMode(): Boolean {
        return resolveFixedAdSize() && ConfigProvider.isAppInForeground()
    }

    /**
     * With loads active and not paused, tries in order: swap if the hidden banner is loaded; start
     * the current banner's timer; load the hidden banner if the current one is loaded and idle;
     * otherwise restart a banner that may have stalled.
     */
    private fun updateAutoRefresh(isAutoRefresh: Boolean) {
        if (isAutoRefresh != autoRefresh) {
            FAdsUtils.logIfDebug("auto refresh = $isAutoRefresh")
            autoRefresh = isAutoRefresh
        }
        if (activeLoad && !customPaused) {
            if (autoRefresh) {
                FAdsUtils.logIfDebug("set auto refresh enabled. isRefresh: $autoRefresh")
                if (currentBanner == secondBanner) {
                    // The shown banner is marked attached before any check, so isAllowLoadBanner
                    // can pass for it.
                    secondBanner?.setViewAttached(true)
                    firstBanner?.let { banner ->
                        if (banner.isLoaded()) {
                            swapBanners()
                            return
                        }
                    }
                    loadIfNeeded(currentBanner)
                    if (!currentBanner.isLoading()) {
                        secondBanner?.let { banner ->
                            if (banner.isLoaded()) {
                                firstBanner?.setViewAttached(true)
                                loadCurrentBannerAfterPause(firstBanner)
                                return
                            }
                        }
                    }
                    // Picks the current banner when its getChildCount() is 0, otherwise the other
                    // banner.
                    handlePotentialStop(if (secondBanner?.getChildCount() == 0) secondBanner else firstBanner)
                } else if (currentBanner == firstBanner) {
                    firstBanner?.setViewAttached(true)
                    secondBanner?.let { banner ->
                        if (banner.isLoaded()) {
                            swapBanners()
                            return
                        }
                    }
                    loadIfNeeded(currentBanner)
                    if (!currentBanner.isLoading()) {
                        firstBanner?.let { banner ->
                            if (banner.isLoaded()) {
                                secondBanner?.setViewAttached(true)
                                loadCurrentBannerAfterPause(secondBanner)
                                return
                            }
                        }
                    }
                    // Mirror of the secondBanner branch, with the roles of the two banners
                    // reversed.
                    handlePotentialStop(if (firstBanner?.getChildCount() == 0) firstBanner else secondBanner)
                }
            }
        }
    }

    /**
     * Starts the show timer rather than a load, and only for a loaded banner with fill false that
     * is neither destroyed nor paused.
     */
    private fun loadIfNeeded(controller: BannerAdController) {
        if (!controller.isFillRequested() &&
            controller.isLoaded() &&
            !controller.isDestroyed() &&
            !controller.isPaused()
        ) {
            startBannerTimer(controller)
        }
    }

    /**
     * Loads a banner that has not loaded while the current one is idle and no retry is pending.
     * Attached is set first so isAllowLoadBanner's view check passes. The log shows 1, 2 or 0 for
     * first, second or neither.
     */
    private fun handlePotentialStop(controller: BannerAdController?) {
        if (!currentBanner.isLoading() &&
            controller != null &&
            !controller.isLoaded() &&
            ConfigProvider.isAppInForeground() &&
            !timerRestartStarted
        ) {
            controller.setViewAttached(true)
            loadCurrentBannerAfterPause(controller)
            FAdsUtils.logIfDebug(
                "special case when WF banner is potential stopped, banner is: ${
                    when (controller) {
                        firstBanner -> 1
                        secondBanner -> 2
                        else -> 0
                    }
                }",
            )
        }
    }

    /**
     * All four must hold; e.g. a visible banner after onPause fails on customPaused, so its timers
     * end without swapping.
     */
    private fun resolveFixedAdSize(): Boolean {
        return autoRefresh &&
            currentBanner.getVisibilityState() == View.VISIBLE &&
            !customPaused &&
            activeLoad
    }

    /**
     * Checks only for a banner with params; all other gating is left to callers.
     */
    private fun loadBanner(banner: BannerAdController?) {
        if (banner != null && banner.getParams() != null) {
            banner.requestAd()
        } else {
            FAdsUtils.logIfDebug("banner error, banner is not exist")
        }
    }

    /**
     * Called right after currentBanner is reassigned, so prepareReload runs on the incoming
     * banner. If the incoming view already has a parent, the layout is left unchanged.
     */
    private fun attachBanner(controller: BannerAdController?) {
        currentBanner.prepareReload()
        val parent = controller?.getAdViewParent()
        if (parent == null) {
            bannerLayout.removeAllViews()
            controller?.let {
                bannerLayout.addView(it.getAdView())
                it.destroyPendingBannerViewIfDetached()
            }
        }
    }

    /**
     * In single mode failures are not retried here. The delay comes from the failed banner's
     * getTimeoutMillis.
     */
    private fun scheduleDelayedLoad(target: BannerAdController) {
        if (!singleBannerView &&
            isAllowLoadBanner(target) &&
            !timerRestartStarted
        ) {
            FAdsUtils.logIfDebug("banner delay is: ${target.getTimeoutMillis()}")
            timerRestartStarted = true
            taskExecutor.postToMainDelayed({
                // Cleared before the gate check, because isAllowLoadBanner rejects every banner
                // while this flag is true.
                timerRestartStarted = false
                if (isAllowLoadBanner(target)) {
                    loadBanner(target)
                } else {
                    FAdsUtils.logIfDebug("banner error restart banner load isAllowLoadBanner: false")
                }
            }, target.getTimeoutMillis())
        }
    }

    /**
     * During the delay the banner is paused with fill false and destroyed true, which makes
     * swapBanners and loadIfNeeded skip it. Afterwards fill true and destroyed false make
     * isCurrentBannerIdle true, and a swap is tried. The delay uses the current banner's network
     * even when the target differs.
     */
    private fun startBannerTimer(target: BannerAdController) {
        target.markPaused()
        target.setFillRequested(false)
        target.setDestroyed(true)
        taskExecutor.postToMainDelayed({
            target.setFillRequested(true)
            target.setDestroyed(false)
            if (resolveFixedAdSize()) {
                swapBanners()
            }
        }, precacheTimeUseCase.getTimeForRequest(currentBanner.getNetworkName()))
    }

    // Shows the other banner if it is loaded, otherwise keeps the current one and preloads the other.
    private fun swapBanners() {
        FAdsUtils.logIfDebug("swapBanners")
        // When singleBannerView is true no swap happens; the current banner's flags are only cleared.
        if (!singleBannerView) {
            // The destroyed flag is true while a show timer runs, which blocks swapping away from
            // a banner before its time is up.
            val isShowing = currentBanner.isDestroyed()
            val first = firstBanner
            if (!isShowing && currentBanner == first) {
                val second = secondBanner
                if (second != null && second.isLoaded()) {
                    // The outgoing banner's loaded and fill flags are cleared so it can pass
                    // isAllowLoadBanner when the preload fires.
                    firstBanner?.setLoaded(false)
                    firstBanner?.setFillRequested(false)
                    second.setFillRequested(false)
                    // The delay is evaluated before the reassignment below, so it uses the
                    // outgoing banner's network name.
                    taskExecutor.postToMainDelayed({
                        preloadBanner(firstBanner)
                    }, precacheTimeUseCase.getTimeToShow(currentBanner.getNetworkName()))
                    FAdsUtils.logIfDebug(
                        "banner swap uuid = ${firstBanner?.uid} to banner uuid = ${second.uid}",
                    )
                    currentBanner = second
                    attachBanner(second)
                    second.setVisibility(View.VISIBLE)
                    currentBanner.setDestroyed(true)
                    // This delay uses the incoming banner's network, but the task reads
                    // currentBanner when it runs, which may be another banner if a swap happened
                    // meanwhile.
                    taskExecutor.postToMainDelayed({
                        currentBanner.setDestroyed(false)
                        currentBanner.setFillRequested(true)
                        if (resolveFixedAdSize()) {
                            swapBanners()
                        }
                    }, precacheTimeUseCase.getTimeForRequest(currentBanner.getNetworkName()))
                    currentBanner.markPaused()
                    return
                }
            }
            // Mirrors the block above with the roles reversed; the block above returns when it
            // swaps, so one call swaps at most once.
            val isDestroyed = currentBanner.isDestroyed()
            // Local copy shadowing the field, so the smart cast to non-null holds below.
            val firstBanner = this.firstBanner
            if (!isDestroyed && currentBanner == secondBanner) {
                if (firstBanner != null && firstBanner.isLoaded()) {
                    secondBanner?.setLoaded(false)
                    secondBanner?.setFillRequested(false)
                    firstBanner.setFillRequested(false)
                    taskExecutor.postToMainDelayed({
                        preloadBanner(secondBanner)
                    }, precacheTimeUseCase.getTimeToShow(currentBanner.getNetworkName()))
                    FAdsUtils.logIfDebug(
                        "banner swap uuid = ${secondBanner?.uid} to banner uuid = ${firstBanner.uid}",
                    )
                    currentBanner = firstBanner
                    attachBanner(firstBanner)
                    firstBanner.setVisibility(View.VISIBLE)
                    currentBanner.setDestroyed(true)
                    taskExecutor.postToMainDelayed({
                        currentBanner.setDestroyed(false)
                        currentBanner.setFillRequested(true)
                        if (resolveFixedAdSize()) {
                            swapBanners()
                        }
                    }, precacheTimeUseCase.getTimeForRequest(currentBanner.getNetworkName()))
                    currentBanner.markPaused()
                    return
                }
            }
            // No swap was possible: a loaded current banner that is not already timing starts its
            // timer, and the other banner is offered for loading.
            val banner = currentBanner
            if (!banner.isDestroyed() && !banner.isPaused() && banner.isLoaded()) {
                startBannerTimer(banner)
                loadCurrentBannerAfterPause(if (currentBanner == this.firstBanner) secondBanner else this.firstBanner)
            } else {
                logBannerState(banner)
            }
        } else {
            currentBanner.setLoaded(false)
            currentBanner.setFillRequested(false)
            currentBanner.setDestroyed(false)
        }
    }
}
