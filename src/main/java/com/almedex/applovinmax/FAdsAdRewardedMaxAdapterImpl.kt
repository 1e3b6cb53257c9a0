/*
 * Adapts a RewardedVideo to the FAdsAdRewardedAdapter interface: almost every call is forwarded
 * unchanged to one wrapped video, which holds the load, show, placement and activity state. The
 * fail-to-show timer calls are the exception and go to FadsFailToShowUseCase. The two are linked
 * by a lambda, handed to the video while it is built, that cancels the "rewarded" fail-to-show
 * timer. Kotlin runs property initializers in declaration order, so that lambda must stay above
 * the rewarded property.
 */
package com.almedex.applovinmax

import android.app.Activity
import com.almedex.applovinmax.mibefen.FAdsMibeFenWrapper
import com.almedex.applovinmax.feature.reporting.FadsUserReportingCommonAPI
import com.almedex.applovinmax.featureprovider.FeatureFlagProvider
import com.almedex.applovinmax.segmentation.usecases.FAdsSegmentationWfUseCaseByAdUnitAPI
import com.almedex.applovinmax.usecases.FAdsBackgroundTimeTrackingUseCase
import com.almedex.applovinmax.usecases.FAdsCustomAdImpressionUseCase
import com.almedex.applovinmax.usecases.FAdsPrepareParamsForEventUseCase

class FAdsAdRewardedMaxAdapterImpl(
    activity: Activity,
    fAdsParams: FAdsParams,
    listener: FAdsApplovinMaxListener?,
    fadsUserReportingCommon: FadsUserReportingCommonAPI,
    fAdsRevenueResolverUseCase: FAdsRevenueResolverUseCase, fAdsCustomAdImpressionUseCase: FAdsCustomAdImpressionUseCase,
    featureFlagProvider: FeatureFlagProvider,
    fAdsSegmentationWfUseCaseByAdUnit: FAdsSegmentationWfUseCaseByAdUnitAPI,
    private val fadsFailToShowUseCase: FadsFailToShowUseCase,
    fAdsBackgroundTimeTrackingUseCase: FAdsBackgroundTimeTrackingUseCase, fAdsPrepareParamsForEventUseCase: FAdsPrepareParamsForEventUseCase,
    val fAdsMibeFenWrapper: FAdsMibeFenWrapper
) : FAdsAdRewardedAdapter {

    // Declared before rewarded so it is initialized when handed to the video.
    private val functionTriggerToCancelProtectionFailToShow: () -> Unit = {
        cancelTimerFailToShow()
    }

    /**
     * Built once per adapter, and every call that reads or changes the rewarded ad goes to this
     * instance.
     */
    private val rewarded =
        RewardedVideo(
            activity, fAdsParams, listener, fadsUserReportingCommon, fAdsRevenueResolverUseCase, fAdsCustomAdImpressionUseCase,
            featureFlagProvider, fAdsSegmentationWfUseCaseByAdUnit, fAdsBackgroundTimeTrackingUseCase, fAdsPrepareParamsForEventUseCase,
            fAdsMibeFenWrapper
        )
            .apply {

                // After this call the video holds a way to reach cancelTimerFailToShow of this
                // adapter without knowing about the use case.
                setUPFunctionTriggerToCancelProtectionFailToShow(functionTriggerToCancelProtectionFailToShow)
            }

    override fun getRealRevenue(): Double {
        return rewarded.getMaxAdRevenue()
    }

    override fun setAnalyticsTag(tag: String?) {
        rewarded.analyticsTag(tag)
    }

    override fun getAnalyticsTag(): String? {
        return rewarded.getAnalyticsTag()
    }

    override fun enableProtectionInCaseClosedStateNotReceived() {
        rewarded.enableProtectionInCaseClosedStateNotReceived()
    }

    override fun setFunctionTriggerToShowInterstitial(function: () -> Unit) {
        rewarded.setFunctionTriggerToShowInterstitial(function)
    }

    /**
     * Fail-to-show callbacks and timers live in the use case, not in the video.
     */
    override fun setUpCallbackFailToShow(functionCallback: FunctionCallback) {
        fadsFailToShowUseCase.setUpCallbackFailToShow(functionCallback)
    }

    /**
     * The placement passed here is not used to cancel the timer; cancelTimerFailToShow always uses
     * the key "rewarded".
     */
    override fun startTimerFailToShow(placement: String?, functionCallback: FunctionCallback) {
        fadsFailToShowUseCase.startTimerFailToShow(placement, functionCallback)
    }

    override fun cancelTimerFailToShow() {
        fadsFailToShowUseCase.cancelTimer("rewarded")
    }

    override fun isRewardedLoaded(): Boolean {
        return rewarded.isRewardedLoaded()
    }

    override fun isRewardedClosed(): Boolean {
        return rewarded.isRewardedClosed()
    }

    override fun isShowCalled(): Boolean {
        return rewarded.isShowCalled()
    }

    override fun loadRewarded() {
        // Loads with a null argument, so no extra value is passed into the video's load.
        rewarded.loadRewarded(null)
    }

    /**
     * Setter overload of isShowCalled; the no-argument version above reads the flag.
     */
    override fun isShowCalled(value: Boolean) {
        rewarded.isShowCalled(value)
    }

    /**
     * A null ad unit from the video is returned as an empty string, so callers never see null.
     */
    override fun getAdUnit(): String {
        return rewarded.getAdMaxUnit() ?: ""
    }

    override fun isRewardedStartLoad(): Boolean {
        return rewarded.isRewardedStartLoad()
    }

    override fun destroy() {
        rewarded.destroy()
    }

    override fun setActive(active: Boolean) {
        rewarded.setActive(active)
    }

    override fun showRewarded(placement: String?, tag: String?) {
        rewarded.showRewarded(placement, tag)
    }

    override fun setListener(listener: FAdsApplovinMaxListener?) {
        rewarded.setListener(listener)
    }

    override fun getCurrentActivity(): Activity? {
        return rewarded.getCurrentActivity()
    }

    override fun setActivity(activity: Activity?) {
        rewarded.setActivity(activity)
    }

    override fun getPlacement(): String? {
        return rewarded.getPlacement()
    }

    override fun setPlacement(placement: String?) {
        rewarded.setPlacement(placement)
    }

    override fun onFailToShowInvoked() {
        rewarded.onFailToShowInvoked()
    }

    override fun setFadsParamsUpdated(fAdsParams: FAdsParams) {
        rewarded.setFadsParamsUpdated(fAdsParams)
    }

    override fun getTimeStampRewarded(): Long {
        return rewarded.getTimeStampRewarded()
    }
}
