/*
 * Runs a banner floor cascade with one DoubleBannerController per configured waterfall, showing
 * one at a time and moving down the list when a waterfall fails to load. In init each child is
 * built, registered in BannerCache and wired to a listener from createRetryCallback, and only the
 * first child starts enabled. A failure moves to the next waterfall through switchToNextBanner. A
 * failure of the last waterfall counts a retry and restarts from the first through startNewLoop.
 * Once countRetry rounds are spent, the last waterfall becomes a precaching fallback.
 * BannerController calls either go to every child or only to currentBanner.
 */
package banner

import android.app.Activity
import android.view.View
import c.FAdsBannerListener
import c.BannerTimingProvider
import com.almedex.applovinmax.banner.data.FAdsBannerManualDelaysModel
import com.almedex.applovinmax.banner.presentation.isOnAttachedToParentViewAndVisible
import com.almedex.applovinmax.feature.reporting.FadsUserReportingCommonAPI
import com.lanbezo.applovinmax.FAdsApplovinMaxListener
import com.lanbezo.applovinmax.FAdsParams
import com.lanbezo.applovinmax.FAdsRevenueResolverUseCase
import com.lanbezo.applovinmax.TaskScheduler
import com.lanbezo.applovinmax.ValueAction
import com.lanbezo.applovinmax.banner.presentation.FAdsCustomBannerViewGroup
import events.AdLoadFailureInfo
import features.FeatureChecker
import jaldavik.JaldaVikProtectionManager
import logging.Logger
import precache.CascadeListener
import precache.DoubleBannerController
import usecase.BackgroundTimeTrackingUseCase
import usecase.FAdsAdParamsProvider
import usecase.FAdsBannerClickHandlerUseCase
import usecase.FAdsImpressionUseCase
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Acts as one BannerController for callers while holding several child controllers. Each child
 * receives the constructor arguments unchanged, apart from its own waterfall ad unit.
 */
