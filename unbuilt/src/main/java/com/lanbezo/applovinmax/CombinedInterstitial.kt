package com.lanbezo.applovinmax

import android.app.Activity
import failure.FAdsAdLoadFailureInfo
import featureflag.FeatureFlag
import featureflag.FeatureFlagProvider
import java.util.HashMap
import kotlin.math.max
import reporting.FAdsUserReportingCommon
import segmentation.FAdsSegmentationWfUseCaseByAdUnit
import usecase.FAdsAdImpressionUseCase
import usecase.FAdsBackgroundTimeTrackingUseCase
import usecase.FAdsInterstitialReportingThresholdUseCase
import usecase.FAdsPrepareParamsForEventUseCase

class CombinedInterstitial(
    activity: Activity,
    private val fAdsParams: FAdsParams,
    private val listener: FAdsApplovinMaxListener?,
    private val fadsUserReportingCommon: FAdsUserReportingCommon,
    private val fAdsRevenueResolverUseCase: FAdsRevenueResolverUseCase,
    private val fAdsAdImpressionUseCase: FAdsAdImpressionUseCase,
    private val fadsFailToShowUseCase: FailToShowTimer,
    private val featureFlagProvider: FeatureFlagProvider,
    private val tasksManager: TasksManager,
    private val fAdsSegmentationWfUseCaseByAdUnit: FAdsSegmentationWfUseCaseByAdUnit,
    private val fAdsBackgroundTimeTrackingUseCase: FAdsBackgroundTimeTrackingUseCase,
    private val fAdsPrepareParamsForEventUseCase: FAdsPrepareParamsForEventUseCase,
    private val fAdsInterstitialReportingThresholdUseCase: FAdsInterstitialReportingThresholdUseCase,
    private val fAdsAdLoadFailureInfo: FAdsAdLoadFailureInfo
) : InterstitialController {
    private val hostActivity = activity
    private var wrappedAd: InterstitialController? = null
    /**
     * Runs each time the fast waterfall fires its load callback. Each run builds a new wrapped ad,
     * and the feature flag picks the variant. Only the extra-waterfall variant takes tasksManager.
     */
    private val task: () -> Unit = {
        wrappedAd = if (featureFlagProvider.isEnabled(FeatureFlag.INTERSTITIAL_EXTRA_WF)) {
            ExtraWfInterstitial(
                hostActivity,
                fAdsParams,
                listener,
                mainCallback,
                fadsUserReportingCommon,
                fAdsRevenueResolverUseCase,
                fAdsAdImpressionUseCase,
                fadsFailToShowUseCase,
                featureFlagProvider,
                tasksManager,
                fAdsSegmentationWfUseCaseByAdUnit,
                fAdsBackgroundTimeTrackingUseCase,
                fAdsPrepareParamsForEventUseCase,
                fAdsInterstitialReportingThresholdUseCase,
                fAdsAdLoadFailureInfo
            )
        } else {
            MainWfInterstitial(
                hostActivity,
                fAdsParams,
                listener,
                mainCallback,
                fadsUserReportingCommon,
                fAdsRevenueResolverUseCase,
                fAdsAdImpressionUseCase,
                fadsFailToShowUseCase,
                featureFlagProvider,
                fAdsSegmentationWfUseCaseByAdUnit,
                fAdsBackgroundTimeTrackingUseCase,
                fAdsPrepareParamsForEventUseCase,
                fAdsInterstitialReportingThresholdUseCase,
                fAdsAdLoadFailureInfo
            )
        }
    }
    /**
     * Both callbacks are lazy and declared before fastWaterfall. Its initializer reads
     * fastCallback, so moving these below it would leave the delegate unset during construction.
     */
    private val fastCallback by lazy { FastCallback(this) }
    private val mainCallback by lazy { MainCallback(this) }
    private val fastWaterfall = FastWfInterstitial(
        activity,
        fAdsParams,
        listener,
        fadsUserReportingCommon,
        fAdsRevenueResolverUseCase,
        fAdsAdImpressionUseCase,
        featureFlagProvider,
        fAdsSegmentationWfUseCaseByAdUnit,
        fAdsBackgroundTimeTrackingUseCase,
        fAdsPrepareParamsForEventUseCase,
        fAdsInterstitialReportingThresholdUseCase,
        fAdsAdLoadFailureInfo
    ).apply {
        // The wrapped ad is created only when this callback runs. Until then every call falls back
        // to fastWaterfall.
        setLoadCallback(task)
        setEventSink(fastCallback)
    }

    private fun hasWrappedAd() = wrappedAd != null

    private fun isFastReady() = fastWaterfall.isAdReady()

    private fun hasLoadedWrappedAd() = wrappedAd?.isLoaded() ?: false

    private fun showFast() {
        fastWaterfall.setShowCalled(true)
        fastWaterfall.showAd()
    }

    private fun showWrapped() {
        wrappedAd?.apply {
            setRetryEnabled(true)
            showWithTestOptions()
        }
    }

    // Shows whichever waterfall currently offers the higher revenue.
    private fun showBestAvailable() {
        // A strict comparison, so a tie goes to the wrapped ad, e.g. 0.5 vs 0.5 shows wrapped.
        // With no wrapped ad the fallback is -1.0, and a fast revenue of -1.0 (banner showing)
        // never wins.
        if (getRevenue() > (wrappedAd?.getRevenue() ?: -1.0)) {
            showFast()
        } else {
            showWrapped()
        }
    }

    // Shows the fast ad, or reports that it was not loaded.
    private fun showOrAssert() {
        // When the fast ad is not ready, nothing is shown and an "ad_assert" event with connection
        // and mediation details goes to the listener.
        if (fastWaterfall.isAdReady()) {
            showFast()
        } else {
            hashMapOf("type" to "interstitialFastIsNotLoaded").run {
                put("connection", getConnectionType(hostActivity, false))
                putMediation(this)
                listener?.FAdsEvent("ad_assert", this, EventCategory.DEFAULT.value)
            }
        }
    }

    /**
     * Adds "fast" as the source to each event, along with the current loaded state of both
     * waterfalls.
     */
    private inner class FastCallback(private val builder: CombinedInterstitial) : WaterfallEventCallback {
        override fun trackAdUnitChanged(eventParams: HashMap<String,  String>) = putWaterfallStates("fast", builder.hasLoadedWrappedAd(), builder.isFastReady(), eventParams)

        override fun trackLoaded(eventParams: HashMap<String,  String>) = putWaterfallStates("fast", builder.hasLoadedWrappedAd(), builder.isFastReady(), eventParams)

        override fun trackClicked(eventParams: HashMap<String,  String>) = putWaterfallStates("fast", builder.hasLoadedWrappedAd(), builder.isFastReady(), eventParams)

        override fun trackDisplayed(eventParams: HashMap<String, String>) = putWaterfallStates("fast", builder.hasLoadedWrappedAd(), builder.isFastReady(), eventParams)

        override fun trackClosed(eventParams: HashMap<String, String>) = putWaterfallStates("fast", builder.hasLoadedWrappedAd(), builder.isFastReady(), eventParams)

        override fun trackLoadFailed(eventParams: HashMap<String, String>) = putWaterfallStates("fast", builder.hasLoadedWrappedAd(), builder.isFastReady(), eventParams)

        override fun trackLoadRequested(eventParams: HashMap<String, String>) {
            // load() runs before the states are added, so the event records the state after the
            // load request.
            builder.load()
            putWaterfallStates("fast", builder.hasLoadedWrappedAd(), builder.isFastReady(), eventParams)
        }

        override fun trackFailedToPlay(eventParams: HashMap<String, String>) = putWaterfallStates("fast", builder.hasLoadedWrappedAd(), builder.isFastReady(), eventParams)

        override fun trackShowFailed(eventParams: HashMap<String, String>) = putWaterfallStates("fast", builder.hasLoadedWrappedAd(), builder.isFastReady(), eventParams)

        override fun trackShowCalled(eventParams: HashMap<String, String>) = putWaterfallStates("fast", builder.hasLoadedWrappedAd(), builder.isFastReady(), eventParams)
    }

    /**
     * Same as FastCallback, but adds "main" as the source. It is passed to the wrapped ad when it
     * is built.
     */
    private inner class MainCallback(private val builder: CombinedInterstitial) : WaterfallEventCallback {
        override fun trackAdUnitChanged(eventParams: HashMap<String, String>) = putWaterfallStates("main", builder.hasLoadedWrappedAd(), builder.isFastReady(), eventParams)

        override fun trackLoaded(eventParams: HashMap<String, String>) = putWaterfallStates("main", builder.hasLoadedWrappedAd(), builder.isFastReady(), eventParams)

        override fun trackClicked(eventParams: HashMap<String, String>) = putWaterfallStates("main", builder.hasLoadedWrappedAd(), builder.isFastReady(), eventParams)

        override fun trackDisplayed(eventParams: HashMap<String, String>) = putWaterfallStates("main", builder.hasLoadedWrappedAd(), builder.isFastReady(), eventParams)

        override fun trackClosed(eventParams: HashMap<String, String>) = putWaterfallStates("main", builder.hasLoadedWrappedAd(), builder.isFastReady(), eventParams)

        override fun trackLoadFailed(eventParams: HashMap<String, String>) = putWaterfallStates("main", builder.hasLoadedWrappedAd(), builder.isFastReady(), eventParams)

        override fun trackLoadRequested(eventParams: HashMap<String, String>) {
            builder.load()
            putWaterfallStates("main", builder.hasLoadedWrappedAd(), builder.isFastReady(), eventParams)
        }

        override fun trackFailedToPlay(eventParams: HashMap<String, String>) = putWaterfallStates("main", builder.hasLoadedWrappedAd(), builder.isFastReady(), eventParams)

        override fun trackShowFailed(eventParams: HashMap<String, String>) = putWaterfallStates("main", builder.hasLoadedWrappedAd(), builder.isFastReady(), eventParams)

        override fun trackShowCalled(eventParams: HashMap<String, String>) = putWaterfallStates("main", builder.hasLoadedWrappedAd(), builder.isFastReady(), eventParams)
    }

    /**
     * Retry is turned on per show in showWrapped, so this setting is ignored.
     */
    override fun setRetryEnabled(retryEnabled: Boolean) {}

    override fun destroy() {
        fastWaterfall.destroyAd()
        // Clearing the reference makes later calls take the fast-only branches.
        wrappedAd?.destroy()
        wrappedAd = null
    }

    override fun getPlacement() = wrappedAd?.getPlacement() ?: fastWaterfall.placement

    /**
     * Returns -1.0 while a banner is showing, so showBestAvailable prefers the wrapped ad.
     */
    override fun getRevenue() = if (fAdsParams.bannerIsShowing()) -1.0 else fastWaterfall.revenue

    override fun isLoaded() = hasLoadedWrappedAd() || isFastReady()

    /**
     * Goes to the wrapped ad once it exists. Before that it turns the fast waterfall on or off.
     */
    override fun setAutoReload(autoReload: Boolean) {
        if (hasWrappedAd()) {
            wrappedAd?.setAutoReload(autoReload)
        } else {
            fastWaterfall.setActive(autoReload)
        }
    }

    override fun setTestMode(testMode: Boolean) {
        fastWaterfall.setShouldRewardOnShow(testMode)
        wrappedAd?.setTestMode(testMode)
    }

    override fun load() {
        if (hasWrappedAd()) {
            wrappedAd?.load()
        } else {
            // Without a wrapped ad nothing is loaded here. Only the "interstitialFast"
            // fail-to-show timer is cancelled.
            fadsFailToShowUseCase.cancelTimer("interstitialFast")
        }
    }

    override fun show() {
        if (hasWrappedAd()) {
            wrappedAd?.show()
        } else {
            // Before the wrapped ad exists, show() does not display the fast ad. Use
            // showWithTestOptions for that.
            fastWaterfall.enableProtectionIfNotReceived()
        }
    }

    override fun showWithFailOption() {
        // This value is only used on the fast path.
        val failPlacement = if (featureFlagProvider.isEnabled(FeatureFlag.INTERSTITIAL_TEST_OPTION_FAIL_TO_SHOW)) "TestFailToShow" else null
        if (hasWrappedAd()) {
            wrappedAd?.showWithFailOption()
        } else {
            fastWaterfall.skipWithPlacement(failPlacement)
        }
    }

    override fun showWithTestOptions() {
        // If both ads are loaded, the higher revenue wins. If only the wrapped ad is loaded, it is
        // shown. Otherwise the fast ad is shown or an assert is reported.
        if (wrappedAd != null && wrappedAd?.isLoaded() == true) {
            if (fastWaterfall.isAdReady()) {
                showBestAvailable()
            } else {
                showWrapped()
            }
        } else {
            showOrAssert()
        }
    }

    /**
     * Takes the larger of the two values, using 0 when there is no wrapped ad. For example,
     * wrapped 1200 and fast 900 gives 1200.
     */
    override fun getRevenueMicros() = max(wrappedAd?.getRevenueMicros() ?: 0L, fastWaterfall.lastEventTime)

    override fun setAdUnitId(adUnitId: String?) {
        wrappedAd?.setAdUnitId(adUnitId)
        fastWaterfall.setPlacement(adUnitId)
    }

    override fun setParams(fAdsParams: FAdsParams) {
        wrappedAd?.setParams(fAdsParams)
        fastWaterfall.updateParams(fAdsParams)
    }

    /**
     * Also true once show has been called on the fast ad, even if the wrapped ad is not ready.
     */
    override fun isReadyToShow(): Boolean = (wrappedAd?.isReadyToShow() ?: false) || fastWaterfall.isShowCalled()

    override fun getActivity(): Activity? = if (hasWrappedAd()) wrappedAd?.getActivity() else fastWaterfall.activity

    override fun setListener(listener: FAdsApplovinMaxListener?) {
        wrappedAd?.setListener(listener)
        fastWaterfall.setListener(listener)
    }

    override fun setPlacement(placement: String?) {
        wrappedAd?.setPlacement(placement)
        fastWaterfall.setTag(placement)
    }

    override fun trackEvent(type: String, placement: String?, functionCallback: FunctionCallback) {
        if (hasWrappedAd()) {
            wrappedAd?.trackEvent(type, placement, functionCallback)
        } else {
            // Before the wrapped ad exists, events start the fail-to-show timer instead of being
            // tracked.
            fadsFailToShowUseCase.startTimer(type, placement, functionCallback)
        }
    }
}
