/*
 * Wraps one ExtraBanner (a BannerWaterfall) behind the BannerAd interface and decides itself when
 * that banner loads, shows and reloads. The banner's load callbacks set specialCase, start a
 * one-shot restart timer on taskExecutor and notify the AdReadyListener. resume() swaps a loaded
 * banner out: it clears the loaded and ready flags, notifies the listener and marks the banner as
 * showing, then re-arms it after the precache delay. The flags customPause, activeLoad,
 * autoRefresh and timerRestartStarted, together with app foreground state and banner state, gate
 * every load through isAllowedToLoad. prepare() tears everything down and drops the activity.
 */
package banners

import android.app.Activity
import android.view.View
import ads.BannerAd
import bannerusecase.FAdsBannerExpandedUseCase
import bannerusecase.FAdsBannerPrecacheTimeUseCase
import com.almedex.applovinmax.AppForegroundChecker
import com.almedex.applovinmax.FAdsApplovinMaxListener
import com.almedex.applovinmax.FAdsParams
import com.almedex.applovinmax.FAdsRevenuePaidEventUseCase
import com.almedex.applovinmax.SingleArgCallback
import com.almedex.applovinmax.ThreadScheduler
import config.BannerConfig
import features.FeatureFlagProvider
import logging.Logger
import model.BannerAdInfo
import model.FAdsBannerExtraWFModel
import segmentation.FAdsSegmentationWfUseCase
import usecase.FAdsBackgroundTimeTrackingUseCase
import usecase.FAdsCustomAdImpressionUseCase
import usecase.FAdsPrepareParamsForEventUseCase

