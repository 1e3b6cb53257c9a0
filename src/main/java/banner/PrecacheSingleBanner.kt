/*
 * Shows one banner in a layout and refreshes it by hand: it loads, shows it for a while, then
 * loads it again, instead of swapping between precached copies. load() leads through
 * loadAfterPause into loadBannerWithAuction. The inner loader calls back into onRefreshTick after
 * a load, or into restartTimer after a failure. A successful load is attached and shown by
 * swapBanners, which schedules onSwapLoad to start the next load after the show time. The flags
 * loadActive, customPaused, visible, autoRefresh and restartTimerStarted are shared by all these
 * steps, and isAllowLoadBanner checks most of them before any load begins.
 */
package banner

import android.app.Activity
import android.view.View
import android.widget.FrameLayout
import c.FAdsBannerListener
import c.BannerTimingProvider
import com.almedex.applovinmax.banner.domain.HeaderBiddingBanner
import com.almedex.applovinmax.banner.data.FAdsBannerManualDelaysModel
import com.almedex.applovinmax.feature.reporting.FadsUserReportingCommonAPI
import com.lanbezo.applovinmax.FAdsApplovinMaxListener
import com.lanbezo.applovinmax.FAdsParams
import com.lanbezo.applovinmax.FAdsRevenueResolverUseCase
import com.lanbezo.applovinmax.LifecycleHelper
import com.lanbezo.applovinmax.TaskScheduler
import com.lanbezo.applovinmax.ValueAction
import com.lanbezo.applovinmax.banner.presentation.FAdsCustomBannerViewGroup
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
 * Implements BannerController by passing most calls through to the single owned banner. It adds
 * its own state for scheduling loads and for visibility.
 */
