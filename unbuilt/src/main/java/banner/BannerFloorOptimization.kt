package banner

import android.app.Activity
import android.view.View
import bannerusecase.FAdsBannerExpandedUseCase
import bannerusecase.FAdsBannerPrecacheTimeUseCase
import com.lanbezo.applovinmax.FAdsApplovinMaxListener
import com.lanbezo.applovinmax.FAdsParams
import com.lanbezo.applovinmax.FAdsRevenueResolverUseCase
import com.lanbezo.applovinmax.TaskScheduler
import com.lanbezo.applovinmax.ValueAction
import com.lanbezo.applovinmax.banner.presentation.FAdsCustomBannerViewGroup
import config.AdViewConfig
import core.BannerAd
import failure.FAdsAdLoadFailureInfo
import feature.FeatureFlagProvider
import logging.Logger
import manager.AdsManager
import protection.FAdsBannerCTRProtectionUseCase
import usecase.FAdsAdImpressionUseCase
import usecase.FAdsBackgroundTimeTrackingUseCase
import usecase.FAdsBannerViewClickHandlerUseCase
import usecase.FAdsPrepareParamsForEventUseCase
import java.util.concurrent.atomic.AtomicBoolean

class BannerFloorOptimization(
    activity: Activity,
    layout: FAdsCustomBannerViewGroup,
    fAdsParams: FAdsParams,
    adsManager: AdsManager?,
    taskExecutor: TaskScheduler,
    fAdsRevenueResolverUseCase: FAdsRevenueResolverUseCase,
    fAdsAdImpressionUseCase: FAdsAdImpressionUseCase,
    featureFlagProvider: FeatureFlagProvider,
    fAdsBannerPrecacheTimeUseCase: FAdsBannerPrecacheTimeUseCase,
    fAdsBackgroundTimeTrackingUseCase: FAdsBackgroundTimeTrackingUseCase,
    fAdsBannerExpandedUseCase: FAdsBannerExpandedUseCase,
    fAdsPrepareParamsForEventUseCase: FAdsPrepareParamsForEventUseCase,
    fAdsJaldaVikProtectionUseCase: FAdsBannerCTRProtectionUseCase,
    fAdsAdLoadFailureInfo: FAdsAdLoadFailureInfo,
    fAdsBannerViewClickHandlerUseCase: FAdsBannerViewClickHandlerUseCase,
): BannerAd {

    private val params: FAdsParams = fAdsParams
    private val needOnScreen = AtomicBoolean(false)
    private val retriesExceeded = AtomicBoolean(false)

    private var retryCount: Int = 0
    private var active = false

    private val waterfallBanners = mutableListOf<BannerAd>()
    private var waterfallIndex: Int = 0
    private var currentBanner: BannerAd? = null

    init {
        // A missing config or missing waterfalls gives an empty list. currentBanner then stays
        // null and most calls do nothing.
        val waterfalls = fAdsParams.getFloorOptimizationConfig()?.waterfalls.orEmpty()
        waterfalls.forEachIndexed { index, wf ->
            waterfallBanners += WaterfallBanner(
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
                setWaterfallCallback(
                    createRetryCallback(
                        {
                            // The last waterfall failing ends a round; any other steps down to the next one
                            logMessages("onAdLoadFailed [Index: $index]", "downgrade WF")
                            // Clearing the flag on every failure lets startNewLoop fall back to
                            // the muted last banner again once retries are exhausted; otherwise
                            // that branch would run only once.
                            retriesExceeded.set(false)
                            // Only the last waterfall failing counts as a failed round: the retry
                            // count rises and the loop restarts without resetting it. Earlier
                            // failures just step down one index.
                            if (index == waterfalls.size - 1) {
                                incrementRetry()
                                startNewLoop(isNeedResetRetry = false)
                            } else {
                                switchToNextBanner()
                            }
                        },
                        isLast = index == waterfalls.size - 1,
                    ),
                )
                setBannerType(wf.id)
                // Only the first waterfall starts out loading and auto-refreshing; the others wait
                // to be switched to.
                if (index == 0) setLoadingFlag(true)
                setAutoRefresh(index == 0)
            }
        }

        // The registry is filled only when at least one waterfall exists.
        currentBanner = waterfallBanners.getOrNull(0)?.also {
            WaterfallBannerRegistry.instance.addItems(waterfallBanners.toMutableList())
        }
    }

    private fun incrementRetry() {
        // A config without countRetry falls back to 3 retries.
        val maxRetries = params.getFloorOptimizationConfig()?.countRetry ?: 3
        // This caps retryCount at the maximum, so startNewLoop keeps taking its exhausted branch
        // instead of the count growing without bound.
        if (retryCount >= maxRetries) {
            Logger.writer.write("[BannerFloorOptimization] incrementRetry skipped: currentRetry $retryCount >= max $maxRetries")
            return
        }
        retryCount++
        Logger.writer.write("[BannerFloorOptimization] incrementRetry: %s", retryCount)
    }

    private fun onBannerLoaded() {
        if (currentBanner?.isClicked() == true) {
            Logger.writer.write("[BannerFloorOptimization] onAdLoaded, banner ready to swap: %s", currentBanner?.getVersion())
        } else {
            Logger.writer.write(
                "[BannerFloorOptimization] onAdLoaded, current banner not ready to swap: %s",
                currentBanner?.getVersion()
            )
        }
    }

    private fun resetCurrentRetry() {
        retryCount = 0
        waterfallBanners.lastOrNull()?.setMuted(false)
        Logger.writer.write("[BannerFloorOptimization] resetCurrentRetry.")
    }

    private fun switchToBanner(newBanner: BannerAd?) {
        if (newBanner == null) {
            Logger.writer.write("[BannerFloorOptimization] switchToBanner, error, newBanner is null.")
            return
        }
        // This is resolved before currentBanner changes, so it reflects the outgoing banner's
        // state.
        val newVisibility = resolveVisibility()
        // Every banner other than the new one gets deactivated
        waterfallBanners.forEach { waterfall ->
            if (waterfall.getVersion() != newBanner.getVersion()) {
                deactivateBanner(waterfall, newBanner)
            }
        }
        waterfallIndex = waterfallBanners.indexOf(newBanner)
        // When the new banner is not ready, currentBanner stays on the old one and the swap waits
        // for a later load.
        if (prepareAndActivateBanner(newBanner, newVisibility)) {
            Logger.writer.write("[BannerFloorOptimization] switchToBanner, banner changed to index: $waterfallIndex, ${newBanner.getVersion()}")
        } else {
            Logger.writer.write(
                "[BannerFloorOptimization] switchToBanner, banner at index: $waterfallIndex will be changed after load.",
            )
        }
    }

    private fun startNewLoop(isNeedResetRetry: Boolean = true) {
        val countFromConfig: Int = params.getFloorOptimizationConfig()?.countRetry ?: 3
        Logger.writer.write(
            "[BannerFloorOptimization] startNewLoop: currentRetry %s < getCountFromConfig %s, isNeedResetRetry: %s",
            retryCount,
            countFromConfig,
            isNeedResetRetry,
        )
        // With countRetry 3, failed rounds 0, 1 and 2 restart from the first waterfall. Once
        // retryCount reaches 3, the fallback branch runs instead.
        if (retryCount < countFromConfig) {
            if (isNeedResetRetry) {
                resetCurrentRetry()
            }
            waterfallIndex = 0
            switchToBanner(waterfallBanners.firstOrNull())
        } else if (!retriesExceeded.get() && waterfallBanners.isNotEmpty()) {
            val lastBanner = waterfallBanners.last()
            logMessages(
                "[BannerFloorOptimization] Retries have been exceeded.",
                "[MAIN] setActive:true , ${lastBanner.getVersion()}",
            )
            retriesExceeded.set(true)
            // The fallback banner is muted; resetCurrentRetry unmutes it when a new round starts.
            lastBanner.setMuted(true)
            waterfallIndex = waterfallBanners.indexOf(lastBanner)
            switchToBanner(lastBanner)
        }
    }

    /**
     * A null current banner yields GONE. needOnScreen lets the host force VISIBLE even when the
     * view is off-screen.
     */
    fun resolveVisibility(): Int {
        return currentBanner?.let { bannerView ->
            if (
                BannerViewUtils.isOnScreen(bannerView.adContainer) ||
                bannerView.isEnabled() ||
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
            Logger.writer.write("[BannerFloorOptimization] No banners in waterfallsBanners list.")
            return
        }
        // Stepping past the end clamps the index to the last banner and starts a new loop without
        // resetting the retry count.
        waterfallIndex++
        if (waterfallIndex >= waterfallBanners.size) {
            Logger.writer.write("[BannerFloorOptimization] Reached end of waterfall sequence. Starting new loop.")
            waterfallIndex = waterfallBanners.size - 1
            startNewLoop(isNeedResetRetry = false)
            return
        }
        val nextBanner = waterfallBanners[waterfallIndex]
        val newVisibility = resolveVisibility()
        if (prepareAndActivateBanner(nextBanner, newVisibility)) {
            Logger.writer.write("[BannerFloorOptimization] switchToNextBanner, banner changed to index: $waterfallIndex.")
        } else {
            Logger.writer.write(
                "[BannerFloorOptimization] switchToNextBanner, banner at index $waterfallIndex, ${nextBanner.getVersion()} will be changed after load. Try to deactivateBanner.",
            )
            // nextBanner has just failed isReadyToReplace, so this call only turns auto-refresh
            // off on the current banner; it never refreshes it.
            deactivateBanner(currentBanner, nextBanner)
        }
    }

    fun createRetryCallback(onRetry: () -> Unit, isLast: Boolean): WaterfallBannerCallback {
        return object : WaterfallBannerCallback {
            override fun onAdLoaded(banner: BannerAd) {
                onBannerLoaded()
            }

            /**
             * A ready-for-request signal zeroes the retry count and restarts from the first
             * waterfall.
             */
            override fun onAdBannerReadyForRequest() {
                Logger.writer.write("[BannerFloorOptimization] onAdBannerReadyForRequest")
                resetCurrentRetry()
                startNewLoop()
            }

            override fun onAdLoadFailed() {
                onRetry.invoke()
            }

            override fun onAdRequestBanner() {
                // Only the last waterfall's callback restarts from the first; retryCount is left
                // unchanged here.
                if (isLast) {
                    logMessages("Start new round (main WF failed)", "Restart from first WF")
                    waterfallIndex = 0
                    switchToBanner(waterfallBanners.firstOrNull())
                } else {
                    Logger.writer.write("[BannerFloorOptimization] onAdRequestBanner, not main WF.")
                }
            }
        }
    }

    fun deactivateBanner(oldBanner: BannerAd?, newBanner: BannerAd?) {
        oldBanner?.let {
            it.setAutoRefresh(false)
            // Auto-refresh is always turned off. The old banner is refreshed only when the new one
            // is loaded and not clicked.
            val needActive = isReadyToReplace(newBanner)
            if (needActive) {
                it.setTimeout(8)
                it.refresh()
                Logger.writer.write(
                    "[BannerFloorOptimization] deactivateBanner ${it.getVersion()}, active banner is:  ${newBanner?.getVersion()}.",
                )
            } else {
                Logger.writer.write(
                    "[BannerFloorOptimization] deactivateBanner error ${it.getVersion()}, newBanner is:  ${newBanner?.getVersion()}.",
                )
            }
        }
    }

    fun logMessages(message1: String, message2: String) {
        Logger.writer.write("[BannerFloorOptimization] $message1")
        Logger.writer.write("[BannerFloorOptimization] $message2")
    }

    fun isReadyToReplace(banner: BannerAd?): Boolean {
        // A clicked banner is never swapped in, even if it is loaded.
        return banner != null && banner.isLoaded() && !banner.isClicked()
    }

    fun prepareAndActivateBanner(b1: BannerAd?, i: Int): Boolean {
        var didSet = false
        if (b1 == null) return didSet

        // The banner takes the host's auto-refresh state, so a banner activated later matches what
        // setAutoRefresh last set.
        b1.setAutoRefresh(active)

        val isReadyToReplace = isReadyToReplace(b1)
        if (isReadyToReplace) {
            b1.pause()
            didSet = true
            currentBanner = b1
            Logger.writer.write("[BannerFloorOptimization] prepareAndActivateBanner -> added: ${b1.getVersion()}")
        } else {
            Logger.writer.write("[BannerFloorOptimization] prepareAndActivateBanner -> banner not ready: ${b1.getVersion()}")
        }

        // This applies whether or not the banner became current.
        if (i == View.VISIBLE) {
            b1.setPaused(true)
            b1.setTimeout(0)
        }

        return didSet
    }

    /**
     * Every waterfall loads, not just the current one.
     */
    override fun loadAd(placement: String?) {
        waterfallBanners.forEach { it.loadAd(placement) }
    }

    override fun setPlacementId(placementId: String?) {
        waterfallBanners.forEach { it.setPlacementId(placementId) }
    }

    override fun setVisible(visible: Boolean) {
        waterfallBanners.forEach { it.setVisible(visible) }
    }

    override fun setPaused(paused: Boolean) {
        waterfallBanners.forEach { it.setPaused(paused) }
    }

    override fun destroy() {
        waterfallBanners.forEach { it.destroy() }
        // Clearing the list turns later delegating calls into no-ops.
        waterfallBanners.clear()
        WaterfallBannerRegistry.instance.clearItems()
    }

    override fun getAdView(): AdViewConfig? {
        return params.getAdViewConfig()
    }

    override fun load2() {
        currentBanner?.load2()
    }

    override fun show() {
        currentBanner?.show()
    }

    override fun isShowing(): Boolean {
        return currentBanner?.isShowing() == true
    }

    override fun hide() {
        waterfallBanners.forEach { it.hide() }
    }

    override fun isInitialized(): Boolean {
        return currentBanner?.isInitialized() == true
    }

    override fun isEnabled(): Boolean {
        return currentBanner?.isEnabled() == true
    }

    override fun setAutoRefresh(autoRefresh: Boolean) {
        // This is kept so banners activated later inherit the same flag.
        this.active = autoRefresh
        currentBanner?.setAutoRefresh(autoRefresh)
    }

    override fun setRefreshInterval(visibility: Int) {
        // This is stored for every call, even when no banner matches, because resolveVisibility
        // reads it.
        needOnScreen.set(visibility == View.VISIBLE)
        waterfallBanners.forEachIndexed { _, wf ->
            // Only the current banner receives the new value
            if (wf.getVersion() == currentBanner?.getVersion()) {
                Logger.writer.write(
                    "[BannerFloorOptimization] try to setVisibility: bannerAdUnit=%s, needOnScreen=%s",
                    wf.getVersion(), needOnScreen,
                )
                wf.setRefreshInterval(visibility)
            } else {
                Logger.writer.write(
                    "[BannerFloorOptimization] error to try to setVisibility: bannerAdUnit=%s, needOnScreen=%s",
                    wf.getVersion(),
                    needOnScreen,
                )
            }
        }
    }

    override fun containsPlacement(placement: String?): Boolean {
        // Configured ad units are compared by position with the built banners' versions. A
        // different count, a different order or a missing config reports a change.
        val newIds = params.getFloorOptimizationConfig()?.waterfalls
        val oldIds = waterfallBanners
        if (newIds == null || newIds.size != oldIds.size) {
            Logger.writer.write("[BannerFloorOptimization] isBannerAdUnitChanged: true (count changed)")
            return true
        }
        val isChanged = newIds.zip(oldIds).any { (newWf, oldLoader) ->
            newWf.adUnit != oldLoader.getVersion()
        }
        Logger.writer.write("[BannerFloorOptimization] isBannerAdUnitChanged: %s", isChanged)
        return isChanged
    }

    override fun getActivity(): Activity? {
        return currentBanner?.getActivity()
    }

    override fun setListener(listener: FAdsApplovinMaxListener?) {
        waterfallBanners.forEach { it.setListener(listener) }
    }

    override fun attachActivity(activity: Activity) {
        waterfallBanners.forEach { it.attachActivity(activity) }
    }

    override fun loadAdWithKeys(adValueEvent: String, keyOfBlockedZone: String, blockedZone: String) {
        currentBanner?.loadAdWithKeys(adValueEvent, keyOfBlockedZone, blockedZone)
    }

    override fun isAdAvailable(action: ValueAction?): Boolean {
        return currentBanner?.canShowAd(action) == true
    }

    override fun getAdUnitId(action: ValueAction?): String {
        return currentBanner?.getCreativeKey(action).orEmpty()
    }
}
