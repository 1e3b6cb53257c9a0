package banner

import android.app.Activity
import android.view.View
import android.widget.FrameLayout
import c.FAdsBannerListener
import c.BannerTimingProvider
import com.almedex.applovinmax.banner.data.FAdsBannerManualDelaysModel
import com.almedex.applovinmax.feature.reporting.FadsUserReportingCommonAPI
import com.lanbezo.applovinmax.FAdsApplovinMaxListener
import com.lanbezo.applovinmax.FAdsParams
import com.lanbezo.applovinmax.FAdsRevenueResolverUseCase
import com.lanbezo.applovinmax.LifecycleHelper
import com.lanbezo.applovinmax.TaskScheduler
import com.lanbezo.applovinmax.ValueAction
import com.lanbezo.applovinmax.banner.presentation.FAdsCustomBannerViewGroup
import com.almedex.applovinmax.banner.domain.HeaderBiddingBanner
import e.BannerClickBlockers
import events.AdLoadFailureInfo
import features.FeatureChecker
import jaldavik.JaldaVikProtectionManager
import logging.Logger
import usecase.BackgroundTimeTrackingUseCase
import usecase.FAdsAdParamsProvider
import usecase.FAdsBannerClickHandlerUseCase
import usecase.FAdsImpressionUseCase

/**
 * Controller for banner, which keeps two banners and swaps them, loading one while the other is shown
 */
