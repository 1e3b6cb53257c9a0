/*
 * Runs interstitials through three ad units (high, medium and main, each taken from the floor
 * optimization model), each wrapped in its own InterstitialAdManager2 with its own event listener.
 * Only one waterfall is flagged active at a time, and activeWaterfall points to it. A load failure
 * on high hands over to medium, and a failure on medium hands over to main. A load failure on main
 * counts toward the retry limit and starts a new round. advanceRound restarts on high while
 * failCount is below retryLimit and otherwise keeps only main. Most interface calls go to
 * activeWaterfall, while destroy, setAdUnitId, setListener and setPlacement reach all three
 * waterfalls.
 */
package com.lanbezo.applovinmax

import android.app.Activity
import com.applovin.mediation.MaxAd
import events.AdLoadFailureInfo
import features.Feature
import features.FeatureChecker
import logging.Logger
import revenue.ImpressionRevenueListener
import usecase.FAdsAdParamsProvider
import usecase.FAdsBackgroundTimeTracking
import usecase.FAdsImpressionUseCase
import usecase.FAdsRevenueProcessor
import usecase.SegmentationByAdUnitUseCase

/**
 * The impl of dynamic interstitial floors by applying two additional waterfalls.
 */
internal class InterstitialFloorOptimizer(
    activity: Activity,
    fAdsParams: FAdsParams,
    listener: FAdsApplovinMaxListener?,
    fadsUserReportingCommon: ImpressionRevenueListener,
    fAdsRevenueResolverUseCase: FAdsRevenueResolverUseCase,
    fAdsAdImpressionUseCase: FAdsImpressionUseCase,
    fadsFailToShowUseCase: FailToShowTimer,
    private val featureFlagProvider: FeatureChecker,
    fAdsSegmentationWfUseCaseByAdUnit: SegmentationByAdUnitUseCase,
    fAdsBackgroundTimeTrackingUseCase: FAdsBackgroundTimeTracking,
    fAdsPrepareParamsForEventUseCase: FAdsAdParamsProvider,
    fAdsInterstitialReportingThresholdUseCase: FAdsRevenueProcessor,
    fAdsAdLoadFailureInfo: AdLoadFailureInfo,
    private val fAdsInterstitialECPMSegmentationStorageManager: InterstitialEcpmSegmentation
) : FAdsInterstitial {
    private val failToShowTracker = fadsFailToShowUseCase

    /**
     * Counts load failures on the main waterfall. The count is carried across rounds and is
     * cleared only through resetFailCount, either when a main ad is hidden or when advanceRound is
     * called with its default argument while still under the limit.
     */
    private var failCount = 0
    /**
     * Read once at construction. setParams does not refresh it, so the limit stays fixed for the
     * lifetime of this object.
     */
    private val retryLimit = fAdsParams.getfAdsInterstitialFloorOptimizationModel().countRetry

    init {
        Logger.printLog("[Interstitial floor optimization] feature for WFs enabled. Count of retries: $retryLimit")
        Logger.printLog("[Interstitial floor optimization] Start new round [HIGH]")
    }

    private fun incrementFailCount() {
        failCount++
    }

    private fun resetFailCount() {
        failCount = 0
    }

    /**
     * A load failure here demotes to medium. The setActive flags and activeWaterfall are changed
     * together so that they keep pointing at the same waterfall.
     */
    private val highListener = object : FAdsAdEventListener {
        override fun onAdRevenuePaid(eventParams: HashMap<*, *>, ad: MaxAd?) {
            trackRevenue(ad)
        }

        override fun onAdLoadFailed(eventParams: HashMap<String, String>) {
            Logger.printLog("[Interstitial floor optimization] onAdLoadFailed [HIGH]")
            Logger.printLog("[Interstitial floor optimization] downgrade WF [HIGH -> MEDIUM]")
            Logger.printLog("[Interstitial floor optimization] [HIGH] setActive:")
            highWaterfall.setActive(false);
            Logger.printLog("[Interstitial floor optimization] [MEDIUM] setActive:")
            mediumWaterfall.setActive(true);
            activeWaterfall = mediumWaterfall
            Logger.printLog("[Interstitial floor optimization] [MAIN] setActive:")
            mainWaterfall.setActive(false);
        }

        override fun onAdDisplayed(eventParams: HashMap<String, String>) {
            advanceRound()
        }

        override fun onAdHidden(eventParams: HashMap<String, String>) {
            Logger.printLog("onAdHidden high")
            advanceRound()
        }

        override fun onAdFailedToShow(eventParams: HashMap<String, String>) {
            Logger.printLog("onAdFailedToShow high")
            advanceRound()
        }
    }

    /**
     * A load failure here demotes to main. Display, hide and failed show all start a new round
     * through advanceRound with its default reset.
     */
    private val mediumListener = object : FAdsAdEventListener {
        override fun onAdRevenuePaid(eventParams: HashMap<*, *>, ad: MaxAd?) {
            trackRevenue(ad)
        }

        override fun onAdLoadFailed(eventParams: HashMap<String, String>) {
            Logger.printLog("[Interstitial floor optimization] onAdLoadFailed [MEDIUM]")
            Logger.printLog("[Interstitial floor optimization] downgrade WF [MEDIUM -> MAIN]")
            Logger.printLog("[Interstitial floor optimization] [HIGH] setActive:")
            highWaterfall.setActive(false);
            Logger.printLog("[Interstitial floor optimization] [MEDIUM] setActive:")
            mediumWaterfall.setActive(false);
            Logger.printLog("[Interstitial floor optimization] [MAIN] setActive:")
            mainWaterfall.setActive(true);
            activeWaterfall = mainWaterfall
        }

        override fun onAdDisplayed(eventParams: HashMap<String, String>) {
            advanceRound()
        }

        override fun onAdHidden(eventParams: HashMap<String, String>) {
            Logger.printLog("onAdHidden medium")
            advanceRound()
        }

        override fun onAdFailedToShow(eventParams: HashMap<String, String>) {
            advanceRound()
        }
    }

    /**
     * Only this listener feeds failCount, so failures on high or medium never use up retries.
     */
    private val mainListener = object : FAdsAdEventListener {
        override fun onAdRevenuePaid(eventParams: HashMap<*, *>, ad: MaxAd?) {
            trackRevenue(ad)
        }

        override fun onAdLoadFailed(eventParams: HashMap<String, String>) {
            Logger.printLog("[Interstitial floor optimization] onAdLoadFailed [MAIN]")
            // The increment has to come before advanceRound, and passing false keeps the new
            // count. For example, with retryLimit 2, the first main failure makes failCount 1, and
            // because 1 < 2 the next round starts on high.
            incrementFailCount()
            advanceRound(resetFailCount = false)
        }

        override fun onAdDisplayed(eventParams: HashMap<String, String>) {
            advanceRound()
        }

        override fun onAdHidden(eventParams: HashMap<String, String>) {
            Logger.printLog("onAdHidden main")
            // Clearing the count first means the next round goes back to high even after the
            // retries ran out, as long as retryLimit is above zero. Calling advanceRound with a
            // count at or over the limit would not clear it.
            resetFailCount()
            advanceRound()
        }

        override fun onAdFailedToShow(eventParams: HashMap<String, String>) {
            advanceRound()
        }
    }

    /**
     * Must be declared before the waterfalls, because property initializers run in order and each
     * waterfall's apply block passes this lambda on. The lambda calls load.
     */
    private val onRoundStart = { load() }

    private val highWaterfall: InterstitialAdManager2 = InterstitialAdManager2(
        activity,
        fAdsParams.getfAdsInterstitialFloorOptimizationModel().adUnitHigh,
        fAdsParams,
        listener,
        fadsUserReportingCommon,
        fAdsRevenueResolverUseCase,
        fAdsAdImpressionUseCase,
        featureFlagProvider,
        fAdsSegmentationWfUseCaseByAdUnit,
        fAdsBackgroundTimeTrackingUseCase,
        fAdsPrepareParamsForEventUseCase,
        fAdsInterstitialReportingThresholdUseCase,
        fAdsAdLoadFailureInfo,
    ).apply {
        // Only high starts active, which matches the initial value of activeWaterfall.
        setActive(true)
        setDisplayFailCallback(onRoundStart)
        setEventTracker(highListener)
    }

    private val mediumWaterfall: InterstitialAdManager2 = InterstitialAdManager2(
        activity,
        fAdsParams.getfAdsInterstitialFloorOptimizationModel().adUnitMedium,
        fAdsParams,
        listener,
        fadsUserReportingCommon,
        fAdsRevenueResolverUseCase,
        fAdsAdImpressionUseCase,
        featureFlagProvider,
        fAdsSegmentationWfUseCaseByAdUnit,
        fAdsBackgroundTimeTrackingUseCase,
        fAdsPrepareParamsForEventUseCase,
        fAdsInterstitialReportingThresholdUseCase,
        fAdsAdLoadFailureInfo,
    ).apply {
        setDisplayFailCallback(onRoundStart)
        setEventTracker(mediumListener)
    }

    private val mainWaterfall: InterstitialAdManager2 = InterstitialAdManager2(
        activity,
        fAdsParams.getfAdsInterstitialFloorOptimizationModel().adUnitMain,
        fAdsParams,
        listener,
        fadsUserReportingCommon,
        fAdsRevenueResolverUseCase,
        fAdsAdImpressionUseCase,
        featureFlagProvider,
        fAdsSegmentationWfUseCaseByAdUnit,
        fAdsBackgroundTimeTrackingUseCase,
        fAdsPrepareParamsForEventUseCase,
        fAdsInterstitialReportingThresholdUseCase,
        fAdsAdLoadFailureInfo,
    ).apply {
        setDisplayFailCallback(onRoundStart)
        setEventTracker(mainListener)
    }

    private val waterfalls =
        arrayListOf(highWaterfall, mediumWaterfall, mainWaterfall)

    /**
     * Kept in step with the setActive flags by each listener and by advanceRound, which set the
     * flags first and then this field.
     */
    private var activeWaterfall: InterstitialAdManager2 = highWaterfall

    override fun destroy() = waterfalls.forEach { it.destroy() }

    /**
     * Returns the last non-empty placement in the order high, medium, main, or "" when none has
     * one. For example, "a", null and "c" give "c".
     */
    override fun getPlacement(): String = waterfalls.fold("") { lastPlacement, waterfall ->
        val placement = waterfall.getPlacement()
        if (!placement.isNullOrEmpty()) placement
        else lastPlacement
    }

    override val revenueMicros: Long get() = maxOf(
        highWaterfall.getLastEventTime(),
        mediumWaterfall.getLastEventTime(),
        mainWaterfall.getLastEventTime(),
    )

    override val revenue: Double get() = activeWaterfall.getRevenue()

    override fun isLoaded(): Boolean = activeWaterfall.isLoadedAndReady()

    override fun setAdUnitId(adUnitId: String?) =
        waterfalls.forEach { it.setPlacement(adUnitId) }.run { }

    override fun setTestMode(testMode: Boolean) = activeWaterfall.setRewardQueued(testMode)

    /**
     * Cancels the "inter" timer that trackEvent may have started on failToShowTracker.
     */
    override fun load() {
        failToShowTracker.cancelTimer("inter")
    }

    override fun show() = activeWaterfall.enableProtection()

    override fun showWithFailOption() = activeWaterfall.retryShowAfterFail(null)

    /**
     * Picks the first ready waterfall in the order high, medium, main. If none is ready it falls
     * back to main anyway.
     */
    override fun showWithTestOptions() =
        startWaterfall(waterfalls.firstOrNull { it.isLoadedAndReady() } ?: mainWaterfall)

    /**
     * Starts a new round on the [HIGH] waterfall, or keeps only the [MAIN] one
     * once the retries are used up.
     */
    private fun advanceRound(resetFailCount: Boolean = true) {
        // For example, with retryLimit 2, after two main load failures failCount is 2. Because 2 <
        // 2 is false, only main stays active, and further main failures push the count to 3 and
        // beyond without leaving main. When retryLimit is 0, every call takes the main-only
        // branch.
        if (failCount < retryLimit) {
            // Main load failures pass false, so the count survives the restart. Display and hide
            // events pass the default, which clears the count here but not in the else branch.
            if (resetFailCount) resetFailCount()
            Logger.printLog("[Interstitial floor optimization] Start new round [HIGH]")
            Logger.printLog("[Interstitial floor optimization] [HIGH] setActive:")
            highWaterfall.setActive(true)
            Logger.printLog("[Interstitial floor optimization] [MEDIUM] setActive:")
            mediumWaterfall.setActive(false)
            Logger.printLog("[Interstitial floor optimization] [MAIN] setActive:")
            mainWaterfall.setActive(false)
            activeWaterfall = highWaterfall
        } else {
            Logger.printLog("[Interstitial floor optimization] Retries have been exceeded. Use only [MAIN] waterfall")
            Logger.printLog("[Interstitial floor optimization] [HIGH] setActive:")
            highWaterfall.setActive(false)
            Logger.printLog("[Interstitial floor optimization] [MEDIUM] setActive:")
            mediumWaterfall.setActive(false)
            Logger.printLog("[Interstitial floor optimization] [MAIN] setActive:")
            mainWaterfall.setActive(true)
            activeWaterfall = mainWaterfall
        }
    }

    override fun setAutoReload(autoReload: Boolean) = activeWaterfall.setActive(autoReload)

    override fun isReadyToShow(): Boolean = activeWaterfall.isShowCalled()

    /**
     * The given params are ignored, so the ad units and the retry limit set at construction stay
     * in force.
     */
    override fun setParams(fAdsParams: FAdsParams) {
        Logger.printLog("[Interstitial floor optimization] setFadsParamsUpdated is disabled in the active session")
    }

    override fun setRetryEnabled(isRetryCalled: Boolean) =
        activeWaterfall.setShowCalled(isRetryCalled)

    override fun setListener(listener: FAdsApplovinMaxListener?) =
        waterfalls.forEach { it.setListener(listener) }.run { }

    override fun setPlacement(placement: String?) = waterfalls.forEach { it.setTag(placement) }

    override fun getActivity(): Activity = activeWaterfall.getActivity()

    private fun startWaterfall(waterfall: InterstitialAdManager2) {
        // The show-called flag is set before show on the same waterfall.
        waterfall.setShowCalled(true)
        waterfall.show()
    }

    /**
     * Passes the type, placement and callback through to failToShowTracker.
     */
    override fun trackEvent(type: String, placement: String?, functionCallback: VoidAction) =
        failToShowTracker.startTimer(type, placement, functionCallback)

    private fun trackRevenue(ad: MaxAd?) {
        // The feature flag is read on every revenue event, even when ad is null. Revenue is stored
        // per ad unit only when both an ad is present and the flag is on.
        val isTrackingEnabled =
            featureFlagProvider.isEnabled(Feature.IS_INTERSTITIAL_SEGMENTATION_BY_ECMP)
        ad?.let {
            if (isTrackingEnabled) {
                fAdsInterstitialECPMSegmentationStorageManager.addRevenue(ad.revenue, ad.adUnitId)
            }
        }
    }
}
