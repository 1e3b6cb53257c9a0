package com.lanbezo.applovinmax

import android.app.Activity
import com.applovin.mediation.MaxAd
import featureflag.FeatureFlag
import featureflag.FeatureFlagProvider
import loadfailure.FAdsAdLoadFailureInfo
import logging.FAdsLogger
import reporting.FAdsUserReportingCommon
import segmentation.FAdsSegmentationWfUseCaseByAdUnit
import usecase.FAdsAdImpressionUseCase
import usecase.FAdsBackgroundTimeTrackingUseCase
import usecase.FAdsInterstitialReportingThresholdUseCase
import usecase.FAdsPrepareParamsForEventUseCase

/**
 * The impl of dynamic interstitial floors by applying two additional waterfalls.
 */
class InterstitialFloorOptimizer(
    activity: Activity,
    fAdsParams: FAdsParams,
    listener: FAdsApplovinMaxListener?,
    fadsUserReportingCommon: FAdsUserReportingCommon,
    fAdsRevenueResolverUseCase: FAdsRevenueResolverUseCase,
    fAdsAdImpressionUseCase: FAdsAdImpressionUseCase,
    fadsFailToShowUseCase: FailToShowTimer,
    private val featureFlagProvider: FeatureFlagProvider,
    fAdsSegmentationWfUseCaseByAdUnit: FAdsSegmentationWfUseCaseByAdUnit,
    fAdsBackgroundTimeTrackingUseCase: FAdsBackgroundTimeTrackingUseCase,
    fAdsPrepareParamsForEventUseCase: FAdsPrepareParamsForEventUseCase,
    fAdsInterstitialReportingThresholdUseCase: FAdsInterstitialReportingThresholdUseCase,
    fAdsAdLoadFailureInfo: FAdsAdLoadFailureInfo,
    private val fAdsInterstitialECPMSegmentationStorageManager: FAdsInterstitialECPMSegmentationStorageManager
) : FAdsInterstitial {
    private val failToShowTracker = fadsFailToShowUseCase

    /**
     * Counts MAIN load failures since the last reset. It is reset when MAIN is hidden, or when a
     * round restarts while under the limit.
     */
    private var failCount = 0
    /**
     * Once failCount reaches this value, advanceRound keeps only MAIN active. With 0 or less,
     * advanceRound never restarts HIGH.
     */
    private val retryLimit = fAdsParams.rewardedBids.retryCount()

    init {
        FAdsLogger.write("[Interstitial floor optimization] feature for WFs enabled. Count of retries: $retryLimit")
        FAdsLogger.write("[Interstitial floor optimization] Start new round [HIGH]")
    }

    private fun incrementFailCount() {
        failCount++
    }

    private fun resetFailCount() {
        failCount = 0
    }

    /**
     * These handlers read waterfall fields declared below. Those fields are read only when a
     * handler runs, not while the handlers are built.
     */
    private val highListener = object : FAdsAdEventListener {
        override fun onAdRevenuePaid(eventParams: HashMap<*, *>, ad: MaxAd?) {
            trackRevenue(ad)
        }

        override fun onAdLoadFailed(eventParams: HashMap<*, *>) {
            FAdsLogger.write("[Interstitial floor optimization] onAdLoadFailed [HIGH]")
            FAdsLogger.write("[Interstitial floor optimization] downgrade WF [HIGH -> MEDIUM]")
            FAdsLogger.write("[Interstitial floor optimization] [HIGH] setActive:")
            // HIGH is switched off before MEDIUM is switched on, then activeWaterfall is
            // repointed, so only one waterfall is ever left active. Show and load queries then go
            // to MEDIUM.
            highWaterfall.setActive(false);
            FAdsLogger.write("[Interstitial floor optimization] [MEDIUM] setActive:")
            mediumWaterfall.setActive(true);
            activeWaterfall = mediumWaterfall
            FAdsLogger.write("[Interstitial floor optimization] [MAIN] setActive:")
            mainWaterfall.setActive(false);
        }

        override fun onAdDisplayed(eventParams: HashMap<*, *>) {
            advanceRound()
        }

        override fun onAdHidden(eventParams: HashMap<*, *>) {
            FAdsLogger.write("onAdHidden high")
            advanceRound()
        }

        override fun onAdFailedToShow(eventParams: HashMap<*, *>) {
            FAdsLogger.write("onAdFailedToShow high")
            advanceRound()
        }
    }

    private val mediumListener = object : FAdsAdEventListener {
        override fun onAdRevenuePaid(eventParams: HashMap<*, *>, ad: MaxAd?) {
            trackRevenue(ad)
        }

        override fun onAdLoadFailed(eventParams: HashMap<*, *>) {
            FAdsLogger.write("[Interstitial floor optimization] onAdLoadFailed [MEDIUM]")
            FAdsLogger.write("[Interstitial floor optimization] downgrade WF [MEDIUM -> MAIN]")
            FAdsLogger.write("[Interstitial floor optimization] [HIGH] setActive:")
            // MEDIUM failing hands over to MAIN, the last step down; MAIN failures are counted
            // instead of downgraded.
            highWaterfall.setActive(false);
            FAdsLogger.write("[Interstitial floor optimization] [MEDIUM] setActive:")
            mediumWaterfall.setActive(false);
            FAdsLogger.write("[Interstitial floor optimization] [MAIN] setActive:")
            mainWaterfall.setActive(true);
            activeWaterfall = mainWaterfall
        }

        override fun onAdDisplayed(eventParams: HashMap<*, *>) {
            advanceRound()
        }

        override fun onAdHidden(eventParams: HashMap<*, *>) {
            FAdsLogger.write("onAdHidden medium")
            advanceRound()
        }

        override fun onAdFailedToShow(eventParams: HashMap<*, *>) {
            advanceRound()
        }
    }

    private val mainListener = object : FAdsAdEventListener {
        override fun onAdRevenuePaid(eventParams: HashMap<*, *>, ad: MaxAd?) {
            trackRevenue(ad)
        }

        override fun onAdLoadFailed(eventParams: HashMap<*, *>) {
            FAdsLogger.write("[Interstitial floor optimization] onAdLoadFailed [MAIN]")
            // The count must rise before advanceRound reads it. Passing false keeps the count
            // across rounds. With retryLimit 3, the first two MAIN failures restart HIGH, and the
            // third leaves only MAIN.
            incrementFailCount()
            advanceRound(resetFailCount = false)
        }

        override fun onAdDisplayed(eventParams: HashMap<*, *>) {
            advanceRound()
        }

        override fun onAdHidden(eventParams: HashMap<*, *>) {
            FAdsLogger.write("onAdHidden main")
            // The reset comes first, so a MAIN impression can return to HIGH even after retries
            // ran out. Display or a failed show alone leaves MAIN in place.
            resetFailCount()
            advanceRound()
        }

        override fun onAdFailedToShow(eventParams: HashMap<*, *>) {
            advanceRound()
        }
    }

    /**
     * Declared before the controllers because property initializers run top to bottom. A later
     * declaration would still be null when apply passes it.
     */
    private val onRoundStart = { load() }

    private val highWaterfall = InterstitialAdController(
        activity,
        fAdsParams.rewardedBids.highAdUnitId(),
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
        // Only HIGH starts active, which matches the initial activeWaterfall.
        setActive(true)
        setOnLoadedCallback(onRoundStart)
        setEventHandler(highListener)
    }

    private val mediumWaterfall = InterstitialAdController(
        activity,
        fAdsParams.rewardedBids.mediumAdUnitId(),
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
        setOnLoadedCallback(onRoundStart)
        setEventHandler(mediumListener)
    }

    private val mainWaterfall = InterstitialAdController(
        activity,
        fAdsParams.rewardedBids.mainAdUnitId(),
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
        setOnLoadedCallback(onRoundStart)
        setEventHandler(mainListener)
    }

    /**
     * The order HIGH, MEDIUM, MAIN decides which placement getPlacement returns and which loaded
     * ad showWithTestOptions picks.
     */
    private val waterfalls =
        arrayListOf(highWaterfall, mediumWaterfall, mainWaterfall)

    private var activeWaterfall: InterstitialAdController = highWaterfall

    override fun destroy() = waterfalls.forEach { it.destroy() }

    /**
     * The last non-empty placement wins. HIGH "a", MEDIUM "", MAIN "c" gives "c". If all are null
     * or empty, the result is "".
     */
    override fun getPlacement(): String = waterfalls.fold("") { e, w ->
        val p = w.getPlacement()
        if (!p.isNullOrEmpty()) p
        else e
    }

    override fun getRevenueMicros(): Long = maxOf(
        highWaterfall.getLastAdTime(),
        mediumWaterfall.getLastAdTime(),
        mainWaterfall.getLastAdTime(),
    )

    override fun getRevenue(): Double = activeWaterfall.getRevenue()

    override fun isLoaded(): Boolean = activeWaterfall.isAdLoaded()

    override fun setAdUnitId(adUnitId: String?) =
        waterfalls.forEach { it.setPlacement(adUnitId) }.run { }

    override fun setTestMode(testMode: Boolean) = activeWaterfall.setRewardPending(testMode)

    override fun load() {
        failToShowTracker.cancelTimer("inter")
    }

    override fun show() = activeWaterfall.enableProtectionInCaseClosedStateNotReceived()

    override fun showWithFailOption() = activeWaterfall.showWithFailOption(null)

    override fun showWithTestOptions() =
        startWaterfall(waterfalls.firstOrNull { it.isAdLoaded() } ?: mainWaterfall)

    /**
     * Starts a new round on the [HIGH] waterfall, or keeps only the [MAIN] one
     * once the retries are used up.
     */
    private fun advanceRound(resetFailCount: Boolean = true) {
        // Only MAIN load failures raise failCount, so each full HIGH to MEDIUM to MAIN failure
        // cycle adds one.
        if (failCount < retryLimit) {
            // Reaching the limit skips this reset too, so only resetting in MAIN's onAdHidden
            // leaves the MAIN-only state.
            if (resetFailCount) resetFailCount()
            FAdsLogger.write("[Interstitial floor optimization] Start new round [HIGH]")
            FAdsLogger.write("[Interstitial floor optimization] [HIGH] setActive:")
            highWaterfall.setActive(true)
            FAdsLogger.write("[Interstitial floor optimization] [MEDIUM] setActive:")
            mediumWaterfall.setActive(false)
            FAdsLogger.write("[Interstitial floor optimization] [MAIN] setActive:")
            mainWaterfall.setActive(false)
            activeWaterfall = highWaterfall
        } else {
            FAdsLogger.write("[Interstitial floor optimization] Retries have been exceeded. Use only [MAIN] waterfall")
            FAdsLogger.write("[Interstitial floor optimization] [HIGH] setActive:")
            highWaterfall.setActive(false)
            FAdsLogger.write("[Interstitial floor optimization] [MEDIUM] setActive:")
            mediumWaterfall.setActive(false)
            FAdsLogger.write("[Interstitial floor optimization] [MAIN] setActive:")
            mainWaterfall.setActive(true)
            activeWaterfall = mainWaterfall
        }
    }

    override fun setAutoReload(autoReload: Boolean) = activeWaterfall.setActive(autoReload)

    override fun isReadyToShow(): Boolean = activeWaterfall.isShowCalled()

    override fun setParams(fAdsParams: FAdsParams) {
        // Ad unit ids were read from the params when the waterfalls were built, so new params are
        // ignored.
        FAdsLogger.write("[Interstitial floor optimization] setFadsParamsUpdated is disabled in the active session")
    }

    override fun setRetryEnabled(isRetryCalled: Boolean) =
        activeWaterfall.setShowCalled(isRetryCalled)

    override fun setListener(listener: FAdsApplovinMaxListener?) =
        waterfalls.forEach { it.setAdListener(listener) }.run { }

    override fun setPlacement(placement: String?) = waterfalls.forEach { it.setOption(placement) }

    override fun getActivity(): Activity = activeWaterfall.getActivity()

    private fun startWaterfall(waterfall: InterstitialAdController) {
        waterfall.setShowCalled(true)
        waterfall.showAd()
    }

    override fun trackEvent(type: String, placement: String?, functionCallback: VoidAction) =
        failToShowTracker.startTimer(type, placement, functionCallback)

    private fun trackRevenue(ad: MaxAd?) {
        // The flag is read on every revenue event, so a change applies to the next event. A null
        // ad records nothing.
        val isTrackingEnabled =
            featureFlagProvider.isEnabled(FeatureFlag.IS_INTERSTITIAL_SEGMENTATION_BY_ECMP)
        ad?.let {
            if (isTrackingEnabled) {
                fAdsInterstitialECPMSegmentationStorageManager.addRevenue(ad.revenue, ad.adUnitId)
            }
        }
    }
}
