/*
 * Presents three interstitial waterfalls, built from the high, medium and main ad units of the
 * floor optimization model, as a single FAdsAdInterstitialAdapter. Each waterfall reports to its
 * own proxy listener, and those listeners switch the active flags and reassign currentWF: a load
 * failure moves down one tier, and a hidden or failed show starts a new round. startNewLoop
 * decides between restarting at high and staying on main only, using currentRetry against
 * maxRetries. Most adapter calls delegate to currentWF, while listener, placement, tag and destroy
 * go to all three. Properties initialize top to bottom, so their declaration order matters.
 */
package com.almedex.applovinmax

import android.app.Activity

import com.almedex.applovinmax.feature.reporting.FadsUserReportingCommonAPI
import com.almedex.applovinmax.featureprovider.FeatureFlagProvider
import com.almedex.applovinmax.logs.LogManager
import com.almedex.applovinmax.segmentation.usecases.FAdsSegmentationWfUseCaseByAdUnitAPI
import com.almedex.applovinmax.usecases.FAdsBackgroundTimeTrackingUseCase
import com.almedex.applovinmax.usecases.FAdsCustomAdImpressionUseCase
import com.almedex.applovinmax.usecases.FAdsInterstitialReportingThresholdUseCase
import com.almedex.applovinmax.usecases.FAdsPrepareParamsForEventUseCase
import kotlin.math.max

/**
 * Prefix for this adapter's log lines, so the tier switches can be told apart in the logs.
 */
private const val TAG = "[Interstitial floor optimization]"

