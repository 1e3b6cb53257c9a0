/*
 * Pairs a base rewarded manager with an extra one, which is created on demand for
 * adUnitRewardedExtra when the base manager invokes its extra-waterfall callback. Setters go to
 * both managers. The latest params, listener and activity are remembered, so a later-created extra
 * manager starts with them. On show with REWARDED_EXTRA_WF enabled, it picks between the two by
 * readiness and revenue, or sends an "ad_assert" event when neither can show. extraShowing records
 * which manager was shown last so that showAfterFail retries on it.
 */
package com.lanbezo.applovinmax

import android.app.Activity
import events.AdLoadFailureInfo
import features.Feature
import features.FeatureChecker
import logging.Logger
import revenue.ImpressionRevenueListener
import usecase.FAdsAdParamsProvider
import usecase.FAdsBackgroundTimeTracking
import usecase.FAdsImpressionUseCase
import usecase.SegmentationByAdUnitUseCase

import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max

internal class FAdsRewardedExtra(
    private val hostActivity: Activity,
    private val params: FAdsParams,
    private val listener: FAdsApplovinMaxListener?,
    private val userReporting: ImpressionRevenueListener,
    private val revenueResolver: FAdsRevenueResolverUseCase,
    private val impressionTracker: FAdsImpressionUseCase,
    private val featureFlags: FeatureChecker,
    private val segmentation: SegmentationByAdUnitUseCase,
    private val failToShowHandler: FailToShowTimer,
    private val backgroundTimeTracker: FAdsBackgroundTimeTracking,
    private val prepareEventParams: FAdsAdParamsProvider,
    private val adLoadFailureInfo: AdLoadFailureInfo
) : FAdsRewarded {

    /**
     * Null until the base manager's extra callback fires; destroy sets it back to null, so a later
     * callback builds a new one.
     */
    private var extraWaterfall: RewardedAdManager? = null
    /**
     * These three hold the values from the latest setParams, setListener and setActivity calls,
     * for use when the extra manager is built.
     */
    private var latestParams: FAdsParams = params
    private var latestListener: FAdsApplovinMaxListener? = listener
    private var latestActivity: Activity? = hostActivity
    /**
     * Shared by both managers as their load callback; it cancels the "rewardedExtra" fail-to-show
     * timer.
     */
    private val showCallback: () -> Unit = {
        cancelTimer()
    }

    /**
     * Given to the base manager as its extra-waterfall callback, which is how the extra manager
     * gets created.
     */
    private val loadCallback: () -> Unit = {
        loadExtraWaterfall()
    }

    /**
     * True after the extra manager was shown and false after the base one was; it starts false.
     */
    private val extraShowing = AtomicBoolean()

    private val currentWaterfall: RewardedAdManager = RewardedAdManager(
        hostActivity,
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
        setLoadCallback(showCallback)
        setExtraWaterfallCallback(loadCallback)
    }

    // Revenue of the extra waterfall, or -1 when it is disabled or not created.
    private val extraLoadWeight: Double
        get() {
            // Example: with the skip flag off and extra revenue 0.8, the weight is 0.8. With the
            // flag on, it is -1.0, which never beats a base revenue of -1.0 or more in the strict
            // comparison.
            return if (params.isNeedSkipRealPriceForRewardedExtraCompare
                    .not()
            ) extraWaterfall?.getRevenue() ?: -1.0
            else -1.0
        }

    private fun loadExtraWaterfall() {
        // Only the first call creates and loads the extra manager; repeated callbacks do nothing
        // while it exists.
        if (extraWaterfall == null) {
            Logger.printLog("Feature RewardedExtraWF invoked")

            extraWaterfall = RewardedAdManager(
                hostActivity,
                latestParams.adUnitRewardedExtra,
                latestParams,
                latestListener,
                userReporting,
                revenueResolver,
                impressionTracker,
                featureFlags,
                segmentation,
                backgroundTimeTracker,
                prepareEventParams,
                adLoadFailureInfo,
            ).also {
                it.setLoadCallback(showCallback)
                it.setActivity(latestActivity)
                // The extra manager is active at once and loads immediately with a null placement.
                it.setActive(true)
            }

            extraWaterfall?.requestLoad(null)
        }
    }

    /**
     * Does nothing; the show flags are set on the chosen manager by showBaseWaterfall or
     * showExtraWaterfall.
     */
    override fun setShowCalled(value: Boolean) {}

    override fun destroy() {
        currentWaterfall.destroyRewardedAd()
        extraWaterfall?.destroyRewardedAd()
        extraWaterfall = null
    }

    override fun enableProtectionIfNotReceived() {
        currentWaterfall.enableProtectionIfNotReceived()
        extraWaterfall?.enableProtectionIfNotReceived()
    }

    override fun showAfterFail() {
        // Retries on whichever manager was shown last, which is the base manager if nothing has
        // been shown yet.
        if (extraShowing.get()) {
            extraWaterfall?.showAfterFail()
        } else {
            currentWaterfall.showAfterFail()
        }
    }

    override fun showWithTestOptions() {
        currentWaterfall.requestLoad(null)
    }

    override val placement: String?
        get() = currentWaterfall.placement

    /**
     * A missing extra manager counts as 0, so the base time wins unless the extra manager showed
     * more recently.
     */
    override val lastImpressionTime: Long
        get() = max(
            currentWaterfall.lastImpressionTime,
            extraWaterfall?.lastImpressionTime ?: 0L
        )

    /**
     * The slot counts as ready when either manager is ready; isStartLoad below reflects only the
     * base manager.
     */
    override val isAdReady: Boolean
        get() = currentWaterfall.isAdReady || extraWaterfall?.isAdReady == true

    override val isStartLoad: Boolean
        get() = currentWaterfall.isStartLoad

    override val isReadyForShow: Boolean
        get() = currentWaterfall.isReadyForShow || extraWaterfall?.isReadyForShow == true

    fun getBaseWeight(): Double {
        return currentWaterfall.getRevenue()
    }

    override fun setActive(active: Boolean) {
        currentWaterfall.setActive(active)
        extraWaterfall?.setActive(active)
    }

    override val tag: String?
        get() = currentWaterfall.tag

    override fun cancelTimer() {
        failToShowHandler.cancelTimer("rewardedExtra")
    }

    private fun showExtraWaterfall(placement: String?, tag: String?) {
        extraWaterfall?.apply {
            // Set only when the extra manager exists, because it sits inside the null-safe apply.
            extraShowing.set(true)

            setShowCalled(true)
            showAd(placement, tag)
        }
    }

    // Shows whichever waterfall promises the higher revenue.
    private fun showWithWeights(placement: String?, tag: String?) {
        // Example: extra 0.8 against base 0.5 shows the extra ad, while a tie shows the base one.
        if (extraLoadWeight > getBaseWeight()) {
            showExtraWaterfall(placement, tag)
        } else {
            showBaseWaterfall(placement, tag)
        }
    }

    private fun showExtraOrError(placement: String?, tag: String?) {
        if (extraWaterfall?.isAdReady == true) {
            showExtraWaterfall(placement, tag)
        } else {
            // The assert event carries its type and the connection type, and putMediation gets the
            // map before it is sent.
            val params = hashMapOf(
                "type" to "rewardedExtraIsNotLoaded",
                "connection" to NetworkState.getConnectionType(hostActivity, false)
            )

            FAdsConfigUtils.putMediation(params)

            // Sent only when a listener is set.
            latestListener?.FAdsEvent("ad_assert", params, FAdsEventPriority.DEFAULT.value)
        }
    }

    override fun setTag(customData: String?) {
        currentWaterfall.setTagName(customData)
        extraWaterfall?.setTagName(customData)
    }

    override fun setActivity(activity: Activity?) {
        latestActivity = activity
        currentWaterfall.setActivity(activity)
        extraWaterfall?.setActivity(activity)
    }

    override val isShowCalled: Boolean
        get() = currentWaterfall.isShowCalled() || extraWaterfall?.isShowCalled() == true

    private fun showBaseWaterfall(placement: String?, tag: String?) {
        extraShowing.set(false)

        currentWaterfall.setShowCalled(true)
        currentWaterfall.showAd(placement, tag)
    }

    override fun setParams(fAdsParams: FAdsParams) {
        // Stored so an extra manager created after this call is built with these params.
        latestParams = fAdsParams
        currentWaterfall.setParamsUpdated(fAdsParams)
        extraWaterfall?.setParamsUpdated(fAdsParams)
    }

    override fun setListener(listener: FAdsApplovinMaxListener?) {
        latestListener = listener
        currentWaterfall.setListener(listener)
        extraWaterfall?.setListener(listener)
    }

    override fun setPlacement(userId: String?) {
        currentWaterfall.setPlacement(userId)
        extraWaterfall?.setPlacement(userId)
    }

    override val activity: Activity?
        get() = currentWaterfall.activity

    override fun trackEvent(placement: String?, tag: String?, functionCallback: VoidAction) {
        failToShowHandler.startTimer(placement, tag, functionCallback)
    }

    override fun setPlacementAndTag(placement: String?, tag: String?) {
        // Flag off: always the base manager, even if it is not ready. Base ready and extra ready:
        // compare by weights. Only base ready: base. Base not ready: the extra manager if ready,
        // otherwise the assert event.
        if (featureFlags.isEnabled(Feature.REWARDED_EXTRA_WF)) {
            if (currentWaterfall.isAdReady) {
                if (extraWaterfall?.isAdReady == true) {
                    showWithWeights(placement, tag)
                } else {
                    showBaseWaterfall(placement, tag)
                }
            } else {
                showExtraOrError(placement, tag)
            }
        } else {
            showBaseWaterfall(placement, tag)
        }
    }
}