class BannerFloorOptimization(
    activity: Activity,
    layout: FAdsCustomBannerViewGroup,
    fAdsParams: FAdsParams,
    adsManager: FadsUserReportingCommonAPI?,
    taskExecutor: TaskScheduler,
    fAdsRevenueResolverUseCase: FAdsRevenueResolverUseCase,
    fAdsAdImpressionUseCase: FAdsImpressionUseCase,
    featureFlagProvider: FeatureChecker,
    fAdsBannerPrecacheTimeUseCase: BannerTimingProvider,
    fAdsBackgroundTimeTrackingUseCase: BackgroundTimeTrackingUseCase,
    fAdsBannerExpandedUseCase: FAdsBannerListener,
    fAdsPrepareParamsForEventUseCase: FAdsAdParamsProvider,
    fAdsJaldaVikProtectionUseCase: JaldaVikProtectionManager,
    fAdsAdLoadFailureInfo: AdLoadFailureInfo,
    fAdsBannerViewClickHandlerUseCase: FAdsBannerClickHandlerUseCase,
): BannerController {

    private val params: FAdsParams = fAdsParams
    /**
     * Set by setBannerVisibility when the host asks for View.VISIBLE. resolveVisibility then
     * reports VISIBLE even if the current banner's view is not attached yet.
     */
    private val needOnScreen = AtomicBoolean(false)
    /**
     * Records that startNewLoop has fallen back to the last waterfall, and that branch runs only
     * while this is false.
     */
    private val retriesExceeded = AtomicBoolean(false)

    /**
     * Counts rounds that ended with the last waterfall failing. incrementRetry keeps it from going
     * past countRetry, and resetCurrentRetry sets it back to 0.
     */
    private var retryCount: Int = 0
    private var active = false

    private val waterfallBanners = mutableListOf<DoubleBannerController>()
    /**
     * Position of the banner being switched to. It can run ahead of currentBanner, which moves
     * only once a banner is actually put into the view.
     */
    private var waterfallIndex: Int = 0
    private var currentBanner: DoubleBannerController? = null

    init {
        // If the cascade model is missing, the list is empty: there are no children, currentBanner
        // stays null and the delegating calls do nothing.
        val waterfalls = fAdsParams.getBannerCascadeFloorModel()?.waterfalls.orEmpty()
        waterfalls.forEachIndexed { index, wf ->
            waterfallBanners += DoubleBannerController(
                activity,
                layout,
                params,
                adsManager,
                taskExecutor,
                fAdsRevenueResolverUseCase,
                fAdsAdImpressionUseCase,
                featureFlagProvider,
                fAdsBannerPrecacheTimeUseCase,
                fAdsBackgroundTimeTrackingUseCase,
                fAdsBannerExpandedUseCase,
                fAdsPrepareParamsForEventUseCase,
                fAdsJaldaVikProtectionUseCase,
                wf.adUnit,
                fAdsAdLoadFailureInfo,
                fAdsBannerViewClickHandlerUseCase,
            ).apply {
                // Each listener captures its own index. isLast lets only the last waterfall
                // restart the cascade when its own restart is skipped.
                setCascadeListener(
                    createRetryCallback(
                        {
                            // The last waterfall failing ends a round; any other steps down to the next one
                            logMessages("onAdLoadFailed [Index: $index]", "downgrade WF")
                            // Clearing the flag on every failure lets startNewLoop fall back to
                            // the precaching last banner again once retries are exhausted; otherwise
                            // that branch would run only once.
                            retriesExceeded.set(false)
                            if (index == waterfalls.size - 1) {
                                incrementRetry()
                                // Passing false keeps the count that was just raised. With
                                // countRetry 3, the third failure of the last waterfall brings
                                // retryCount to 3, so startNewLoop falls back to the last banner
                                // instead of restarting at index 0.
                                startNewLoop(isNeedResetRetry = false)
                            } else {
                                switchToNextBanner()
                            }
                        },
                        isLast = index == waterfalls.size - 1,
                    ),
                )
                setBannerType(wf.id)
                // Only the first waterfall starts out loading and retries itself after a failure;
                // the others wait to be switched to.
                if (index == 0) setRestartAllowed(true)
                setEnabled(index == 0)
            }
        }

        // Children are added to BannerCache only when at least one exists, and destroy removes
        // them again.
        currentBanner = waterfallBanners.getOrNull(0)?.also {
            BannerCache.cachedItems.addAll(waterfallBanners)
        }
    }

    private fun incrementRetry() {
        // countRetry defaults to 3 when the cascade model is missing, the same default that
        // startNewLoop uses.
        val maxRetries = params.getBannerCascadeFloorModel()?.countRetry ?: 3
        if (retryCount >= maxRetries) {
            Logger.printLog("[BannerFloorOptimization] incrementRetry skipped: currentRetry $retryCount >= max $maxRetries")
            return
        }
        retryCount++
        Logger.printLog("[BannerFloorOptimization] incrementRetry: %s", retryCount)
    }

    /**
     * Only logs whether the current banner reports being ready to swap; a finished load does not
     * switch banners here.
     */
    private fun onBannerLoaded() {
        if (currentBanner?.isReadyToSwap() == true) {
            Logger.printLog("[BannerFloorOptimization] onAdLoaded, banner ready to swap: %s", currentBanner?.getBannerAdUnit())
        } else {
            Logger.printLog(
                "[BannerFloorOptimization] onAdLoaded, current banner not ready to swap: %s",
                currentBanner?.getBannerAdUnit()
            )
        }
    }

    private fun resetCurrentRetry() {
        retryCount = 0
        // A new round takes precaching away from the last waterfall, undoing what the
        // retries-exhausted branch of startNewLoop allowed.
        waterfallBanners.lastOrNull()?.setPrecacheAllowed(false)
        Logger.printLog("[BannerFloorOptimization] resetCurrentRetry.")
    }

    /**
     * Every other child is disabled, and its views are removed only if newBanner is loaded and
     * ready to replace it. newBanner becomes currentBanner only under that same condition;
     * otherwise it waits for its load.
     */
    private fun switchToBanner(newBanner: DoubleBannerController?) {
        if (newBanner == null) {
            Logger.printLog("[BannerFloorOptimization] switchToBanner, error, newBanner is null.")
            return
        }
        // Visibility is read before any deactivation because it checks the current banner's view,
        // which deactivateBanner may hide and remove.
        val newVisibility = resolveVisibility()
        // Every banner other than the new one gets deactivated
        waterfallBanners.forEach { waterfall ->
            if (waterfall.getBannerAdUnit() != newBanner.getBannerAdUnit()) {
                // Children are told apart by ad unit, so a child that shares newBanner's ad unit
                // is left active as well.
                deactivateBanner(waterfall, newBanner)
            }
        }
        waterfallIndex = waterfallBanners.indexOf(newBanner)
        if (prepareAndActivateBanner(newBanner, newVisibility)) {
            Logger.printLog("[BannerFloorOptimization] switchToBanner, banner changed to index: $waterfallIndex, ${newBanner.getBannerAdUnit()}")
        } else {
            Logger.printLog(
                "[BannerFloorOptimization] switchToBanner, banner at index: $waterfallIndex will be changed after load.",
            )
        }
    }

    /**
     * With countRetry 3, a retryCount of 2 restarts at index 0. A retryCount of 3 switches to the
     * last banner and sets retriesExceeded. When neither branch applies, nothing happens.
     */
    private fun startNewLoop(isNeedResetRetry: Boolean = true) {
        val countFromConfig: Int = params.getBannerCascadeFloorModel()?.countRetry ?: 3
        Logger.printLog(
            "[BannerFloorOptimization] startNewLoop: currentRetry %s < getCountFromConfig %s, isNeedResetRetry: %s",
            retryCount,
            countFromConfig,
            isNeedResetRetry,
        )
        if (retryCount < countFromConfig) {
            // A finished precache passes true and starts counting from zero, while failure paths
            // pass false.
            if (isNeedResetRetry) {
                resetCurrentRetry()
            }
            waterfallIndex = 0
            switchToBanner(waterfallBanners.firstOrNull())
        } else if (!retriesExceeded.get() && waterfallBanners.isNotEmpty()) {
            val lastBanner = waterfallBanners.last()
            logMessages(
                "[BannerFloorOptimization] Retries have been exceeded.",
                "[MAIN] setActive:true , ${lastBanner.getBannerAdUnit()}",
            )
            retriesExceeded.set(true)
            // The fallback banner may precache; resetCurrentRetry takes that back when a new round
            // starts.
            lastBanner.setPrecacheAllowed(true)
            waterfallIndex = waterfallBanners.indexOf(lastBanner)
            switchToBanner(lastBanner)
        }
    }

    /**
     * Gives View.VISIBLE when the current banner's view is attached and visible, when that banner
     * needs to be on screen, or when the host asked for it. Otherwise, including when there is no
     * current banner, it gives View.GONE.
     */
    fun resolveVisibility(): Int {
        return currentBanner?.let { bannerView ->
            if (
                isOnAttachedToParentViewAndVisible(bannerView.getBannerView()) ||
                bannerView.isNeedOnScreen() ||
                needOnScreen.get()
            ) {
                View.VISIBLE
            } else {
                View.GONE
            }
        } ?: View.GONE
    }

    fun switchToNextBanner() {
        if (waterfallBanners.isEmpty()) {
            Logger.printLog("[BannerFloorOptimization] No banners in waterfallsBanners list.")
            return
        }
        waterfallIndex++
        if (waterfallIndex >= waterfallBanners.size) {
            Logger.printLog("[BannerFloorOptimization] Reached end of waterfall sequence. Starting new loop.")
            // The index is clamped to the last slot before startNewLoop, which then moves it to 0
            // or to the last index.
            waterfallIndex = waterfallBanners.size - 1
            startNewLoop(isNeedResetRetry = false)
            return
        }
        val nextBanner = waterfallBanners[waterfallIndex]
        val newVisibility = resolveVisibility()
        if (prepareAndActivateBanner(nextBanner, newVisibility)) {
            Logger.printLog("[BannerFloorOptimization] switchToNextBanner, banner changed to index: $waterfallIndex.")
        } else {
            Logger.printLog(
                "[BannerFloorOptimization] switchToNextBanner, banner at index $waterfallIndex, ${nextBanner.getBannerAdUnit()} will be changed after load. Try to deactivateBanner.",
            )
            // This is reached only when nextBanner failed isReadyToReplace. So deactivateBanner
            // normally just disables the current banner and leaves its views in place while
            // nextBanner loads.
            deactivateBanner(currentBanner, nextBanner)
        }
    }

    fun createRetryCallback(onRetry: () -> Unit, isLast: Boolean): CascadeListener {
        return object : CascadeListener {
            override fun onBannerReady(banner: BannerController) {
                onBannerLoaded()
            }

            /**
             * A finished precache starts a fresh round from the first waterfall with the retry
             * count cleared.
             */
            override fun onPrecacheFinished() {
                Logger.printLog("[BannerFloorOptimization] onAdBannerReadyForRequest")
                resetCurrentRetry()
                startNewLoop()
            }

            override fun onRestartScheduled() {
                onRetry.invoke()
            }

            /**
             * Only the last waterfall's listener acts here, restarting at the first waterfall; for
             * the others the call is only logged.
             */
            override fun onRestartSkipped() {
                if (isLast) {
                    logMessages("Start new round (main WF failed)", "Restart from first WF")
                    waterfallIndex = 0
                    switchToBanner(waterfallBanners.firstOrNull())
                } else {
                    Logger.printLog("[BannerFloorOptimization] onAdRequestBanner, not main WF.")
                }
            }
        }
    }

    /**
     * oldBanner is always disabled. It is hidden and its views are removed only when newBanner can
     * take its place, so the slot is not emptied while newBanner is still loading.
     */
    fun deactivateBanner(oldBanner: DoubleBannerController?, newBanner: DoubleBannerController?) {
        oldBanner?.let {
            it.setEnabled(false)
            val needActive = isReadyToReplace(newBanner)
            if (needActive) {
                it.setContainerVisibility(View.GONE)
                it.removeBannerViews()
                Logger.printLog(
                    "[BannerFloorOptimization] deactivateBanner ${it.getBannerAdUnit()}, active banner is:  ${newBanner?.getBannerAdUnit()}.",
                )
            } else {
                Logger.printLog(
                    "[BannerFloorOptimization] deactivateBanner error ${it.getBannerAdUnit()}, newBanner is:  ${newBanner?.getBannerAdUnit()}.",
                )
            }
        }
    }

    fun logMessages(message1: String, message2: String) {
        Logger.printLog("[BannerFloorOptimization] $message1")
        Logger.printLog("[BannerFloorOptimization] $message2")
    }

    /**
     * True only for a banner that is loaded and not yet ready to swap. For example, loaded true
     * and ready-to-swap false gives true, while a null or unloaded banner gives false.
     */
    fun isReadyToReplace(banner: DoubleBannerController?): Boolean {
        return banner != null && banner.isLoaded() && !banner.isReadyToSwap()
    }

    /**
     * Returns true when banner was added to the view and became currentBanner. Visibility is
     * applied either way, so a banner that is still loading already has its container shown.
     */
    fun prepareAndActivateBanner(banner: DoubleBannerController?, visibility: Int): Boolean {
        var didSet = false
        if (banner == null) return didSet

        // The banner takes the host's loading state, so a banner activated later matches what
        // setEnabled last set.
        banner.setEnabled(active)

        val isReadyToReplace = isReadyToReplace(banner)
        if (isReadyToReplace) {
            banner.addBannersIntoView()
            didSet = true
            currentBanner = banner
            Logger.printLog("[BannerFloorOptimization] prepareAndActivateBanner -> added: ${banner.getBannerAdUnit()}")
        } else {
            Logger.printLog("[BannerFloorOptimization] prepareAndActivateBanner -> banner not ready: ${banner.getBannerAdUnit()}")
        }

        if (visibility == View.VISIBLE) {
            banner.setShown(true)
            banner.setContainerVisibility(View.VISIBLE)
        }

        return didSet
    }

    /**
     * Settings are copied to every child, so whichever waterfall becomes current already has them.
     */
    override fun setCustomData(customData: String?) {
        waterfallBanners.forEach { it.setCustomData(customData) }
    }

    override fun setPlacement(placement: String?) {
        waterfallBanners.forEach { it.setPlacement(placement) }
    }

    override fun setCustomPause(pause: Boolean) {
        waterfallBanners.forEach { it.setCustomPause(pause) }
    }

    override fun setShown(shown: Boolean) {
        waterfallBanners.forEach { it.setShown(shown) }
    }

    /**
     * After this the list is empty, so the calls that go to every child do nothing.
     */
    override fun destroy() {
        waterfallBanners.forEach { it.destroy() }
        BannerCache.cachedItems.removeAll(waterfallBanners)
        waterfallBanners.clear()
    }

    override fun getManualDelaysModel(): FAdsBannerManualDelaysModel? {
        return params.getFAdsBannerManualDelaysModel()
    }

    /**
     * Loading, sizing and the state queries go only to currentBanner. When there is none, the
     * Boolean queries return false.
     */
    override fun load() {
        currentBanner?.load()
    }

    override fun applySize() {
        currentBanner?.applySize()
    }

    override fun isPaused(): Boolean {
        return currentBanner?.isPaused() == true
    }

    override fun pause() {
        waterfallBanners.forEach { it.pause() }
    }

    override fun isAdaptive(): Boolean {
        return currentBanner?.isAdaptive() == true
    }

    override fun isNeedOnScreen(): Boolean {
        return currentBanner?.isNeedOnScreen() == true
    }

    /**
     * Only currentBanner is changed directly. Other children receive the stored value when
     * prepareAndActivateBanner activates them.
     */
    override fun setEnabled(enabled: Boolean) {
        this.active = enabled
        currentBanner?.setEnabled(enabled)
    }

    /**
     * needOnScreen records the request, but only the child with currentBanner's ad unit receives
     * the visibility; the others are only logged.
     */
    override fun setBannerVisibility(visibility: Int) {
        needOnScreen.set(visibility == View.VISIBLE)
        waterfallBanners.forEachIndexed { _, wf ->
            // Only the current banner receives the new value
            if (wf.getBannerAdUnit() == currentBanner?.getBannerAdUnit()) {
                Logger.printLog(
                    "[BannerFloorOptimization] try to setVisibility: bannerAdUnit=%s, needOnScreen=%s",
                    wf.getBannerAdUnit(), needOnScreen,
                )
                wf.setBannerVisibility(visibility)
            } else {
                Logger.printLog(
                    "[BannerFloorOptimization] error to try to setVisibility: bannerAdUnit=%s, needOnScreen=%s",
                    wf.getBannerAdUnit(),
                    needOnScreen,
                )
            }
        }
    }

    /**
     * The adUnit argument is not read; the configured waterfalls are compared with the children
     * position by position. A missing model or a different count gives true. Config [A, B] against
     * children [A, C] gives true.
     */
    override fun isAdUnitChanged(adUnit: String?): Boolean {
        val newIds = params.getBannerCascadeFloorModel()?.waterfalls
        val oldIds = waterfallBanners
        if (newIds == null || newIds.size != oldIds.size) {
            Logger.printLog("[BannerFloorOptimization] isBannerAdUnitChanged: true (count changed)")
            return true
        }
        val isChanged = newIds.zip(oldIds).any { (newWf, oldLoader) ->
            newWf.adUnit != oldLoader.getBannerAdUnit()
        }
        Logger.printLog("[BannerFloorOptimization] isBannerAdUnitChanged: %s", isChanged)
        return isChanged
    }

    override fun getActivity(): Activity? {
        return currentBanner?.getActivity()
    }

    override fun setListener(listener: FAdsApplovinMaxListener?) {
        waterfallBanners.forEach { it.setListener(listener) }
    }

    override fun setActivity(activity: Activity) {
        waterfallBanners.forEach { it.setActivity(activity) }
    }

    override fun sendEvent(adValueEvent: String, keyOfBlockedZone: String, blockedZone: String) {
        currentBanner?.sendEvent(adValueEvent, keyOfBlockedZone, blockedZone)
    }

    /**
     * With no current banner these return false and an empty string.
     */
    override fun observeClickBlocking(action: ValueAction?): Boolean {
        return currentBanner?.setCurrentListenerOnAdDisplay(action) == true
    }

    override fun observeBlockedNetwork(action: ValueAction?): String {
        return currentBanner?.setCurrentListenerOnAdDisplayNetwork(action).orEmpty()
    }
}
