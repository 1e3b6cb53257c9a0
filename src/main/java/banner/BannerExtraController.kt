/*
 * Drives one banner of the extra waterfall through load, display and reload cycles. It does this
 * with flags for visibility-driven auto refresh, custom pause, enabled loading and a pending
 * restart timer. The controller builds an ExtraBanner with auto refresh and precache off and
 * waterfall id "extra", and that banner calls back into the controller when a load succeeds or
 * fails. A failure arms a single delayed reload on the main thread. A success waits for
 * swapBanners, which hands the ad to the state listener, marks it showing, and after the precache
 * delay marks it ready and requests the next ad. Loads pass through isAllowLoad, which needs the
 * app in the foreground, no custom pause, no pending timer, and a banner that is not loading,
 * loaded or showing.
 */
package banner

import android.app.Activity
import android.view.View
import c.FAdsBannerListener
import c.BannerTimingProvider
import com.almedex.applovinmax.banner.data.FAdsBannerExtraWFModel
import com.almedex.applovinmax.banner.data.FAdsBannerManualDelaysModel
import com.almedex.applovinmax.banner.presentation.isOnAttachedToParentViewAndVisible
import com.almedex.applovinmax.feature.reporting.FadsUserReportingCommonAPI
import com.lanbezo.applovinmax.FAdsApplovinMaxListener
import com.lanbezo.applovinmax.FAdsParams
import com.lanbezo.applovinmax.FAdsRevenueResolverUseCase
import com.lanbezo.applovinmax.LifecycleHelper
import com.lanbezo.applovinmax.TaskScheduler
import com.lanbezo.applovinmax.ValueAction
import events.AdLoadFailureInfo
import features.FeatureChecker
import jaldavik.JaldaVikProtectionManager
import logging.Logger
import usecase.BackgroundTimeTrackingUseCase
import usecase.FAdsAdParamsProvider
import usecase.FAdsBannerClickHandlerUseCase
import usecase.FAdsImpressionUseCase

