/*
 * Implements FAdsInterstitial as a facade that builds one InterstitialAdManager2 from the
 * constructor arguments, wires callbacks into it at construction and forwards almost every call to
 * it. Timers go to the injected FailToShowTimer instead: trackEvent starts them and load cancels
 * the "interstitial" one. FeatureChecker flags decide which test path showWithFailOption and
 * showWithTestOptions take. Several methods forward to controller methods with other names, so
 * values pair up through the controller, not through matching names here.
 */
package com.lanbezo.applovinmax

import android.app.Activity
import com.almedex.applovinmax.FAdsAdInterstitialProxyStatesListener
import events.AdLoadFailureInfo
import features.Feature
import features.FeatureChecker
import logging.Logger
import revenue.ImpressionRevenueListener
import usecase.FAdsAdParamsProvider
import usecase.FAdsBackgroundTimeTracking
import usecase.FAdsImpressionUseCase
import usecase.FAdsRevenueProcessor
import usecase.SegmentationByAdUnitUseCase

internal class InterstitialAdApiImpl(
    activity: Activity,
    fAdsParams: FAdsParams,
    listener: FAdsApplovinMaxListener?,
    eventTracker: FAdsAdInterstitialProxyStatesListener?,
    fadsUserReportingCommon: ImpressionRevenueListener,
    fAdsRevenueResolverUseCase: FAdsRevenueResolverUseCase,
    fAdsAdImpressionUseCase: FAdsImpressionUseCase,
    private val fadsFailToShowUseCase: FailToShowTimer,
    private val featureFlagProvider: FeatureChecker,
    fAdsSegmentationWfUseCaseByAdUnit: SegmentationByAdUnitUseCase,
    fAdsBackgroundTimeTrackingUseCase: FAdsBackgroundTimeTracking,
    fAdsPrepareParamsForEventUseCase: FAdsAdParamsProvider,
    fAdsInterstitialReportingThresholdUseCase: FAdsRevenueProcessor,
    fAdsAdLoadFailureInfo: AdLoadFailureInfo
) : FAdsInterstitial {

    /**
     * Runs load(), which cancels the "interstitial" timer; init below registers it as the
     * display-fail callback.
     */
    private val trigger: () -> Unit = { load() }

    private val adController = InterstitialAdManager2(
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
        fAdsInterstitialReportingThresholdUseCase,
        fAdsAdLoadFailureInfo
    )

    /**
     * Properties and init blocks run in source order, so trigger and adController are already set
     * here; moving this block above them would use them uninitialized.
     */
    init {
        adController.setDisplayFailCallback(trigger)
        adController.setEventTracker(eventTracker)
    }

    override fun getAdUnitId(): String? = adController.getTag()

    override fun load() {
        fadsFailToShowUseCase.cancelTimer("interstitial")
    }

    override fun destroy() {
        adController.destroy()
    }

    override fun show() {
        adController.enableProtection()
    }

    override fun showWithFailOption() {
        // With INTERSTITIAL_TEST_OPTION_FAIL_TO_SHOW on, the retry gets the message
        // "TestFailToShow"; otherwise it gets null.
        val testMessage = if (featureFlagProvider.isEnabled(Feature.INTERSTITIAL_TEST_OPTION_FAIL_TO_SHOW)) "TestFailToShow" else null
        adController.retryShowAfterFail(testMessage)
    }

    /**
     * Fail-to-play is checked first and wins when both flags are on. The fail-to-show branch only
     * logs and never calls show, so show runs only when neither flag is set.
     */
    override fun showWithTestOptions() {
        if (featureFlagProvider.isEnabled(Feature.INTERSTITIAL_TEST_OPTION_FAIL_TO_PLAY)) {
            Logger.printLog("!!!_ATTENTION_!!!, Interstitial option fail to play is enabled.")
            // Cancels the "interstitial" timer before the simulated failure is reported.
            load()
            // Simulates a display failure for testing
            adController.handleDisplayFailed(adController.getAdUnitId(), "TestFailToPlay", adController.getCreativeId(), adController.getAdReviewCreativeId(), StubMaxError("interstitial"))
        } else if (featureFlagProvider.isEnabled(Feature.INTERSTITIAL_TEST_OPTION_FAIL_TO_SHOW)) {
            Logger.printLog("ATTENTION, Interstitial option fail to show is enabled.")
        } else {
            adController.show()
        }
    }

    override fun getPlacement(): String? = adController.getPlacement()

    /**
     * These are custom getters, so each read asks the controller again rather than returning a
     * stored value.
     */
    override val revenueMicros: Long
        get() = adController.getLastEventTime()

    override val revenue: Double
        get() = adController.getRevenue()

    override fun isLoaded(): Boolean = adController.isLoadedAndReady()

    override fun setAutoReload(value: Boolean) {
        adController.setActive(value)
    }

    override fun isReadyToShow(): Boolean {
        return adController.isShowCalled()
    }

    override fun setTestMode(value: Boolean) {
        adController.setRewardQueued(value)
    }

    override fun setParams(fAdsParams: FAdsParams) {
        adController.setParams(fAdsParams)
    }

    /**
     * Stores through the controller's setPlacement, which getPlacement() reads back; setPlacement
     * below stores through setTag, which getAdUnitId() reads.
     */
    override fun setAdUnitId(value: String?) {
        adController.setPlacement(value)
    }

    override fun getActivity(): Activity? = adController.getActivity()

    override fun setRetryEnabled(value: Boolean) {
        adController.setShowCalled(value)
    }

    override fun setListener(listener: FAdsApplovinMaxListener?) {
        adController.setListener(listener)
    }

    /**
     * Not part of FAdsInterstitial; sets the controller's fallback callback, which is separate
     * from the display-fail callback that init registers.
     */
    fun setTrigger(trigger: () -> Unit) {
        adController.setFallbackCallback(trigger)
    }

    override fun setPlacement(value: String?) {
        adController.setTag(value)
    }

    /**
     * Timers are keyed by type, and load() cancels only "interstitial", so a timer started under
     * any other type is never cancelled from this class.
     */
    override fun trackEvent(type: String, value: String?, functionCallback: VoidAction) {
        fadsFailToShowUseCase.startTimer(type, value, functionCallback)
    }

    override fun setRetryAction(function: () -> Unit) {
        adController.setAutoShowCallback(function)
    }
}
