/*
 * Adapts the waterfall Interstitial to FAdsAdInterstitialAdapter with no post-bid stage, passing
 * almost every call straight through. Two feature flags change showing: fail-to-play reports a
 * simulated play failure instead of showing, and fail-to-show skips the show and adds a test
 * reason when a fail-to-show is reported. The fail-to-show timer lives in FadsFailToShowUseCase
 * under the "interstitial" key, and the interstitial is given a trigger that cancels it.
 */
package com.almedex.applovinmax

import android.app.Activity
import com.almedex.applovinmax.mibefen.FAdsMibeFenWrapper
import com.almedex.applovinmax.feature.reporting.FadsUserReportingCommonAPI
import com.almedex.applovinmax.featureprovider.FeatureFlagProvider
import com.almedex.applovinmax.featureprovider.FeatureFlags
import com.almedex.applovinmax.logs.LogManager
import com.almedex.applovinmax.segmentation.usecases.FAdsSegmentationWfUseCaseByAdUnitAPI
import com.almedex.applovinmax.usecases.FAdsBackgroundTimeTrackingUseCase
import com.almedex.applovinmax.usecases.FAdsCustomAdImpressionUseCase
import com.almedex.applovinmax.usecases.FAdsInterstitialReportingThresholdUseCase
import com.almedex.applovinmax.usecases.FAdsPrepareParamsForEventUseCase

class FAdsAdInterstitialMaxAdapterImpl(
    activity: Activity,
    fAdsParams: FAdsParams,
    listener: FAdsApplovinMaxListener?,
    statesListener: FAdsAdInterstitialProxyStatesListener?,
    fadsUserReportingCommon: FadsUserReportingCommonAPI,
    fAdsRevenueResolverUseCase: FAdsRevenueResolverUseCase,
    fAdsCustomAdImpressionUseCase: FAdsCustomAdImpressionUseCase,
    private val fadsFailToShowUseCase: FadsFailToShowUseCase,
    private val featureFlagProvider: FeatureFlagProvider,
    fAdsSegmentationWfUseCaseByAdUnit: FAdsSegmentationWfUseCaseByAdUnitAPI,
    fAdsBackgroundTimeTrackingUseCase: FAdsBackgroundTimeTrackingUseCase,
    fAdsPrepareParamsForEventUseCase: FAdsPrepareParamsForEventUseCase,
    fAdsInterstitialReportingThresholdUseCase: FAdsInterstitialReportingThresholdUseCase,
    fAdsMibeFenWrapper: FAdsMibeFenWrapper
) : FAdsAdInterstitialAdapter {

    /**
     * Declared above interstitial so that it is already set when the apply block passes it on;
     * properties are initialized in declaration order.
     */
    private val functionTriggerToCancelProtectionFailToShow: () -> Unit = {
        cancelTimerFailToShow()
    }

    private val interstitial = Interstitial(
        activity,
        fAdsParams,
        listener,
        fadsUserReportingCommon,
        fAdsRevenueResolverUseCase,
        fAdsCustomAdImpressionUseCase,
        featureFlagProvider,
        fAdsSegmentationWfUseCaseByAdUnit,
        fAdsBackgroundTimeTrackingUseCase,
        fAdsPrepareParamsForEventUseCase,
        fAdsInterstitialReportingThresholdUseCase,
        fAdsMibeFenWrapper
    ).apply {
        setUPFunctionTriggerToCancelProtectionFailToShow(
            functionTriggerToCancelProtectionFailToShow
        )
        setUPFAdsAdInterstitialProxyStatesListener(statesListener)
    }

    /**
     * Unlike the post-bid adapter, this passes the trigger on to the interstitial itself.
     */
    fun setUPFunctionTriggerToInvokeInitializationExtraWF(trigger: () -> Unit) {
        interstitial.setUPFunctionTriggerToInvokeInitializationExtraWF(trigger)
    }

    override fun isLoaded(): Boolean = interstitial.isLoaded()

    override fun isShowCalled(): Boolean = interstitial.isShowCalled()

    /**
     * Feature flags are checked in order: fail-to-play first, then fail-to-show, and only when
     * neither is on is the ad shown.
     */
    override fun showAd() {
        if (featureFlagProvider.isFeatureEnabled(FeatureFlags.INTERSTITIAL_TEST_OPTION_FAIL_TO_PLAY)) {
            LogManager.writeLogs("!!!_ATTENTION_!!!, Interstitial option fail to play is enabled.")
            // The timer is cancelled before the simulated failure, because a play failure is
            // reported for this show.
            cancelTimerFailToShow()
            interstitial.onInterstitialAdFailToPlay(
                interstitial.getAdUnit(),
                "TestFailToPlay",
                interstitial.getCreativeId(),
                interstitial.getAdReviewCreativeId(),
                FadsMaxError("interstitial")
            )
        } else if (featureFlagProvider.isFeatureEnabled(FeatureFlags.INTERSTITIAL_TEST_OPTION_FAIL_TO_SHOW)) {
            // With fail-to-show enabled, only a log line is written and the ad is not shown.
            LogManager.writeLogs("ATTENTION, Interstitial option fail to show is enabled.")
        } else {
            interstitial.showAd()
        }
    }

    override fun isShowCalled(value: Boolean) {
        interstitial.isShowCalled(value)
    }

    override fun enableProtectionInCaseClosedStateNotReceived() {
        interstitial.enableProtectionInCaseClosedStateNotReceived()
    }

    override fun cancelTimerFailToShow() {
        fadsFailToShowUseCase.cancelTimer("interstitial")
    }

    override fun startTimerFailToShow(type: String, functionCallback: FunctionCallback) {
        fadsFailToShowUseCase.startTimerFailToShow(type, functionCallback)
    }

    override fun setActive(active: Boolean) {
        interstitial.setActive(active)
    }

    override fun setFadsParamsUpdated(fAdsParams: FAdsParams) {
        interstitial.setFadsParamsUpdated(fAdsParams)
    }

    override fun destroy() {
        interstitial.destroy()
    }

    override fun setListener(listener: FAdsApplovinMaxListener?) {
        interstitial.setListener(listener)
    }

    override fun getCurrentActivity(): Activity? {
        return interstitial.getCurrentActivity()
    }

    /**
     * An empty string is returned when the interstitial has no ad unit.
     */
    override fun getAdUnit(): String {
        return interstitial.getAdUnit() ?: ""
    }

    override fun getPlacement(): String? {
        return interstitial.getPlacement()
    }

    override fun setPlacement(placement: String?) {
        interstitial.setPlacement(placement)
    }

    override fun getTimeStampInterstitial(): Long {
        return interstitial.getTimeStampInterstitial()
    }

    override fun getRealRevenue(): Double {
        return interstitial.getMaxAdRevenue()
    }

    override fun setAnalyticsTag(tag: String?) {
        interstitial.setAnalyticsTag(tag)
    }

    /**
     * The reason is "TestFailToShow" while the fail-to-show flag is on, and null otherwise.
     */
    override fun onFailToShowInvoked() {
        interstitial.onFailToShowInvoked(
            if (featureFlagProvider.isFeatureEnabled(
                    FeatureFlags.INTERSTITIAL_TEST_OPTION_FAIL_TO_SHOW
                )
            ) "TestFailToShow" else null
        )
    }
}