internal class FAdsAdInterstitialFloorOptimizationAdapterImpl(
    activity: Activity,
    fAdsParams: FAdsParams,
    listener: FAdsApplovinMaxListener?,
    fadsUserReportingCommon: FadsUserReportingCommonAPI,
    fAdsRevenueResolverUseCase: FAdsRevenueResolverUseCase,
    fAdsCustomAdImpressionUseCase: FAdsCustomAdImpressionUseCase,
    private val fadsFailToShowUseCase: FadsFailToShowUseCase,
    featureFlagProvider: FeatureFlagProvider,
    fAdsSegmentationWfUseCaseByAdUnit: FAdsSegmentationWfUseCaseByAdUnitAPI,
    fAdsBackgroundTimeTrackingUseCase: FAdsBackgroundTimeTrackingUseCase,
    fAdsPrepareParamsForEventUseCase: FAdsPrepareParamsForEventUseCase,
    fAdsInterstitialReportingThresholdUseCase: FAdsInterstitialReportingThresholdUseCase
) : FAdsAdInterstitialAdapter {

    /**
     * Number of full rounds that may end in a main load failure before only main is used. A value
     * of 0 or less makes every startNewLoop choose main.
     */
    private val maxRetries = fAdsParams.getfAdsInterstitialFloorOptimizationModel().countRetry
    /**
     * Counts main load failures since the last reset. It is cleared when a main ad is hidden, or
     * when startNewLoop runs with resetCount true while still below maxRetries.
     */
    private var currentRetry = 0

    /**
     * Runs before the listeners and waterfalls below are created, so it can only log. The high
     * tier is activated later, in interstitialHigh's apply block.
     */
    init {
        LogManager.writeLogs("$TAG feature for WFs enabled. Count of retries: $maxRetries")
        LogManager.writeLogs("$TAG Start new round [HIGH]")
    }

    /**
     * On a high-tier load failure, medium becomes the only active tier. Hidden, failed-to-show and
     * display-failed events all start a new round with the default count reset.
     */
    private val fAdsAdInterstitialHighWFProxyStatesListener =
        object : FAdsAdInterstitialFloorOptimizationProxyStateListener {
            override fun onAdLoadFailed(eventParams: HashMap<String, String>) {
                LogManager.writeLogs("$TAG onAdLoadFailed [HIGH]")

                // HIGH -> MEDIUM
                LogManager.writeLogs("$TAG downgrade WF [HIGH -> MEDIUM]")
                LogManager.writeLogs("$TAG [HIGH] setActive:")
                interstitialHigh.setActive(false)
                LogManager.writeLogs("$TAG [MEDIUM] setActive:")
                interstitialMedium.setActive(true)
                currentWF = interstitialMedium
                LogManager.writeLogs("$TAG [MAIN] setActive:")
                interstitialMain.setActive(false)
            }

            override fun onAdHidden(eventParams: HashMap<String, String>) {
                LogManager.writeLogs("onAdHidden high")
                startNewLoop()
            }

            override fun onAdFailedToShow(eventParams: HashMap<String, String>) {
                LogManager.writeLogs("onAdFailedToShow high")
                startNewLoop()
            }

            override fun onAdDisplayFailed(eventParams: HashMap<String, String>) {
                startNewLoop()
            }
        }

    private val fAdsAdInterstitialMediumWFProxyStatesListener =
        object : FAdsAdInterstitialFloorOptimizationProxyStateListener {
            // Medium load failure: main becomes the only active tier and currentWF. The retry
            // count is left unchanged.
            override fun onAdLoadFailed(eventParams: HashMap<String, String>) {
                LogManager.writeLogs("$TAG onAdLoadFailed [MEDIUM]")

                // MEDIUM -> MAIN
                LogManager.writeLogs("$TAG downgrade WF [MEDIUM -> MAIN]")
                LogManager.writeLogs("$TAG [HIGH] setActive:")
                interstitialHigh.setActive(false)
                LogManager.writeLogs("$TAG [MEDIUM] setActive:")
                interstitialMedium.setActive(false)
                LogManager.writeLogs("$TAG [MAIN] setActive:")
                interstitialMain.setActive(true)
                currentWF = interstitialMain
            }

            override fun onAdHidden(eventParams: HashMap<String, String>) {
                LogManager.writeLogs("onAdHidden medium")
                startNewLoop()
            }

            override fun onAdFailedToShow(eventParams: HashMap<String, String>) {
                startNewLoop()
            }

            override fun onAdDisplayFailed(eventParams: HashMap<String, String>) {
                startNewLoop()
            }
        }

    private val fAdsAdInterstitialMainWFProxyStatesListener =
        object : FAdsAdInterstitialFloorOptimizationProxyStateListener {
            // Passing false keeps the count that was just incremented. With maxRetries 2, the
            // first main failure gives 1, and 1 < 2 restarts at high. The second gives 2, and 2 <
            // 2 is false, so main stays active. Later failures keep raising the count while main
            // remains active.
            override fun onAdLoadFailed(eventParams: HashMap<String, String>) {
                LogManager.writeLogs("$TAG onAdLoadFailed [MAIN]")

                incrementRetry()
                startNewLoop(false)
            }

            // The count is cleared before startNewLoop, so a shown main ad sends the next round
            // back to high whenever maxRetries is above 0.
            override fun onAdHidden(eventParams: HashMap<String, String>) {
                LogManager.writeLogs("onAdHidden main")
                resetCurrentRetry()
                startNewLoop()
            }

            // No reset here. If currentRetry has already reached maxRetries, startNewLoop keeps
            // main as the only tier.
            override fun onAdFailedToShow(eventParams: HashMap<String, String>) {
                startNewLoop()
            }

            override fun onAdDisplayFailed(eventParams: HashMap<String, String>) {
                startNewLoop()
            }

        }

    private fun incrementRetry() {
        currentRetry++
    }

    private fun resetCurrentRetry() {
        currentRetry = 0
    }

    /**
     * Marks the show flag before showing, so wasShowCalled on that waterfall already reads true
     * while showAd runs.
     */
    private fun showInterstitialWf(interstitialWf: FAdsInterstitialWaterfall) {
        interstitialWf.setShowCalled(true)
        interstitialWf.showAd()
    }

    /**
     * Exactly one tier is left active and assigned to currentWF. With resetCount true, the counter
     * is cleared only on the below-limit branch, so after the limit is reached the exhausted count
     * persists until a main ad is hidden.
     */
    private fun startNewLoop(resetCount: Boolean = true) {
        if (currentRetry < maxRetries) {
            if (resetCount) resetCurrentRetry()
            LogManager.writeLogs("$TAG Start new round [HIGH]")

            LogManager.writeLogs("$TAG [HIGH] setActive:")
            interstitialHigh.setActive(true)
            LogManager.writeLogs("$TAG [MEDIUM] setActive:")
            interstitialMedium.setActive(false)
            LogManager.writeLogs("$TAG [MAIN] setActive:")
            interstitialMain.setActive(false)
            currentWF = interstitialHigh
        } else {
            LogManager.writeLogs("$TAG Retries have been exceeded. Use only [MAIN] waterfall")
            LogManager.writeLogs("$TAG [HIGH] setActive:")
            interstitialHigh.setActive(false)
            LogManager.writeLogs("$TAG [MEDIUM] setActive:")
            interstitialMedium.setActive(false)
            LogManager.writeLogs("$TAG [MAIN] setActive:")
            interstitialMain.setActive(true)
            currentWF = interstitialMain
        }
    }

    /**
     * Must be declared above the waterfalls, because their apply blocks pass it in during
     * initialization and a later declaration would still be null at that point. It lets any tier
     * cancel the shared fail-to-show timer.
     */
    private val functionTriggerToCancelProtectionFailToShow: () -> Unit = {
        cancelTimerFailToShow()
    }

    // Interstitial waterfall
    private val interstitialHigh: FAdsInterstitialWaterfall = FAdsInterstitialWaterfall(
        activity,
        fAdsParams.getfAdsInterstitialFloorOptimizationModel().adUnitHigh,
        fAdsParams,
        listener,
        fadsUserReportingCommon,
        fAdsRevenueResolverUseCase,
        fAdsCustomAdImpressionUseCase,
        featureFlagProvider,
        fAdsSegmentationWfUseCaseByAdUnit,
        fAdsBackgroundTimeTrackingUseCase,
        fAdsPrepareParamsForEventUseCase,
        fAdsInterstitialReportingThresholdUseCase
    )
        .apply {
            // Only the high tier is explicitly activated at construction, matching the initial
            // currentWF.
            setActive(true)
            setCancelProtectionCallback(functionTriggerToCancelProtectionFailToShow)
            setProxyStatesListener(fAdsAdInterstitialHighWFProxyStatesListener)
        }

    /**
     * Declared after interstitialHigh so it starts on an initialized waterfall. The tier listeners
     * and startNewLoop reassign it.
     */
    private var currentWF = interstitialHigh

    private val interstitialMedium: FAdsInterstitialWaterfall =
        FAdsInterstitialWaterfall(
            activity,
            fAdsParams.getfAdsInterstitialFloorOptimizationModel().adUnitMedium,
            fAdsParams,
            listener,
            fadsUserReportingCommon,
            fAdsRevenueResolverUseCase,
            fAdsCustomAdImpressionUseCase,
            featureFlagProvider,
            fAdsSegmentationWfUseCaseByAdUnit,
            fAdsBackgroundTimeTrackingUseCase,
            fAdsPrepareParamsForEventUseCase,
            fAdsInterstitialReportingThresholdUseCase
        )
            .apply {
                setCancelProtectionCallback(functionTriggerToCancelProtectionFailToShow)
                setProxyStatesListener(fAdsAdInterstitialMediumWFProxyStatesListener)
            }

    private val interstitialMain: FAdsInterstitialWaterfall =
        FAdsInterstitialWaterfall(
            activity,
            fAdsParams.getfAdsInterstitialFloorOptimizationModel().adUnitMain,
            fAdsParams,
            listener,
            fadsUserReportingCommon,
            fAdsRevenueResolverUseCase,
            fAdsCustomAdImpressionUseCase,
            featureFlagProvider,
            fAdsSegmentationWfUseCaseByAdUnit,
            fAdsBackgroundTimeTrackingUseCase,
            fAdsPrepareParamsForEventUseCase,
            fAdsInterstitialReportingThresholdUseCase
        )
            .apply {
                setCancelProtectionCallback(functionTriggerToCancelProtectionFailToShow)
                setProxyStatesListener(fAdsAdInterstitialMainWFProxyStatesListener)
            }

    /**
     * Order is high, medium, main. getPlacement relies on this order to let main's placement take
     * precedence.
     */
    private val allWFs = arrayListOf(interstitialHigh, interstitialMedium, interstitialMain)

    /**
     * Cancels the "inter" timer on the shared use case. It is also reached from each waterfall
     * through the cancel-protection lambda.
     */
    override fun cancelTimerFailToShow() {
        fadsFailToShowUseCase.cancelTimer("inter")
    }

    override fun destroy() {
        allWFs.forEach { it.destroy() }
    }

    override fun enableProtectionInCaseClosedStateNotReceived() {
        currentWF.enableClosedStateProtection()
    }

    /**
     * Always returns main's ad unit, whichever tier is current.
     */
    override fun getAdUnit(): String {
        return interstitialMain.getAdUnitId()
    }

    override fun getCurrentActivity() = currentWF.getActivity()

    // The last waterfall with a non-empty placement wins
    override fun getPlacement(): String? {
        // The result is never null, even though the type allows it. For example, placements "a",
        // null and "" give "a". If all three are null or empty, the result is "".
        return allWFs.map { it.getPlacement() ?: "" }.lastOrNull(String::isNotEmpty) ?: ""
    }

    override fun getRealRevenue(): Double {
        return currentWF.getRevenue()
    }

    /**
     * The newest of the three tiers' last elapsed times, whichever tier produced it.
     */
    override fun getTimeStampInterstitial(): Long {
        return max(
            interstitialHigh.getLastElapsedTime(),
            max(interstitialMedium.getLastElapsedTime(), interstitialMain.getLastElapsedTime())
        )
    }

    override fun isLoaded(): Boolean {
        return currentWF.isLoadedOrReady()
    }

    override fun isShowCalled(): Boolean {
        return currentWF.wasShowCalled()
    }

    override fun isShowCalled(value: Boolean) {
        currentWF.setShowCalled(value)
    }

    override fun onFailToShowInvoked() {
        currentWF.failAdShow(null)
    }

    /**
     * Affects only the current tier. The other two keep the flags that the listeners or
     * startNewLoop last set.
     */
    override fun setActive(active: Boolean) {
        currentWF.setActive(active)
    }

    override fun setAnalyticsTag(tag: String?) {
        allWFs.forEach { it.setTag(tag) }
    }

    /**
     * Parameters stay as given at construction. The update is only logged, not applied to any
     * waterfall.
     */
    override fun setFadsParamsUpdated(fAdsParams: FAdsParams) {
        LogManager.writeLogs("$TAG setFadsParamsUpdated is disabled in the active session")
    }

    override fun setListener(listener: FAdsApplovinMaxListener?) {
        allWFs.forEach { it.setApplovinListener(listener) }
    }

    override fun setPlacement(placement: String?) {
        allWFs.forEach { it.setPlacement(placement) }
    }

    override fun showAd() {
        // Shows the highest tier with an ad ready, whether or not it is currentWF. When no tier
        // has an ad ready, it falls back to currentWF.
        when {
            interstitialHigh.isLoadedOrReady() ->
                showInterstitialWf(interstitialHigh)
            interstitialMedium.isLoadedOrReady() ->
                showInterstitialWf(interstitialMedium)
            interstitialMain.isLoadedOrReady() ->
                showInterstitialWf(interstitialMain)
            else ->
                showInterstitialWf(currentWF)
        }
    }

    /**
     * Starts the timer on the same use case that cancelTimerFailToShow stops.
     */
    override fun startTimerFailToShow(type: String, functionCallback: FunctionCallback) {
        fadsFailToShowUseCase.startTimerFailToShow(type, functionCallback)
    }
}
