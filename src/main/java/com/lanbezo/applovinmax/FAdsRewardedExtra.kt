package com.lanbezo.applovinmax

import android.app.Activity
import failure.FAdsAdLoadFailureInfo
import featureflag.FeatureFlag
import featureflag.FeatureFlagProvider
import log.FAdsLogger
import reporting.FAdsUserReportingCommon
import segmentation.FAdsSegmentationWfUseCaseByAdUnit
import usecase.FAdsAdImpressionUseCase
import usecase.FAdsBackgroundTimeTrackingUseCase
import usecase.FAdsPrepareParamsForEventUseCase

import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max

/**
 * Rewarded controller with a base waterfall and an extra waterfall created on demand. When both
 * are ready, show picks the one with higher revenue.
 */
class FAdsRewardedExtra(
    private val activity: Activity,
    private val params: FAdsParams,
    private val listener: FAdsApplovinMaxListener?,
    private val userReporting: FAdsUserReportingCommon,
    private val revenueResolver: FAdsRevenueResolverUseCase,
    private val impressionTracker: FAdsAdImpressionUseCase,
    private val featureFlags: FeatureFlagProvider,
    private val segmentation: FAdsSegmentationWfUseCaseByAdUnit,
    private val failToShowHandler: FailToShowTimer,
    private val backgroundTimeTracker: FAdsBackgroundTimeTrackingUseCase,
    private val prepareEventParams: FAdsPrepareParamsForEventUseCase,
    private val adLoadFailureInfo: FAdsAdLoadFailureInfo
) : FAdsRewardedController {

    private var extraWaterfall: FAdsRewardedExtraWaterfall? = null
    private val showCallback: () -> Unit = {
        showRewardedFallback()
    }

    private val loadCallback: () -> Unit = {
        loadExtraWaterfall()
    }

    private val extraShowing = AtomicBoolean()

    private val currentWaterfall: FAdsRewardedWaterfall = FAdsRewardedWaterfall(
        activity,
        null,
        params,
        listener,
        userReporting,
        revenueResolver,
        impressionTracker,
        featureFlags,
        segmentation,
        backgroundTimeTracker,
        prepareEventParams,
        adLoadFailureInfo,
    ).apply {
        setPendingAction(showCallback)
        // The load action creates the extra waterfall the first time it fires. Later calls do
        // nothing while it exists.
        setLoadAction(loadCallback)
    }

    // Revenue of the extra waterfall, or -1 when it is disabled or not created.
    private val extraLoadWeight: Double
        get() {
            // -1 makes the extra lose the comparison unless the base revenue is below -1.
            return if (params.isRewardedExtraDisabled()
                    .not()
            ) extraWaterfall?.getRevenue() ?: -1.0
            else -1.0
        }

    private fun loadExtraWaterfall() {
        // Created at most once. destroy() clears it, so a later load action builds a new one.
        if (extraWaterfall == null) {
            FAdsLogger.writer.write("Feature RewardedExtraWF invoked")

            extraWaterfall = FAdsRewardedExtraWaterfall(
                activity,
                params,
                listener,
                userReporting,
                revenueResolver,
                impressionTracker,
                featureFlags,
                segmentation,
                backgroundTimeTracker,
                prepareEventParams,
                adLoadFailureInfo,
            ).also {
                it.setPendingAction(showCallback)
                // Activated right away and loaded with no placement.
                it.setActive(true)
            }

            extraWaterfall?.loadRewardedAd(null)
        }
    }

    override fun setAutoRefresh(autoRefresh: Boolean) {}

    override fun destroy() {
        currentWaterfall.destroyRewardedAd()
        extraWaterfall?.destroyRewardedVideo()
        extraWaterfall = null
    }

    override fun onPause() {
        currentWaterfall.enableProtectionIfNotReceived()
        extraWaterfall?.enableClosedStateProtection()
    }

    override fun show() {
        // extraShowing records which waterfall last showed, so show() goes back to that one.
        if (extraShowing.get()) {
            extraWaterfall?.showRewardedAd()
        } else {
            currentWaterfall.showAfterFail()
        }
    }

    override fun load() {
        currentWaterfall.loadWithPlacement(null)
    }

    override fun getPlacement(): String? {
        return currentWaterfall.placement
    }

    override fun getRewardTimeout(): Long {
        // Uses the later timestamp of the two waterfalls. A missing extra counts as 0.
        return max(
            currentWaterfall.lastImpressionTime,
            extraWaterfall?.lastAdEventTime ?: 0L
        )
    }

    override fun isLoaded(): Boolean {
        return currentWaterfall.isAdReady || extraWaterfall?.isRewardedAdReady == true
    }

    override fun isShowing(): Boolean {
        return currentWaterfall.isStartLoad
    }

    override fun isReadyToShow(): Boolean {
        // True if either the base is ready for show or the extra is in its hidden state.
        return currentWaterfall.isReadyForShow || extraWaterfall?.isHiddenState == true
    }

    fun getBaseWeight(): Double {
        return currentWaterfall.getRevenue()
    }

    override fun setActive(active: Boolean) {
        currentWaterfall.setActive(active)
        extraWaterfall?.setActive(active)
    }

    override fun getAdUnitId(): String? {
        return currentWaterfall.tag
    }

    override fun showRewardedFallback() {
        failToShowHandler.cancelTimer("rewardedExtra")
    }

    private fun showExtraWaterfall(placement: String?, tag: String?) {
        extraWaterfall?.apply {
            // Set before showAd so a following show() is routed to the extra waterfall.
            extraShowing.set(true)

            setShowCalled(true)
            showAd(placement, tag)
        }
    }

    // Shows whichever waterfall promises the higher revenue.
    private fun showWithWeights(placement: String?, tag: String?) {
        // Strict comparison: equal revenues, e.g. 0.5 and 0.5, go to the base waterfall.
        if (extraLoadWeight > getBaseWeight()) {
            showExtraWaterfall(placement, tag)
        } else {
            showBaseWaterfall(placement, tag)
        }
    }

    private fun showExtraOrError(placement: String?, tag: String?) {
        if (extraWaterfall?.isRewardedAdReady == true) {
            showExtraWaterfall(placement, tag)
        } else {
            // This local map shadows the params field inside this branch.
            val params = hashMapOf(
                "type" to "rewardedExtraIsNotLoaded",
                "connection" to getConnectionType(activity, false)
            )

            params.putMediation()

            // Neither waterfall can show, so an ad_assert event is sent instead.
            listener?.FAdsEvent("ad_assert", params, FAdsEventPriority.DEFAULT.value)
        }
    }

    override fun setCustomData(customData: String?) {
        currentWaterfall.setCustomData(customData)
        extraWaterfall?.setPlacement(customData)
    }

    override fun setActivity(activity: Activity?) {
        currentWaterfall.setActivity(activity)
        extraWaterfall?.setActivity(activity)
    }

    override fun isRewardedReady(): Boolean {
        return currentWaterfall.isShowCalled() || extraWaterfall?.isShowCalled() == true
    }

    private fun showBaseWaterfall(placement: String?, tag: String?) {
        extraShowing.set(false)

        currentWaterfall.setShowCalled(true)
        currentWaterfall.showAd(placement, tag)
    }

    override fun updateParams(fAdsParams: FAdsParams) {
        currentWaterfall.setParamsUpdated(fAdsParams)
        extraWaterfall?.updateAdParams(fAdsParams)
    }

    override fun setListener(listener: FAdsApplovinMaxListener?) {
        currentWaterfall.setListener(listener)
        extraWaterfall?.setListener(listener)
    }

    override fun setUserId(userId: String?) {
        currentWaterfall.setUserId(userId)
        extraWaterfall?.setTag(userId)
    }

    override fun getActivity(): Activity? {
        return currentWaterfall.activity
    }

    override fun startTimer(placement: String?, tag: String?, functionCallback: VoidAction) {
        failToShowHandler.startTimer(placement, tag, functionCallback)
    }

    override fun showRewarded(placement: String?, tag: String?) {
        // With the flag off, the base waterfall is always used and the extra is never consulted.
        if (featureFlags.isFeatureEnabled(FeatureFlag.REWARDED_EXTRA_WF)) {
            if (currentWaterfall.isAdReady) {
                if (extraWaterfall?.isRewardedAdReady == true) {
                    showWithWeights(placement, tag)
                } else {
                    showBaseWaterfall(placement, tag)
                }
            } else {
                // The base is not ready, so only the extra can be shown.
                showExtraOrError(placement, tag)
            }
        } else {
            showBaseWaterfall(placement, tag)
        }
    }
}