class BannerExtraController(
    activity: Activity,
    private val fAdsParams: FAdsParams,
    adsRequest: FadsUserReportingCommonAPI?,
    private val taskExecutor: TaskScheduler,
    fAdsRevenueResolverUseCase: FAdsRevenueResolverUseCase,
    fAdsAdImpressionUseCase: FAdsImpressionUseCase,
    featureFlagProvider: FeatureChecker,
    fAdsBannerTimingProvider: BannerTimingProvider,
    fAdsBackgroundTimeTrackingUseCase: BackgroundTimeTrackingUseCase,
    private val fAdsBannerExtraWFModel: FAdsBannerExtraWFModel,
    fAdsBannerExpandedUseCase: FAdsBannerListener,
    fAdsPrepareParamsForEventUseCase: FAdsAdParamsProvider,
    fAdsJaldaVikProtectionUseCase: JaldaVikProtectionManager,
    fAdsAdLoadFailureInfo: AdLoadFailureInfo,
    fAdsFAdsBannerClickHandlerUseCase: FAdsBannerClickHandlerUseCase
) : BannerController {

    /**
     * Nullable so destroy can drop the reference; setActivity can put a new one in later.
     */
    private var activity: Activity? = activity
    /**
     * Supplies the per-network wait that getPrecacheDelay returns.
     */
    private var precacheTimeUseCase: BannerTimingProvider = fAdsBannerTimingProvider
    /**
     * True only while the last visibility set through setBannerVisibility was View.VISIBLE;
     * isNeedOnScreen returns it.
     */
    private var autoRefresh = false
    /**
     * Set by pause and setCustomPause and cleared by setShown; while it is true, isAllowLoad
     * refuses every load.
     */
    private var customPaused = false
    private var eventListener: BannerStateListener? = null
    /**
     * Becomes true on the first load result, success or failure, and nothing here resets it;
     * retryIfStopped acts only after that.
     */
    private var bannerShown = false
    /**
     * True while a reload from schedulePrecacheBanner is posted; it stops a second timer being
     * armed and makes isAllowLoad refuse loads in the meantime.
     */
    private var restartPending = false
    /**
     * Written only by setEnabled; it gates reloadAfterPause, the reload after a swap and auto
     * refresh.
     */
    private var activeLoad = false
    /**
     * Filled in init from the params and only read back by getManualDelaysModel.
     */
    private var bannerInfo: FAdsBannerManualDelaysModel?

    private var currentBanner: BannerExtra =
        ExtraBanner(
            activity,
            adsRequest,
            fAdsRevenueResolverUseCase,
            fAdsAdImpressionUseCase,
            featureFlagProvider,
            fAdsBackgroundTimeTrackingUseCase,
            fAdsBannerExpandedUseCase,
            fAdsPrepareParamsForEventUseCase,
            fAdsJaldaVikProtectionUseCase,
            fAdsAdLoadFailureInfo,
            fAdsFAdsBannerClickHandlerUseCase,
            this,
            fAdsParams,
            fAdsBannerExtraWFModel
        )

    /**
     * Kotlin runs property initializers and init blocks in declaration order, so currentBanner
     * already exists here and can be configured; ExtraBanner receives this controller before init
     * has finished.
     */
    init {
        currentBanner.setAutoRefresh(false)
        currentBanner.disablePrecache()
        currentBanner.setWaterfallId("extra")
        bannerInfo = fAdsParams.getFAdsBannerManualDelaysModel()
    }

    /** Banner of the extra waterfall that reports its load results back to the owning controller. */
    class ExtraBanner(
        activity: Activity?,
        adsRequest: FadsUserReportingCommonAPI?,
        fAdsRevenueResolverUseCase: FAdsRevenueResolverUseCase,
        fAdsAdImpressionUseCase: FAdsImpressionUseCase,
        featureFlagProvider: FeatureChecker,
        fAdsBackgroundTimeTrackingUseCase: BackgroundTimeTrackingUseCase,
        fAdsBannerExpandedUseCase: FAdsBannerListener,
        prepareParamsForEventUseCase: FAdsAdParamsProvider,
        fAdsJaldaVikProtectionUseCase: JaldaVikProtectionManager,
        fAdsAdLoadFailureInfo: AdLoadFailureInfo,
        fAdsFAdsBannerClickHandlerUseCase: FAdsBannerClickHandlerUseCase,
        private val owner: BannerExtraController,
        params: FAdsParams,
        bannerExtraModel: FAdsBannerExtraWFModel
    ) : BannerExtra(
        activity,
        params,
        adsRequest,
        fAdsRevenueResolverUseCase,
        fAdsAdImpressionUseCase,
        featureFlagProvider,
        fAdsBackgroundTimeTrackingUseCase,
        bannerExtraModel,
        fAdsBannerExpandedUseCase,
        prepareParamsForEventUseCase,
        fAdsJaldaVikProtectionUseCase,
        fAdsAdLoadFailureInfo,
        fAdsFAdsBannerClickHandlerUseCase
    ) {

        /**
         * A failed load still counts as a result: the retry timer is armed before the listener
         * hears of the change, so the restartPending flag is already set when the listener queries
         * the controller.
         */
        override fun onBannerFailed() {
            owner.bannerShown = true
            owner.schedulePrecacheBanner()
            if (owner.eventListener != null) {
                owner.eventListener!!.onBannerChanged(owner)
            }
        }

        /**
         * Clearing ready-to-swap makes getBannerState report the fresh ad as WaitingDisplay until
         * swapBanners hands it out.
         */
        override fun onBannerLoaded() {
            setReadyToSwap(false)
            owner.bannerShown = true
            if (owner.eventListener != null) {
                owner.eventListener!!.onBannerChanged(owner)
            }
        }
    }

    /**
     * Waits the banner's refreshTimeout before retrying. Inside the task, restartPending must be
     * cleared before isAllowLoad is checked, because isAllowLoad refuses while the flag is set;
     * the other order would never load.
     */
    private fun schedulePrecacheBanner() {
        if (isAllowLoad(currentBanner) && !restartPending) {
            val delay = currentBanner.refreshTimeout
            Logger.printLog("[Precache single bannerExtra] delay is: %s", delay)
            restartPending = true
            taskExecutor.postToMainDelayed({
                restartPending = false
                if (isAllowLoad(currentBanner)) {
                    loadBanner()
                } else {
                    Logger.printLog(
                        "[Precache single bannerExtra] error restart banner load isAllowLoadBanner: %s",
                        false
                    )
                }
            }, delay)
        }
    }

    /**
     * Used when auto refresh is switched on: it restarts a banner that is neither loading nor
     * loaded while the app is in the foreground and no retry is pending, reactivating it first.
     */
    private fun retryStalledBanner() {
        if (!currentBanner.isLoading &&
            !currentBanner.isLoaded &&
            LifecycleHelper.isAppInForeground() &&
            !restartPending
        ) {
            currentBanner.isActive = true
            reloadAfterPause()
            Logger.printLog("[Precache single bannerExtra] special case when WF banner is potential stopped")
        }
    }

    /**
     * True once a swapped ad's showing window has ended and the banner was marked ready again.
     */
    private fun isBannerReadyToShow() = currentBanner.isReadyToSwap && !currentBanner.isStartShowing

    private fun canAutoLoad() = activeLoad && !currentBanner.isLoading && !currentBanner.isLoaded

    private fun isAutoRefreshActive() = autoRefresh && !customPaused && activeLoad

    /**
     * Parameters are applied before the listener is called, so the listener sees them in effect.
     */
    private fun notifyBannerSwapped() {
        currentBanner.applyParamsNow()
        eventListener?.onBannerChanged(this)
    }

    private fun loadBanner() {
        Logger.printLog("[Precache single bannerExtra] loadBanner")
        currentBanner.load(null, null)
    }

    /**
     * Shared path for load, retryIfStopped and retryStalledBanner. It loads only with activeLoad
     * set and isAllowLoad passing, otherwise it logs the blocking state. The delayed branch checks
     * isAllowLoad again after the wait, since pause, backgrounding or another load may have
     * happened in between.
     */
    private fun reloadAfterPause() {
        if (activeLoad && isAllowLoad(currentBanner)) {
            Logger.printLog("[Precache single bannerExtra] loadCurrentBannerAfterPause isAllowLoadBanner ok ")

            if (!isBannerReadyToShow() && !canAutoLoad()) {
                Logger.printLog("[Precache single bannerExtra] try to load banner with auction with pause")
                taskExecutor.postToMainDelayed({
                    if (isAllowLoad(currentBanner)) {
                        loadBanner()
                    } else {
                        Logger.printLog("[Precache single bannerExtra] loadCurrentBannerAfterPause state error after timer: ")
                        logBannerState()
                    }
                }, getPrecacheDelay())
            } else {
                Logger.printLog("[Precache single bannerExtra] try to load banner with auction")
                loadBanner()
            }
        } else {
            Logger.printLog("[Precache single bannerExtra] loadCurrentBannerAfterPause state error: ")
            logBannerState()
        }
    }

    /**
     * Logs every flag that isAllowLoad and reloadAfterPause depend on, so the log shows which one
     * blocked the load.
     */
    private fun logBannerState() {
        Logger.printLog(
            "[Precache bannerExtra] SystemDeviceManager.isAppInForegroundMode() %s ",
            LifecycleHelper.isAppInForeground()
        )
        Logger.printLog("[Precache bannerExtra] loadCurrentBannerAfterPause is pause %s ", customPaused)
        Logger.printLog("[Precache single bannerExtra] loadCurrentBannerAfterPause isActiveLoad %s", activeLoad)
        Logger.printLog(
            "[Precache single bannerExtra] loadCurrentBannerAfterPause banner isActive %s",
            currentBanner.isActive
        )
        Logger.printLog(
            "[Precache single bannerExtra] loadCurrentBannerAfterPause getIsBannerLoading %s",
            currentBanner.isLoading
        )
        Logger.printLog(
            "[Precache single bannerExtra] loadCurrentBannerAfterPause isTimerRestartBannerStarted %s",
            restartPending
        )
        Logger.printLog(
            "[Precache single bannerExtra] loadCurrentBannerAfterPause getIsBannerShowing %s",
            currentBanner.isStartShowing
        )
        Logger.printLog(
            "[Precache single bannerExtra] loadCurrentBannerAfterPause banner isLoaded %s ",
            currentBanner.isLoaded
        )
    }

    /**
     * Calls the listener only while auto refresh is active and the app is in the foreground;
     * otherwise it does nothing.
     */
    fun fireEligibleListener() {
        if (isEligibleToLoad()) {
            if (eventListener != null) {
                eventListener!!.onBannerChanged(this)
            }
        }
    }

    /**
     * True when the banner is ready or swapped, or when it is fully idle. A banner that is loading
     * but neither ready nor swapped gives false, so getBannerState falls through to Caching.
     */
    private fun needsRequest(adsif: BannerExtra): Boolean {
        return adsif.isReadyToSwap || adsif.isBannerSwamped ||
                !adsif.isLoaded && !adsif.isReadyToSwap && !adsif.isBannerSwamped && !adsif.isLoading
    }

    private fun setAutoRefreshMode(enabled: Boolean) {
        if (enabled != autoRefresh) {
            autoRefresh = enabled
        }
        // Refresh is re-armed only when loading is active and no custom pause is set. Any other
        // combination just stores the flag.
        if (activeLoad && !customPaused && autoRefresh) {
            Logger.printLog("[Precache single bannerExtra] set auto refresh enabled. isRefresh: %s", autoRefresh)
            currentBanner.isActive = true
            retryStalledBanner()
        }
    }

    /**
     * Called from setShown. Unlike retryStalledBanner it requires a first result and no custom
     * pause rather than the foreground; the foreground is still checked later by isAllowLoad.
     */
    fun retryIfStopped() {
        if (bannerShown &&
            !currentBanner.isLoading && !currentBanner.isLoading &&
            !currentBanner.isLoaded && !currentBanner.isLoaded &&
            !customPaused && !restartPending
        ) {
            currentBanner.isActive = true
            reloadAfterPause()
            Logger.printLog("[Precache single bannerExtra] special case when WF banner is potential stopped")
        }
    }

    /**
     * Asks the timing provider for the extra-waterfall wait, keyed by the banner's current network
     * label; it times the reload after a swap and the delayed branch of reloadAfterPause.
     */
    fun getPrecacheDelay(): Long =
        precacheTimeUseCase.requestTimeForBannerExtra(fAdsBannerExtraWFModel, currentBanner.networkLabel)

    fun isEligibleToLoad(): Boolean = isAutoRefreshActive() && LifecycleHelper.isAppInForeground()

    /**
     * Checks run in order and the first match wins, so an attached, visible banner reads Displayed
     * whatever its flags are, and null gives Idle. Example: a banner that is loading, not ready,
     * not swapped and not attached fails needsRequest and gives Caching.
     */
    fun getBannerState(adsif: BannerExtra?): String {
        var state = "Idle"
        if (adsif != null) {
            state = if (isOnAttachedToParentViewAndVisible(adsif.adView)) {
                "Displayed"
            } else if (needsRequest(adsif)) {
                "WaitingRequest"
            } else if (adsif.isLoading) {
                "Caching"
            } else if (isWaitingDisplay(adsif)) {
                "WaitingDisplay"
            } else {
                "Idle"
            }
        }
        return state
    }

    /**
     * A null banner, a background app, the custom pause, a pending timer, or a banner that is
     * loading, loaded or showing each blocks the load.
     */
    fun isAllowLoad(adsif: BannerExtra?): Boolean {
        return adsif != null && LifecycleHelper.isAppInForeground() && !customPaused &&
                !adsif.isLoading && !restartPending && !adsif.isStartShowing && !adsif.isLoaded
    }

    /**
     * A loaded ad that has not yet been made ready or swapped.
     */
    fun isWaitingDisplay(adsif: BannerExtra): Boolean {
        return adsif.isLoaded && !adsif.isReadyToSwap && !adsif.isBannerSwamped
    }

    override fun setCustomData(customData: String?) {
        currentBanner.tag = customData
    }

    override fun setPlacement(placement: String?) {
        currentBanner.setPlacement(placement)
    }

    /**
     * Only stores the flag: unlike pause it leaves the banner active, and clearing it does not
     * restart loading the way setShown does.
     */
    override fun setCustomPause(pause: Boolean) {
        customPaused = pause
        Logger.printLog("[Precache single bannerExtra] setCustomPause: %s", pause)
    }

    /**
     * Does nothing unless a loaded ad is not already showing. The flags are cleared before the
     * listener is notified, so it sees the banner as not loaded. isStartShowing then blocks
     * isAllowLoad for the whole delay, after which the banner is marked ready and reloads if
     * enabled. markSwamped runs at once, not after the delay.
     */
    override fun swapBanners() {
        Logger.printLog("[Precache single bannerExtra] swapBanners")

        if (!currentBanner.isStartShowing && currentBanner.isLoaded) {
            currentBanner.isLoaded = false
            currentBanner.isReadyToSwap = false

            Logger.printLog("[Precache single bannerExtra] banner swap")
            notifyBannerSwapped()

            currentBanner.isStartShowing = true

            taskExecutor.postToMainDelayed({
                currentBanner.isStartShowing = false
                currentBanner.isReadyToSwap = true

                if (activeLoad && isAllowLoad(currentBanner)) {
                    loadBanner()
                }
            }, getPrecacheDelay())
            currentBanner.markSwamped()
        }
    }

    /**
     * Loading is disabled and the banner deactivated before it is destroyed; getActivity returns
     * null afterwards until setActivity is called.
     */
    override fun destroy() {
        taskExecutor.quit()
        setEnabled(false)
        currentBanner.isActive = false
        currentBanner.destroy()
        activity = null
    }

    override fun getManualDelaysModel(): FAdsBannerManualDelaysModel? {
        return bannerInfo
    }

    /**
     * Joins the waterfall id with the current state name and trims the result; a loading banner
     * that is not attached gives the id followed by "Caching".
     */
    override val creativeId: String get() {
        return (fAdsBannerExtraWFModel.wfExtraId + getBannerState(currentBanner)).trim()
    }

    override fun isLoaded(): Boolean {
        return currentBanner.isLoaded
    }

    override fun isBannerShowing(): Boolean {
        return currentBanner.isStartShowing
    }

    override val ecpm: Double get() {
        return currentBanner.revenue
    }

    override fun getBannerView(): View? {
        return currentBanner.adView
    }

    override fun isPaused(): Boolean {
        return customPaused
    }

    /**
     * Unlike setCustomPause, this also deactivates the banner.
     */
    override fun pause() {
        customPaused = true
        currentBanner.isActive = false
    }

    /**
     * Gives -1.0 while loading; otherwise revenue divided by the multiplier, so revenue 0.6 with
     * multiplier 3 gives 0.2.
     */
    override fun getRevenue(): Double {
        return if (currentBanner.isLoading) -1.0 else currentBanner.revenue / fAdsBannerExtraWFModel.revenueTimeMultiplier
    }

    override fun isAdaptive(): Boolean {
        return currentBanner.isAdaptiveEnabled()
    }

    override fun isReadyToSwap(): Boolean {
        return currentBanner.isReadyToSwap
    }

    override fun isNeedOnScreen(): Boolean {
        return autoRefresh
    }

    override fun setEnabled(enabled: Boolean) {
        activeLoad = enabled
    }

    /**
     * Any value other than View.VISIBLE turns auto refresh off. The visibility reaches the banner
     * before setAutoRefreshMode may restart loading.
     */
    override fun setBannerVisibility(visibility: Int) {
        autoRefresh = visibility == View.VISIBLE
        setContainerVisibility(visibility)
        setAutoRefreshMode(autoRefresh)
    }

    /**
     * Uses the same gate as resuming, so nothing happens while disabled or while isAllowLoad
     * refuses.
     */
    override fun load() {
        reloadAfterPause()
    }

    override fun applySize() {
        currentBanner.checkLoadedSize()
    }

    override fun setContainerVisibility(visibility: Int) {
        currentBanner.visibility = visibility
    }

    override fun isAdUnitChanged(adUnit: String?): Boolean {
        return currentBanner.isDifferentAdUnit(adUnit)
    }

    override fun observeClickBlocking(callback: ValueAction?): Boolean {
        return currentBanner.setGoogleCheckListener(callback)
    }

    override fun getActivity(): Activity? {
        return activity
    }

    override fun observeBlockedNetwork(listener: ValueAction?): String {
        return currentBanner.setNetworkTitleListener(listener)
    }

    override fun setActivity(activity: Activity) {
        this.activity = activity
    }

    override fun setListener(listener: FAdsApplovinMaxListener?) {
        currentBanner.setEventListener(listener)
    }

    override fun setStatesListener(listener: BannerStateListener) {
        this.eventListener = listener
    }

    override fun sendEvent(adValueEvent: String, keyOfBlockedZone: String, blockedZone: String) {
        currentBanner.sendSdkDataEvent(adValueEvent, keyOfBlockedZone, blockedZone)
    }

    /**
     * Lifts the custom pause. With auto refresh on, the banner is made visible before retrying a
     * stopped banner.
     */
    override fun setShown(shown: Boolean) {
        customPaused = false
        if (autoRefresh) {
            setContainerVisibility(View.VISIBLE)
        }
        // Still does nothing until the banner has had its first load result.
        retryIfStopped()
    }

}
