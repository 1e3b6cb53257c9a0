/*
 * Wraps a main rewarded controller and an optional second rewarded ad, and serves whichever is
 * ready or pays more. The extra ad is created lazily when the main controller fires its skip
 * callback. The main close callback and the extra ad's pending callback both report a fail-to-show
 * under "rewardedExtra". show picks the target and records it in showRequested, and a later showAd
 * call reads that flag to display the same ad. Lifecycle and configuration calls fan out to both
 * ads, while loading and the loading state apply to the main ad only.
 */
package com.almedex.applovinmax

import android.app.Activity
import featureflag.FeatureFlag
import featureflag.FeatureFlagProvider
import logging.FAdsLogger
import reporting.FAdsUserReportingCommon
import segmentation.FAdsSegmentationWfUseCase
import segmentation.FAdsSegmentationWfUseCaseByAdUnit
import usecase.FAdsBackgroundTimeTrackingUseCase
import usecase.FAdsCustomAdImpressionUseCase
import usecase.FAdsPrepareParamsForEventUseCase
import java.util.concurrent.atomic.AtomicBoolean

internal class FAdsRewardedWithExtra(
        private val activity: Activity,
    private val adParams: FAdsParams,
        private val listener: FAdsApplovinMaxListener?,
        private val fadsUserReportingCommon: FAdsUserReportingCommon,
        private val fAdsRevenuePaidEventUseCase: FAdsRevenuePaidEventUseCase,
        private val fAdsCustomAdImpressionUseCase: FAdsCustomAdImpressionUseCase,
        private val featureFlags: FeatureFlagProvider,
        private val fAdsSegmentationWfUseCase: FAdsSegmentationWfUseCase,
        private val fAdsSegmentationWfUseCaseByAdUnit: FAdsSegmentationWfUseCaseByAdUnit,
        private val failToShowUseCase: FAdsFailToShowUseCase,
        private val fAdsBackgroundTimeTrackingUseCase: FAdsBackgroundTimeTrackingUseCase,
    private val fAdsPrepareParamsForEventUseCase: FAdsPrepareParamsForEventUseCase
) : FAdsRewarded {

    /**
     * Null until the main ad's skip callback triggers loadExtraAd, and reset to null by destroy.
     */
    private var extraAd: RewardedAdManager? = null

    /**
     * Reports a fail-to-show; it is registered as the main ad's close callback and as the extra
     * ad's pending callback.
     */
    private val onExtraCompleted: () -> Unit = {
        failToShow()
    }

    private val onExtraLoadRequested: () -> Unit = {
        loadExtraAd()
    }

    // true when the last show request went to the extra waterfall
    private val showRequested = AtomicBoolean()

    /**
     * Kept up to date by setListener and setParams, so an extra ad built later starts with the
     * current values rather than the constructor ones.
     */
    private var currentListener: FAdsApplovinMaxListener? = listener

    private var currentParams: FAdsParams = adParams

    private var mainAd: RewardedAdController = RewardedAdController(
            activity = activity,
        adParams = adParams,
            listener = listener,
            fadsUserReportingCommon = fadsUserReportingCommon,
            fAdsRevenuePaidEventUseCase = fAdsRevenuePaidEventUseCase,
            fAdsCustomAdImpressionUseCase = fAdsCustomAdImpressionUseCase,
            featureFlags = featureFlags,
            fAdsSegmentationWfUseCase = fAdsSegmentationWfUseCase,
            fAdsSegmentationWfUseCaseByAdUnit = fAdsSegmentationWfUseCaseByAdUnit,
            fadsBackgroundTimeTrackingUseCase = fAdsBackgroundTimeTrackingUseCase,
        fAdsPrepareParamsForEventUseCase = fAdsPrepareParamsForEventUseCase
    ).apply {
        setCloseCallback(onExtraCompleted)
        setSkipCallback(onExtraLoadRequested)
    }

    private fun showMainAd(
            placement: String?,
            customData: String?
    ) {
        // Cleared so that showAd routes to the main ad.
        showRequested.set(false)
        mainAd.setShowCalled(true)
        mainAd.showAd(placement, customData)
    }

    private fun showExtraAd(
            placement: String?,
            customData: String?
    ) {
        // When no extra ad exists this does nothing, and the flag is not set either.
        extraAd?.let {
            showRequested.set(true)
            it.setShowCalled(true)
            it.showAd(placement, customData)
        }
    }

    // Shows whichever of the two loaded ads pays more
    private fun showExtraOrMainAd(
            placement: String?,
            customData: String?
    ) {
        // The comparison is strict: for example, extra 0.02 against main 0.015 shows the extra ad,
        // while a tie shows the main ad.
        when {
            extraPrice > mainPrice -> {
                showExtraAd(placement, customData)
            }
            else -> {
                showMainAd(placement, customData)
            }
        }
    }

    private fun showExtraIfLoaded(
            placement: String?,
            customData: String?
    ) {
        when {
            extraAd != null && extraAd?.isAdReady() == true -> {
                showExtraAd(placement, customData)
            }
            else -> {
                // Neither ad is ready, so nothing is shown; an ad_assert event carrying the
                // connection name is sent instead.
                val eventParams = HashMap<String, String>()
                eventParams["type"] = "rewardedExtraIsNotLoaded"
                eventParams["connection"] = FAdsConnectionUtils.getConnectionName(activity, false)
                FAdsEventUtils.addMediationTag(eventParams)
                listener?.FAdsEvent("ad_assert", eventParams, FAdsEventType.DEFAULT.value)
            }
        }
    }

    /**
     * -1.0 acts as a sentinel that loses to any non-negative main revenue, for example when the
     * params say extra revenue is ignored.
     */
    private val extraPrice: Double
        get() = when {
            adParams.isExtraRevenueIgnored() -> {
                -1.0
            }
            extraAd == null -> {
                -1.0
            }
            else -> {
                extraAd?.getEffectiveRevenue() ?: -1.0
            }
        }

    val mainPrice: Double
        get() = mainAd.getRevenue()

    private fun loadExtraAd() {
        // Only one extra ad is built; repeated skip callbacks are ignored while it exists.
        if (extraAd != null) {
            return
        }
        FAdsLogger.instance.log("Feature RewardedExtraWF invoked")
        // Prefers the main ad's current activity, since setActivity may have replaced the
        // constructor one.
        val extra = RewardedAdManager(
                activity = mainAd.getActivity() ?: activity,
            adParams = currentParams,
                listener = currentListener,
                fadsUserReportingCommon = fadsUserReportingCommon,
                fAdsRevenuePaidEventUseCase = fAdsRevenuePaidEventUseCase,
                fAdsCustomAdImpressionUseCase = fAdsCustomAdImpressionUseCase,
                featureFlags = featureFlags,
                fAdsSegmentationWfUseCase = fAdsSegmentationWfUseCase,
                fAdsSegmentationWfUseCaseByAdUnit = fAdsSegmentationWfUseCaseByAdUnit,
                fadsBackgroundTimeTrackingUseCase = fAdsBackgroundTimeTrackingUseCase,
            fAdsPrepareParamsForEventUseCase = fAdsPrepareParamsForEventUseCase
        ).apply {
            pendingCallback = onExtraCompleted
            setActive(true)
        }
        extraAd = extra
        // The ad is assigned before loading begins, so the guard above already sees it.
        extra.loadAd(null)
    }

    override fun destroy() {
        mainAd.destroyAd()
        extraAd?.destroy()
        // Clearing the reference lets loadExtraAd build a new extra ad if it is called again.
        extraAd = null
    }

    override fun setActivity(activity: Activity?) {
        mainAd.setActivity(activity)
        extraAd?.setActivity(activity)
    }

    override fun setListener(listener: FAdsApplovinMaxListener?) {
        currentListener = listener
        mainAd.setListener(listener)
        extraAd?.setListener(listener)
    }

    override fun setParams(adParams: FAdsParams) {
        currentParams = adParams
        mainAd.updateParams(adParams)
        extraAd?.setParams(adParams)
    }

    override fun setFailCallback(placement: String?, callback: Action) {
        failToShowUseCase.setCallback(placement, callback)
    }

    override fun show(placement: String?, tag: String?) {
        // With the flag off the extra ad is never shown. With it on, both ads ready means a price
        // comparison, only main ready shows the main ad, and main not ready falls back to the
        // extra ad or to an assert event.
        if (featureFlags.isEnabled(FeatureFlag.REWARDED_EXTRA_WF)) {
            when {
                mainAd.isReady() -> when {
                    extraAd != null && extraAd!!.isAdReady() -> {
                        showExtraOrMainAd(placement, tag)
                    }
                    else -> {
                        showMainAd(placement, tag)
                    }
                }
                else -> {
                    showExtraIfLoaded(placement, tag)
                }
            }
        } else {
            showMainAd(placement, tag)
        }
    }

    override fun setActive(isActive: Boolean) {
        mainAd.setActive(isActive)
        extraAd?.setActive(isActive)
    }

    override fun getActivity(): Activity? {
        return mainAd.getActivity()
    }

    override fun setEnabled(isEnabled: Boolean) {
        // Has no effect in this implementation.
        return
    }

    /**
     * Ready if either ad can be shown.
     */
    override fun isReady(): Boolean {
        return when {
            mainAd.isReady() -> {
                true
            }
            extraAd?.isAdReady() == true -> {
                true
            }
            else -> {
                false
            }
        }
    }

    /**
     * Must follow show, which sets showRequested to pick the ad this call displays.
     */
    override fun showAd() {
        when {
            showRequested.get() -> {
                extraAd?.showRewarded()
            }
            else -> {
                mainAd.showRewardedAdWithTestOption()
            }
        }
    }

    /**
     * True if either ad has its show-called state set.
     */
    override fun isShowCalled(): Boolean {
        return when {
            mainAd.isShowCalledState() -> {
                true
            }
            extraAd?.isShowCalled() == true -> {
                true
            }
            else -> {
                false
            }
        }
    }

    override fun failToShow() {
        failToShowUseCase.failToShow(
                "rewardedExtra"
        )
    }

    override fun enableProtection() {
        mainAd.enableProtectionInCaseClosedStateNotReceived()
        extraAd?.enableProtectionWhenNotReceived()
    }

    /**
     * Reflects only the main ad; the extra ad's loading is not tracked.
     */
    override fun isLoading(): Boolean {
        return mainAd.isLoading()
    }

    /**
     * Loads only the main ad; the extra ad is loaded only through the skip callback.
     */
    override fun loadAd() {
        mainAd.loadAd(null)
    }

    override fun getLastDisplayTime(): Long {
        // Returns the later of the two timestamps; a missing extra ad counts as 0.
        return Math.max(
                mainAd.getLastDisplayTime(),
                extraAd?.getLastEventTime() ?: 0L
        )
    }

    override fun isIdle(): Boolean {
        // Idle when the main ad is idle and the extra ad is absent or hidden.
        return when {
            // A null extraAd makes the comparison null != false, which is true.
            mainAd.isIdle() && extraAd?.isAdHidden() != false -> {
                true
            }
            else -> {
                false
            }
        }
    }
}
