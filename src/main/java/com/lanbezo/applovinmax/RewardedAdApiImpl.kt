/*
 * Implements FAdsRewarded as a facade over one RewardedAdManager built from the constructor
 * arguments, forwarding most calls to it. Fail-to-show timers go to the injected FailToShowTimer:
 * trackEvent starts them and cancelTimer stops the "rewarded" one. That cancel is also registered
 * as the controller's load callback at construction. FeatureChecker decides whether
 * showWithTestOptions requests a load with the auto-show placement taken from the constructor's
 * FAdsParams.
 */
package com.lanbezo.applovinmax

import android.app.Activity
import events.AdLoadFailureInfo
import features.Feature
import features.FeatureChecker
import revenue.ImpressionRevenueListener
import usecase.FAdsAdParamsProvider
import usecase.FAdsBackgroundTimeTracking
import usecase.FAdsImpressionUseCase
import usecase.SegmentationByAdUnitUseCase

internal class RewardedAdApiImpl(
    activity: Activity,
    private val fAdsParams: FAdsParams,
    listener: FAdsApplovinMaxListener?,
    fadsUserReportingCommon: ImpressionRevenueListener,
    fAdsRevenueResolverUseCase: FAdsRevenueResolverUseCase,
    fAdsAdImpressionUseCase: FAdsImpressionUseCase,
    private val featureFlagProvider: FeatureChecker,
    fAdsSegmentationWfUseCaseByAdUnit: SegmentationByAdUnitUseCase,
    private val fadsFailToShowUseCase: FailToShowTimer,
    fAdsBackgroundTimeTrackingUseCase: FAdsBackgroundTimeTracking,
    fAdsPrepareParamsForEventUseCase: FAdsAdParamsProvider,
    fAdsAdLoadFailureInfo: AdLoadFailureInfo
) : FAdsRewarded {

    private val trigger: () -> Unit = { cancelTimer() }

    private val adController = RewardedAdManager(
        activity,
        null,
        fAdsParams,
        listener,
        fadsUserReportingCommon,
        fAdsRevenueResolverUseCase,
        fAdsAdImpressionUseCase,
        featureFlagProvider,
        fAdsSegmentationWfUseCaseByAdUnit,
        fAdsBackgroundTimeTrackingUseCase,
        fAdsPrepareParamsForEventUseCase,
        fAdsAdLoadFailureInfo
    )

    /**
     * Runs after trigger and adController are initialized, because Kotlin initializes properties
     * and init blocks in source order.
     */
    init {
        adController.setLoadCallback(trigger)
    }

    override val tag: String
        get() = adController.getTag()

    override fun cancelTimer() {
        fadsFailToShowUseCase.cancelTimer("rewarded")
    }

    override fun destroy() {
        adController.destroyRewardedAd()
    }

    override fun enableProtectionIfNotReceived() {
        adController.enableProtectionIfNotReceived()
    }

    override fun showAfterFail() {
        adController.showAfterFail()
    }

    /**
     * Requests a load rather than showing; for example, with IS_AUTO_SHOW_REWARDED_ON_FAIL off,
     * the request carries a null placement.
     */
    override fun showWithTestOptions() {
        val placement: String?
        if (featureFlagProvider.isEnabled(Feature.IS_AUTO_SHOW_REWARDED_ON_FAIL)) {
            placement = fAdsParams.autoShowPlacement
        } else {
            placement = null;
        }

        adController.requestLoad(placement)
    }

    override val placement: String
        get() = adController.getPlacement();

    override val lastImpressionTime: Long
        get() = adController.lastImpressionTime

    override val isAdReady: Boolean
        get() = adController.isAdReady

    override val isStartLoad: Boolean
        get() = adController.isStartLoad()

    override val isReadyForShow: Boolean
        get() = adController.isReadyForShow

    /**
     * Goes to the controller's interstitial fallback, while setDisplayFailCallback below goes to
     * its auto-show callback.
     */
    override fun setRetryAction(function: () -> Unit) {
        adController.setInterstitialFallback(function)
    }

    override fun setDisplayFailCallback(function: () -> Unit) {
        adController.setAutoShowCallback(function)
    }

    override fun setActive(value: Boolean) {
        adController.setActive(value)
    }

    override fun setTag(value: String?) {
        adController.setTagName(value)
    }

    override fun setActivity(activity: Activity?) {
        adController.setActivity(activity)
    }

    override val isShowCalled: Boolean
        get() = adController.isShowCalled()

    /**
     * Forwards only to setParamsUpdated; the private fAdsParams field that showWithTestOptions
     * reads stays as constructed.
     */
    override fun setParams(fAdsParams: FAdsParams) {
        adController.setParamsUpdated(fAdsParams)
    }

    override fun setShowCalled(value: Boolean) {
        adController.setShowCalled(value)
    }

    override fun setListener(listener: FAdsApplovinMaxListener?) {
        adController.setListener(listener)
    }

    override fun setPlacement(value: String?) {
        adController.setPlacement(value)
    }

    override val activity: Activity
        get() = adController.getActivity()

    /**
     * Unlike the interstitial version, type may be null here and is passed to startTimer
     * unchanged.
     */
    override fun trackEvent(type: String?, value: String?, functionCallback: VoidAction) {
        fadsFailToShowUseCase.startTimer(type, value, functionCallback)
    }

    /**
     * Both values go to the controller's showAd in one call, placement first.
     */
    override fun setPlacementAndTag(placement: String?, tag: String?) {
        adController.showAd(placement, tag)
    }
}