class BannerExtraPrecache(
    activity: Activity,
    fAdsParams: FAdsParams,
    bannerConfig: BannerConfig?,
    taskExecutor: ThreadScheduler,
    fAdsRevenuePaidEventUseCase: FAdsRevenuePaidEventUseCase,
    fAdsCustomAdImpressionUseCase: FAdsCustomAdImpressionUseCase,
    featureFlagProvider: FeatureFlagProvider,
    fAdsSegmentationWfUseCase: FAdsSegmentationWfUseCase,
    fAdsBannerPrecacheTimeUseCase: FAdsBannerPrecacheTimeUseCase,
    fAdsBackgroundTimeTrackingUseCase: FAdsBackgroundTimeTrackingUseCase,
    fAdsBannerExtraWFModel: FAdsBannerExtraWFModel,
    fAdsBannerExpandedUseCase: FAdsBannerExpandedUseCase,
    fAdsPrepareParamsForEventUseCase: FAdsPrepareParamsForEventUseCase,
) : BannerAd {
    private val params = fAdsParams
    /**
     * Supplies the revenue time multiplier, the extra waterfall id and the input for the precache
     * delay.
     */
    private val extraModel = fAdsBannerExtraWFModel
    /**
     * Written only by setMuted; while false, neither the post-swap task nor
     * loadCurrentBannerAfterPause starts a load.
     */
    private var activeLoad = false
    private val taskExecutor: ThreadScheduler
    /**
     * True only after setTimeout(0); it makes setVisible reset the index to 0 and lets
     * canRefreshNow pass.
     */
    private var autoRefresh = false
    /**
     * Set by setAutoLoad(true) and pauseLoad, cleared by setVisible; while true, isAllowedToLoad
     * and canRefreshNow both return false.
     */
    private var customPause = false
    private val banner: BannerWaterfall
    /**
     * True from the moment scheduleDelayedLoad schedules its task until that task runs, so only
     * one restart timer can be pending.
     */
    private var timerRestartStarted = false
    private val precacheTimeUseCase: FAdsBannerPrecacheTimeUseCase
    /**
     * Set to true by either banner callback and never reset here, so checkSpecialCase can act only
     * after the banner has reported at least once.
     */
    private var specialCase = false
    /**
     * Read once in init from fAdsParams and returned unchanged by getAdInfo.
     */
    private val extraParams: BannerAdInfo?
    private var activity: Activity?

    private var listener: AdReadyListener<BannerAd>? = null

    /**
     * The wrapped banner gets auto refresh and precache turned off because this class schedules
     * its reloads itself on taskExecutor.
     */
    init {
        this.activity = activity
        this.taskExecutor = taskExecutor
        // Passing this as owner lets the nested callbacks write specialCase and call the owner's
        // private scheduling methods.
        banner = ExtraBanner(
            activity,
            fAdsParams,
            bannerConfig,
            fAdsRevenuePaidEventUseCase,
            fAdsCustomAdImpressionUseCase,
            featureFlagProvider,
            fAdsSegmentationWfUseCase,
            fAdsBackgroundTimeTrackingUseCase,
            fAdsBannerExtraWFModel,
            fAdsBannerExpandedUseCase,
            fAdsPrepareParamsForEventUseCase,
            this
        )
        banner.setAutoRefresh(false)
        banner.disablePrecache()
        banner.setWaterfallStates("extra")
        precacheTimeUseCase = fAdsBannerPrecacheTimeUseCase
        extraParams = fAdsParams.getInterstitialListener()
    }

    // Banner whose load callbacks drive the owner's restart timer and ready listener.
    class ExtraBanner(
        activity: Activity,
        fAdsParams: FAdsParams,
        bannerConfig: BannerConfig?,
        fAdsRevenuePaidEventUseCase: FAdsRevenuePaidEventUseCase,
        fAdsCustomAdImpressionUseCase: FAdsCustomAdImpressionUseCase,
        featureFlagProvider: FeatureFlagProvider,
        fAdsSegmentationWfUseCase: FAdsSegmentationWfUseCase,
        fAdsBackgroundTimeTrackingUseCase: FAdsBackgroundTimeTrackingUseCase,
        fAdsBannerExtraWFModel: FAdsBannerExtraWFModel,
        fAdsBannerExpandedUseCase: FAdsBannerExpandedUseCase,
        fAdsPrepareParamsForEventUseCase: FAdsPrepareParamsForEventUseCase,
        private val owner: BannerExtraPrecache
    ) : BannerWaterfall(
        activity,
        fAdsParams,
        bannerConfig,
        fAdsRevenuePaidEventUseCase,
        fAdsCustomAdImpressionUseCase,
        featureFlagProvider,
        fAdsSegmentationWfUseCase,
        fAdsBackgroundTimeTrackingUseCase,
        fAdsBannerExtraWFModel,
        fAdsBannerExpandedUseCase,
        fAdsPrepareParamsForEventUseCase
    ) {
        /**
         * Marks the owner as having had a callback, arms the restart timer if loading is allowed,
         * and then notifies the listener whether or not a timer was armed.
         */
        override fun onBannerEvent() {
            owner.specialCase = true
            owner.scheduleDelayedLoad()
            owner.listener?.onReady(owner)
        }

        /**
         * Clears ready-to-swap, then notifies the listener exactly once: through refreshIfReady
         * when canRefreshNow holds, otherwise directly on the next line, provided foreground state
         * does not change between the two checks.
         */
        override fun onBannerLoaded() {
            setReadyToSwap(false)
            owner.specialCase = true
            owner.refreshIfReady()
            if (!owner.canRefreshNow()) owner.listener?.onReady(owner)
        }
    }

    override fun getAdView(): View? {
        return banner.getAdView()
    }

    /**
     * Pending scheduler callbacks are removed first, then activeLoad is cleared so a swap task
     * that still runs will not reload, and only then is the banner deactivated and destroyed.
     */
    override fun prepare() {
        taskExecutor.removeBannerCallbacks()
        setMuted(false)
        banner.setActive(false)
        banner.destroy()
        this.activity = null
    }

    override fun setActivity(activity: Activity) {
        this.activity = activity
    }

    override fun getActivity(): Activity? {
        return activity
    }

    override fun setDebug(value: Boolean) {
        super.setDebug(value)
    }

    override fun isPaused(): Boolean {
        return super.isPaused()
    }

    /**
     * A true value pauses loading, and the pause lasts until setVisible clears it.
     */
    override fun setAutoLoad(value: Boolean) {
        customPause = value
        Logger.writeLog(
            "[Precache single bannerExtra] setCustomPause: %s",
            customPause
        )
    }

    override fun hide() {
        super.hide()
    }

    override fun pauseAd() {
        super.pauseAd()
    }

    override fun pause() {
        super.pause()
    }

    /**
     * Resuming is what shows the cached banner; nothing happens unless it is loaded and not
     * already showing.
     */
    override fun resume() {
        swapBanners()
    }

    override fun getAdInfo(): BannerAdInfo? {
        return extraParams
    }

    override fun hasRewarded(): Boolean {
        return banner.isAdaptiveState()
    }

    override fun logEvent(adValueEvent: String, keyOfBlockedZone: String, blockedZone: String) {
        banner.sendSdkData(adValueEvent, keyOfBlockedZone, blockedZone)
    }

    /**
     * Returns -1.0 while a load is in flight. Otherwise revenue is divided by the model's
     * multiplier, e.g. revenue 2.0 with multiplier 4 gives 0.5; the division is floating-point, so
     * a zero multiplier yields Infinity or NaN rather than an exception.
     */
    override fun getRevenue(): Double {
        return if (banner.isLoading()) -1.0 else (banner.getRevenue() / extraModel.getRevenueTimeMultiplier())
    }

    override fun hasPlacement(placement: String?): Boolean {
        return banner.isAdUnitChanged(placement)
    }

    override fun setMaxListener(bannerMaxListener: FAdsApplovinMaxListener?) {
        banner.setMaxListener(bannerMaxListener)
    }

    /**
     * Joins the waterfall id and the current state name, e.g. "wf1" and "Caching" give
     * "wf1Caching", then trims surrounding spaces.
     */
    override fun getNetworkName(): String {
        return "${extraModel.getWfExtraId()}${getStateName(banner)}".trim()
    }

    override fun resolveString(callback: SingleArgCallback<String>?): String {
        return banner.setListenerOnAdDisplayNetwork(callback)
    }

    override fun checkCondition(callback: SingleArgCallback<Boolean>?): Boolean {
        return banner.checkCondition(callback)
    }

    override fun getAdUnitIdValue(): String {
        return super.getAdUnitIdValue()
    }

    /**
     * Forwards the index to the banner as its visibility value.
     */
    override fun setIndex(index: Int) {
        banner.setBannerVisibility(index)
    }

    override fun isShowing(): Boolean {
        return super.isShowing()
    }

    /**
     * Lifts the pause, resets the index when auto refresh is on, and then tries to restart a
     * banner that went idle after a callback.
     */
    override fun setVisible(visible: Boolean) {
        customPause = false
        if (autoRefresh) {
            setIndex(0)
        }
        checkSpecialCase()
    }

    override fun isReady(): Boolean {
        return customPause
    }

    /**
     * Pauses loading and deactivates the banner; setVisible is what lifts the pause again.
     */
    override fun pauseLoad() {
        customPause = true
        banner.setActive(false)
    }

    override fun setAdUnitId(adUnitId: String?) {
        banner.setPlacement(adUnitId)
    }

    override fun reset() {
        super.reset()
    }

    override fun setPlacement(placement: String?) {
        banner.setTag(placement)
    }

    override fun isClicked(): Boolean {
        return banner.isStartShowingState()
    }

    /**
     * Only a duration of 0 enables auto refresh. For example, setTimeout(0) sets index 0, and
     * setAutoRefresh(true) then activates the banner and calls restartIfStopped, but only if
     * activeLoad or customPause is set.
     */
    override fun setTimeout(duration: Int) {
        autoRefresh = duration == 0
        setIndex(duration)
        setAutoRefresh(autoRefresh)
    }

    override fun isAutoRefreshEnabled(): Boolean {
        return autoRefresh
    }

    /**
     * Clearing means attempting a fresh load under the usual load gates.
     */
    override fun clear() {
        loadCurrentBannerAfterPause()
    }

    /**
     * Restarts only a banner that has reported at least once, is neither loading nor loaded, is
     * not paused and has no restart timer pending.
     */
    fun checkSpecialCase() {
        if (specialCase && !banner.isLoading() && !banner.isLoading() && !banner.isLoadedState() && !banner.isLoadedState() && !customPause && !timerRestartStarted) {
            banner.setActive(true)
            loadCurrentBannerAfterPause()
            Logger.writeLog("[Precache single bannerExtra] special case when WF banner is potential stopped")
        }
    }

    override fun isLoadingState(): Boolean {
        return super.isLoadingState()
    }

    override fun setAdListener(listener: AdReadyListener<BannerAd>) {
        this.listener = listener
    }

    /**
     * Reloads the banner's parameters before telling the listener, so the listener sees the
     * refreshed state.
     */
    private fun releaseBanner() {
        banner.reloadParams()
        listener?.onReady(this)
    }

    override fun isLoading(): Boolean {
        return banner.isLoadedState()
    }

    override fun isEnabled(): Boolean {
        return banner.isReadyToSwap()
    }

    /**
     * Unlike getRevenue, returns the banner's raw revenue without the multiplier and without the
     * loading sentinel.
     */
    override fun getEcpm(): Double {
        return banner.getRevenue()
    }

    override fun setMuted(enabled: Boolean) {
        activeLoad = enabled
    }

    override fun getStatus(): String = super.getStatus()

    /**
     * The same delay serves as the post-swap cooldown and as the retry wait in
     * loadCurrentBannerAfterPause.
     */
    fun getPrecacheDelay(): Long {
        return precacheTimeUseCase.getTimeToShow(extraModel, banner.getNetworkLabel())
    }

    /**
     * The swap proceeds only for a banner that is loaded and not already showing, so repeated
     * resume calls during the cooldown do nothing.
     */
    private fun swapBanners() {
        Logger.writeLog("[Precache single bannerExtra] swapBanners")
        if (!banner.isStartShowingState() && banner.isLoadedState()) {
            // Clearing loaded and ready-to-swap here keeps isReadyToLoadBanner false until the
            // delayed task restores ready-to-swap.
            banner.setLoaded(false)
            banner.setReadyToSwap(false)
            Logger.writeLog("[Precache single bannerExtra] banner swap")
            releaseBanner()
            // The showing flag blocks isAllowedToLoad until the delayed task below clears it.
            banner.setStartShowing(true)
            // After the precache delay the banner may be swapped again, and it reloads only if
            // activeLoad is still set and every load gate passes at that moment.
            taskExecutor.runOnBannerThreadDelayed({
                banner.setStartShowing(false)
                banner.setReadyToSwap(true)
                if (activeLoad) {
                    if (isAllowedToLoad(banner)) {
                        loadBanner()
                    }
                }
            }, getPrecacheDelay())
            // Marking it swamped makes getStateName report WaitingRequest.
            banner.markBannerSwamped()
        }
    }

    /**
     * Runs only when loading is allowed and no timer is pending; the wait comes from the banner's
     * refresh time.
     */
    private fun scheduleDelayedLoad() {
        if (isAllowedToLoad(banner) && !timerRestartStarted) {
            val delay = banner.getRefreshTime()
            Logger.writeLog("[Precache single bannerExtra] delay is: %s", delay)
            timerRestartStarted = true
            taskExecutor.runOnBannerThreadDelayed({
                // The flag is cleared before timerStartLoading because isAllowedToLoad rejects any
                // load while it is set.
                timerRestartStarted = false
                timerStartLoading()
            }, delay)
        }
    }

    private fun loadBanner() {
        Logger.writeLog("[Precache single bannerExtra] loadBanner")
        banner.startLoading(null, null)
    }

    /**
     * Re-checks the gates when the timer fires, since pause, foreground or banner state may have
     * changed during the wait.
     */
    private fun timerStartLoading() {
        if (isAllowedToLoad(banner)) {
            loadBanner()
        } else {
            Logger.writeLog(
                "[Precache single bannerExtra] error restart banner load isAllowLoadBanner: %s",
                false
            )
        }
    }

    /**
     * Requires activeLoad and every isAllowedToLoad gate. It loads at once when the banner is
     * ready to swap and not showing, or when it is active and idle; otherwise it retries once
     * after the precache delay and, if still blocked, only logs the state.
     */
    private fun loadCurrentBannerAfterPause() {
        if (activeLoad && isAllowedToLoad(banner)) {
            Logger.writeLog("[Precache single bannerExtra] loadCurrentBannerAfterPause isAllowLoadBanner ok ")
            if (isReadyToLoadBanner() || isActiveAndNotBusy()) {
                Logger.writeLog("[Precache single bannerExtra] try to load banner with auction")
                loadBanner()
            } else {
                Logger.writeLog("[Precache single bannerExtra] try to load banner with auction with pause")
                taskExecutor.runOnBannerThreadDelayed({
                    if (isAllowedToLoad(banner)) {
                        loadBanner()
                    } else {
                        logBannerState()
                        Logger.writeLog("[Precache single bannerExtra] loadCurrentBannerAfterPause state error after timer: %s", Unit)
                    }
                }, getPrecacheDelay())
            }
        } else {
            Logger.writeLog("[Precache single bannerExtra] loadCurrentBannerAfterPause state error: ")
            logBannerState()
        }
    }

    /**
     * Every condition must hold: banner present, app in foreground, not paused, not loading, no
     * restart timer pending, not showing and not loaded.
     */
    private fun isAllowedToLoad(banner: BannerWaterfall?): Boolean {
        return banner != null
                && AppForegroundChecker.isAppInForeground()
                && !customPause
                && !banner.isLoading()
                && !timerRestartStarted
                && !banner.isStartShowingState()
                && !banner.isLoadedState()
    }

    /**
     * The flag is stored first, so isAutoRefreshEnabled reflects it even when the early return
     * below skips activation.
     */
    private fun setAutoRefresh(refresh: Boolean) {
        if (refresh != autoRefresh) {
            autoRefresh = refresh
        }

        if (!activeLoad && !customPause) return
        if (autoRefresh) {
            Logger.writeLog(
                "[Precache single bannerExtra] set auto refresh enabled. isRefresh: %s",
                autoRefresh
            )
            banner.setActive(true)
            restartIfStopped()
        }
    }

    /**
     * True when the banner is ready to swap or swamped, and also when it is fully idle: not
     * loaded, not loading, not ready and not swamped.
     */
    private fun isWaitingRequest(banner: BannerWaterfall): Boolean {
        return banner.isReadyToSwap() || banner.isBannerSwampedState()
                || (!banner.isLoadedState() && !banner.isReadyToSwap() && !banner.isBannerSwampedState() && !banner.isLoading())
    }

    /**
     * Loaded but neither ready to swap nor swamped, meaning it is cached and waiting for resume.
     */
    private fun isWaitingDisplay(banner: BannerWaterfall): Boolean {
        return banner.isLoadedState() && !banner.isReadyToSwap() && !banner.isBannerSwampedState()
    }

    /**
     * The order of checks matters. A displayed view wins first, and a loading banner that is
     * already ready to swap reports WaitingRequest, not Caching.
     */
    private fun getStateName(banner: BannerWaterfall?): String {
        return when {
            banner == null -> "Idle"
            BannerViewChecker.isDisplayed(banner.getAdView()) -> "Displayed"
            isWaitingRequest(banner) -> "WaitingRequest"
            banner.isLoading() -> "Caching"
            isWaitingDisplay(banner) -> "WaitingDisplay"
            else -> "Idle"
        }
    }

    /**
     * Logs each input of the load gates so a skipped load can be traced to the flag that blocked
     * it.
     */
    private fun logBannerState() {
        Logger.writeLog(
            "[Precache bannerExtra] SystemDeviceManager.isAppInForegroundMode() %s ",
            AppForegroundChecker.isAppInForeground()
        )
        Logger.writeLog(
            "[Precache bannerExtra] loadCurrentBannerAfterPause is pause %s ",
            customPause
        )
        Logger.writeLog(
            "[Precache single bannerExtra] loadCurrentBannerAfterPause isActiveLoad %s",
            activeLoad
        )
        Logger.writeLog(
            "[Precache single bannerExtra] loadCurrentBannerAfterPause banner isActive %s",
            banner.isActive()
        )
        Logger.writeLog(
            "[Precache single bannerExtra] loadCurrentBannerAfterPause getIsBannerLoading %s",
            banner.isLoading()
        )
        Logger.writeLog(
            "[Precache single bannerExtra] loadCurrentBannerAfterPause isTimerRestartBannerStarted %s",
            timerRestartStarted
        )
        Logger.writeLog(
            "[Precache single bannerExtra] loadCurrentBannerAfterPause getIsBannerShowing %s",
            banner.isStartShowingState()
        )
        Logger.writeLog(
            "[Precache single bannerExtra] loadCurrentBannerAfterPause banner isLoaded %s ",
            banner.isLoadedState()
        )

    }

    override fun evaluateRewards(exceletion: List<FAdsBannerExtraWFModel>?): Boolean? {
        return super.evaluateRewards(exceletion)
    }


    private fun isReadyToLoadBanner(): Boolean {
        return banner.isReadyToSwap() && !banner.isStartShowingState()
    }

    private fun isActiveAndNotBusy(): Boolean {
        return activeLoad && !banner.isLoading() && !banner.isLoadedState()
    }

    /**
     * Auto refresh counts only while it is enabled, loading is not paused and activeLoad is set.
     */
    private fun isAutoRefreshActive(): Boolean {
        return autoRefresh && !customPause && activeLoad
    }

    /**
     * Unlike checkSpecialCase, it needs neither a prior callback nor an unpaused state; it
     * requires only an idle banner, foreground and no pending timer.
     */
    private fun restartIfStopped() {
        if (!banner.isLoading() && !banner.isLoadedState() && AppForegroundChecker.isAppInForeground() && !timerRestartStarted) {
            banner.setActive(true)
            loadCurrentBannerAfterPause()
            Logger.writeLog("[Precache single bannerExtra] special case when WF banner is potential stopped")
        }
    }

    /**
     * Decides which of the two paths in onBannerLoaded notifies the listener.
     */
    private fun canRefreshNow(): Boolean {
        return isAutoRefreshActive() && AppForegroundChecker.isAppInForeground()
    }

    private fun refreshIfReady() {
        if (canRefreshNow()) {
            notifyReadyListener()
        }
    }

    /**
     * Checks the condition again at the moment of notification, which is already true when called
     * from refreshIfReady.
     */
    private fun notifyReadyListener() {
        if (canRefreshNow()) {
            listener?.onReady(this)
        }
    }
}
