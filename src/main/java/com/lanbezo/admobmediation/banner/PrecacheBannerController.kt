/*
 * Keeps two banner ad controllers so that one is shown in the layout while the other loads out of
 * sight, and swaps them on timers. Visibility changes go through setVisibility into
 * updateAutoRefresh, which swaps to an already loaded hidden banner, starts the current banner's
 * show timer, or starts a load. Load results from each anonymous controller come back through
 * onBannerLoaded or scheduleDelayedBanner. Every delayed step is posted with
 * taskExecutor.postToMainDelayed. The steps share currentBanner, the per-banner isDestroyed,
 * isFillRequested and isLoaded flags, the activeLoad, customPause, autoRefresh and
 * timerRestartStarted switches, and the dynamic show time in an AtomicLong.
 */
package com.lanbezo.admobmediation.banner

import android.app.Activity
import android.view.View
import android.widget.FrameLayout
import com.lanbezo.admobmediation.ConfigProvider
import com.lanbezo.admobmediation.FAdsAdmobMediationListener
import com.lanbezo.admobmediation.FAdsCustomBannerViewGroup
import com.lanbezo.admobmediation.logIfDebug
import com.lanbezo.admobmediation.FAdsParams
import com.lanbezo.admobmediation.FAdsTaskRunner
import com.lanbezo.admobmediation.FAdsMath
import com.lanbezo.admobmediation.ValueAction
import com.lanbezo.admobmediation.featureprovider.AdsFeature
import com.lanbezo.admobmediation.featureprovider.FeatureChecker
import com.lanbezo.admobmediation.millisFromSeconds
import com.lanbezo.admobmediation.reporting.FAdsRevenueReporting
import b.FAdsDurations
import f.BackgroundTimeTracker
import f.EventParamsProvider
import java.util.concurrent.atomic.AtomicLong

/**
 * Owns two [BannerAdController] instances and performs A/B banner swapping and refresh orchestration.
 *
 * Core behavior:
 * - one banner is shown in the layout while the other one is precached;
 * - swap/refresh decisions are derived from visibility, load state, and show-time policy;
 * - the show time is either dynamic or taken from the static precache settings;
 * - blocked touch zones are reported through the currently shown banner.
 */
