/*
 * Wraps one rewarded-ad controller behind the RewardedAdManager interface. The init block hands
 * every constructor dependency except the fail-to-show use case to a new controller. It then gives
 * the controller a close callback that routes its close reports into onDismissed. Every method
 * other than registerCallback and onDismissed forwards to a single controller call. Those two go
 * through the fail-to-show use case, so callbacks registered under "rewarded" run on a controller
 * close or a direct onDismissed call.
 */
package com.almedex.applovinmax

import android.app.Activity
import featureflags.FeatureFlagProvider
import reporting.UserReportingCommon
import segmentation.SegmentationWfUseCase
import segmentation.SegmentationWfUseCaseByAdUnit
import usecases.BackgroundTimeTrackingUseCase
import usecases.CustomAdImpressionUseCase
import usecases.PrepareParamsForEventUseCase

/**
 * Creates a single RewardedAdController and forwards calls to it. Fail-to-show callbacks go to
 * failToShowUseCase instead.
 */
internal class RewardedAdManagerImpl(
    activity: Activity,
    fAdsParams: FAdsApplovinMaxParams,
    listener: FAdsApplovinMaxListener?,
    fadsUserReportingCommon: UserReportingCommon,
    fAdsRevenuePaidEventUseCase: RevenuePaidEventUseCase,
    fAdsCustomAdImpressionUseCase: CustomAdImpressionUseCase,
    featureFlagProvider: FeatureFlagProvider,
    fAdsSegmentationWfUseCase: SegmentationWfUseCase,
    fAdsSegmentationWfUseCaseByAdUnit: SegmentationWfUseCaseByAdUnit,
    fadsFailToShowUseCase: FailToShowUseCase,
    fAdsBackgroundTimeTrackingUseCase: BackgroundTimeTrackingUseCase,
    fAdsPrepareParamsForEventUseCase: PrepareParamsForEventUseCase,
) : RewardedAdManager {
    /**
     * Shared by registerCallback and onDismissed, so keys registered through this manager are the
     * ones onDismissed can reach.
     */
    private val failToShowUseCase: FailToShowUseCase = fadsFailToShowUseCase
    /**
     * A val without an initializer, so the init block must assign it exactly once before any
     * method can use it.
     */
    private val rewardedAd: RewardedAdController
    /**
     * Declared above init, so it is initialized before being passed to setCloseCallback. Moving it
     * below init would pass null.
     */
    private val resetCallback: () -> Unit = {
        onDismissed()
    }

    init {
        // The fail-to-show use case is not passed here. Close handling reaches it only through the
        // callback set below.
        rewardedAd = RewardedAdController(
            activity,
            fAdsParams,
            listener,
            fadsUserReportingCommon,
            fAdsRevenuePaidEventUseCase,
            fAdsCustomAdImpressionUseCase,
            featureFlagProvider,
            fAdsSegmentationWfUseCase,
            fAdsSegmentationWfUseCaseByAdUnit,
            fAdsBackgroundTimeTrackingUseCase,
            fAdsPrepareParamsForEventUseCase,
        )
        // Runs after the controller exists. A close reported by the controller calls onDismissed,
        // which invokes the "rewarded" callbacks.
        rewardedAd.setCloseCallback(functionCallback = resetCallback)
    }

    override fun show() {
        rewardedAd.showRewardedAdWithTestOption()
    }

    /**
     * A null activity is passed through unchanged, and getActivity then returns whatever the
     * controller holds.
     */
    override fun setActivity(activity: Activity?) {
        rewardedAd.setActivity(activity = activity)
    }

    override fun setListener(listener: FAdsApplovinMaxListener?) {
        rewardedAd.setListener(listener = listener)
    }

    override fun setParams(fAdsParams: FAdsApplovinMaxParams) {
        rewardedAd.updateParams(fAdsParams)
    }

    /**
     * Callbacks are stored by key. Only those under "rewarded" are run by onDismissed.
     */
    override fun registerCallback(key: String?, functionCallback: Action) {
        failToShowUseCase.registerCallback(key, functionCallback)
    }

    override fun setExtra(key: String?, value: String?) {
        rewardedAd.showAd(caller = key, extra = value)
    }

    override fun setAutoReload(value: Boolean) {
        rewardedAd.setActive(value = value)
    }

    override fun getActivity(): Activity? {
        return rewardedAd.getActivity()
    }

    override fun setLoadOnCreate(needLoadOnCreate: Boolean) {
        rewardedAd.setShowCalled(needLoadOnCreate = needLoadOnCreate)
    }

    /**
     * Reads the same controller state as isAdReady, so the two always return the same value.
     */
    override fun isLoaded(): Boolean {
        return rewardedAd.isReady()
    }

    override fun destroy() {
        rewardedAd.destroyAd()
    }

    override fun isVisible(): Boolean {
        return rewardedAd.isShowCalledState()
    }

    override fun onDismissed() {
        // Runs when the controller reports a close through resetCallback, and also when called
        // directly.
        failToShowUseCase.invokeCallback("rewarded")
    }

    override fun pause() {
        rewardedAd.enableProtectionInCaseClosedStateNotReceived()
    }

    override fun isAdReady(): Boolean {
        return rewardedAd.isReady()
    }

    override fun reset() {
        // The cast fixes the argument's type as String?, which determines which loadAd signature
        // the null argument is resolved against.
        rewardedAd.loadAd(null as String?)
    }

    override fun getLoadTimeMillis(): Long {
        return rewardedAd.getLastDisplayTime()
    }

    override fun isLoading(): Boolean {
        return rewardedAd.isLoading()
    }
}
