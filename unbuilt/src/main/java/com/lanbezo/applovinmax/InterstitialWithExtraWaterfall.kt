package com.lanbezo.applovinmax

import android.app.Activity
import featureflag.FeatureFlag
import featureflag.FeatureFlagProvider
import loadfailure.FAdsAdLoadFailureInfo
import logging.Logger
import reporting.FadsUserReportingCommon
import segmentation.FAdsSegmentationWfUseCaseByAdUnit
import usecase.FAdsAdImpressionUseCase
import usecase.FAdsBackgroundTimeTrackingUseCase
import usecase.FAdsInterstitialReportingThresholdUseCase
import usecase.FAdsPrepareParamsForEventUseCase
import java.util.HashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max

/**
 * Wraps a main controller and, with INTERSTITIAL_EXTRA_WF on, an extra waterfall. The main one is
 * post-bid when MEDIATION_POST_BID_INTERSTITIAL is on and standard otherwise. A show goes to
 * whichever loaded one reports more revenue.
 */
class InterstitialWithExtraWaterfall(
    private val activity: Activity,
    private val fAdsParams: FAdsParams,
    private val listener: FAdsApplovinMaxListener?,
    revenueTracker: AdEventTracker?,
    private val fadsUserReportingCommon: FadsUserReportingCommon,
    private val fAdsRevenueResolverUseCase: FAdsRevenueResolverUseCase,
    private val fAdsAdImpressionUseCase: FAdsAdImpressionUseCase,
    private val fadsFailToShowUseCase: FadsFailToShowUseCase,
    private val featureFlagProvider: FeatureFlagProvider,
    private val tasksManager: TasksManager,
    private val fAdsSegmentationWfUseCaseByAdUnit: FAdsSegmentationWfUseCaseByAdUnit,
    private val fAdsBackgroundTimeTrackingUseCase: FAdsBackgroundTimeTrackingUseCase,
    private val fAdsPrepareParamsForEventUseCase: FAdsPrepareParamsForEventUseCase,
    private val fAdsInterstitialReportingThresholdUseCase: FAdsInterstitialReportingThresholdUseCase,
    private val fAdsAdLoadFailureInfo: FAdsAdLoadFailureInfo
) : InterstitialController {

    private var mainWaterfall: InterstitialController? = null
    private var extraWaterfall: ExtraInterstitialWaterfall? = null
    /**
     * Declared above init so it is already assigned when passed to setOnLoadedCallback.
     * Initializers and init blocks run in source order.
     */
    private val listenerCallback: () -> Unit = { initExtraWaterfall() }
    /**
     * Records whether the last show went to the extra waterfall. Fail handling and retry use it to
     * pick which side to route to.
     */
    private val extraShowing = AtomicBoolean()

    init {
        if (featureFlagProvider.isEnabled(FeatureFlag.MEDIATION_POST_BID_INTERSTITIAL)) {
            mainWaterfall = DalvaVelInterstitial(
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
                setOnLoadedCallback(listenerCallback)
            }
        } else {
            mainWaterfall = StandardInterstitial(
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
                setOnLoadedCallback(listenerCallback)
            }
        }
    }

    private fun getExtraRevenue(): Double {
        // Returns -1.0 when extra revenue is ignored or there is no extra waterfall.
        return if (!fAdsParams.isExtraWaterfallRevenueIgnored()) extraWaterfall?.getRevenue() ?: -1.0
        else -1.0
    }

    private fun getMainRevenue(): Double {
        return mainWaterfall?.getRevenue() ?: -1.0
    }

    /**
     * Called each time main reports a load. The extra waterfall is created once, and only if the
     * flag is on at that moment.
     */
    private fun initExtraWaterfall() {
        if (featureFlagProvider.isEnabled(FeatureFlag.INTERSTITIAL_EXTRA_WF)) {
            if (extraWaterfall != null) return

            Logger.log("Feature InterstitialExtraWF invoked")

            extraWaterfall = ExtraInterstitialWaterfall(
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
            // Set before show() so failure handling after it routes to the extra waterfall.
            extraShowing.set(true)
            it.setShowCalled(true)
            it.show()
        }
    }

    private fun showMainWaterfall() {
        mainWaterfall?.let {
            extraShowing.set(false)
            it.setShowCalled( true )
            it.showInterstitial()
        }
    }

    private fun showHigherRevenueWaterfall() {
        // Strictly greater, so a tie goes to main. Example: extra 0.40 and main 0.40 shows main,
        // while extra 0.41 shows extra.
        if (getExtraRevenue() > getMainRevenue()) showExtraWaterfall()
        else showMainWaterfall()
    }

    /**
     * Reached when main is not loaded. Shows extra if it is ready, otherwise emits an ad_assert
     * event carrying the connection type.
     */
    private fun reportExtraNotLoaded() {
        if (extraWaterfall?.isLoadedAndReady() == true) {
            showExtraWaterfall()
        }
        else {
            val params = HashMap<String, String>().apply {
                put("type", "interstitialExtraIsNotLoaded")
                put("connection", ConnectionInfo.getConnectionType(activity, false))
            }

            CommonEventParams.addTo(params)

            listener?.FAdsEvent(
                "ad_assert",
                params,
                EventPriority.DEFAULT.value
            )
        }
    }

    override fun setRewardQueued(active: Boolean) {
        mainWaterfall?.setRewardQueued(active)
        extraWaterfall?.setRewardQueued(active)
    }

    override fun handleFailToShow() {
        // Extra failures are reported under their own "interstitialExtra" type, while main's are
        // delegated.
        if (extraShowing.get()) fadsFailToShowUseCase.execute("interstitialExtra")
        else mainWaterfall?.handleFailToShow()
    }

    /**
     * Nulling both turns later calls into no-ops through the safe calls.
     */
    override fun destroy() {
        mainWaterfall?.destroy()
        mainWaterfall = null

        extraWaterfall?.destroy()
        extraWaterfall = null
    }

    override fun enableProtection() {
        mainWaterfall?.enableProtection()
        extraWaterfall?.enableProtection()
    }

    override fun retryShowAfterFail() {
        if (extraShowing.get()) extraWaterfall?.retryShowAfterFail(null)
        else mainWaterfall?.retryShowAfterFail()
    }

    override fun showInterstitial() {
        if (featureFlagProvider.isEnabled(FeatureFlag.INTERSTITIAL_EXTRA_WF)) {
            // main waterfall disponivel p/ exibiçao
            if (mainWaterfall?.isLoaded == true) {
                // extra WF disponivel p/ exibicao
                if (extraWaterfall?.isLoadedAndReady() == true) {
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
            // Without the extra flag, main is asked to show even when not loaded, and its own
            // checks decide.
            showMainWaterfall()
        }
    }

    override fun getPlacement(): String? {
        // Main's placement comes first. Extra is used only when main is gone or has none.
        return mainWaterfall?.getPlacement() ?: extraWaterfall?.getPlacement()
    }

    /**
     * A missing waterfall counts as 0, so the result is the latest event of either.
     */
    override fun getLastEventTime(): Long {
        return max(
            mainWaterfall?.getLastEventTime() ?: 0L,
            extraWaterfall?.getLastEventTime() ?: 0L
        )
    }

    /**
     * Reflects main only, so the extra waterfall's revenue is not included. Returns -1.0 after
     * destroy.
     */
    override fun getRevenue(): Double {
        return mainWaterfall?.getRevenue() ?: -1.0
    }

    override val isLoaded: Boolean
        get() {
            return (
                (mainWaterfall?.isLoaded == true) ||
                (extraWaterfall?.isLoadedAndReady() == true)
            )
        }

    override fun setActive(active: Boolean) {
        mainWaterfall?.setActive(active)
        extraWaterfall?.setActive(active)
    }

    /**
     * Does nothing. The show paths set the flag on the chosen waterfall themselves.
     */
    override fun setShowCalled(active: Boolean) {}

    override fun setPlacement(placement: String?) {
        mainWaterfall?.setPlacement(placement)
        extraWaterfall?.setPlacement(placement)
    }

    override fun setFadsParamsUpdated(fAdsParams: FAdsParams) {
        mainWaterfall?.setFadsParamsUpdated(fAdsParams)
        extraWaterfall?.setFadsParamsUpdated(fAdsParams)
    }

    override fun isShowCalled(): Boolean {
        return mainWaterfall?.isShowCalled() == true || extraWaterfall?.isShowCalled() == true
    }

    override fun setListener(listener: FAdsApplovinMaxListener?) {
        mainWaterfall?.setListener(listener)
        extraWaterfall?.setListener(listener)
    }

    override fun setTag(tag: String?) {
        mainWaterfall?.setTag(tag)
        extraWaterfall?.setTag(tag)
    }

    override fun getActivity(): Activity? {
        // Main only, so this is null after destroy.
        return mainWaterfall?.getActivity()
    }

    override fun handleFailToShow(
        type: String,
        placementId: String?,
        functionCallback: FunctionCallback
    ) {
        if (extraShowing.get()) fadsFailToShowUseCase.execute(type, placementId, functionCallback)
        else mainWaterfall?.handleFailToShow(type, placementId, functionCallback)
    }
}
