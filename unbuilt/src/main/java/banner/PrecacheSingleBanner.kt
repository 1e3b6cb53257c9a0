package banner

import adstate.AdStateManager
import android.app.Activity
import android.view.View
import android.widget.FrameLayout
import bannerconfig.BannerPlacement
import bannercontract.BannerController
import bannerusecase.AuctionHelper
import bannerusecase.FAdsBannerExpandedUseCase
import bannerusecase.FAdsBannerPrecacheTimeUseCase
import com.lanbezo.applovinmax.FAdsApplovinMaxListener
import com.lanbezo.applovinmax.FAdsParams
import com.lanbezo.applovinmax.FAdsRevenueResolverUseCase
import com.lanbezo.applovinmax.LifecycleHelper
import com.lanbezo.applovinmax.TaskScheduler
import com.lanbezo.applovinmax.ValueAction
import com.lanbezo.applovinmax.banner.presentation.FAdsCustomBannerViewGroup
import ctrprotection.FAdsJaldaVikProtectionUseCase
import featureflag.FeatureFlagProvider
import loadfailure.FAdsAdLoadFailureInfo
import logging.LogWriter
import usecase.FAdsAdImpressionUseCase
import usecase.FAdsBackgroundTimeTrackingUseCase
import usecase.FAdsBannerViewClickHandlerUseCase
import usecase.FAdsPrepareParamsForEventUseCase

/**
 * Drives a single loader by hand. A loaded banner is swapped in and shown for the precache delay,
 * and then the next auction load starts. A failed load is retried after the loader's timeout.
 */
