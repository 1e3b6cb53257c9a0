/*
 * Exposes a rewarded ad by forwarding most FAdsRewarded calls to one RewardedAdDelegate, built at
 * construction from the same dependencies. Two calls go to the fail-to-show use case instead:
 * setAdEventHandler starts a timer for the given type, and show cancels the "rewarded" timer. The
 * delegate's dismiss trigger calls show, so a dismissal also cancels that timer.
 */
package com.almedex.applovinmax

import android.app.Activity
import featureflags.FAdsFeatureFlagProvider
import reporting.FAdsUserReportingCommon
import segmentation.FAdsSegmentationWfUseCase
import segmentation.FAdsSegmentationWfUseCaseByAdUnit
import usecase.FAdsBackgroundTimeTrackingUseCase
import usecase.FAdsCustomAdImpressionUseCase
import usecase.FAdsPrepareParamsForEventUseCase

class FAdsRewardedAd(
    activity: Activity,
    fAdsParams: FAdsParams,
    listener: FAdsApplovinMaxListener?,
    fadsUserReportingCommon: FAdsUserReportingCommon,
    fAdsRevenueResolverUseCase: FAdsRevenueResolverUseCase,
    fAdsCustomAdImpressionUseCase: FAdsCustomAdImpressionUseCase,
    featureFlagProvider: FAdsFeatureFlagProvider,
    fAdsSegmentationWfUseCase: FAdsSegmentationWfUseCase,
    fAdsSegmentationWfUseCaseByAdUnit: FAdsSegmentationWfUseCaseByAdUnit,
    private val fadsFailToShowUseCase: FAdsFailToShowUseCase,
    fAdsBackgroundTimeTrackingUseCase: FAdsBackgroundTimeTrackingUseCase,
    fAdsPrepareParamsForEventUseCase: FAdsPrepareParamsForEventUseCase,
) : FAdsRewarded {

    /**
     * Declared above adDelegate because the delegate's also block reads it during construction.
     * Property initializers run in order, so a later declaration would hand over null.
     */
    private val onFailToShowCallback: () -> Unit = { show() }

    private val adDelegate = RewardedAdDelegate(
        activity,
        fAdsParams,
        listener,
        fadsUserReportingCommon,
        fAdsRevenueResolverUseCase,
        fAdsCustomAdImpressionUseCase,
        featureFlagProvider,
        fAdsSegmentationWfUseCase,
        fAdsSegmentationWfUseCaseByAdUnit,
        fAdsBackgroundTimeTrackingUseCase,
        fAdsPrepareParamsForEventUseCase,
    ).also { delegate ->
        delegate.setOnDismissTrigger(onFailToShowCallback)
    }

    override fun setEnabled(value: Boolean) = adDelegate.setEnabled(value)

    override fun getActivity(): Activity? = adDelegate.getActivity()

    override fun isLoaded(): Boolean = adDelegate.isLoaded()

    override fun load() = adDelegate.load()

    override fun isReady(): Boolean = adDelegate.isReady()

    /**
     * Does not call into adDelegate; the only effect is cancelling the timer named "rewarded".
     */
    override fun show() = fadsFailToShowUseCase.cancelTimer("rewarded")

    override fun hide() = adDelegate.hide()

    override fun isShowing(): Boolean = adDelegate.isShowing()

    /**
     * Reset only clears the delegate's extra value by setting it to null.
     */
    override fun reset() = adDelegate.setExtra(null)

    override fun getTimestamp(): Long = adDelegate.getTimestamp()

    override fun isExpired(): Boolean = adDelegate.isExpired()

    override fun setActivity(activity: Activity?) = adDelegate.setActivity(activity)

    override fun setVisible(value: Boolean) = adDelegate.setVisible(value)

    override fun setCallback(fAdsParams: FAdsParams) = adDelegate.setCallback(fAdsParams)

    override fun setListener(listener: FAdsApplovinMaxListener?) = adDelegate.setListener(listener)

    override fun destroy() = adDelegate.destroy()

    /**
     * The type may be null and is passed unchanged as the timer key.
     */
    override fun setAdEventHandler(type: String?, functionCallback: FunctionCallback) = fadsFailToShowUseCase.startTimer(type, functionCallback)

    override fun setAdEvent(type: String?, value: String?) = adDelegate.setAdEvent(type, value)
}