class PrecacheSingleBanner(
    activity: Activity,
    private val layout: FAdsCustomBannerViewGroup,
    private val fAdsParams: FAdsParams,
    stateRepository: FadsUserReportingCommonAPI?,
    private val taskExecutor: TaskScheduler,
    fAdsRevenueResolverUseCase: FAdsRevenueResolverUseCase,
    fAdsAdImpressionUseCase: FAdsImpressionUseCase,
    featureFlagProvider: FeatureChecker,
    fAdsBannerPrecacheTimeUseCase: BannerTimingProvider,
    fAdsBackgroundTimeTrackingUseCase: BackgroundTimeTrackingUseCase,
    fAdsBannerExpandedUseCase: FAdsBannerListener,
    fAdsPrepareParamsForEventUseCase: FAdsAdParamsProvider,
    fAdsJaldaVikProtectionUseCase: JaldaVikProtectionManager,
    fAdsAdLoadFailureInfo: AdLoadFailureInfo,
    fAdsBannerViewClickHandlerUseCase: FAdsBannerClickHandlerUseCase
) : BannerController {

    /**
     * Nullable so that destroy can drop the activity reference; the auction receives whatever
     * value is held at that moment.
     */
    private var activity: Activity? = activity

    /**
     * Sends a "block_banner_touch" event with the blocked side each time the guard reports a
     * blocked touch; destroy sets it to null.
     */
    private var touchGuard: BannerClickBlockers? = BannerClickBlockers(fAdsParams, featureFlagProvider) { source ->
        sendEvent("block_banner_touch", "block_banner_touch_side", source)
    }

    /**
     * Passes this controller in as the owner, so the banner's load result callbacks come back to
     * restartTimer and onRefreshTick.
     */
    private val currentBanner: BannerAd = OwnedBannerAd(
        activity,
        stateRepository,
        fAdsRevenueResolverUseCase,
        fAdsAdImpressionUseCase,
        featureFlagProvider,
        fAdsBackgroundTimeTrackingUseCase,
        fAdsBannerExpandedUseCase,
        fAdsPrepareParamsForEventUseCase,
        fAdsJaldaVikProtectionUseCase,
        fAdsAdLoadFailureInfo,
        fAdsBannerViewClickHandlerUseCase,
        this,
        fAdsParams
    )

    /**
     * Supplies the show time for a network label, used both for the delay before a paused load and
     * for how long a swapped banner stays before the next load.
     */
    private var precacheTime: BannerTimingProvider = fAdsBannerPrecacheTimeUseCase

    /**
     * Runs before the properties declared below it are initialised, so it may only use members
     * declared above it; any value set here in the later flags would be reset to false.
     */
    init {
        // Auto refresh and precache are turned off in the loader, leaving every reload to be
        // driven from this class.
        currentBanner.setRefreshEnabled(false)
        currentBanner.disablePrecache()
        currentBanner.setUidSuffix("manual_refresh")
        // Attaches the banner view at once, but placeBanner leaves the container INVISIBLE until a
        // visibility call arrives.
        placeBanner(layout)
    }

    private var adPlacement: FAdsBannerManualDelaysModel? = fAdsParams.getFAdsBannerManualDelaysModel()

    /**
     * Set while a retry after a failure is pending; isAllowLoadBanner refuses any load while it is
     * true, so a failure cannot start a second load alongside the retry.
     */
    private var restartTimerStarted = false
    private var loadActive = false
    private var visible = false
    private var autoRefresh = false
    private var customPaused = false

    /**
     * The flag is set before posting, so a second failure callback finds isAllowLoadBanner false
     * and posts nothing more. For example, with a timeout of 30000 ms onTimerLoad runs about 30
     * seconds later on the main thread.
     */
    private fun restartTimer() {
        if (isAllowLoadBanner(currentBanner) && !restartTimerStarted) {
            restartTimerStarted = true
            val delay = currentBanner.getTimeoutMillis()
            Logger.printLog("[Precache single banner] delay is: %s", delay)
            taskExecutor.postToMainDelayed({ onTimerLoad() }, delay)
        }
    }

    /**
     * Takes a header bidding auction when the package's bidders allow one, and otherwise loads
     * directly with no bid and no extra data.
     */
    private fun loadBannerWithAuction() {
        Logger.printLog("[Precache single banner] loadBannerWithAuction")
        val bannerPackage = currentBanner.getPackage()
        // When there is no package the call logs and stops, so nothing loads and no retry is
        // scheduled.
        if (bannerPackage == null) {
            Logger.printLog("[Precache single banner] error: banner is not exist")
            return
        }

        if (HeaderBiddingBanner.isAllowStartAuction(bannerPackage.getBannerBidders())) {
            // The auction result is only applied if loading is still allowed when it arrives
            HeaderBiddingBanner.startAuction(this.activity, bannerPackage) { bid, extra ->
                if (loadActive && isAllowLoadBanner(currentBanner)) {
                    currentBanner.loadBanner(bid, extra)
                } else {
                    // A late auction result is dropped and only the state is logged, because the
                    // controller was disabled, paused or started another load while the bid was
                    // pending.
                    logLoadState()
                }
            }
        } else {
            currentBanner.loadBanner(null, null)
        }
    }

    /**
     * Gives true only when all hold: a banner exists, the app is in the foreground, there is no
     * custom pause, the banner is active, it is not loading, no retry timer is pending and it is
     * not in its showing period. For example, a banner still showing after a swap returns false
     * until onSwapLoad clears the showing flag.
     */
    fun isAllowLoadBanner(banner: BannerAd?): Boolean {
        return banner != null &&
                LifecycleHelper.isAppInForeground() &&
                !customPaused &&
                banner.isActive() &&
                !banner.isLoadingFlag() &&
                !restartTimerStarted &&
                !banner.isStartShowingFlag()
    }

    /**
     * Stores the new auto refresh state, then goes on only when loading is enabled or a custom
     * pause is set. When auto refresh is on it reactivates the banner and may start a load.
     */
    private fun updateAutoRefresh(auto: Boolean) {
        if (auto != autoRefresh) {
            Logger.printLog("[Precache single banner] auto refresh = %s", auto)
            autoRefresh = auto
        }

        if (!loadActive && !customPaused) return

        if (autoRefresh) {
            Logger.printLog("[Precache single banner] set auto refresh enabled. isRefresh: %s", autoRefresh)
            currentBanner.setActive(true)
            pauseLoadIfNeeded()
        }
    }


    /**
     * Loads at once when the banner is ready to swap or when nothing is loaded or loading.
     * Otherwise it waits one default show time for the banner's network and then tries again
     * through onPauseLoad.
     */
    fun loadAfterPause() {
        if (loadActive && isAllowLoadBanner(currentBanner)) {
            Logger.printLog("[Precache single banner] loadCurrentBannerAfterPause isAllowLoadBanner ok ")
            if (isBannerReady() || shouldReloadBanner()) {
                Logger.printLog("[Precache single banner] try to load banner with auction")
                loadBannerWithAuction()
            } else {
                Logger.printLog("[Precache single banner] try to load banner with auction with pause")
                val delay = precacheTime.showTimeDefault(currentBanner.getNetworkLabel())
                taskExecutor.postToMainDelayed({ onPauseLoad() }, delay)
            }
        } else {
            Logger.printLog("[Precache single banner] loadCurrentBannerAfterPause state error: ")
            logLoadState()
        }
    }

    /**
     * Starts a load only when no load is running, the app is in the foreground and no retry timer
     * is pending; the banner is marked active first so that isAllowLoadBanner can pass.
     */
    private fun pauseLoadIfNeeded() {
        if (!currentBanner.isLoadingFlag() && LifecycleHelper.isAppInForeground() && !restartTimerStarted) {
            currentBanner.setActive(true)
            loadAfterPause()
            Logger.printLog("[Precache single banner] special case when WF banner is potential stopped")
        }
    }

    /**
     * Ready means a swap is allowed and the banner is not inside its showing period.
     */
    fun isBannerReady(): Boolean {
        return currentBanner.isReadyToSwap() && !currentBanner.isStartShowingFlag()
    }

    /**
     * True when loading is enabled but the banner is neither loading nor holding a loaded ad, so
     * there is nothing to wait for.
     */
    private fun shouldReloadBanner(): Boolean {
        return loadActive && !currentBanner.isLoadingFlag() && !currentBanner.isLoadedFlag()
    }

    /**
     * Logs every flag that isAllowLoadBanner and the reload checks depend on, to show why a load
     * was refused.
     */
    fun logLoadState() {
        Logger.printLog("[Precache single banner] loadCurrentBannerAfterPause isActiveLoad %s", this.loadActive)
        Logger.printLog("[Precache single banner] loadCurrentBannerAfterPause banner isActive %s", currentBanner.isActive())
        Logger.printLog("[Precache single banner] loadCurrentBannerAfterPause getIsBannerLoading %s", currentBanner.isLoadingFlag())
        Logger.printLog("[Precache single banner] loadCurrentBannerAfterPause isTimerRestartBannerStarted %s", restartTimerStarted)
        Logger.printLog("[Precache single banner] loadCurrentBannerAfterPause getIsBannerShowing %s", currentBanner.isStartShowingFlag())
        Logger.printLog("[Precache single banner] loadCurrentBannerAfterPause banner isLoaded %s ", currentBanner.isLoadedFlag())
    }

    /**
     * Auto refresh counts only while it is on, the banner view is VISIBLE, there is no custom
     * pause and loading is enabled.
     */
    private fun isAutoRefreshReady(): Boolean {
        return autoRefresh &&
                currentBanner.getVisibility() == View.VISIBLE &&
                !customPaused &&
                loadActive
    }

    /**
     * Swaps only while auto refresh is ready, the app is in the foreground and the banner is
     * active.
     */
    fun swapIfShowing() {
        if (canShowBanner() && currentBanner.isActive()) {
            swapBanners()
        }
    }

    /**
     * The container is expected to hold exactly the banner view. Any other child count, zero
     * included, clears it and adds the banner again, first hidden and then shown if the banner is
     * meant to be on screen.
     */
    fun resetLayoutIfNeeded() {
        if (layout.childCount != 1) {
            Logger.printLog("banner layout's children count: Resetting layout...%s", layout.childCount)
            layout.removeAllViews()
            attachIfDetached(currentBanner)
            if (visible) currentBanner.applyVisibility(View.VISIBLE)
        }
    }

    fun canShowBanner(): Boolean {
        return isAutoRefreshReady() && LifecycleHelper.isAppInForeground()
    }

    /**
     * Receives the container itself and hides it first. The banner view is added only when the
     * container already has layout params, and any exception is logged, not thrown.
     */
    fun placeBanner(banner: FrameLayout) {
        banner.visibility = View.INVISIBLE
        try {
            if (banner.layoutParams != null) {
                addBannerView()
            } else {
                Logger.printLog("[Precache single banner] placeBanner error, getLayoutParams is empty")
            }
            Logger.printLog("placeBanner ok, first: %s %s ",
                currentBanner.getLayoutParams()?.height,
                currentBanner.getLayoutParams()?.width
            )
        } catch (e: Exception) {
            Logger.printLog("[Precache single banner] try to placeBanner error %s", e.localizedMessage)
        }
    }

    /**
     * When the banner has no ad view, only an error is logged and the container stays empty.
     */
    private fun addBannerView() {
        currentBanner.getAdView()?.let {
            layout.addView(it)
        } ?: Logger.printLog("[Precache single banner] error addAllView, reason: view null")
    }

    /**
     * Only a banner with no parent view is added, so it is never added twice, and it starts out
     * GONE.
     */
    private fun attachIfDetached(banner: BannerAd?) {
        if (banner != null && banner.getParentView() == null) {
            layout.addView(banner.getAdView())
            banner.applyVisibility(View.GONE)
        }
    }

    override fun observeBlockedNetwork(callback: ValueAction?): String {
        return currentBanner.setPendingFlagCallback(callback)
    }

    override fun isAdaptive(): Boolean {
        return currentBanner.isAdaptiveLoaded()
    }

    override fun observeClickBlocking(listener: ValueAction?): Boolean {
        return currentBanner.setPendingLoadCallback(listener)
    }

    override fun setCustomData(customData: String?) {
        currentBanner.setWaterfallTag(customData)
    }

    override fun isAdUnitChanged(adUnit: String?): Boolean {
        return currentBanner.isAdUnitChanged(adUnit)
    }

    /**
     * Runs only for a loaded banner that is not already showing. It clears the loaded and ready
     * flags, makes sure the view is attached and visible, and marks it showing. It then schedules
     * onSwapLoad after the default show time for its network.
     */
    override fun swapBanners() {
        Logger.printLog("[Precache single banner] swapBanners")
        if (!currentBanner.isStartShowingFlag() && currentBanner.isLoadedFlag()) {
            currentBanner.setLoaded(false)
            currentBanner.setReadyToSwap(false)
            Logger.printLog("[Precache single banner] banner swap")
            attachBanner(currentBanner)
            if (currentBanner.getVisibility() != View.VISIBLE) {
                currentBanner.applyVisibility(View.VISIBLE)
            }
            currentBanner.setStartShowing(true)
            taskExecutor.postToMainDelayed({ onSwapLoad() }, precacheTime.showTimeDefault(currentBanner.getNetworkLabel()))
            currentBanner.markSwamped()
        }
    }

    /**
     * Pending params are always applied to the owned banner. The container is cleared and the view
     * added only when the banner has no parent, which avoids moving a view that is already
     * attached.
     */
    fun attachBanner(banner: BannerAd?) {
        currentBanner.applyPendingParams()
        if (banner?.getParentView() == null) {
            layout.removeAllViews()
            banner?.let { layout.addView(it.getAdView()) }
        }
    }

    /**
     * The scheduler is quit and loading disabled before the view is destroyed; a callback that
     * still arrives later fails its loadActive or isActive check.
     */
    override fun destroy() {
        taskExecutor.quit()
        setEnabled(false)
        currentBanner.setActive(false)
        currentBanner.destroyAdView()
        touchGuard?.reset()
        touchGuard = null
        layout.removeAllViews()
        this.activity = null
    }

    override fun setPlacement(placement: String?) {
        currentBanner.setPlacement(placement)
    }

    override fun getManualDelaysModel(): FAdsBannerManualDelaysModel? {
        return this.adPlacement
    }

    override fun isLoaded(): Boolean {
        return currentBanner.isLoadedFlag()
    }

    override fun isBannerShowing(): Boolean {
        return currentBanner.isStartShowingFlag()
    }

    override fun isPaused(): Boolean {
        return this.customPaused
    }

    /**
     * Hides the container without changing the visible flag, so setShown can bring the banner back
     * on screen.
     */
    override fun pause() {
        customPaused = true
        currentBanner.setActive(false)
        if (visible) setContainerVisibility(View.GONE)
    }

    override fun setListener(listener: FAdsApplovinMaxListener?) {
        currentBanner.setListener(listener)
    }

    override fun enableClickProtection() {
        touchGuard?.attachTo(layout)
    }

    override fun disableClickProtection() {
        touchGuard?.clearBlockers(layout)
    }

    /**
     * Records whether the banner is meant to be on screen; pause, setShown and resetLayoutIfNeeded
     * read this flag later.
     */
    override fun setBannerVisibility(visibility: Int) {
        visible = visibility == View.VISIBLE
        setContainerVisibility(visibility)
    }

    /**
     * The changed flag is taken before the new value is applied and is used only for logging.
     * Showing the container turns auto refresh on, which may start a load; any other value turns
     * it off.
     */
    override fun setContainerVisibility(value: Int) {
        val changed = value != currentBanner.getVisibility()
        layout.setVisibility(value)
        currentBanner.applyVisibility(value)
        currentBanner.checkAndSetAutoRefresh()

        if (value != View.VISIBLE) {
            updateAutoRefresh(false)
            if (changed) Logger.printLog("[Precache single banner] hide with uuid = %s", currentBanner.getUid())
        } else {
            updateAutoRefresh(true)
            if (changed) Logger.printLog("[Precache single banner] show with uuid = %s", currentBanner.getUid())
        }
    }

    override fun getActivity(): Activity? = this.activity

    override fun setActivity(activity: Activity) {
        this.activity = activity
    }

    /**
     * Changes only the flag; it neither hides the view nor starts a load, unlike pause and
     * setShown.
     */
    override fun setCustomPause(pause: Boolean) {
        customPaused = pause
        Logger.printLog("[Precache single banner] setCustomPause: %s", pause)
    }

    override fun load() {
        this.loadAfterPause()
    }

    override fun sendEvent(adValueEvent: String, keyOfBlockedZone: String, blockedZone: String) {
        currentBanner.sendImmediateEvent(adValueEvent, keyOfBlockedZone, blockedZone)
    }

    override fun applySize() {
        currentBanner.updateVisibilityBySize()
    }

    /**
     * Clears the custom pause and shows the container again when the banner is meant to be
     * visible.
     */
    override fun setShown(shown: Boolean) {
        customPaused = false
        if (visible) {
            setContainerVisibility(View.VISIBLE)
        }
    }

    /**
     * Setting this to false stops new loads, pending auction results and timer loads that check
     * loadActive.
     */
    override fun setEnabled(enabled: Boolean) {
        loadActive = enabled
    }

    override fun isNeedOnScreen(): Boolean = this.visible

    override fun isReadyToSwap(): Boolean = this.currentBanner.isReadyToSwap()

    /**
     * Reached after each successful load. It repairs the container and then swaps the new ad in,
     * when the banner can be shown.
     */
    fun onRefreshTick() {
        if (canShowBanner()) {
            resetLayoutIfNeeded()
            swapIfShowing()
        }
    }

    /**
     * Ends the showing period and marks the banner ready to swap, then starts the next load if
     * allowed, which makes the refresh cycle repeat.
     */
    private fun onSwapLoad() {
        currentBanner.setStartShowing(false)
        currentBanner.setReadyToSwap(true)
        if (loadActive && isAllowLoadBanner(currentBanner)) {
            loadBannerWithAuction()
        }
    }

    /**
     * Runs after the delay set in loadAfterPause and checks the state again, because it may have
     * changed in the meantime.
     */
    private fun onPauseLoad() {
        if (loadActive && isAllowLoadBanner(currentBanner)) {
            loadBannerWithAuction()
        } else {
            Logger.printLog("[Precache single banner] loadCurrentBannerAfterPause state error after timer: ")
            logLoadState()
        }
    }

    /**
     * The flag must be cleared before the check, because isAllowLoadBanner refuses loads while a
     * retry is pending and would otherwise always fail here.
     */
    private fun onTimerLoad() {
        restartTimerStarted = false
        if (isAllowLoadBanner(currentBanner)) {
            loadBannerWithAuction()
        } else {
            Logger.printLog("[Precache single banner] error restart banner load isAllowLoadBanner: %s", false)
        }
    }

    // Loader whose load callbacks are routed back to the owning banner
    class OwnedBannerAd(
        activity: Activity,
        adStateManager: FadsUserReportingCommonAPI?,
        revenueResolverUseCase: FAdsRevenueResolverUseCase,
        adImpressionUseCase: FAdsImpressionUseCase,
        featureFlagProvider: FeatureChecker,
        bannerTimeTrackingUseCase: BackgroundTimeTrackingUseCase,
        bannerExpandedUseCase: FAdsBannerListener,
        bannerPrepareUseCase: FAdsAdParamsProvider,
        jaldaVikProtectionUseCase: JaldaVikProtectionManager,
        adsBannerLoadFailure: AdLoadFailureInfo,
        bannerViewClickHandlerUseCase: FAdsBannerClickHandlerUseCase,
        private val owner: PrecacheSingleBanner,
        adParams: FAdsParams
    ) : BannerAd(
        activity, adParams, adStateManager, revenueResolverUseCase, adImpressionUseCase,
        featureFlagProvider, bannerTimeTrackingUseCase, bannerExpandedUseCase,
        bannerPrepareUseCase, jaldaVikProtectionUseCase, adsBannerLoadFailure,
        bannerViewClickHandlerUseCase
    ) {

        /**
         * A failed load schedules a retry instead of loading again at once.
         */
        override fun onBannerFailedCallback() {
            owner.restartTimer()
        }

        /**
         * The ready flag is cleared before the owner is told, so isBannerReady returns false until
         * the next swap cycle sets it again.
         */
        override fun onBannerLoadedCallback() {
            setReadyToSwap(false)
            owner.onRefreshTick()
        }
    }

}