class PrecacheSingleBanner(
    activity: Activity,
    private val layout: FAdsCustomBannerViewGroup,
    private val fAdsParams: FAdsParams,
    stateRepository: AdStateManager?,
    private val taskExecutor: TaskScheduler,
    fAdsRevenueResolverUseCase: FAdsRevenueResolverUseCase,
    fAdsAdImpressionUseCase: FAdsAdImpressionUseCase,
    featureFlagProvider: FeatureFlagProvider,
    fAdsBannerPrecacheTimeUseCase: FAdsBannerPrecacheTimeUseCase,
    fAdsBackgroundTimeTrackingUseCase: FAdsBackgroundTimeTrackingUseCase,
    fAdsBannerExpandedUseCase: FAdsBannerExpandedUseCase,
    fAdsPrepareParamsForEventUseCase: FAdsPrepareParamsForEventUseCase,
    fAdsJaldaVikProtectionUseCase: FAdsJaldaVikProtectionUseCase,
    fAdsAdLoadFailureInfo: FAdsAdLoadFailureInfo,
    fAdsBannerViewClickHandlerUseCase: FAdsBannerViewClickHandlerUseCase
) : BannerController {

    /**
     * Nullable so destroy can drop the activity reference.
     */
    private var activity: Activity? = activity

    /**
     * A blocked touch is reported as an immediate event, tagged with the side it came from.
     */
    private var touchGuard: BannerTouchGuard? = BannerTouchGuard(fAdsParams, featureFlagProvider) { source ->
        loadAdWithKeys("block_banner_touch", "block_banner_touch_side", source)
    }

    /**
     * Passes this before construction finishes. The loader calls back into restartTimer and
     * onRefreshTick.
     */
    private val currentBanner: BannerLoader = OwnedBannerLoader(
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

    private var precacheTime: FAdsBannerPrecacheTimeUseCase = fAdsBannerPrecacheTimeUseCase

    /**
     * Runs before the property initializers declared below it, because Kotlin initializes in
     * declaration order.
     */
    init {
        // The loader's own refresh stays off; timers in this class decide when to reload.
        currentBanner.setRefreshEnabled(false)
        currentBanner.prepare()
        currentBanner.setRefreshMode("manual_refresh")
        placeBanner(layout)
    }

    private var adPlacement: BannerPlacement? = fAdsParams.getBannerPlacement()

    private var restartTimerStarted = false
    private var loadActive = false
    private var visible = false
    private var autoRefresh = false
    private var customPaused = false

    /**
     * Only one restart may be pending. The flag blocks isAllowLoadBanner until onTimerLoad clears
     * it.
     */
    private fun restartTimer() {
        if (isAllowLoadBanner(currentBanner) && !restartTimerStarted) {
            restartTimerStarted = true
            val delay = currentBanner.getTimeoutMillis()
            LogWriter.write("[Precache single banner] delay is: %s", delay)
            taskExecutor.postToMainDelayed({ onTimerLoad() }, delay)
        }
    }

    private fun loadBannerWithAuction() {
        LogWriter.write("[Precache single banner] loadBannerWithAuction")
        val bannerPackage = currentBanner.getPackage()
        // With no package there is nothing to bid on, so the load is dropped and nothing is
        // rescheduled.
        if (bannerPackage == null) {
            LogWriter.write("[Precache single banner] error: banner is not exist")
            return
        }

        // The Amazon bid runs only when the bid params include that network. Otherwise the request
        // goes out with no bid.
        if (AuctionHelper.hasAmazonNetwork(bannerPackage.getBidParams())) {
            // The auction result is only applied if loading is still allowed when it arrives
            AuctionHelper.startAuction(this.activity, bannerPackage) { bid, extra ->
                if (loadActive && isAllowLoadBanner(currentBanner)) {
                    currentBanner.requestBannerAuction(bid, extra)
                } else {
                    logLoadState()
                }
            }
        } else {
            currentBanner.requestBannerAuction(null, null)
        }
    }

    /**
     * Every condition must hold. This covers foreground, no custom pause, an active loader, no
     * load in flight, no pending restart and no banner currently showing.
     */
    fun isAllowLoadBanner(banner: BannerLoader?): Boolean {
        return banner != null &&
                LifecycleHelper.isAppInForeground() &&
                !customPaused &&
                banner.isActive() &&
                !banner.isLoadingFlag() &&
                !restartTimerStarted &&
                !banner.isStartShowingFlag()
    }

    /**
     * The flag is always recorded. The load attempt below runs only while loading is enabled or
     * custom-paused.
     */
    private fun updateAutoRefresh(auto: Boolean) {
        if (auto != autoRefresh) {
            LogWriter.write("[Precache single banner] auto refresh = %s", auto)
            autoRefresh = auto
        }

        if (!loadActive && !customPaused) return

        if (autoRefresh) {
            LogWriter.write("[Precache single banner] set auto refresh enabled. isRefresh: %s", autoRefresh)
            currentBanner.setActive(true)
            pauseLoadIfNeeded()
        }
    }


    /**
     * A ready or empty banner loads at once. Otherwise loading waits for the network's precache
     * delay, and onPauseLoad checks every condition again.
     */
    fun loadAfterPause() {
        if (loadActive && isAllowLoadBanner(currentBanner)) {
            LogWriter.write("[Precache single banner] loadCurrentBannerAfterPause isAllowLoadBanner ok ")
            if (isBannerReady() || shouldReloadBanner()) {
                LogWriter.write("[Precache single banner] try to load banner with auction")
                loadBannerWithAuction()
            } else {
                LogWriter.write("[Precache single banner] try to load banner with auction with pause")
                val delay = precacheTime.precacheDelay(currentBanner.getNetworkLabel())
                taskExecutor.postToMainDelayed({ onPauseLoad() }, delay)
            }
        } else {
            LogWriter.write("[Precache single banner] loadCurrentBannerAfterPause state error: ")
            logLoadState()
        }
    }

    /**
     * Skipped while a load is in flight, a restart is pending or the app is in the background.
     */
    private fun pauseLoadIfNeeded() {
        if (!currentBanner.isLoadingFlag() && LifecycleHelper.isAppInForeground() && !restartTimerStarted) {
            currentBanner.setActive(true)
            loadAfterPause()
            LogWriter.write("[Precache single banner] special case when WF banner is potential stopped")
        }
    }

    fun isBannerReady(): Boolean {
        return currentBanner.isReadyToSwap() && !currentBanner.isStartShowingFlag()
    }

    /**
     * True when loading is enabled and the loader has neither started nor finished a load.
     */
    private fun shouldReloadBanner(): Boolean {
        return loadActive && !currentBanner.isLoadingFlag() && !currentBanner.isLoadedFlag()
    }

    fun logLoadState() {
        LogWriter.write("[Precache single banner] loadCurrentBannerAfterPause isActiveLoad %s", this.loadActive)
        LogWriter.write("[Precache single banner] loadCurrentBannerAfterPause banner isActive %s", currentBanner.isActive())
        LogWriter.write("[Precache single banner] loadCurrentBannerAfterPause getIsBannerLoading %s", currentBanner.isLoadingFlag())
        LogWriter.write("[Precache single banner] loadCurrentBannerAfterPause isTimerRestartBannerStarted %s", restartTimerStarted)
        LogWriter.write("[Precache single banner] loadCurrentBannerAfterPause getIsBannerShowing %s", currentBanner.isStartShowingFlag())
        LogWriter.write("[Precache single banner] loadCurrentBannerAfterPause banner isLoaded %s ", currentBanner.isLoadedFlag())
    }

    private fun isAutoRefreshReady(): Boolean {
        return autoRefresh &&
                currentBanner.getBannerVisibility() == View.VISIBLE &&
                !customPaused &&
                loadActive
    }

    fun swapIfShowing() {
        if (canShowBanner() && currentBanner.isActive()) {
            resume()
        }
    }

    /**
     * The layout must hold exactly the loader's view. With zero or extra children it is rebuilt.
     * The re-added view comes back GONE, so it is made visible again only if the banner was shown.
     */
    fun resetLayoutIfNeeded() {
        if (layout.childCount != 1) {
            LogWriter.write("banner layout's children count: Resetting layout...%s", layout.childCount)
            layout.removeAllViews()
            attachIfDetached(currentBanner)
            if (visible) currentBanner.setVisibility(View.VISIBLE)
        }
    }

    fun canShowBanner(): Boolean {
        return isAutoRefreshReady() && LifecycleHelper.isAppInForeground()
    }

    /**
     * The layout starts INVISIBLE. The view is added only when the layout already has layout
     * params, and errors are logged instead of thrown.
     */
    fun placeBanner(banner: FrameLayout) {
        banner.visibility = View.INVISIBLE
        try {
            if (banner.layoutParams != null) {
                addBannerView()
            } else {
                LogWriter.write("[Precache single banner] placeBanner error, getLayoutParams is empty")
            }
            LogWriter.write("placeBanner ok, first: %s %s ",
                currentBanner.getLayoutParams()?.height,
                currentBanner.getLayoutParams()?.width
            )
        } catch (e: Exception) {
            LogWriter.write("[Precache single banner] try to placeBanner error %s", e.localizedMessage)
        }
    }

    private fun addBannerView() {
        currentBanner.getAdView()?.let {
            layout.addView(it)
        } ?: LogWriter.write("[Precache single banner] error addAllView, reason: view null")
    }

    private fun attachIfDetached(banner: BannerLoader?) {
        if (banner != null && banner.getParentView() == null) {
            layout.addView(banner.getAdView())
            banner.setVisibility(View.GONE)
        }
    }

    override fun getAdUnitId(uidCallback: ValueAction?): String {
        return currentBanner.setListenerOnAdDisplayNetwork(uidCallback)
    }

    override fun isAdaptiveLoaded(): Boolean {
        return currentBanner.isAdaptiveLoaded()
    }

    override fun isAdAvailable(listener: ValueAction?): Boolean {
        return currentBanner.setPendingLoadCallback(listener)
    }

    override fun loadAd(waterfall: String?) {
        currentBanner.setWaterfallTag(waterfall)
    }

    override fun isAdUnitChanged(candidateUnitId: String?): Boolean {
        return currentBanner.isAdUnitChanged(candidateUnitId)
    }

    /**
     * Only a loaded banner that is not already showing is swapped in. While it is marked showing,
     * loads are blocked; onSwapLoad, posted after the precache delay, unblocks them and starts the
     * next load.
     */
    override fun resume() {
        LogWriter.write("[Precache single banner] swapBanners")
        if (!currentBanner.isStartShowingFlag() && currentBanner.isLoadedFlag()) {
            currentBanner.setLoadingState(false)
            currentBanner.setReadyToSwap(false)
            LogWriter.write("[Precache single banner] banner swap")
            attachBanner(currentBanner)
            if (currentBanner.getBannerVisibility() != View.VISIBLE) {
                currentBanner.setVisibility(View.VISIBLE)
            }
            currentBanner.setStartShowing(true)
            taskExecutor.postToMainDelayed({ onSwapLoad() }, precacheTime.precacheDelay(currentBanner.getNetworkLabel()))
            currentBanner.markSwamped()
        }
    }

    /**
     * reloadPackage runs on every call. The view is re-added only if it is detached, and the
     * layout is cleared first so it keeps a single child.
     */
    fun attachBanner(banner: BannerLoader?) {
        currentBanner.reloadPackage()
        if (banner?.getParentView() == null) {
            layout.removeAllViews()
            banner?.let { layout.addView(it.getAdView()) }
        }
    }

    /**
     * Loading is disabled and the loader deactivated before its ad view is destroyed. The activity
     * reference is cleared last.
     */
    override fun destroy() {
        taskExecutor.quit()
        setAutoRefresh(false)
        currentBanner.setActive(false)
        currentBanner.destroyAdView()
        touchGuard?.reset()
        touchGuard = null
        layout.removeAllViews()
        this.activity = null
    }

    override fun setPlacementId(id: String?) {
        currentBanner.setPlacement(id)
    }

    override fun getAdView(): BannerPlacement? {
        return this.adPlacement
    }

    override fun isLoaded(): Boolean {
        return currentBanner.isLoadedFlag()
    }

    override fun isDestroyed(): Boolean {
        return currentBanner.isStartShowingFlag()
    }

    override fun isShowing(): Boolean {
        return this.customPaused
    }

    /**
     * Blocks loading until setPaused clears the pause. The view is hidden only if it was shown.
     */
    override fun hide() {
        customPaused = true
        currentBanner.setActive(false)
        if (visible) setTimeout(View.GONE)
    }

    override fun setListener(listener: FAdsApplovinMaxListener?) {
        currentBanner.setListener(listener)
    }

    override fun reset() {
        touchGuard?.scheduleUpdate(layout)
    }

    override fun onStart() {
        touchGuard?.removeBlockersAsync(layout)
    }

    /**
     * The argument is compared with View.VISIBLE and passed on as a visibility value.
     */
    override fun setRefreshInterval(millis: Int) {
        visible = millis == View.VISIBLE
        setTimeout(millis)
    }

    override fun setTimeout(value: Int) {
        // Computed before the change is applied, so the show/hide log is written only on an actual
        // change.
        val changed = value != currentBanner.getBannerVisibility()
        layout.setVisibility(value)
        currentBanner.setVisibility(value)
        currentBanner.checkAndSetAutoRefresh()

        // Hiding turns auto refresh off. Showing turns it on and may start a load.
        if (value != View.VISIBLE) {
            updateAutoRefresh(false)
            if (changed) LogWriter.write("[Precache single banner] hide with uuid = %s", currentBanner.getUid())
        } else {
            updateAutoRefresh(true)
            if (changed) LogWriter.write("[Precache single banner] show with uuid = %s", currentBanner.getUid())
        }
    }

    override fun getActivity(): Activity? = this.activity

    override fun attachActivity(activity: Activity) {
        this.activity = activity
    }

    override fun setVisible(value: Boolean) {
        customPaused = value
        LogWriter.write("[Precache single banner] setCustomPause: %s", value)
    }

    override fun loadCurrentBanner() {
        this.loadAfterPause()
    }

    override fun loadAdWithKeys(adValueEvent: String, keyOfBlockedZone: String, blockedZone: String) {
        currentBanner.sendImmediateEvent(adValueEvent, keyOfBlockedZone, blockedZone)
    }

    override fun show() {
        currentBanner.updateVisibilityBySize()
    }

    /**
     * Clears the pause set by hide or setVisible. VISIBLE is applied again only if the banner was
     * last made visible.
     */
    override fun setPaused(paused: Boolean) {
        customPaused = false
        if (visible) {
            setTimeout(View.VISIBLE)
        }
    }

    /**
     * This flag gates every load path in this class.
     */
    override fun setAutoRefresh(isAutoRefresh: Boolean) {
        loadActive = isAutoRefresh
    }

    override fun isEnabled(): Boolean = this.visible

    override fun isClicked(): Boolean = this.currentBanner.isReadyToSwap()

    /**
     * Runs after a successful load. The swap happens only when auto refresh is ready and the app
     * is in the foreground.
     */
    fun onRefreshTick() {
        if (canShowBanner()) {
            resetLayoutIfNeeded()
            swapIfShowing()
        }
    }

    /**
     * Ends the showing period, returns the banner to the swappable state and starts the next load.
     */
    private fun onSwapLoad() {
        currentBanner.setStartShowing(false)
        currentBanner.setReadyToSwap(true)
        if (loadActive && isAllowLoadBanner(currentBanner)) {
            loadBannerWithAuction()
        }
    }

    private fun onPauseLoad() {
        if (loadActive && isAllowLoadBanner(currentBanner)) {
            loadBannerWithAuction()
        } else {
            LogWriter.write("[Precache single banner] loadCurrentBannerAfterPause state error after timer: %s", logLoadState())
        }
    }

    private fun onTimerLoad() {
        // Must be cleared first, or isAllowLoadBanner would always fail here.
        restartTimerStarted = false
        if (isAllowLoadBanner(currentBanner)) {
            loadBannerWithAuction()
        } else {
            LogWriter.write("[Precache single banner] error restart banner load isAllowLoadBanner: %s", false)
        }
    }

    // Loader whose load callbacks are routed back to the owning banner
    class OwnedBannerLoader(
        activity: Activity,
        adStateManager: AdStateManager?,
        revenueResolverUseCase: FAdsRevenueResolverUseCase,
        adImpressionUseCase: FAdsAdImpressionUseCase,
        featureFlagProvider: FeatureFlagProvider,
        bannerTimeTrackingUseCase: FAdsBackgroundTimeTrackingUseCase,
        bannerExpandedUseCase: FAdsBannerExpandedUseCase,
        bannerPrepareUseCase: FAdsPrepareParamsForEventUseCase,
        jaldaVikProtectionUseCase: FAdsJaldaVikProtectionUseCase,
        adsBannerLoadFailure: FAdsAdLoadFailureInfo,
        bannerViewClickHandlerUseCase: FAdsBannerViewClickHandlerUseCase,
        private val owner: PrecacheSingleBanner,
        adParams: FAdsParams
    ) : BannerLoader(
        activity, adParams, adStateManager, revenueResolverUseCase, adImpressionUseCase,
        featureFlagProvider, bannerTimeTrackingUseCase, bannerExpandedUseCase,
        bannerPrepareUseCase, jaldaVikProtectionUseCase, adsBannerLoadFailure,
        bannerViewClickHandlerUseCase
    ) {

        override fun onBannerFailedCallback() {
            owner.restartTimer()
        }

        /**
         * Resets the swap flag and then tries to show the fresh banner at once.
         */
        override fun onBannerLoadedCallback() {
            setReadyToSwap(false)
            owner.onRefreshTick()
        }
    }

}