class BannerSwapController(
    activity: Activity,
    layout: FAdsCustomBannerViewGroup,
    private val fAdsParams: FAdsParams,
    fAdsAdRequestUseCase: FadsUserReportingCommonAPI?,
    private val taskExecutor: TaskScheduler,
    fAdsRevenueResolverUseCase: FAdsRevenueResolverUseCase,
    fAdsAdImpressionUseCase: FAdsImpressionUseCase,
    featureFlagProvider: FeatureChecker,
    private val fAdsBannerPrecacheTimeUseCase: BannerTimingProvider,
    fAdsBackgroundTimeTrackingUseCase: BackgroundTimeTrackingUseCase,
    fAdsBannerExpandedUseCase: FAdsBannerListener,
    fAdsPrepareParamsForEventUseCase: FAdsAdParamsProvider,
    fAdsJaldaVikProtectionUseCase: JaldaVikProtectionManager,
    fAdsAdLoadFailureInfo: AdLoadFailureInfo,
    fAdsBannerViewClickHandlerUseCase: FAdsBannerClickHandlerUseCase,
) : BannerController {
    private var visibilityTracker: BannerClickBlockers?
    private val layout: FAdsCustomBannerViewGroup
    private var activity: Activity?
    private var secondBanner: BannerAd?
    private var firstBanner: BannerAd?
    private var currentBanner: BannerAd
    private var config: FAdsBannerManualDelaysModel?
    private var firstLoad = false
    private var customPaused = false
    private var visible = false
    private var autoRefresh = false
    private var activeLoad = false
    private var timerMode = false
    private var timerRestartStarted = false
    /**
     * Init both banners
     */
    init {
        this.layout = layout
        this.activity = activity
        firstLoad = true
        timerMode = true
        // A touch on a blocked zone is reported as an ad value event on the current banner.
        visibilityTracker = BannerClickBlockers(fAdsParams, featureFlagProvider) { onBannerZoneBlocked(it) }
        firstBanner = object : BannerAd(
            activity,
            fAdsParams,
            fAdsAdRequestUseCase,
            fAdsRevenueResolverUseCase,
            fAdsAdImpressionUseCase,
            featureFlagProvider,
            fAdsBackgroundTimeTrackingUseCase,
            fAdsBannerExpandedUseCase,
            fAdsPrepareParamsForEventUseCase,
            fAdsJaldaVikProtectionUseCase,
            fAdsAdLoadFailureInfo,
            fAdsBannerViewClickHandlerUseCase,
        ) {
            override fun onBannerFailedCallback() {
                scheduleBannerDelay(this)
            }

            // Clearing ready-to-swap before onLoadBanner stops a freshly loaded banner from
            // counting as swappable until its precache or show delay has passed.
            override fun onBannerLoadedCallback() {
                setReadyToSwap(false)
                onLoadBanner(this)
            }
        }
        secondBanner = object : BannerAd(
            activity,
            fAdsParams,
            fAdsAdRequestUseCase,
            fAdsRevenueResolverUseCase,
            fAdsAdImpressionUseCase,
            featureFlagProvider,
            fAdsBackgroundTimeTrackingUseCase,
            fAdsBannerExpandedUseCase,
            fAdsPrepareParamsForEventUseCase,
            fAdsJaldaVikProtectionUseCase,
            fAdsAdLoadFailureInfo,
            fAdsBannerViewClickHandlerUseCase,
        ) {
            override fun onBannerFailedCallback() {
                scheduleBannerDelay(this)
            }

            override fun onBannerLoadedCallback() {
                setReadyToSwap(false)
                onLoadBanner(this)
            }
        }
        // Both banners are built with refresh turned on before this line, then switched to the
        // configured mode. When timer mode is on, swapBanners() only clears the current banner's flags,
        // and the swap, precache and delayed-retry paths never run.
        timerMode = fAdsParams.isSingleViewBanner()
        firstBanner?.setRefreshEnabled(timerMode)
        firstBanner?.setUidSuffix("autorefresh")
        secondBanner?.setRefreshEnabled(timerMode)
        secondBanner?.setUidSuffix("autorefresh")
        // firstBanner was assigned just above, so this check cannot fail.
        currentBanner = checkNotNull(firstBanner)
        placeBanner(layout)
        config = fAdsParams.getFAdsBannerManualDelaysModel()
    }

    private fun addViewToLayout() {
        val view = currentBanner.getAdView()
        view?.let {
            layout.addView(view)
        } ?: Logger.printLog("banner error addAllView, reason: view null")
    }

    /**
     * Check if [BannerAd] readyToSwap and startShowing flags.
     * @return true, if load can work
     */
    private fun canLoadCurrentBanner(): Boolean = currentBanner.isReadyToSwap() && !currentBanner.isStartShowingFlag()

    /**
     * @return true if active state for load with auction works
     */
    private fun canLoadWithAuction(): Boolean = activeLoad && !currentBanner.isLoadingFlag()

    /**
     * Check if banner could be refresh
     * @return true, if auto refresh is on, the banner is visible, not paused and loading is active
     */
    private fun canAutoRefresh(): Boolean {
        return autoRefresh && currentBanner.getVisibility() == View.VISIBLE && !customPaused && activeLoad
    }

    /**
     * @return true if banner can auto refresh and the app is in foreground
     */
    private fun isInPauseMode(): Boolean = canAutoRefresh() && LifecycleHelper.isAppInForeground()

    /**
     * @param layout - view group where banner placed
     */
    private fun placeBanner(layout: FrameLayout) {
        // The layout starts invisible and is shown through setTimeout. The view is added only when
        // the layout has layout params, and any exception is logged so construction still
        // completes.
        layout.visibility = View.INVISIBLE
        try {
            if (layout.getLayoutParams() != null) {
                addViewToLayout()
            } else  {
                Logger.printLog("placeBanner error, getLayoutParams is empty")
            }
            Logger.printLog("placeBanner ok, first: %s %s ", firstBanner?.getLayoutParams()?.height, firstBanner?.getLayoutParams()?.width)
            Logger.printLog("placeBanner ok, second: %s %s ", secondBanner?.getLayoutParams()?.height, secondBanner?.getLayoutParams()?.width)
        } catch (e: Exception) {
            Logger.printLog("try to placeBanner error %s ", e.localizedMessage)
        }
    }

    /**
     * Set precache flag and start delay for banner.
     * @param adBanner banner that need to be precached
     */
    private fun schedulePrecache(adBanner: BannerAd) {
        // Marking the banner as swamped makes precacheBanner and the third branch of swapBanners() skip
        // it, so a loaded banner gets only one precache delay.
        adBanner.markSwamped()
        adBanner.setReadyToSwap(false)
        adBanner.setStartShowing(true)
        // After the show time for the current banner's network, onBannerPrecacheDone marks the
        // banner ready again and may trigger a swap.
        taskExecutor.postToMainDelayed(
            { onBannerPrecacheDone(adBanner) },
            fAdsBannerPrecacheTimeUseCase.showTimeDefault(currentBanner.getNetworkLabel()),
        )
    }

    /**
     * Set all start values for banner and set delay.
     * @param adBanner banner that need to be precached
     */
    fun precacheBanner(adBanner: BannerAd) {
        // This runs only for a loaded banner that is not yet ready, not showing and not already
        // precached.
        if (!adBanner.isReadyToSwap()
            && adBanner.isLoadedFlag()
            && !adBanner.isStartShowingFlag()
            && !adBanner.isSwamped()
        ) {
            schedulePrecache(adBanner)
        }
    }

    /**
     * Call to start auction for banner.
     * Without an auction the banner is loaded at once
     * @param banner  banner that need to be loaded
     */
    fun loadBannerWithAuction(banner: BannerAd?) {
        val bannerParams = banner?.getPackage()
        if (banner != null && bannerParams != null) {
            // An auction runs only when the package lists an Amazon network. Otherwise the banner
            // gets an empty result and loads at once.
            if (HeaderBiddingBanner.isAllowStartAuction(bannerParams.getBannerBidders())) {
                // The state can change while the auction is running, so activeLoad and the load
                // rules are checked again before the result is applied.
                HeaderBiddingBanner.startAuction(activity, bannerParams) { slot, adapter ->
                    if (activeLoad && isBannerAllowedToLoad(banner)) banner.loadBanner(slot, adapter)
                    else logBannerState(banner)
                }
            } else {
                banner.loadBanner(null, null)
            }
        } else {
            Logger.printLog("banner error, banner is not exist")
        }
    }

    /**
     * Check valid flags for loading current banner and try to call it.
     * @param adBanner banner to load
     */
    fun loadCurrentBanner(adBanner: BannerAd?) {
        if (activeLoad && isBannerAllowedToLoad(adBanner)) {
            Logger.printLog("loadCurrentBannerAfterPause isAllowLoadBanner ok ")
            // If neither condition holds, one retry is posted after the request delay. That retry
            // checks the rules once more and either loads or logs, and it does not retry again.
            if (canLoadCurrentBanner() || canLoadWithAuction()) {
                Logger.printLog("try to load banner with auction")
                loadBannerWithAuction(adBanner)
            } else  {
                adBanner?.let {
                    Logger.printLog("try to load banner with auction with pause")
                    taskExecutor.postToMainDelayed(
                        { loadBannerAfterPauseTimer(it) },
                        fAdsBannerPrecacheTimeUseCase.requestTimeDefault(currentBanner.getNetworkLabel()),
                    )
                }
            }
        } else {
            Logger.printLog("loadCurrentBannerAfterPause state error: ")
            adBanner?.let { logBannerState(it) }
        }
    }

    /**
     * Called when the banner needs to refresh.
     *
     * @param banner  that ready to load
     */
    fun handleBannerRefresh(banner: BannerAd?) {
        if (isInPauseMode()) {
            // The current banner swaps out when a non-current banner loads, provided the current
            // one is ready to swap or this is the first load. The inner check can only pass when
            // the loaded banner is the current one during the first load, so that first banner
            // starts without clearing firstLoad.
            if ((!currentBanner.isReadyToSwap() && !firstLoad) || banner == currentBanner) {
                if (!currentBanner.isReadyToSwap() && firstLoad && currentBanner.isActive()) {
                    swapBanners()
                }
            } else {
                // firstLoad becomes false only here, on the first swap started by the idle banner
                // loading.
                firstLoad = false
                swapBanners()
            }
        }
    }

    /**
     * Remove and add banner view if child count not correct
     */
    private fun resetLayoutChildren() {
        // The layout is expected to hold exactly one child, the current banner's view. Any other
        // count rebuilds it from the current banner.
        if (layout.childCount != 1) {
            Logger.printLog("banner layout's children count: Resetting layout...%s", layout.childCount)
            layout.removeAllViews()
            addBannerIfDetached(currentBanner)
            if (visible) currentBanner.applyVisibility(View.VISIBLE)
        }
    }

    /**
     * Called when a banner has loaded
     * @param banner loaded banner
     */
    private fun onLoadBanner(banner: BannerAd?) {
        if (isInPauseMode()) {
            resetLayoutChildren()
            handleBannerRefresh(banner)
        } else {
            Logger.printLog("banner error in onLoadBanner, reason: isNotInPauseMode false")
        }
    }

    /**
     * Puts the banner view into the layout if it is not attached
     * @param banner  banner to attachBanner to view.
     */
    fun attachBannerView(banner: BannerAd?) {
        currentBanner.applyPendingParams()
        // When the banner's view has no parent, the layout is cleared first, so it keeps a single
        // child.
        if (banner?.getParentView() == null) {
            layout.removeAllViews()
            banner?.let { layout.addView(it.getAdView()) }
        }
    }

    /**
     * Swap banners. Change references in memory and schedule reload for previous banner
     */
    override fun swapBanners() {
        Logger.printLog("swapBanners")
        if (!timerMode) {
            when {
                // Swap to the second banner. The reload of the first is scheduled before
                // currentBanner changes, so its delay uses the first banner's network label. The
                // show delay below is read after the change, so it uses the second banner's label.
                !currentBanner.isStartShowingFlag() && currentBanner == firstBanner && secondBanner?.isLoadedFlag() == true -> {
                    firstBanner?.setLoaded(false)
                    firstBanner?.setReadyToSwap(false)
                    secondBanner?.setReadyToSwap(false)
                    taskExecutor.postToMainDelayed(
                        { reloadFirstBanner() },
                        fAdsBannerPrecacheTimeUseCase.requestTimeDefault(currentBanner.getNetworkLabel()),
                    )
                    Logger.printLog("banner swap uuid = %s to banner uuid = %s ", firstBanner?.getUid(), secondBanner?.getUid())

                    // This reassignment has to happen before attachBannerView, because that call
                    // reloads the package of currentBanner, which must be the incoming banner.
                    secondBanner?.let {
                        currentBanner = it
                    }
                    attachBannerView(secondBanner)
                    secondBanner?.applyVisibility(View.VISIBLE)
                    currentBanner.setStartShowing(true)
                    taskExecutor.postToMainDelayed(
                        { finishSwapToFirst() },
                        fAdsBannerPrecacheTimeUseCase.showTimeDefault(currentBanner.getNetworkLabel()),
                    )
                    currentBanner.markSwamped()
                }

                // Mirror of the branch above, swapping from the second banner back to the first.
                !currentBanner.isStartShowingFlag() && currentBanner == secondBanner && firstBanner?.isLoadedFlag() == true -> {
                    secondBanner?.setLoaded(false)
                    secondBanner?.setReadyToSwap(false)
                    firstBanner?.setReadyToSwap(false)
                    taskExecutor.postToMainDelayed(
                        { reloadSecondBanner() },
                        fAdsBannerPrecacheTimeUseCase.requestTimeDefault(currentBanner.getNetworkLabel()),
                    )
                    Logger.printLog("banner swap uuid = %s to banner uuid = %s ", firstBanner?.getUid(), secondBanner?.getUid())

                    firstBanner?.let {
                        currentBanner = it
                    }
                    attachBannerView(firstBanner)
                    firstBanner?.applyVisibility(View.VISIBLE)
                    currentBanner.setStartShowing(true)
                    taskExecutor.postToMainDelayed(
                        { finishSwapToSecond() },
                        fAdsBannerPrecacheTimeUseCase.showTimeDefault(currentBanner.getNetworkLabel()),
                    )
                    currentBanner.markSwamped()
                }

                // The idle banner has not loaded yet. The current banner gets a show delay and the
                // idle one is asked to load.
                !currentBanner.isStartShowingFlag() && !currentBanner.isSwamped() && currentBanner.isLoadedFlag() -> {
                    schedulePrecache(currentBanner)
                    loadCurrentBanner(if (currentBanner == firstBanner) secondBanner else firstBanner)
                }

            }
        } else {
            // In timer mode swapping is off, so the flags are reset and the current banner stays
            // in place.
            currentBanner.setLoaded(false)
            currentBanner.setReadyToSwap(false)
            currentBanner.setStartShowing(false)
        }
    }

    /**
     * Schedules a delayed reload after a banner failed.
     * @param adBanner lately load banner
     */
    private fun scheduleBannerDelay(adBanner: BannerAd?) {
        // timerRestartStarted allows only one pending restart. While it is set,
        // isBannerAllowedToLoad refuses every banner, so all loads wait until restartTimerLoad
        // clears it.
        if (!timerMode && isBannerAllowedToLoad(adBanner) && !timerRestartStarted) {
            val fromNow = adBanner?.getTimeoutMillis()
            Logger.printLog("banner delay is: %s ", fromNow)
            timerRestartStarted = true
            fromNow?.let {
                taskExecutor.postToMainDelayed(
                    { restartTimerLoad(adBanner) },
                    it,
                )
            }
        }
    }

    /**
     * Check if we stopped loading current banner.
     * Allows to reload banner with waterfall
     */
    private fun checkWaterfallStopped(banner: BannerAd?) {
        // This catches the case where nothing is loading and the given banner never loaded, so the
        // waterfall has gone quiet and a new load is started.
        if (!currentBanner.isLoadingFlag() &&
            banner != null &&
            !banner.isLoadedFlag() &&
            LifecycleHelper.isAppInForeground() &&
            !timerRestartStarted
        ) {
            banner.setActive(true)
            loadCurrentBanner(banner)
            Logger.printLog(
                "special case when WF banner is potential stopped, banner is: %s ",
                when (banner) {
                    // In the log, 1 and 2 identify the first and second banner, and 0 means
                    // neither.
                    firstBanner -> 1
                    secondBanner -> 2
                    else -> 0
                },
            )
        }
    }

    /**
     * Add view to layout if it detached
     * @param banner lately load banner
     */
    private fun addBannerIfDetached(banner: BannerAd?) {
        if (banner != null && banner.getParentView() == null) {
            layout.addView(banner.getAdView())
            // A view added here starts hidden, and resetLayoutChildren shows it again only when
            // the controller is marked visible.
            banner.applyVisibility(View.GONE)
        }
    }

    /**
     * Check if banner can load
     * @param banner lately load banner
     * @return true if banner can load
     */
    private fun isBannerAllowedToLoad(banner: BannerAd?): Boolean {
        // A banner may load only when the app is in the foreground, there is no custom pause and
        // no pending restart, and the banner is active, idle, not showing and not already loaded.
        return banner != null && LifecycleHelper.isAppInForeground() && !customPaused && banner.isActive() && !banner.isLoadingFlag() && !timerRestartStarted && !banner.isStartShowingFlag() && !banner.isLoadedFlag()
    }

    /**
     * Set new autoRefresh state,
     * @param isRefresh true if need refresh
     */
    private fun updateAutoRefresh(isRefresh: Boolean) {
        if (isRefresh != autoRefresh) {
            Logger.printLog("auto refresh = %s ", isRefresh)
            autoRefresh = isRefresh
        }
        // This returns when loading is inactive or a custom pause is set. The refresh handling
        // below runs only when neither holds.
        if (!activeLoad || customPaused) {
            return
        }
        if (autoRefresh) {
            Logger.printLog("set auto refresh enabled. isRefresh %s ", isRefresh)
            when (currentBanner) {
                secondBanner -> {
                    secondBanner?.setActive(true)
                    // If the idle banner already loaded, swap now. Otherwise give the current
                    // banner a show delay and load the idle banner.
                    if (firstBanner?.isLoadedFlag() == true) {
                        swapBanners()
                    } else {
                        precacheBanner(currentBanner)
                        if (!currentBanner.isLoadingFlag() && secondBanner?.isLoadedFlag() == true) {
                            firstBanner?.setActive(true)
                            loadCurrentBanner(firstBanner)
                        } else {
                            // The banner with no child views is taken as the one whose load
                            // stalled.
                            checkWaterfallStopped(
                                if (secondBanner?.getChildCount() == 0) secondBanner else firstBanner
                            )
                        }
                    }
                }

                firstBanner -> {
                    firstBanner?.setActive(true)
                    if (secondBanner?.isLoadedFlag() == true) {
                        swapBanners()
                    } else {
                        precacheBanner(currentBanner)
                        if (!currentBanner.isLoadingFlag() && firstBanner?.isLoadedFlag() == true) {
                            secondBanner?.setActive(true)
                            loadCurrentBanner(secondBanner)
                        } else {
                            checkWaterfallStopped(
                                if (firstBanner?.getChildCount() == 0) firstBanner else secondBanner
                            )
                        }
                    }
                }
            }
        }
    }

    override fun setEnabled(enabled: Boolean) {
        // Only the activeLoad flag is stored here. Refresh itself is driven by visibility through
        // setTimeout.
        activeLoad = enabled
    }

    override fun setBannerVisibility(visibility: Int) {
        // The argument is a View visibility value. visible records whether it was View.VISIBLE,
        // and hide() and setPaused read it later.
        visible = visibility == View.VISIBLE
        setContainerVisibility(visibility)
    }

    override fun setContainerVisibility(visibility: Int) {
        // The change check has to run before the new visibility is applied, otherwise it would
        // always be false.
        val isChanged = visibility != currentBanner.getVisibility()
        layout.visibility = visibility
        currentBanner.applyVisibility(visibility)
        currentBanner.checkAndSetAutoRefresh()
        if (visibility != View.VISIBLE) {
            // Outside timer mode, visibility drives auto refresh: showing the banner enables
            // swapping and hiding it disables swapping.
            if (!timerMode) {
                updateAutoRefresh(false)
            }
            if (isChanged) {
                Logger.printLog("banner hide with uuid = %s ", currentBanner.getUid())
            }
        } else {
            if (!timerMode) {
                updateAutoRefresh(true)
            }
            if (isChanged) {
                Logger.printLog("banner show with uuid = %s ", currentBanner.getUid())
            }
        }
    }

    override fun destroy() {
        // The scheduler is stopped before the banners are deactivated and destroyed.
        taskExecutor.quit()
        setEnabled(false)
        firstBanner?.setActive(false)
        firstBanner?.destroyAdView()
        secondBanner?.setActive(false)
        secondBanner?.destroyAdView()
        visibilityTracker?.reset()
        visibilityTracker = null
        layout.removeAllViews()
        firstBanner = null
        secondBanner = null
        activity = null
    }

    /**
     * @param banner that is loaded and ready to show
     */
    private fun onBannerPrecacheDone(banner: BannerAd) {
        banner.setReadyToSwap(true)
        banner.setStartShowing(false)
        // The swap happens only when refresh is on, the banner is visible, there is no custom
        // pause and loading is active. Otherwise the banner just stays ready.
        if (canAutoRefresh()) {
            swapBanners()
        }
    }

    /**
     * Fill logs with banner statuses
     * @param banner that need to check status
     */
    private fun logBannerState(banner: BannerAd) {
        Logger.printLog("loadCurrentBannerAfterPause isActiveLoad %s ", activeLoad)
        Logger.printLog("loadCurrentBannerAfterPause banner isActive %s ", banner.isActive())
        Logger.printLog("loadCurrentBannerAfterPause getIsBannerLoading %s ", banner.isLoadingFlag())
        Logger.printLog("loadCurrentBannerAfterPause isTimerRestartBannerStarted %s ", timerRestartStarted)
        Logger.printLog("loadCurrentBannerAfterPause getIsBannerShowing %s ", banner.isStartShowingFlag())
        Logger.printLog("loadCurrentBannerAfterPause banner isLoaded %s ", banner.isLoadedFlag())
    }

    /**
     * Ends the swap from the first banner once its show time has passed
     */
    private fun finishSwapToFirst() {
        currentBanner.setStartShowing(false)
        currentBanner.setReadyToSwap(true)
        if (canAutoRefresh()) swapBanners()
    }

    /**
     * Ends the swap from the second banner once its show time has passed
     */
    private fun finishSwapToSecond() {
        currentBanner.setStartShowing(false)
        currentBanner.setReadyToSwap(true)
        if (canAutoRefresh()) swapBanners()
    }

    /**
     * Banner load with pause for view's hide
     * @param adBanner  lately load banner
     */
    private fun loadBannerAfterPauseTimer(adBanner: BannerAd) {
        if (activeLoad && isBannerAllowedToLoad(adBanner)) {
            loadBannerWithAuction(adBanner)
        } else {
            Logger.printLog(" loadCurrentBannerAfterPause state error after timer: ")
            logBannerState(adBanner)
        }
    }

    /**
     * Callback after timeout for banner
     */
    private fun restartTimerLoad(banner: BannerAd?) {
        timerRestartStarted = false
        if (isBannerAllowedToLoad(banner)) {
            loadBannerWithAuction(banner)
        } else {
            Logger.printLog("banner error restart banner load isAllowLoadBanner: %s", false)
        }
    }

    /**
     * Try to reload banner with net
     */
    private fun reloadSecondBanner() {
        if (activeLoad && isBannerAllowedToLoad(secondBanner)) {
            loadBannerWithAuction(secondBanner)
        }
    }

    /**
     * Try to reload banner with net
     */
    private fun reloadFirstBanner() {
        if (activeLoad && isBannerAllowedToLoad(firstBanner)) {
            loadBannerWithAuction(firstBanner)
        }
    }

    /**
     * Reports a touch on a blocked zone of the banner
     */
    private fun onBannerZoneBlocked(blockedZone: String) {
        sendEvent("block_banner_touch", "block_banner_touch_side", blockedZone)
    }

    override fun setCustomData(customData: String?) {
        firstBanner?.setWaterfallTag(customData)
        secondBanner?.setWaterfallTag(customData)
    }

    override fun setPlacement(placement: String?) {
        firstBanner?.setPlacement(placement)
        secondBanner?.setPlacement(placement)
    }

    /**
     * Sets the listener on the idle banner and returns the result for the current one
     */
    override fun observeClickBlocking(callback: ValueAction?): Boolean {
        // Both banners receive the listener, and only the current banner's result is returned.
        if (currentBanner == firstBanner) {
            secondBanner?.setPendingLoadCallback(callback)
        } else {
            firstBanner?.setPendingLoadCallback(callback)
        }
        return currentBanner.setPendingLoadCallback(callback)
    }

    override fun getManualDelaysModel(): FAdsBannerManualDelaysModel? {
        return config
    }

    /**
     * @return true is current banner loaded
     */
    override fun isLoaded(): Boolean = currentBanner.isLoadedFlag()

    /**
     * @return true if custom pause is set
     */
    override fun isPaused(): Boolean = customPaused

    /**
     * set hide
     */
    override fun pause() {
        customPaused = true
        firstBanner?.setActive(false)
        secondBanner?.setActive(false)
        if (visible) {
            // View.GONE is passed as a visibility other than View.VISIBLE, so the hide branch of
            // setTimeout runs. visible is left unchanged, so setPaused can show the banner again
            // later.
            setContainerVisibility(View.GONE)
        }
    }

    /**
     * @return adaptive-loaded state of the current banner
     */
    override fun isAdaptive(): Boolean = currentBanner.isAdaptiveLoaded()

    /**
     * @return true is current banner is ready to swap
     */
    override fun isReadyToSwap(): Boolean = currentBanner.isReadyToSwap()

    override fun enableClickProtection() {
        visibilityTracker?.attachTo(layout)
    }

    override fun disableClickProtection() {
        visibilityTracker?.clearBlockers(layout)
    }

    override fun isNeedOnScreen(): Boolean = visible

    /**
     * Loads the current banner
     */
    override fun load() {
        loadCurrentBanner(currentBanner)
    }

    override fun applySize() {
        firstBanner?.updateVisibilityBySize()
        secondBanner?.updateVisibilityBySize()
    }

    /**
     * @return true if the current banner is being shown
     */
    override fun isBannerShowing(): Boolean {
        return currentBanner.isStartShowingFlag()
    }

    /**
     * Sets the listener on the idle banner and returns the result for the current one
     */
    override fun observeBlockedNetwork(callback: ValueAction?): String {
        if (currentBanner == firstBanner) {
            secondBanner?.setPendingFlagCallback(callback)
        } else {
            firstBanner?.setPendingFlagCallback(callback)
        }
        return currentBanner.setPendingFlagCallback(callback)
    }

    override fun setCustomPause(pause: Boolean) {
        customPaused = pause
        Logger.printLog("setCustomPause: %s ", pause)
    }

    override fun isAdUnitChanged(adUnit: String?): Boolean {
        return currentBanner.isAdUnitChanged(adUnit)
    }

    override fun getActivity(): Activity? = activity

    override fun setActivity(activity: Activity) {
        this.activity = activity
    }

    override fun setListener(listener: FAdsApplovinMaxListener?) {
        firstBanner?.setListener(listener)
        secondBanner?.setListener(listener)
    }

    override fun sendEvent(adValueEvent: String, keyOfBlockedZone: String, blockedZone: String) {
        currentBanner.sendImmediateEvent(adValueEvent, keyOfBlockedZone, blockedZone)
    }

    override fun setShown(shown: Boolean) {
        // The argument is not read. This always clears the custom pause, and if the banner was
        // marked visible it shows it again.
        customPaused = false
        if (visible) setContainerVisibility(View.VISIBLE)
    }
}
