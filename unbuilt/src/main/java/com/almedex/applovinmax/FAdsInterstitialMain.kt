/*
 * Wraps a MainInterstitialAd as an FAdsInterstitial, forwarding nearly every call and adding
 * fail-to-show timing and test options. registerCallback starts a timer in failToShowUseCase, and
 * hideAd cancels it under the key "interstitial"; the ad's hide callback and the fail-to-play test
 * path both run hideAd. Feature flags can give showAd a test placement and can replace resumeAd's
 * normal display with a simulated failure or a logged no-op.
 */
package com.almedex.applovinmax

import android.app.Activity
import featureflags.FeatureFlag
import featureflags.FeatureFlagProvider
import logging.FAdsLogger
import reporting.FAdsUserReportingCommon
import segmentation.FAdsSegmentationWfUseCase
import segmentation.FAdsSegmentationWfUseCaseByAdUnit
import usecases.FAdsBackgroundTimeTrackingUseCase
import usecases.FAdsCustomAdImpressionUseCase
import usecases.FAdsInterstitialReportingThresholdUseCase
import usecases.FAdsPrepareParamsForEventUseCase

internal class FAdsInterstitialMain(
    activity: Activity,
    params: FAdsParams,
    listener: FAdsApplovinMaxListener?,
    waterfallListener: FAdsWaterfallListener?,
    userReportingCommon: FAdsUserReportingCommon,
    revenueResolverUseCase: FAdsRevenueResolverUseCase,
    customAdImpressionUseCase: FAdsCustomAdImpressionUseCase,
    private val failToShowUseCase: FAdsFailToShowUseCase,
    private val featureFlagProvider: FeatureFlagProvider,
    segmentationWfUseCase: FAdsSegmentationWfUseCase,
    segmentationWfUseCaseByAdUnit: FAdsSegmentationWfUseCaseByAdUnit,
    backgroundTimeTrackingUseCase: FAdsBackgroundTimeTrackingUseCase,
    prepareParamsForEventUseCase: FAdsPrepareParamsForEventUseCase,
    interstitialReportingThresholdUseCase: FAdsInterstitialReportingThresholdUseCase
) : FAdsInterstitial {

    /**
     * Given to the ad as its hide callback, so a hide reported by the ad cancels the fail-to-show
     * timer.
     */
    private val trigger: () -> Unit = {
        hideAd()
    }

    private val adapter = MainInterstitialAd(
        activity,
        params,
        listener,
        userReportingCommon,
        revenueResolverUseCase,
        customAdImpressionUseCase,
        featureFlagProvider,
        segmentationWfUseCase,
        segmentationWfUseCaseByAdUnit,
        backgroundTimeTrackingUseCase,
        prepareParamsForEventUseCase,
        interstitialReportingThresholdUseCase
    ).apply {
        setHideCallback(trigger)
        // May be null; the coordinator passes its shared MainListener here.
        setWaterfallListener(waterfallListener)
    }

    /**
     * Not an override, so only callers holding this concrete type can attach a ready callback to
     * the wrapped ad.
     */
    fun setReadyCallback(readyCallback: () -> Unit) {
        adapter.setReadyCallback(readyCallback)
    }

    override fun setMuted(muted: Boolean) {
        adapter.setMuted(muted)
    }

    override fun getActivity(): Activity? = adapter.getActivity()

    override fun isReady(): Boolean = adapter.isReady()

    override fun showAd() {
        // With the flag on, showAd passes "TestFailToShow" as the placement; otherwise null.
        val testPlacement = if (featureFlagProvider.isEnabled(FeatureFlag.INTERSTITIAL_TEST_OPTION_FAIL_TO_SHOW)) {
            "TestFailToShow"
        } else {
            null
        }

        adapter.showAd(testPlacement)
    }

    override fun isShowing(): Boolean = adapter.isShowing()

    override fun hideAd() {
        failToShowUseCase.cancelTimer("interstitial")
    }

    override fun pauseAd() {
        adapter.pauseAd()
    }

    // Test options simulate a display failure or suppress showing instead of resuming the ad.
    override fun resumeAd() {
        when {
            // Checked before FAIL_TO_SHOW, so with both flags on the simulated failure wins; the
            // timer is cancelled first, then the ad's display-failure handler runs with the
            // current unit id, placement and loaded ad.
            featureFlagProvider.isEnabled(FeatureFlag.INTERSTITIAL_TEST_OPTION_FAIL_TO_PLAY) -> {
                FAdsLogger.log("!!!_ATTENTION_!!!, Interstitial option fail to play is enabled.")
                hideAd()
                adapter.onDisplayFailed(
                    adapter.getAdUnitId(),
                    "TestFailToPlay",
                    adapter.getCurrentPlacement(),
                    adapter.getLoadedAd(),
                    FAdsAdError("interstitial")
                )
            }
            // Only logs: the ad is neither resumed nor failed, so the timer started by
            // registerCallback keeps running.
            featureFlagProvider.isEnabled(FeatureFlag.INTERSTITIAL_TEST_OPTION_FAIL_TO_SHOW) -> {
                FAdsLogger.log("ATTENTION, Interstitial option fail to show is enabled.")
            }
            else -> adapter.resumeAd()
        }
    }

    override fun getLoadTime(): Long = adapter.getLoadTime()

    override fun getRevenue(): Double = adapter.getRevenue()

    override fun getNetworkName(): String? = adapter.getNetworkName()

    /**
     * A null unit id becomes an empty string instead of propagating.
     */
    override fun getAdUnitId(): String = adapter.getAdUnitId() ?: ""

    override fun setParams(newParams: FAdsParams) {
        adapter.setParams(newParams)
    }

    override fun setExtra(extra: String?) {
        adapter.setExtra(extra)
    }

    override fun setListener(listener: FAdsApplovinMaxListener?) {
        adapter.setListener(listener)
    }

    override fun setAutoReload(autoReload: Boolean) {
        adapter.setAutoReload(autoReload)
    }

    override fun setPlacement(placement: String?) {
        adapter.setPlacement(placement)
    }

    override fun destroy() {
        adapter.destroy()
    }

    /**
     * The caller's type is passed through unchanged, while hideAd always cancels under
     * "interstitial".
     */
    override fun registerCallback(type: String, functionCallback: Callback2) {
        failToShowUseCase.startTimer(type, functionCallback)
    }
}
