/*
 * Combines a fast interstitial controller with a second, lazily built interstitial and exposes
 * both as one FAdsInterstitial. The fast controller is created with this object and is given a
 * load callback that builds the wrapped ad when invoked, choosing the extra-waterfall variant when
 * its feature flag is on. Several public calls go to the wrapped ad once it exists and to the fast
 * controller before that, while the setters and destroy reach both. Events from each side pass
 * through a callback that tags them "fast" or "main" and logs both sides' readiness, and an ad
 * request from either side calls load().
 */
package com.lanbezo.applovinmax

import android.app.Activity
import com.almedex.applovinmax.FAdsAdInterstitialProxyStatesListener
import com.lanbezo.applovinmax.FAdsWaterfallLogger.putWaterfallStates
import events.AdLoadFailureInfo
import features.Feature
import features.FeatureChecker
import java.util.HashMap
import kotlin.math.max
import revenue.ImpressionRevenueListener
import usecase.FAdsAdParamsProvider
import usecase.FAdsBackgroundTimeTracking
import usecase.FAdsImpressionUseCase
import usecase.FAdsRevenueProcessor
import usecase.SegmentationByAdUnitUseCase

internal class CombinedInterstitial(
    activity: Activity,
    private val fAdsParams: FAdsParams,
    private val listener: FAdsApplovinMaxListener?,
    private val fadsUserReportingCommon: ImpressionRevenueListener,
    private val fAdsRevenueResolverUseCase: FAdsRevenueResolverUseCase,
    private val fAdsAdImpressionUseCase: FAdsImpressionUseCase,
    private val fadsFailToShowUseCase: FailToShowTimer,
    private val featureFlagProvider: FeatureChecker,
    private val tasksManager: TaskScheduler,
    private val fAdsSegmentationWfUseCaseByAdUnit: SegmentationByAdUnitUseCase,
    private val fAdsBackgroundTimeTracking: FAdsBackgroundTimeTracking,
    private val fAdsPrepareParamsForEventUseCase: FAdsAdParamsProvider,
    private val fAdsInterstitialReportingThresholdUseCase: FAdsRevenueProcessor,
    private val fAdsAdLoadFailureInfo: AdLoadFailureInfo
) : FAdsInterstitial {
    /**
     * Activity handed to the wrapped ad when it is built, and used for the connection type in the
     * not-loaded assert event.
     */
    private val hostActivity = activity
    /**
     * Null until the load callback runs and again after destroy(); while null, hasWrappedAd() is
     * false and the routing methods send work to the fast controller.
     */
    private var wrappedAd: FAdsInterstitial? = null
    /**
     * Builds the wrapped ad, picking the extra-waterfall class when INTERSTITIAL_EXTRA_WF is on;
     * only that class receives the task scheduler. It reads mainCallback, so the main callback is
     * first created when this runs.
     */
    private val task: () -> Unit = {
        wrappedAd = if (featureFlagProvider.isEnabled(Feature.INTERSTITIAL_EXTRA_WF)) {
            InterstitialWithExtraWaterfall(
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
                fAdsBackgroundTimeTracking,
                fAdsPrepareParamsForEventUseCase,
                fAdsInterstitialReportingThresholdUseCase,
                fAdsAdLoadFailureInfo
            )
        } else {
            InterstitialAdApiImpl(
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
                fAdsBackgroundTimeTracking,
                fAdsPrepareParamsForEventUseCase,
                fAdsInterstitialReportingThresholdUseCase,
                fAdsAdLoadFailureInfo
            )
        }
    }
    /**
     * Both callbacks are lazy delegates declared above fastWaterfall, so the delegate objects
     * already exist when fastWaterfall's apply block reads fastCallback during construction; as
     * plain vals declared below it, they would still be null there.
     */
    private val fastCallback by lazy { FastCallback(this) }
    private val mainCallback by lazy { MainCallback(this) }
    private val fastWaterfall = InterstitialFastAdController(
        activity,
        fAdsParams,
        listener,
        fadsUserReportingCommon,
        fAdsRevenueResolverUseCase,
        fAdsAdImpressionUseCase,
        featureFlagProvider,
        fAdsSegmentationWfUseCaseByAdUnit,
        fAdsBackgroundTimeTracking,
        fAdsPrepareParamsForEventUseCase,
        fAdsInterstitialReportingThresholdUseCase,
        fAdsAdLoadFailureInfo
    ).apply {
        // Gives the controller the task that builds the wrapped ad and the sink that receives its
        // events.
        setLoadCallback(task)
        setEventSink(fastCallback)
    }

    private fun hasWrappedAd() = wrappedAd != null

    private fun isFastReady() = fastWaterfall.isAdReady()

    /**
     * False when the wrapped ad is missing as well as when it is not loaded.
     */
    private fun hasLoadedWrappedAd() = wrappedAd?.isLoaded() ?: false

    private fun showFast() {
        fastWaterfall.setShowCalled(true)
        fastWaterfall.showAd()
    }

    /**
     * Retry is turned on only here, just before the wrapped ad shows itself with test options.
     */
    private fun showWrapped() {
        wrappedAd?.apply {
            setRetryEnabled(true)
            showWithTestOptions()
        }
    }

    // Shows whichever waterfall currently offers the higher revenue.
    private fun showBestAvailable() {
        // Compares this object's revenue, which is the fast revenue or -1.0 while a banner shows,
        // with the wrapped ad's, and a tie goes to the wrapped ad; for example 0.03 against 0.02
        // shows the fast ad, while with a banner showing -1.0 loses unless the wrapped revenue is
        // below -1.0.
        if (revenue > (wrappedAd?.revenue ?: -1.0)) {
            showFast()
        } else {
            showWrapped()
        }
    }

    // Shows the fast ad, or reports that it was not loaded.
    private fun showOrAssert() {
        if (fastWaterfall.isAdReady()) {
            showFast()
        } else {
            // Builds an ad_assert event with the type, the connection type and mediation fields,
            // then sends it at default priority through the listener, if one is set.
            hashMapOf("type" to "interstitialFastIsNotLoaded").run {
                put("connection", NetworkState.getConnectionType(hostActivity, false))
                FAdsConfigUtils.putMediation(this)
                listener?.FAdsEvent("ad_assert", this, FAdsEventPriority.DEFAULT.value)
            }
        }
    }

    /**
     * Logs each fast-controller event through the waterfall logger, tagged "fast" and passing the
     * event's parameter map with whether the wrapped ad is loaded and whether the fast ad is
     * ready.
     */
    private inner class FastCallback(private val builder: CombinedInterstitial) : FAdsAdInterstitialProxyStatesListener {
        override fun onAdUnitChanged(eventParams: HashMap<String,  String>) = putWaterfallStates("fast", builder.hasLoadedWrappedAd(), builder.isFastReady(), eventParams)

        override fun onAdLoaded(eventParams: HashMap<String,  String>) = putWaterfallStates("fast", builder.hasLoadedWrappedAd(), builder.isFastReady(), eventParams)

        override fun onAdClicked(eventParams: HashMap<String,  String>) = putWaterfallStates("fast", builder.hasLoadedWrappedAd(), builder.isFastReady(), eventParams)

        override fun onAdDisplayed(eventParams: HashMap<String, String>) = putWaterfallStates("fast", builder.hasLoadedWrappedAd(), builder.isFastReady(), eventParams)

        override fun onAdHidden(eventParams: HashMap<String, String>) = putWaterfallStates("fast", builder.hasLoadedWrappedAd(), builder.isFastReady(), eventParams)

        override fun onAdLoadFailed(eventParams: HashMap<String, String>) = putWaterfallStates("fast", builder.hasLoadedWrappedAd(), builder.isFastReady(), eventParams)

        /**
         * An ad request first calls load(), which loads the wrapped ad if one exists or else
         * cancels the interstitialFast fail-to-show timer, and only then logs the states.
         */
        override fun onAdRequest(eventParams: HashMap<String, String>) {
            builder.load()
            putWaterfallStates("fast", builder.hasLoadedWrappedAd(), builder.isFastReady(), eventParams)
        }

        override fun onAdDisplayFailed(eventParams: HashMap<String, String>) = putWaterfallStates("fast", builder.hasLoadedWrappedAd(), builder.isFastReady(), eventParams)

        override fun onAdFailedToShow(eventParams: HashMap<String, String>) = putWaterfallStates("fast", builder.hasLoadedWrappedAd(), builder.isFastReady(), eventParams)

        override fun onAdShow(eventParams: HashMap<String, String>) = putWaterfallStates("fast", builder.hasLoadedWrappedAd(), builder.isFastReady(), eventParams)
    }

    /**
     * Same as the fast callback but tagged "main"; it is handed to the wrapped ad when that is
     * built, so the wrapped ad's events arrive here.
     */
    private inner class MainCallback(private val builder: CombinedInterstitial) : FAdsAdInterstitialProxyStatesListener {
        override fun onAdUnitChanged(eventParams: HashMap<String, String>) = putWaterfallStates("main", builder.hasLoadedWrappedAd(), builder.isFastReady(), eventParams)

        override fun onAdLoaded(eventParams: HashMap<String, String>) = putWaterfallStates("main", builder.hasLoadedWrappedAd(), builder.isFastReady(), eventParams)

        override fun onAdClicked(eventParams: HashMap<String, String>) = putWaterfallStates("main", builder.hasLoadedWrappedAd(), builder.isFastReady(), eventParams)

        override fun onAdDisplayed(eventParams: HashMap<String, String>) = putWaterfallStates("main", builder.hasLoadedWrappedAd(), builder.isFastReady(), eventParams)

        override fun onAdHidden(eventParams: HashMap<String, String>) = putWaterfallStates("main", builder.hasLoadedWrappedAd(), builder.isFastReady(), eventParams)

        override fun onAdLoadFailed(eventParams: HashMap<String, String>) = putWaterfallStates("main", builder.hasLoadedWrappedAd(), builder.isFastReady(), eventParams)

        override fun onAdRequest(eventParams: HashMap<String, String>) {
            builder.load()
            putWaterfallStates("main", builder.hasLoadedWrappedAd(), builder.isFastReady(), eventParams)
        }

        override fun onAdDisplayFailed(eventParams: HashMap<String, String>) = putWaterfallStates("main", builder.hasLoadedWrappedAd(), builder.isFastReady(), eventParams)

        override fun onAdFailedToShow(eventParams: HashMap<String, String>) = putWaterfallStates("main", builder.hasLoadedWrappedAd(), builder.isFastReady(), eventParams)

        override fun onAdShow(eventParams: HashMap<String, String>) = putWaterfallStates("main", builder.hasLoadedWrappedAd(), builder.isFastReady(), eventParams)
    }

    /**
     * Empty on purpose for the combined object; retry is switched on for the wrapped ad only in
     * showWrapped().
     */
    override fun setRetryEnabled(retryEnabled: Boolean) {}

    /**
     * Clearing wrappedAd after destroying it sends later routed calls to the fast controller.
     */
    override fun destroy() {
        fastWaterfall.destroy()
        wrappedAd?.destroy()
        wrappedAd = null
    }

    /**
     * The fast placement is used when the wrapped ad is missing or reports a null placement.
     */
    override fun getPlacement() = wrappedAd?.getPlacement() ?: fastWaterfall.getPlacement()

    override val revenue: Double get() = if (fAdsParams.isBannerShowing()) -1.0 else fastWaterfall.getRevenue()

    override fun isLoaded() = hasLoadedWrappedAd() || isFastReady()

    /**
     * Before the wrapped ad exists, the flag instead toggles whether the fast controller is
     * active.
     */
    override fun setAutoReload(autoReload: Boolean) {
        if (hasWrappedAd()) {
            wrappedAd?.setAutoReload(autoReload)
        } else {
            fastWaterfall.setActive(autoReload)
        }
    }

    /**
     * Test mode is passed to the fast controller as its reward-on-show setting.
     */
    override fun setTestMode(testMode: Boolean) {
        fastWaterfall.setShouldRewardOnShow(testMode)
        wrappedAd?.setTestMode(testMode)
    }

    /**
     * Without a wrapped ad, load() requests nothing and only cancels the interstitialFast timer.
     */
    override fun load() {
        if (hasWrappedAd()) {
            wrappedAd?.load()
        } else {
            fadsFailToShowUseCase.cancelTimer("interstitialFast")
        }
    }

    /**
     * Without a wrapped ad, show() does not display the fast ad; it only enables the fast
     * controller's closed-state protection.
     */
    override fun show() {
        if (hasWrappedAd()) {
            wrappedAd?.show()
        } else {
            fastWaterfall.enableProtectionInCaseClosedStateNotReceived()
        }
    }

    override fun showWithFailOption() {
        // The TestFailToShow placement is chosen only under its feature flag and is used only on
        // the fast path.
        val failPlacement = if (featureFlagProvider.isEnabled(Feature.INTERSTITIAL_TEST_OPTION_FAIL_TO_SHOW)) "TestFailToShow" else null
        if (hasWrappedAd()) {
            wrappedAd?.showWithFailOption()
        } else {
            fastWaterfall.skipWithPlacement(failPlacement)
        }
    }

    override fun showWithTestOptions() {
        // Wrapped loaded and fast ready chooses by revenue, wrapped loaded alone shows the wrapped
        // ad, and otherwise the fast ad is shown or an assert is sent.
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
     * Takes the larger of the wrapped ad's revenueMicros, or 0 when absent, and the fast
     * controller's last event time; with no wrapped ad and a last event time of 5000, the result
     * is 5000.
     */
    override val revenueMicros: Long get() = max(wrappedAd?.revenueMicros ?: 0L, fastWaterfall.getLastEventTime())

    /**
     * Setters use safe calls, so values set before the wrapped ad exists reach only the fast
     * controller; the wrapped ad is built from the constructor's params and listener.
     */
    override fun setAdUnitId(adUnitId: String?) {
        wrappedAd?.setAdUnitId(adUnitId)
        fastWaterfall.setPlacement(adUnitId)
    }

    override fun setParams(fAdsParams: FAdsParams) {
        wrappedAd?.setParams(fAdsParams)
        fastWaterfall.setFadsParamsUpdated(fAdsParams)
    }

    /**
     * True once show has been called on the fast controller, even if the wrapped ad is absent or
     * not ready.
     */
    override fun isReadyToShow(): Boolean = (wrappedAd?.isReadyToShow() ?: false) || fastWaterfall.isShowCalled()

    override fun getActivity(): Activity? = if (hasWrappedAd()) wrappedAd?.getActivity() else fastWaterfall.getActivity()

    override fun setListener(listener: FAdsApplovinMaxListener?) {
        wrappedAd?.setListener(listener)
        fastWaterfall.setListener(listener)
    }

    override fun setPlacement(placement: String?) {
        wrappedAd?.setPlacement(placement)
        fastWaterfall.setTag(placement)
    }

    /**
     * With no wrapped ad, the event and its callback go to the fail-to-show timer instead.
     */
    override fun trackEvent(type: String, placement: String?, functionCallback: VoidAction) {
        if (hasWrappedAd()) {
            wrappedAd?.trackEvent(type, placement, functionCallback)
        } else {
            fadsFailToShowUseCase.startTimer(type, placement, functionCallback)
        }
    }
}