class PrecacheBannerController(
    activity: Activity,
    layout: FAdsCustomBannerViewGroup,
    fAdsParams: FAdsParams,
    fAdsAdsReporter: FAdsRevenueReporting?,
    taskExecutor: FAdsTaskRunner,
    fAdsPrepareParamsForEventUseCase: EventParamsProvider,
    featureFlagProvider: FeatureChecker,
    fAdsBackgroundTimeTrackingUseCase: BackgroundTimeTracker,
    fAdsBannerPrecacheTimeUseCase: FAdsBannerPrecacheTimeUseCase,
) : BannerController {
    // Dependencies and configuration owned by this controller.
    private val layout: FAdsCustomBannerViewGroup = layout
    /**
     * defaultTimeToShow, updateDynamicShowTime and getDynamicTimeToShow read header bidding
     * timings from this field. updateParams passes new params to the banners but does not reassign
     * it, so these timings stay the ones given at construction.
     */
    private val params: FAdsParams = fAdsParams
    private val featureFlags: FeatureChecker = featureFlagProvider
    private val taskExecutor: FAdsTaskRunner = taskExecutor
    /**
     * Nullable because destroy clears it; setActivity replaces it.
     */
    private var activity: Activity? = activity
    /**
     * Stays true until refreshIfNeeded takes its else branch. While it is true, onBannerLoaded
     * never shortens the dynamic show time, and a load of the current banner swaps only if that
     * banner is attached and not yet due.
     */
    private var isFirstPlacement = true

    /**
     * Lazy, so defaultTimeToShow is first read on first use. params is a val, so the start value
     * comes from the constructor params.
     */
    private val dynamicTimeHolder: AtomicLong by lazy { AtomicLong(defaultTimeToShow) } // Mutable dynamic show time

    /**
     * The callback sends each blocked zone through reportBlockedTouch, so the event goes to
     * whichever banner is current when the touch is reported. destroy resets and nulls the
     * tracker, after which enable/disableTouchBlocking do nothing.
     */
    private var blockedZoneTracker: FAdsBannerTouchBlocker? = FAdsBannerTouchBlocker(
        fAdsParams = fAdsParams,
        featureFlagProvider = featureFlagProvider
    ) { reportBlockedTouch("block_banner_touch", "block_banner_touch_side", it) }

    // Two controllers back A/B banner switching.
    private var primaryBanner: BannerAdController? = object : BannerAdController(
        activity,
        fAdsParams,
        fAdsAdsReporter,
        fAdsPrepareParamsForEventUseCase,
        featureFlagProvider,
        fAdsBackgroundTimeTrackingUseCase,
    ) {
        // A failed load is retried only through scheduleDelayedBanner, after this banner's
        // timeoutMillis.
        override fun onLoadFailed() {
            scheduleDelayedBanner(this)
        }

        override fun onLoaded() {
            // A freshly loaded banner is not due yet; onBannerLoaded then decides whether to swap.
            isFillRequested = false
            onBannerLoaded(this)
        }
    }
    /**
     * Same callbacks as primaryBanner, so both controllers feed the same swap logic and the two
     * swap scenarios stay symmetric.
     */
    private var secondaryBanner: BannerAdController? = object : BannerAdController(
        activity,
        fAdsParams,
        fAdsAdsReporter,
        fAdsPrepareParamsForEventUseCase,
        featureFlagProvider,
        fAdsBackgroundTimeTrackingUseCase,
    ) {
        override fun onLoadFailed() {
            scheduleDelayedBanner(this)
        }

        override fun onLoaded() {
            isFillRequested = false
            onBannerLoaded(this)
        }
    }

    /**
     * Property initializers and init blocks run in declaration order, so both banners exist here,
     * but currentBanner and precacheTimeUseCase are not assigned yet.
     */
    init {
        primaryBanner?.setSkipInitialLoad(false)
        primaryBanner?.setWaterfallStates("double_views")
        secondaryBanner?.setSkipInitialLoad(false)
        secondaryBanner?.setWaterfallStates("double_views")
    }

    /**
     * Starts as primaryBanner. The initializer above is a non-null object expression, so
     * checkNotNull passes. Unlike the two banner fields, destroy never clears this reference.
     */
    private var currentBanner: BannerAdController = checkNotNull(primaryBanner)

    /**
     * Assigned in the next init block, before any timer can call getTimeToShow or
     * getDynamicTimeToShow.
     */
    private lateinit var precacheTimeUseCase: FAdsBannerPrecacheTimeUseCase
    private var customPause: Boolean = false
    private var timerRestartStarted: Boolean = false

    /**
     * Assigns the precache time dependency and performs the initial placement.
     */
    init {
        this.precacheTimeUseCase = fAdsBannerPrecacheTimeUseCase
        // Runs before the initializers of fAdsReporter, activeLoad, isVisible and autoRefresh
        // below, so placeBanner and the methods it calls must not depend on those fields.
        placeBanner(layout)
    }

    /**
     * Read once at construction and returned by getDelaysModel.
     */
    private val fAdsReporter: FAdsBannerManualDelaysModel? = fAdsParams.bannerAd

    /**
     * Gate for every load path and for getAutoRefresh. Until setActiveLoad(true) is called, start
     * and updateAutoRefresh only log.
     */
    private var activeLoad: Boolean = false
    /**
     * Set only by setVisibilityState and returned by isNeedOnScreen. onPause and onResume use it
     * to decide whether to hide or reshow, so a plain setVisibility call does not change what
     * onResume restores.
     */
    private var isVisible: Boolean = false
    /**
     * True after the layout was last set to VISIBLE and false after any other visibility.
     */
    private var autoRefresh = false

    override fun setActiveLoad(value: Boolean) {
        activeLoad = value
    }

    // ===== AUTO REFRESH =====

    /**
     * Mirrors show/hide into the layout and the current banner and updates the auto-refresh state.
     * Only real visibility changes are logged.
     */
    override fun setVisibility(visibility: Int) {
        // Compared with the current banner's state before setVisibility updates it. The result
        // only decides whether a line is logged.
        val isChanged = visibility != currentBanner.visibilityState
        layout.visibility = visibility
        currentBanner.setVisibility(visibility)
        when (visibility) {
            View.VISIBLE -> {
                updateAutoRefresh(true)
                if (isChanged) logIfDebug("[Precache banner] show with uuid = ${currentBanner.uid}")
            }

            else -> {
                // INVISIBLE and GONE both turn auto refresh off.
                updateAutoRefresh(false)
                if (isChanged) logIfDebug("[Precache banner] hide with uuid = ${currentBanner.uid}")
            }
        }
    }

    override fun setVisibilityState(visibility: Int) {
        // For example, setVisibilityState(View.GONE) stores false, so a later onResume leaves the
        // banner hidden.
        isVisible = visibility == View.VISIBLE
        setVisibility(visibility)
    }

    /**
     * Stores the auto-refresh flag. When it is enabled, loading is active and not paused,
     * swaps to the other banner if it is loaded, or restarts loading.
     */
    private fun updateAutoRefresh(value: Boolean) {
        // Only a real transition is logged and stored.
        val changed = value != autoRefresh
        if (changed) {
            logIfDebug("[Precache banner] auto refresh = $value")
            autoRefresh = value
        }
        // autoRefresh is stored above even when this returns. Swapping and loading continue only
        // while loading is active and no custom pause is set.
        if (!activeLoad || customPause) return
        if (!autoRefresh) {
            return
        }

        logIfDebug("[Precache banner] set auto refresh enabled. isRefresh: $autoRefresh")

        // Two mirrored branches. If the hidden banner is loaded, swap at once. Otherwise start the
        // current banner's show timer if it qualifies. If the current banner is loaded and idle,
        // load the hidden one. If neither happens, try recovery. After destroy, currentBanner
        // matches neither nulled field, so nothing runs.
        if (currentBanner == secondaryBanner) {
            // isAllowLoadBanner requires isViewAttached, so the current banner is attached before
            // any load can target it.
            secondaryBanner?.setViewAttached(true)
            if (primaryBanner?.isLoaded == true) {
                swapBanners()
                return
            }
            startAuctionIfReady(currentBanner)
            if (!currentBanner.isLoading && secondaryBanner?.isLoaded == true) {
                primaryBanner?.setViewAttached(true)
                loadCurrentBannerAfterPause(primaryBanner)
                return
            }
            // A banner with no child views is treated as the one to reload; otherwise the other
            // banner is tried.
            recoverStoppedBanner(
                banner = if (secondaryBanner?.childCount == 0) {
                    secondaryBanner
                } else {
                    primaryBanner
                },
            )
        } else if (currentBanner == primaryBanner) {
            primaryBanner?.setViewAttached(true)
            if (secondaryBanner?.isLoaded == true) {
                swapBanners()
                return
            }
            startAuctionIfReady(currentBanner)
            if (!currentBanner.isLoading && primaryBanner?.isLoaded == true) {
                secondaryBanner?.setViewAttached(true)
                loadCurrentBannerAfterPause(secondaryBanner)
                return
            }
            // Mirror of the recovery choice above with the roles swapped.
            recoverStoppedBanner(if (primaryBanner?.childCount == 0) primaryBanner else secondaryBanner)
        }
    }

    // ===== BANNER SWAP / LOAD =====

    /**
     * Starts the show timer for a loaded banner that is not yet due, not showing and not paused.
     */
    private fun startAuctionIfReady(bannerAdVisible: BannerAdController) {
        // A timer started by resetBannerAfterDelay sets isDestroyed and markPaused, so repeated
        // calls during the show time do not post a second timer.
        if (!bannerAdVisible.isFillRequested && bannerAdVisible.isLoaded && !bannerAdVisible.isDestroyed && !bannerAdVisible.isPaused) {
            resetBannerAfterDelay(bannerAdVisible)
        }
    }

    /**
     * Swaps the shown banner with the other one when that one is loaded.
     * - Places the new banner in the layout and schedules the delayed load of the hidden one
     * - Schedules the next swap after the show time
     * - Otherwise starts the show timer of the current banner and loads the other one
     */
    private fun swapBanners() {
        logIfDebug("[Precache banner] swapBanners")

        // Scenario A -> B
        if (!currentBanner.isDestroyed &&
            currentBanner == primaryBanner &&
            secondaryBanner?.isLoaded == true
        ) {
            // Clearing isLoaded makes the outgoing banner pass isAllowLoadBanner again when the
            // delayed reload runs.
            primaryBanner?.setLoaded(false)
            primaryBanner?.isFillRequested = false
            secondaryBanner?.isFillRequested = false
            logIfDebug(
                message =
                    "[Precache banner] banner swap uuid(second) = ${primaryBanner?.uid} " +
                        "to banner uuid(first) = ${secondaryBanner?.uid}",
            )
            // currentBanner switches first, so resetLayoutWithBanner calls prepareReload on the
            // incoming banner and both delays below use its network name.
            secondaryBanner?.let { currentBanner = it }

            resetLayoutWithBanner(secondaryBanner)
            // The lambda reads primaryBanner when it runs. After destroy that is null, and
            // loadDelayedBanner only logs.
            taskExecutor.postToMainDelayed({
                loadDelayedBanner(primaryBanner)
            }, getTimeToShow(currentBanner.getNetworkName()))
            secondaryBanner?.setVisibility(View.VISIBLE)
            // While isDestroyed is true, swapBanners skips both swap scenarios and
            // isAllowLoadBanner refuses this banner. The second timer clears it after the dynamic
            // show time and marks the banner due through isFillRequested.
            currentBanner.isDestroyed = true
            taskExecutor.postToMainDelayed({
                // currentBanner is read when the timer fires, not when it is posted. If another
                // swap happened in between, these flags land on the banner current at that moment.
                currentBanner.isDestroyed = false
                currentBanner.isFillRequested = true
                if (getAutoRefresh()) swapBanners()
            }, getDynamicTimeToShow(currentBanner.getNetworkName()))

            // markPaused after posting also makes startAuctionIfReady skip this banner during its
            // show time.
            currentBanner.markPaused()
            return
        }

        // Scenario B -> A
        if (!currentBanner.isDestroyed &&
            currentBanner == secondaryBanner &&
            primaryBanner?.isLoaded == true
        ) {
            // Mirror of the A -> B scenario with primary and secondary reversed.
            secondaryBanner?.setLoaded(false)
            secondaryBanner?.isFillRequested = false
            primaryBanner?.isFillRequested = false
            logIfDebug(
                message =
                    "[Precache banner] banner swap uuid(second) = ${secondaryBanner?.uid} " +
                        "to banner uuid(first) = ${primaryBanner?.uid}",
            )
            primaryBanner?.let { currentBanner = it }

            resetLayoutWithBanner(primaryBanner)
            primaryBanner?.setVisibility(View.VISIBLE)
            taskExecutor.postToMainDelayed({
                loadDelayedBanner(secondaryBanner)
            }, getTimeToShow(currentBanner.getNetworkName()))
            currentBanner.isDestroyed = true
            taskExecutor.postToMainDelayed({
                currentBanner.isDestroyed = false
                currentBanner.isFillRequested = true
                if (getAutoRefresh()) swapBanners()
            }, getDynamicTimeToShow(currentBanner.getNetworkName()))

            currentBanner.markPaused()
            return
        }

        // Reached when the hidden banner is not loaded or the current banner's show timer is
        // running. A free, loaded current banner gets its show timer, and the hidden one is asked
        // to load.
        val banner = currentBanner
        if (banner.isDestroyed || banner.isPaused || !banner.isLoaded) {
            logBannerState(banner)
        } else {
            resetBannerAfterDelay(banner)

            // Despite the name, this is the hidden banner, the one to be loaded.
            val newCurrent = if (currentBanner == primaryBanner) {
                secondaryBanner
            } else {
                primaryBanner
            }

            loadCurrentBannerAfterPause(newCurrent)
        }

        // Dynamic show-time mode: increase the show time
        if (featureFlags.isBlocked(AdsFeature.IS_BANNER_DYN_SHOW_TIME) &&
            currentBanner.isFillRequested
        ) {
            updateDynamicShowTime(true)
        }
    }

    /**
     * Marks the banner as showing and, after the show time, as due for a swap.
     */
    private fun resetBannerAfterDelay(banner: BannerAdController) {
        // Unlike the swap timers, this lambda works on the captured banner. The delay is taken
        // from currentBanner's network, which is the same banner when startAuctionIfReady calls
        // this.
        banner.markPaused()
        banner.isFillRequested = false
        banner.isDestroyed = true
        taskExecutor.postToMainDelayed({
            banner.isFillRequested = true
            banner.isDestroyed = false
            if (getAutoRefresh()) swapBanners()
        }, getDynamicTimeToShow(currentBanner.getNetworkName()))
    }

    /**
     * Loads the banner at once or after the show time, depending on the current banner's state.
     */
    private fun loadCurrentBannerAfterPause(newCurrent: BannerAdController?) {
        if (activeLoad && isAllowLoadBanner(newCurrent)) {
            logIfDebug("[Precache banner] loadCurrentBannerAfterPause isAllowLoadBanner ok ")
            // Loads at once when the current banner is due and idle (isBannerPending), or has
            // nothing loaded or loading (resolveNewAdSize). Otherwise it waits getTimeToShow and
            // checks activeLoad and isAllowLoadBanner again, because the banner may have loaded,
            // detached or been paused meanwhile.
            if (isBannerPending() || resolveNewAdSize()) {
                logIfDebug("[Precache banner] try to load banner with auction")
                loadBannerWithAuction(newCurrent)
            } else if (newCurrent != null) {
                logIfDebug("[Precache banner] try to load banner with auction with pause")
                taskExecutor.postToMainDelayed({
                    if (activeLoad && isAllowLoadBanner(newCurrent)) {
                        loadBannerWithAuction(newCurrent)
                    } else {
                        logBannerState(newCurrent)
                        logIfDebug(
                            message =
                                "[Precache banner] loadCurrentBannerAfterPause state " +
                                    "error after timer: ${Unit}",
                        )
                    }
                }, getTimeToShow(currentBanner.getNetworkName()))
            }
        } else {
            logIfDebug("[Precache banner] loadCurrentBannerAfterPause state error: ")
            if (newCurrent != null) {
                logBannerState(newCurrent)
            }
        }
    }

    /**
     * Loads the hidden banner once its delay has passed, if loading is still allowed.
     */
    private fun loadDelayedBanner(banner: BannerAdController?) {
        // Run from swap timers, so it checks again at run time instead of trusting the state seen
        // when the timer was posted.
        if (activeLoad && isAllowLoadBanner(banner)) {
            loadBannerWithAuction(banner)
        } else {
            logIfDebug("[Precache banner] delayed precache load skipped uid=${banner?.uid}")
            if (banner != null) {
                logBannerState(banner)
            }
        }
    }

    // ===== HELPERS =====

    /**
     * Whether loading is active and the current banner is neither loading nor loaded.
     */
    private fun resolveNewAdSize(): Boolean {
        // Second trigger for an immediate load in loadCurrentBannerAfterPause.
        return activeLoad && !currentBanner.isLoading && !currentBanner.isLoaded
    }

    /**
     * Logs banner availability/visibility/loading state for diagnostics.
     */
    private fun logBannerState(banner: BannerAdController) {
        logIfDebug("[Precache banner] loadCurrentBannerAfterPause isActiveLoad $activeLoad")
        logIfDebug("[Precache banner] loadCurrentBannerAfterPause banner isActive ${banner.isViewAttached}")
        logIfDebug("[Precache banner] loadCurrentBannerAfterPause getIsBannerLoading ${banner.isLoading}")
        logIfDebug("[Precache banner] loadCurrentBannerAfterPause isTimerRestartBannerStarted $timerRestartStarted")
        logIfDebug("[Precache banner] loadCurrentBannerAfterPause getIsBannerShowing ${banner.isDestroyed}")
        logIfDebug("[Precache banner] loadCurrentBannerAfterPause banner isLoaded ${banner.isLoaded}")
    }

    /**
     * Hides the layout and adds the current banner's view to it.
     */
    private fun placeBanner(container: FrameLayout) {
        // INVISIBLE keeps the layout's space while hiding it, until setVisibility shows it.
        container.visibility = View.INVISIBLE
        try {
            if (container.layoutParams != null) {
                // Only the current banner's view is added here. The hidden banner's view joins the
                // layout later through resetLayoutWithBanner or addAllViews.
                addCurrentBannerView()
            } else {
                logIfDebug("[Precache banner] placeBanner error, getLayoutParams is empty")
            }
            logIfDebug(
                message =
                    "[Precache banner] placeBanner ok, first: " +
                        "${primaryBanner?.layoutParams?.height} / ${primaryBanner?.layoutParams?.width}, " +
                        "second: " +
                        "${secondaryBanner?.layoutParams?.height} / ${secondaryBanner?.layoutParams?.width}",
            )
            // Any exception in this block, including one from these casts, is caught and only
            // logged. A view added above stays in the layout.
            logIfDebug(
                message =
                    "[Precache banner] placeBanner ok, first bottomMargin: " +
                        "${(primaryBanner?.layoutParams as FrameLayout.LayoutParams).bottomMargin}; " +
                        "second bottomMargin: " +
                        "${(secondaryBanner?.layoutParams as FrameLayout.LayoutParams).bottomMargin}",
            )
        } catch (ex: Exception) {
            logIfDebug("[Precache banner] try to placeBanner error ${ex.localizedMessage}")
        }
    }

    private fun addCurrentBannerView() {
        val bannerView = currentBanner.adView
        if (bannerView != null) {
            layout.addView(bannerView)
        } else {
            logIfDebug("[Precache banner] error addAllView, reason: view null")
        }
    }

    override fun setAdListener(listener: FAdsAdmobMediationListener?) {
        // Set on both banners so events reach the listener whichever banner is shown.
        primaryBanner?.setListener(listener)
        secondaryBanner?.setListener(listener)
    }

    override fun isNeedOnScreen(): Boolean = isVisible

    override fun setPlacement(uid: String?) {
        // Both banners get the same tag, so it survives swaps.
        primaryBanner?.tag = uid
        secondaryBanner?.tag = uid
    }

    /**
     * True when the current banner's show time has ended and no show timer is running.
     */
    private fun isBannerPending(): Boolean = currentBanner.isFillRequested && !currentBanner.isDestroyed

    private fun recoverStoppedBanner(banner: BannerAdController?) {
        // timerRestartStarted means a retry after a failure is already pending, so recovery waits
        // for it instead of starting a second load.
        if (!currentBanner.isLoading &&
            banner != null &&
            !banner.isLoaded &&
            ConfigProvider.isAppInForeground() &&
            !timerRestartStarted
        ) {
            // Attached first because isAllowLoadBanner refuses a detached banner.
            banner.setViewAttached(true)
            loadCurrentBannerAfterPause(banner)
            logIfDebug(
                message =
                    "[Precache banner] special case when WF banner is potential stopped, " +
                        "banner is: " +
                        when (banner) {
                            primaryBanner -> 1
                            secondaryBanner -> 2
                            else -> 0
                        },
            )
        }
    }

    override fun setCustomPause(value: Boolean) {
        // Does not load or swap by itself; the next setVisibility call acts on the new value.
        customPause = value
        logIfDebug("[Precache banner] setCustomPause: $value")
    }

    override fun setSubPlacement(target: String?) {
        primaryBanner?.setPlacement(target)
        secondaryBanner?.setPlacement(target)
    }

    override fun getAdSizeHeight(): Int {
        // Returns the larger maxHeight of the two banners, and a non-positive value counts as 0.
        // For example, primary 90 and secondary 50 give 90; primary -1 and secondary 0 give 0.
        val first = primaryBanner?.maxHeight?.takeIf { it > 0 } ?: 0
        val second = secondaryBanner?.maxHeight?.takeIf { it > first } ?: first

        return second
    }

    /**
     * Detaches both banners and hides the layout when it is visible.
     */
    override fun onPause() {
        // With customPause set, isAllowLoadBanner and getAutoRefresh both fail, so pending timers
        // neither load nor chain swaps.
        customPause = true
        primaryBanner?.setViewAttached(false)
        secondaryBanner?.setViewAttached(false)
        if (isVisible) {
            setVisibility(View.GONE)
        }
    }

    override fun onResume() {
        // Cleared before setVisibility, because updateAutoRefresh returns early while customPause
        // is set. It also reattaches the current banner.
        customPause = false
        if (isVisible) {
            setVisibility(View.VISIBLE)
        }
    }

    override fun start() {
        // Does nothing but log unless activeLoad is true and the current banner is attached, idle,
        // not loaded and not in its show time.
        loadCurrentBannerAfterPause(currentBanner)
    }

    /**
     * The callback goes to both banners; only the current banner's return value is returned.
     */
    override fun setTouchBlockListener(visibilityCallback: ValueAction<Boolean>?): Boolean = if (currentBanner == primaryBanner) {
        secondaryBanner?.setVisibilityCallback(visibilityCallback)
        currentBanner.setVisibilityCallback(visibilityCallback)
    } else {
        primaryBanner?.setVisibilityCallback(visibilityCallback)
        currentBanner.setVisibilityCallback(visibilityCallback)
    }

    override fun destroy() {
        // After this block primaryBanner and secondaryBanner are null, so every ?. call on them is
        // skipped. currentBanner still refers to the last shown controller.
        blockedZoneTracker?.reset()
        blockedZoneTracker = null
        taskExecutor.stop()
        setActiveLoad(false)
        primaryBanner?.let {
            it.setViewAttached(false)
            it.destroy()
        }
        secondaryBanner?.let {
            it.setViewAttached(false)
            it.destroy()
        }
        layout.removeAllViews()
        primaryBanner = null
        secondaryBanner = null
        activity = null
    }

    override fun updateParams(newFAdsParams: FAdsParams) {
        primaryBanner?.apply {
            setNextParams(newFAdsParams)
            // Both banners get the params as next params; only the shown one also gets them as
            // pending params.
            if (currentBanner == primaryBanner) {
                setPendingParams(newFAdsParams)
            }

            logIfDebug("[Precache banner] first setFadsParamsUpdated ok")
        }
        secondaryBanner?.apply {
            setNextParams(newFAdsParams)
            if (currentBanner == secondaryBanner) {
                setPendingParams(newFAdsParams)
            }

            logIfDebug("[Precache banner] second setFadsParamsUpdated ok")
        }
    }

    override fun refreshLayout() {
        primaryBanner?.updateVisibilityForSize()
        secondaryBanner?.updateVisibilityForSize()
    }

    override fun reportBlockedTouch(
        adValueEvent: String,
        keyOfBlockedZone: String,
        blockedZone: String,
    ) {
        // Always goes to the banner shown at call time.
        currentBanner.sendCustomEvent(adValueEvent, keyOfBlockedZone, blockedZone)
    }

    override fun setActivity(activity: Activity) {
        this.activity = activity
    }

    override fun isAdUnitChanged(unit: String?): Boolean = currentBanner.isAdUnitChanged(unit)

    override fun getDelaysModel(): FAdsBannerManualDelaysModel? = fAdsReporter

    private fun resetLayoutWithBanner(banner: BannerAdController?) {
        // Callers switch currentBanner before calling this, so prepareReload applies to the
        // incoming banner.
        currentBanner.prepareReload()
        // Only a banner view without a parent is put back into the layout.
        if (banner?.adViewParent == null) {
            layout.removeAllViews()
            banner?.let {
                layout.addView(it.adView)
            }
        }
    }

    private fun loadBannerWithAuction(banner: BannerAdController?) {
        // A destroyed or unconfigured banner is only logged and never requested.
        if (banner == null || banner.params == null) {
            logIfDebug("[Precache banner] error: banner is not exist")
        } else {
            banner.requestAd()
        }
    }

    private fun scheduleDelayedBanner(banner: BannerAdController) {
        // Only one retry timer runs at a time. While it is pending, timerRestartStarted also makes
        // isAllowLoadBanner fail for both banners, so every other load path waits.
        if (!isAllowLoadBanner(banner) || timerRestartStarted) return
        logIfDebug("[Precache banner] delay is: ${banner.timeoutMillis}")
        timerRestartStarted = true
        taskExecutor.postToMainDelayed({
            // Cleared before the recheck, or isAllowLoadBanner would always refuse.
            timerRestartStarted = false
            if (isAllowLoadBanner(banner)) {
                loadBannerWithAuction(banner)
            } else {
                logIfDebug(
                    message =
                        "[Precache banner] error restart banner load " +
                            "isAllowLoadBanner: false",
                )
            }
        }, banner.timeoutMillis)
    }

    override fun isReadyToShow(): Boolean = currentBanner.isAdaptive

    private fun refreshIfNeeded(banner: BannerAdController) {
        // Despite its name, isDestroyed() is true only when auto refresh may run and the app is in
        // the foreground.
        if (!isDestroyed()) return
        when {
            // && binds tighter than ||, so this reads (not due && first placement) || loaded
            // banner is current. Example: the hidden banner loads after the first placement, so
            // the else branch runs and swaps. The current banner loads later on, so the first
            // branch runs and does not swap.
            !currentBanner.isFillRequested && isFirstPlacement || banner == currentBanner -> {
                if (!currentBanner.isFillRequested && isFirstPlacement && currentBanner.isViewAttached) {
                    swapBanners()
                }
            }
            else -> {
                isFirstPlacement = false
                swapBanners()
            }
        }
    }

    override fun enableTouchBlocking() {
        // After destroy the tracker is null and this does nothing.
        blockedZoneTracker?.attachBannerLayout(layout)
    }

    override fun disableTouchBlocking() {
        blockedZoneTracker?.detachBannerLayout(layout)
    }

    override fun isCustomPaused(): Boolean = customPause

    /**
     * True when a swap may run now and the app is in the foreground.
     */
    private fun isDestroyed(): Boolean = getAutoRefresh() && ConfigProvider.isAppInForeground()

    private fun updateDynamicShowTime(isIncrease: Boolean) {
        // The step comes from header bidding, with 2.5 as the default before conversion.
        val dynamicTime =
            params.headerBidding?.step?.millisFromSeconds() ?: 2.5.millisFromSeconds()
        val currentValue = dynamicTimeHolder.get()
        val tempValue = if (isIncrease) currentValue + dynamicTime else currentValue - dynamicTime
        // Example: a stored 20000 with a 2500 step becomes 22500 if that lies within the bounds;
        // otherwise the result is held at the nearer bound.
        val resultValue = FAdsMath.clamp(tempValue, FAdsDurations.getFiveSeconds(), FAdsDurations.getSixtySeconds())
        logIfDebug(
            "[Precache banner] updateDynamicShowTime, isIncrease: $isIncrease, " +
                "oldValue: $currentValue, newValue: $tempValue, resultValue: $resultValue",
        )
        dynamicTimeHolder.set(resultValue)
    }

    /**
     * Delay before the hidden banner is loaded.
     * - Dynamic mode computes it from the current dynamic time, the default time and the network
     * - Static mode falls back to the configured global delay
     */
    private fun getTimeToShow(networkName: String?): Long {
        // Static mode applies when isBlocked returns false for this feature; the precache use case
        // then gives the delay.
        if (!featureFlags.isBlocked(AdsFeature.IS_BANNER_DYN_SHOW_TIME)) {
            return precacheTimeUseCase.getTimeToShow(networkName)
        }

        // Dynamic mode passes the stored time, the default and the network to clampRequestTime.
        return precacheTimeUseCase.clampRequestTime(dynamicTimeHolder.get(), defaultTimeToShow, networkName)
    }

    /**
     * A getter, so it is recomputed from params on every read. The lazy dynamicTimeHolder captures
     * it only once.
     */
    private val defaultTimeToShow: Long
        get() =
            params.headerBidding?.defaultTime?.millisFromSeconds(1000)
                ?: 15.0.millisFromSeconds()

    private fun getDynamicTimeToShow(networkName: String?): Long {
        if (!featureFlags.isBlocked(AdsFeature.IS_BANNER_DYN_SHOW_TIME)) {
            // Static mode takes the network from currentBanner and ignores networkName.
            val globalTime = precacheTimeUseCase.getTimeForRequest(currentBanner.getNetworkName())
            return globalTime
        }
        // Bounds default to 5.0 and 60.0 before conversion when header bidding gives none.
        val minDelay = (params.headerBidding?.minTime ?: 5.0).millisFromSeconds()
        val maxDelay = (params.headerBidding?.maxTime ?: 60.0).millisFromSeconds()
        val currentTime = dynamicTimeHolder.get()

        val resultTime =
            when {
                // An out-of-range stored value is written back clamped, so later reads see the
                // corrected value.
                currentTime < minDelay -> {
                    dynamicTimeHolder.set(minDelay)
                    minDelay
                }
                currentTime > maxDelay -> {
                    dynamicTimeHolder.set(maxDelay)
                    maxDelay
                }
                else -> currentTime
            }
        val networkTimeToShow = precacheTimeUseCase.findBannerConfig(networkName)?.timeToShow
        // A network's timeToShow raises the stored time and is not clamped to maxDelay afterwards.
        // For example, a stored 8000 with a network value of 12000 stores and returns 12000.
        if (networkTimeToShow != null && resultTime < networkTimeToShow) {
            dynamicTimeHolder.set(networkTimeToShow)
        }

        val finalReplenishTime = dynamicTimeHolder.get()

        logIfDebug("[Precache banner] getDynamicTimeToShow, min: $minDelay, max: $maxDelay, currentTime: $currentTime, is Blocked by NetworkTime: $networkTimeToShow, result time is: $finalReplenishTime")

        // Returns the stored value, which reflects any network raise above.
        return dynamicTimeHolder.get()
    }

    /**
     * Distributes the callback to inactive banner and registers it on current visible banner.
     */
    override fun setBlockedZoneListener(cb: ValueAction<String>?): String = if (currentBanner == primaryBanner) {
        secondaryBanner?.setNetworkCallback(cb)
        // Only the current banner's result is returned.
        currentBanner.setNetworkCallback(cb)
    } else {
        primaryBanner?.setNetworkCallback(cb)
        currentBanner.setNetworkCallback(cb)
    }

    override fun getActivity(): Activity? = activity

    private fun resetLayoutIfNeeded() {
        val currentBannerView = currentBanner.adView

        // The layout should hold exactly one child, the current banner's view. Any other count or
        // child triggers a rebuild.
        if (layout.childCount != 1 || isWrongChildView(currentBannerView)) {
            logIfDebug("[Precache banner] layout's children count: " + layout.childCount + " \nResetting layout...")

            layout.removeAllViews()

            // addAllViews leaves the view GONE, so it is shown again only when the host wants it
            // on screen.
            addAllViews(currentBanner)
            if (isVisible) {
                currentBanner.setVisibility(View.VISIBLE)
            }

            currentBanner.destroyPendingBannerViewIfDetached()
        }
    }

    private fun addAllViews(banner: BannerAdController?) {
        // A view that already has a parent is not added, so the layout may stay empty after the
        // rebuild.
        if (banner != null && banner.adViewParent == null) {
            layout.addView(banner.adView)
            banner.setVisibility(View.GONE)
            banner.destroyPendingBannerViewIfDetached()
        }
    }

    private fun getAutoRefresh(): Boolean =
        autoRefresh && currentBanner.visibilityState == View.VISIBLE && !customPause && activeLoad

    /**
     * Every load path goes through this. A pending retry (timerRestartStarted) blocks both
     * banners, and a banner within its show time (isDestroyed) or already loaded is refused.
     */
    private fun isAllowLoadBanner(banner: BannerAdController?): Boolean = banner != null &&
        ConfigProvider.isAppInForeground() &&
        !customPause &&
        banner.isViewAttached &&
        !banner.isLoading &&
        !timerRestartStarted &&
        !banner.isDestroyed &&
        !banner.isLoaded

    /**
     * True when the layout's only child is not the current banner's view.
     */
    private fun isWrongChildView(currentBannerView: View?): Boolean = layout.childCount == 1 &&
        currentBannerView != null &&
        layout.getChildAt(0) !== currentBannerView

    private fun onBannerLoaded(banner: BannerAdController) {
        // In dynamic mode, a load that finishes while the current banner is still in its show time
        // shortens the dynamic show time by one step, except during the first placement.
        if (featureFlags.isBlocked(AdsFeature.IS_BANNER_DYN_SHOW_TIME) &&
            currentBanner.isDestroyed &&
            !isFirstPlacement
        ) {
            updateDynamicShowTime(false)
        }
        if (isDestroyed()) {
            // The layout is repaired before a swap so it holds the current view.
            resetLayoutIfNeeded()
            refreshIfNeeded(banner)
        }
    }
}
