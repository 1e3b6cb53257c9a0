/*
 * Pairs a main interstitial with an optional extra waterfall and chooses which one to show. The
 * main one is DalvaVelInterstitialAd when MEDIATION_POST_BID_INTERSTITIAL is on, otherwise
 * InterstitialAdApiImpl. The extra InterstitialExtraAdManager is created lazily, at start behind a
 * flag or when main invokes the callback it was given, and only while INTERSTITIAL_EXTRA_WF is
 * enabled. On show, the side with the higher revenue wins, and extraShowing records which side was
 * shown so that load, showWithFailOption and trackEvent are routed to it. Most setters forward to
 * both sides, and destroy drops both.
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
import java.util.HashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max

/**
 * fAdsParams and listener are mutable so that an extra waterfall created later, and the ad_assert
 * event, use the latest values.
 */
internal class InterstitialWithExtraWaterfall(
    private val activity: Activity,
    private var fAdsParams: FAdsParams,
    private var listener: FAdsApplovinMaxListener?,
    revenueTracker: FAdsAdInterstitialProxyStatesListener?,
    private val fadsUserReportingCommon: ImpressionRevenueListener,
    private val fAdsRevenueResolverUseCase: FAdsRevenueResolverUseCase,
    private val fAdsAdImpressionUseCase: FAdsImpressionUseCase,
    private val fadsFailToShowUseCase: FailToShowTimer,
    private val featureFlagProvider: FeatureChecker,
    private val tasksManager: TaskScheduler,
    private val fAdsSegmentationWfUseCaseByAdUnit: SegmentationByAdUnitUseCase,
    private val fAdsBackgroundTimeTrackingUseCase: FAdsBackgroundTimeTracking,
    private val fAdsPrepareParamsForEventUseCase: FAdsAdParamsProvider,
    private val fAdsInterstitialReportingThresholdUseCase: FAdsRevenueProcessor,
    private val fAdsAdLoadFailureInfo: AdLoadFailureInfo
) : FAdsInterstitial {

    private var mainWaterfall: FAdsInterstitial? = null
    private var extraWaterfall: InterstitialExtraAdManager? = null
    /**
     * The same callback is handed to either main implementation; initExtraWaterfall returns early
     * once extra exists, so repeated invocations create at most one.
     */
    private val listenerCallback: () -> Unit = { initExtraWaterfall() }
    /**
     * True after the extra side was shown, false after main was shown or before any show.
     */
    private val extraShowing = AtomicBoolean()

    init {
        if (featureFlagProvider.isEnabled(Feature.MEDIATION_POST_BID_INTERSTITIAL)) {
            mainWaterfall = DalvaVelInterstitialAd(
                activity,
                fAdsParams,
                listener,
                revenueTracker,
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
            ).apply {
                setFailCallback(listenerCallback)
            }
        } else {
            mainWaterfall = InterstitialAdApiImpl(
                activity,
                fAdsParams,
                listener,
                revenueTracker,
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
            ).apply {
                setTrigger(listenerCallback)
            }
        }
        // Main's first request ran in its constructor, before the trigger was set.
        if (featureFlagProvider.isEnabled(Feature.INTERSTITIAL_EXTRA_WF_IS_LAUNCH_ON_START)) {
            initExtraWaterfall()
        }
    }

    /**
     * Returns -1.0 when extra is missing or the params ask to skip its real price. Because the
     * comparison below is strict, a tie goes to main; for example, extra 0.8 against main 0.5
     * shows extra, while 0.5 against 0.5 shows main.
     */
    private fun getExtraRevenue(): Double {
        return if (!fAdsParams.isNeedSkipRealPriceForInterstitialExtraCompare) extraWaterfall?.getRevenue() ?: -1.0
        else -1.0
    }

    private fun getMainRevenue(): Double {
        return mainWaterfall?.revenue ?: -1.0
    }

    /**
     * The feature flag is checked on every call, so nothing is created while it is off, even if
     * main fires its callback.
     */
    private fun initExtraWaterfall() {
        if (featureFlagProvider.isEnabled(Feature.INTERSTITIAL_EXTRA_WF)) {
            if (extraWaterfall != null) return

            Logger.printLog("Feature InterstitialExtraWF invoked")

            extraWaterfall = InterstitialExtraAdManager(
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
            )
        }
    }

    private fun showExtraWaterfall() {
        extraWaterfall?.let {
            extraShowing.set(true)
            it.setShowCalled(true)
            it.show()
        }
    }

    private fun showMainWaterfall() {
        mainWaterfall?.let {
            extraShowing.set(false)
            it.setRetryEnabled(true)
            it.showWithTestOptions()
        }
    }

    private fun showHigherRevenueWaterfall() {
        if (getExtraRevenue() > getMainRevenue()) showExtraWaterfall()
        else showMainWaterfall()
    }

    /**
     * Used when main is not loaded. Extra is still shown if it is ready; otherwise an ad_assert
     * event with the connection type and mediation fields goes to the listener, and nothing is
     * shown.
     */
    private fun reportExtraNotLoaded() {
        if (extraWaterfall?.isAdReady() == true) {
            showExtraWaterfall()
        }
        else {
            val params = HashMap<String, String>().apply {
                put("type", "interstitialExtraIsNotLoaded")
                put("connection", NetworkState.getConnectionType(activity, false))
            }

            FAdsConfigUtils.putMediation(params)

            listener?.FAdsEvent(
                "ad_assert",
                params,
                FAdsEventPriority.DEFAULT.value
            )
        }
    }

    /**
     * The same flag is forwarded to main as test mode and to extra as reward pending.
     */
    override fun setTestMode(active: Boolean) {
        mainWaterfall?.setTestMode(active)
        extraWaterfall?.setRewardPending(active)
    }

    /**
     * After an extra show, only the timer keyed "interstitialExtra" is cancelled and main is not
     * called.
     */
    override fun load() {
        if (extraShowing.get()) fadsFailToShowUseCase.cancelTimer("interstitialExtra")
        else mainWaterfall?.load()
    }

    override fun destroy() {
        mainWaterfall?.destroy()
        mainWaterfall = null

        extraWaterfall?.destroy()
        extraWaterfall = null
    }

    override fun show() {
        mainWaterfall?.show()
        extraWaterfall?.enableProtection()
    }

    /**
     * Routed by the side last shown: extra gets a load request, main its own fail-option show.
     */
    override fun showWithFailOption() {
        if (extraShowing.get()) extraWaterfall?.requestLoad(null)
        else mainWaterfall?.showWithFailOption()
    }

    /**
     * With the extra flag off, main is always chosen. With it on: if both main and extra are
     * ready, revenues are compared; if only main is ready, main is shown; if main is not loaded,
     * reportExtraNotLoaded decides.
     */
    override fun showWithTestOptions() {
        if (featureFlagProvider.isEnabled(Feature.INTERSTITIAL_EXTRA_WF)) {
            // main waterfall disponivel p/ exibiçao
            if (mainWaterfall?.isLoaded() == true) {
                // extra WF disponivel p/ exibicao
                if (extraWaterfall?.isAdReady() == true) {
                    showHigherRevenueWaterfall()
                }
                else {
                    showMainWaterfall()
                }
            }
            // main waterfall indisponivel p/ exibiçao
            else {
                reportExtraNotLoaded()
            }
        }
        else {
            showMainWaterfall()
        }
    }

    override fun getPlacement(): String? {
        return mainWaterfall?.getPlacement() ?: extraWaterfall?.getPlacement()
    }

    /**
     * Takes the larger of the two sides' values, counting a missing side as 0.
     */
    override val revenueMicros: Long
        get() = max(
            mainWaterfall?.revenueMicros ?: 0L,
            extraWaterfall?.getLastEventTime() ?: 0L
        )

    /**
     * Reports only main's revenue, and -1.0 once main is destroyed.
     */
    override val revenue: Double
        get() = mainWaterfall?.revenue ?: -1.0

    override fun isLoaded(): Boolean {
        return (
            (mainWaterfall?.isLoaded() == true) ||
            (extraWaterfall?.isAdReady() == true)
        )
    }

    override fun setAutoReload(active: Boolean) {
        mainWaterfall?.setAutoReload(active)
        extraWaterfall?.setActive(active)
    }

    /**
     * Intentionally empty here; showMainWaterfall sets retry on main itself just before showing.
     */
    override fun setRetryEnabled(active: Boolean) {}

    override fun setAdUnitId(placement: String?) {
        mainWaterfall?.setAdUnitId(placement)
        extraWaterfall?.setPlacement(placement)
    }

    /**
     * Stored so that a later-created extra waterfall and getExtraRevenue's skip check read the new
     * params.
     */
    override fun setParams(fAdsParams: FAdsParams) {
        this.fAdsParams = fAdsParams
        mainWaterfall?.setParams(fAdsParams)
        extraWaterfall?.updateParams(fAdsParams)
    }

    override fun isReadyToShow(): Boolean {
        return mainWaterfall?.isReadyToShow() == true || extraWaterfall?.isShowCalled() == true
    }

    override fun setListener(listener: FAdsApplovinMaxListener?) {
        this.listener = listener
        mainWaterfall?.setListener(listener)
        extraWaterfall?.setListener(listener)
    }

    override fun setPlacement(tag: String?) {
        mainWaterfall?.setPlacement(tag)
        extraWaterfall?.setTag(tag)
    }

    /**
     * Only main supplies the activity, so this is null after destroy.
     */
    override fun getActivity(): Activity? {
        return mainWaterfall?.getActivity()
    }

    /**
     * Routed by extraShowing: for the extra side the shared timer is started directly, and load()
     * later cancels it only under the key "interstitialExtra".
     */
    override fun trackEvent(
        type: String,
        placementId: String?,
        functionCallback: VoidAction
    ) {
        if (extraShowing.get()) fadsFailToShowUseCase.startTimer(type, placementId, functionCallback)
        else mainWaterfall?.trackEvent(type, placementId, functionCallback)
    }
}
