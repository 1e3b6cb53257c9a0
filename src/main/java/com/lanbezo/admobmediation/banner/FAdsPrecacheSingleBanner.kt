/*
 * Drives a single banner ad inside a layout: it requests ads, swaps a loaded ad into view, keeps
 * it shown for the network's show time, then starts the next auction. Load results arrive through
 * BannerCallbacks: success leads to onLoadBanner, which swaps at once or defers, and failure to
 * scheduleLoad, which retries after the banner timeout. The owner's flags and the banner's
 * isLoaded, isFillRequested, isDestroyed and isViewAttached flags gate loads and swaps through
 * isLoadAllowed and canShowBanner. Delayed steps go through taskExecutor.postToMainDelayed, and
 * setVisibility, onPause, onResume and destroy move the gates from outside.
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
import f.BackgroundTimeTracker
import f.EventParamsProvider

@Suppress("TooManyFunctions")
class FAdsPrecacheSingleBanner(
    activity: Activity,
    private val layout: FAdsCustomBannerViewGroup,
    private val fAdsParams: FAdsParams,
    reporter: FAdsRevenueReporting?,
    private val taskExecutor: FAdsTaskRunner,
    fAdsPrepareParamsForEventUseCase: EventParamsProvider,
    featureFlagProvider: FeatureChecker,
    fAdsBackgroundTimeTrackingUseCase: BackgroundTimeTracker,
    private var fAdsBannerPrecacheTimeUseCase: FAdsBannerPrecacheTimeUseCase
) : BannerController {

    /**
     * Nullable so destroy can drop the reference; getActivity returns null afterwards.
     */
    private var activity: Activity? = activity
    /**
     * Its blocked-zone callback reports through reportBlockedTouch; after destroy it is null, so
     * touch blocking calls do nothing.
     */
    private var bannerHelper: FAdsBannerTouchBlocker? = FAdsBannerTouchBlocker(
        fAdsParams = fAdsParams,
        featureFlagProvider = featureFlagProvider,
        triggerBlockedZoneIsClicked = { blockedZone -> onBlockedZoneTouch(this, blockedZone) }
    )
    /**
     * Set only through setVisibility: true when VISIBLE was applied. isReadyToSwap requires it, so
     * a hidden banner never swaps.
     */
    private var autoRefresh: Boolean = false
    /**
     * Set by onPause or setCustomPause; while true both isLoadAllowed and isReadyToSwap fail.
     */
    private var customPause: Boolean = false
    /**
     * loadAfterPause, the post-show task and onTimerRestart only load while this is true; destroy
     * sets it false.
     */
    private var activeLoad: Boolean = false
    /**
     * Remembers whether the host asked for VISIBLE; onPause, onResume and resetLayoutIfNeeded use
     * it to restore visibility.
     */
    private var needOnScreen: Boolean = false
    /**
     * True while a retry posted by scheduleLoad is pending; isLoadAllowed fails meanwhile, so no
     * load or second retry overlaps it.
     */
    private var timerRestart: Boolean = false
    private var banner: BannerAdController
    /**
     * Captured once in init; updateParams does not refresh it.
     */
    private var adsConfig: FAdsBannerManualDelaysModel? = null

    companion object
    {
        // Invoked from BannerCallbacks.onLoaded, after a successful load.
        private fun onBannerHidden(owner: FAdsPrecacheSingleBanner) {
            owner.onLoadBanner()
        }

        // Invoked from BannerCallbacks.onLoadFailed.
        private fun onBannerReady(owner: FAdsPrecacheSingleBanner) {
            owner.scheduleLoad()
        }

        // Acts only on an ad that is loaded with isDestroyed false. It clears isLoaded and
        // isFillRequested, shows the view, then sets isDestroyed, which makes isLoadAllowed fail
        // so nothing loads over the shown ad. The delayed task undoes isDestroyed and sets
        // isFillRequested, so a later loadAfterPause sees isColdAfterShow and auctions at once if
        // this timer could not load.
        private fun swapBanners(owner: FAdsPrecacheSingleBanner) {
            FAdsUtils.logIfDebug("[Precache single banner] swapBanners")
            if (!owner.banner.isDestroyed && owner.banner.isLoaded) {
                owner.banner.isLoaded = false
                owner.banner.isFillRequested = false
                FAdsUtils.logIfDebug("[Precache single banner] banner swap")
                owner.attachBannerView(owner.banner)
                if (owner.banner.getVisibilityState() != View.VISIBLE) {
                    owner.banner.setVisibility(View.VISIBLE)
                }
                owner.banner.isDestroyed = true
                // The swapped banner stays on screen for its show time before the next auction starts.
                owner.taskExecutor.postToMainDelayed({
                    owner.banner.isDestroyed = false
                    owner.banner.isFillRequested = true
                    if (owner.activeLoad && owner.isLoadAllowed(owner.banner)) {
                        owner.loadBannerWithAuction()
                    }
                }, owner.fAdsBannerPrecacheTimeUseCase.getTimeToShow(owner.banner.getNetworkName()))
                owner.banner.markPaused()
            }
        }

        private fun restartBannerLoad(owner: FAdsPrecacheSingleBanner) {
            // Must be cleared before isLoadAllowed, which fails while it is true; otherwise every
            // retry would be rejected.
            owner.timerRestart = false
            if (owner.isLoadAllowed(owner.banner)) {
                owner.loadBannerWithAuction()
            } else {
                FAdsUtils.logIfDebug("[Precache single banner] error restart banner load isAllowLoadBanner: false")
            }
        }

        // Runs after the show-time delay posted by loadAfterPause and rechecks the gates, since
        // pause, background or destroy may have happened meanwhile.
        private fun onTimerRestart(owner: FAdsPrecacheSingleBanner) {
            if (owner.activeLoad && owner.isLoadAllowed(owner.banner)) {
                owner.loadBannerWithAuction()
            } else {
                FAdsUtils.logIfDebug("[Precache single banner] loadCurrentBannerAfterPause state error after timer: ${owner.logLoadState()}")
            }
        }

        // Sends the zone name as the value for block_banner_touch_side.
        private fun onBlockedZoneTouch(owner: FAdsPrecacheSingleBanner, blockedZone: String) {
            owner.reportBlockedTouch(
                adValueEvent = "block_banner_touch",
                keyOfBlockedZone = "block_banner_touch_side",
                blockedZone = blockedZone
            )
        }
    }

    init
    {
        // The callbacks close over this owner: success reaches onLoadBanner, failure reaches
        // scheduleLoad.
        banner = BannerCallbacks(
            activity = activity,
            fAdsParams = fAdsParams,
            reporter = reporter,
            prepareParamsForEventUseCase = fAdsPrepareParamsForEventUseCase,
            featureFlagProvider = featureFlagProvider,
            timeTrackingUseCase = fAdsBackgroundTimeTrackingUseCase,
            onLoaded = { onBannerHidden(this) },
            onLoadFailed = { onBannerReady(this) }
        )
        banner.setSkipInitialLoad(false)
        banner.setWaterfallStates(
            "manual_refresh"
        )
        // Adds the ad view and leaves the layout INVISIBLE until setVisibility shows it.
        placeBanner(layout)
        adsConfig = fAdsParams.getBannerAd()
    }

    override fun getAdSizeHeight(): Int = banner.getMaxHeight()

    override fun disableTouchBlocking() {
        bannerHelper?.detachBannerLayout(layout)
    }

    override fun isNeedOnScreen(): Boolean = needOnScreen

    override fun isCustomPaused(): Boolean = customPause

    override fun isReadyToShow(): Boolean = banner.isAdaptive

    /**
     * Clearing isViewAttached makes isLoadAllowed fail until setAutoRefresh or
     * loadAfterPauseSpecial sets it again; hiding through setVisibility also turns auto refresh
     * off.
     */
    override fun onPause() {
        customPause = true
        banner.isViewAttached = false
        if (needOnScreen) {
            setVisibility(View.GONE)
        }
    }

    /**
     * Showing goes through setVisibility, which re-enables auto refresh and, with activeLoad set,
     * re-marks the view attached and may swap or load.
     */
    override fun onResume() {
        customPause = false
        if (needOnScreen) {
            setVisibility(View.VISIBLE)
        }
    }

    override fun enableTouchBlocking() {
        bannerHelper?.attachBannerLayout(layout = layout)
    }

    /**
     * loadAfterPause picks between swap, immediate load and delayed load.
     */
    override fun start() {
        loadAfterPause()
    }

    override fun refreshLayout() {
        banner.updateVisibilityForSize()
    }

    override fun isAdUnitChanged(space: String?): Boolean = banner.isAdUnitChanged(space)

    override fun getDelaysModel(): FAdsBannerManualDelaysModel? = adsConfig

    override fun setSubPlacement(tag: String?) {
        banner.setPlacement(tag)
    }

    override fun setVisibilityState(visibility: Int) {
        needOnScreen = visibility == View.VISIBLE
        setVisibility(visibility)
    }

    override fun getActivity(): Activity? = activity

    /**
     * Only flips the flag; unlike onPause it leaves isViewAttached and visibility alone.
     */
    override fun setCustomPause(value: Boolean) {
        customPause = value
        FAdsUtils.logIfDebug("[Precache single banner] setCustomPause: $value")
    }

    /**
     * Re-adds the view when it has no parent, the layout does not hold exactly one child, or that
     * child is another view; e.g. two children, or one stale child, both clear the layout.
     * prepareReload always runs on the owned banner first.
     */
    private fun attachBannerView(v4do: BannerAdController?) {
        banner.prepareReload()
        v4do?.let { currentBanner ->
            val newBannerView = currentBanner.getAdView()
            if (currentBanner.getAdViewParent() == null ||
                layout.childCount != 1 ||
                isViewMisplaced(newBannerView)) {
                layout.removeAllViews()
                newBannerView?.let { layout.addView(it) }
                currentBanner.destroyPendingBannerViewIfDetached()
            }
        }
    }


    /**
     * If the banner's layout params are null or not FrameLayout params, the cast throws and the
     * catch only logs; the view may already be added by then.
     */
    private fun placeBanner(frame: FrameLayout) {
        frame.visibility = View.INVISIBLE
        try {
            // Without frame layout params nothing is added here; resetLayoutIfNeeded later sees
            // zero children and adds the view.
            frame.layoutParams?.let {
                addBannerToLayout()
            } ?: FAdsUtils.logIfDebug("[Precache single banner] placeBanner error, getLayoutParams is empty")

            val bannerHeight = banner.getLayoutParams()?.height
            val bannerWidth = banner.getLayoutParams()?.width
            val bottomMargin = (banner.getLayoutParams() as FrameLayout.LayoutParams).bottomMargin

            FAdsUtils.logIfDebug("[Precache single banner] placeBanner ok: $bannerHeight / $bannerWidth, bottomMargin: $bottomMargin")
        } catch (e: Exception) {
            FAdsUtils.logIfDebug("[Precache single banner] try to placeBanner error ${e.localizedMessage}")
        }
    }

    private fun addBannerToLayout() {

        val bannerView = banner.getAdView()
        bannerView?.let {
            layout.addView(it)
        } ?: FAdsUtils.logIfDebug("[Precache single banner] error addAllView, reason: view null")
    }

    /**
     * Adds the view as GONE; callers decide whether to show it.
     */
    private fun addBannerIfDetached(v4do: BannerAdController?) {
        if (v4do != null && v4do.getAdViewParent() == null) {
            layout.addView(v4do.getAdView())
            v4do.setVisibility(View.GONE)
        }
    }

    /**
     * True only with exactly one child that is not the ad view, compared by identity.
     */
    private fun isViewMisplaced(bannerView: View?): Boolean {
        return layout.childCount == 1 && bannerView != null && layout.getChildAt(0) !== bannerView
    }

    /**
     * Disabling only clears the flag, which makes isReadyToSwap fail. Enabling while activeLoad is
     * set and not paused re-marks the view attached and may restart loading.
     */
    private fun setAutoRefresh(enabled: Boolean) {
        if (enabled != autoRefresh) {
            FAdsUtils.logIfDebug("[Precache single banner] auto refresh = $enabled")
            autoRefresh = enabled
        }
        if (activeLoad && !customPause) {
            val isRefresh = autoRefresh
            if (isRefresh) {
                FAdsUtils.logIfDebug("[Precache single banner] set auto refresh enabled. isRefresh: $isRefresh")
                banner.isViewAttached = isRefresh
                loadAfterPauseSpecial()
            }
        }
    }

    /**
     * Three paths: swap a loaded, unshown ad when canShowBanner allows; else, when activeLoad and
     * isLoadAllowed hold, auction at once if the slot is cold after a show or empty, or wait the
     * show time and retry via onTimerRestart; else only log state.
     */
    private fun loadAfterPause() {
        val isColdAfterShow = isColdAfterShow()
        val isEmpty = isColdEmpty()
        val allowLoad = isLoadAllowed(banner)
        val alreadyLoadedNotShowing = banner.isLoaded && !banner.isDestroyed
        val swapNow = alreadyLoadedNotShowing && canShowBanner()
        FAdsUtils.logIfDebug(
            "[Precache single banner] loadAfterPause gates" +
            " uid=${banner.uid}" +
            " coldAfterShow=$isColdAfterShow(isLoaded=${banner.isLoaded} isReadyToSwap=${banner.isFillRequested} isBannerShowing=${banner.isDestroyed})" +
            " coldEmpty=$isEmpty" +
            " allowLoad=$allowLoad" +
            " isActiveLoad=$activeLoad" +
            " pause=$customPause" +
            " needOnScreen=$needOnScreen" +
            " notInPause=${canShowBanner()}" +
            " loadedAwaitingSwap=$alreadyLoadedNotShowing" +
            " swapPathExists=$swapNow"
        )
        if (swapNow) {
            swapIfLoaded()
        } else if (activeLoad && allowLoad) {
            FAdsUtils.logIfDebug("[Precache single banner] loadCurrentBannerAfterPause isAllowLoadBanner ok ")
            // Example: after the post-show timer (isLoaded false, isFillRequested true,
            // isDestroyed false) isColdAfterShow is true and the auction starts without delay.
            if (isColdAfterShow || isEmpty) {
                FAdsUtils.logIfDebug("[Precache single banner] try to load banner with auction")
                loadBannerWithAuction()
            } else {
                FAdsUtils.logIfDebug("[Precache single banner] try to load banner with auction with pause")
                // A null network name gives getTimeToShow's 15000 ms default.
                taskExecutor.postToMainDelayed({ onTimerRestart(this) }, fAdsBannerPrecacheTimeUseCase.getTimeToShow(banner.getNetworkName()))
            }
        } else {
            FAdsUtils.logIfDebug("[Precache single banner] loadCurrentBannerAfterPause state error: ")
            logLoadState()
        }
    }

    private fun loadAfterPauseSpecial() {
        // Skips while loading, in background or with a retry pending; setting isViewAttached first
        // lets isLoadAllowed pass inside loadAfterPause.
        if (!banner.isLoading && ConfigProvider.isAppInForeground() && !timerRestart) {
            banner.isViewAttached = true
            loadAfterPause()
            FAdsUtils.logIfDebug("[Precache single banner] special case when WF banner is potential stopped")
        }
    }
    /**
     * BannerCallbacks has already cleared isFillRequested by the time this runs.
     */
    private fun onLoadBanner() {
        if (canShowBanner()) {
            resetLayoutIfNeeded()
            trySwapBanners()
        } else if (banner.isLoaded) {
            // The swap is deferred while hidden, paused or in background. A later
            // setVisibility(VISIBLE) picks the ad up through swapIfLoaded.
            banner.isFillRequested = true
            FAdsUtils.logIfDebug(
                "[Precache single banner] onLoadBanner defer swap (hidden/pause-mode)" +
                    " uid=${banner.uid} isLoaded=${banner.isLoaded} isBannerShowing=${banner.isDestroyed} isReadyToSwap=${banner.isFillRequested}"
            )
        }
    }

    /**
     * Also needs isViewAttached, which onPause and destroy clear.
     */
    private fun trySwapBanners() {
        if (canShowBanner() && banner.isViewAttached) {
            swapBanners(this)
        }
    }

    /**
     * True after a show period ended with no new ad: swapBanners cleared isLoaded and its timer
     * set isFillRequested and cleared isDestroyed.
     */
    private fun isColdAfterShow() : Boolean
    {
        return !banner.isLoaded && banner.isFillRequested && !banner.isDestroyed
    }

    private fun logLoadState() {
        FAdsUtils.logIfDebug("[Precache single banner] loadCurrentBannerAfterPause isActiveLoad $activeLoad")
        FAdsUtils.logIfDebug("[Precache single banner] loadCurrentBannerAfterPause banner isActive ${banner.isViewAttached}")
        FAdsUtils.logIfDebug("[Precache single banner] loadCurrentBannerAfterPause getIsBannerLoading ${banner.isLoading}")
        FAdsUtils.logIfDebug("[Precache single banner] loadCurrentBannerAfterPause isTimerRestartBannerStarted $timerRestart")
        FAdsUtils.logIfDebug("[Precache single banner] loadCurrentBannerAfterPause getIsBannerShowing ${banner.isDestroyed}")
        FAdsUtils.logIfDebug("[Precache single banner] loadCurrentBannerAfterPause banner isLoaded ${banner.isLoaded}")
    }

    /**
     * Nothing loaded or loading while activeLoad is set.
     */
    private fun isColdEmpty() : Boolean
    {
        return activeLoad && !banner.isLoading && !banner.isLoaded
    }

    /**
     * Returns true only when it swapped; callers use false to detect a blocked swap.
     */
    private fun swapIfLoaded(): Boolean {
        if (banner.isLoaded && !banner.isDestroyed && canShowBanner()) {
            banner.unhide()
            swapBanners(this)
            return true
        }
        return false
    }

    @Suppress("ReturnCount")
    private fun isReadyToSwap(): Boolean {
        if (!autoRefresh) {
            return false
        }
        if (banner.getVisibilityState() != View.VISIBLE) {
            return false
        }
        if (customPause) {
            return false
        }
        return activeLoad
    }

    /**
     * On a child count other than one, clears the layout, re-adds the view hidden if detached, and
     * shows it only when the host wanted it visible.
     */
    private fun resetLayoutIfNeeded() {
        if (layout.childCount != 1) {
            FAdsUtils.logIfDebug("[Precache single banner] layout's children count: " + layout.childCount + " \nResetting layout...")
            layout.removeAllViews()
            addBannerIfDetached(banner)
            if (needOnScreen) {
                banner.setVisibility(View.VISIBLE)
            }
        }
    }

    private fun canShowBanner(): Boolean {
        return isReadyToSwap() && ConfigProvider.isAppInForeground()
    }

    /**
     * Posts one retry after banner.timeoutMillis; timerRestart blocks further posts and loads
     * until restartBannerLoad runs.
     */
    private fun scheduleLoad() {
        if (isLoadAllowed(banner) && !timerRestart) {
            FAdsUtils.logIfDebug("[Precache single banner] delay is: ${banner.timeoutMillis}")
            timerRestart = true
            taskExecutor.postToMainDelayed({ restartBannerLoad(this) }, banner.timeoutMillis)
        }
    }

    /**
     * Requests only when the controller has params; otherwise this path schedules no retry.
     */
    private fun loadBannerWithAuction() {
        FAdsUtils.logIfDebug("[Precache single banner] loadBannerWithAuction")
        if (banner.getParams() != null) {
            banner.requestAd()
        } else {
            FAdsUtils.logIfDebug("[Precache single banner] error: banner is not exist")
        }
    }

    /**
     * isDestroyed is true while a swapped ad is within its show time, so no load starts then.
     */
    private fun isLoadAllowed(v4do: BannerAdController?): Boolean {
        return v4do != null &&
            ConfigProvider.isAppInForeground() &&
            !customPause &&
            v4do.isViewAttached &&
            !v4do.isLoading &&
            !timerRestart &&
            !v4do.isDestroyed
    }

    /**
     * Hiding disables auto refresh and showing enables it. setAutoRefresh(true) may already swap
     * via loadAfterPause; swapIfLoaded then returns false and the blocked-swap log stays silent
     * because it also requires isLoaded.
     */
    override fun setVisibility(visibility: Int) {
        val prevVis = banner.getVisibilityState()
        val visChanged = visibility != prevVis
        layout.setVisibility(visibility)
        banner.setVisibility(visibility)
        if (visibility != View.VISIBLE) {
            setAutoRefresh(false)
            if (visChanged) FAdsUtils.logIfDebug("[Precache single banner] hide with uuid = ${banner.uid}")
        } else {
            setAutoRefresh(true)

            if (visChanged) FAdsUtils.logIfDebug("[Precache single banner] show with uuid = ${banner.uid}")
            val swapped = swapIfLoaded()
            if (!swapped && banner.isLoaded && !banner.isDestroyed) {
                FAdsUtils.logIfDebug(
                    "[Precache single banner] show loaded but swap blocked uid=${banner.uid}" +
                        " notInPause=${canShowBanner()} isLoaded=${banner.isLoaded} isBannerShowing=${banner.isDestroyed}"
                )
            }
        }
    }

    /**
     * activeLoad and isViewAttached are cleared before the controller is destroyed, so the
     * post-show task, onTimerRestart and restartBannerLoad do not load if they still fire.
     */
    override fun destroy() {
        bannerHelper?.reset()
        bannerHelper = null
        taskExecutor.stop()
        setActiveLoad(false)

        banner.isViewAttached = false
        banner.destroy()
        layout.removeAllViews()
        activity = null
    }

    override fun setBlockedZoneListener(function: ValueAction<String>?) : String
    {
        return banner.setNetworkCallback(function)
    }

    override fun updateParams(newFAdsParams: FAdsParams) {
        // adsConfig keeps the value captured in init.
        banner.setPendingParams(newFAdsParams)
        FAdsUtils.logIfDebug("[Precache single banner] first setFadsParamsUpdated ok")
    }

    override fun setTouchBlockListener(function: ValueAction<Boolean>?): Boolean {
        return banner.setVisibilityCallback(function)
    }

    override fun setActivity(activity: Activity) {
        this.activity = activity
    }

    override fun setAdListener(listener: FAdsAdmobMediationListener?) {
        banner.setListener(listener)
    }

    override fun setPlacement(message: String?) {
        banner.setTag(message)
    }

    override fun setActiveLoad(value: Boolean) {
        activeLoad = value
    }

    override fun reportBlockedTouch(adValueEvent: String, keyOfBlockedZone: String, blockedZone: String) {
        banner.sendCustomEvent(
            adValueEvent,
            keyOfBlockedZone,
            blockedZone
        )
    }

    /**
     * Bridges the controller's load outcomes to the owner's lambdas; onLoaded clears
     * isFillRequested before notifying, and onLoadBanner sets it again only when it defers the
     * swap.
     */
    private class BannerCallbacks(
        activity: Activity,
        fAdsParams: FAdsParams,
        reporter: FAdsRevenueReporting?,
        prepareParamsForEventUseCase: EventParamsProvider,
        featureFlagProvider: FeatureChecker,
        timeTrackingUseCase: BackgroundTimeTracker,
        private val onLoaded : () -> Unit,
        private val onLoadFailed: () -> Unit
    ): BannerAdController(
        activity,
        fAdsParams,
        reporter,
        prepareParamsForEventUseCase,
        featureFlagProvider,
        timeTrackingUseCase
    ) {

        override fun onLoaded() {
            isFillRequested = false
            onLoaded.invoke()
        }

        override fun onLoadFailed() {
            onLoadFailed.invoke()
        }
    }

}
