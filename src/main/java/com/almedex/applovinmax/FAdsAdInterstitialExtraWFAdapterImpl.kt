/*
 * Presents one interstitial adapter that wraps a main waterfall adapter and an optional extra
 * waterfall ad. A feature flag picks the main adapter's implementation at construction. The extra
 * ad is created either at start or when the main adapter calls back through the trigger lambda.
 * Setters and lifecycle calls go to both sides, while most getters read only the main one. showAd
 * picks the side to show, and isInterstitialExtraWFWin remembers that choice so later fail-to-show
 * timers and callbacks reach the same side.
 */
package com.almedex.applovinmax

import android.app.Activity

import com.almedex.applovinmax.mibefen.FAdsMibeFenWrapper
import com.almedex.applovinmax.feature.reporting.FadsUserReportingCommonAPI
import com.almedex.applovinmax.featureprovider.FeatureFlagProvider
import com.almedex.applovinmax.featureprovider.FeatureFlags
import com.almedex.applovinmax.logs.LogManager
import com.almedex.applovinmax.segmentation.usecases.FAdsSegmentationWfUseCaseByAdUnitAPI
import com.almedex.applovinmax.usecases.FAdsBackgroundTimeTrackingUseCase
import com.almedex.applovinmax.usecases.FAdsCustomAdImpressionUseCase
import com.almedex.applovinmax.usecases.FAdsInterstitialReportingThresholdUseCase
import com.almedex.applovinmax.usecases.FAdsPrepareParamsForEventUseCase

import java.util.HashMap
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Fallback timestamp for a missing side; since getTimeStampInterstitial takes the maximum, a real
 * positive time from either side always beats it.
 */
const val DEFAULT_UNKNOWN_TIME = 0L
class FAdsAdInterstitialExtraWFAdapterImpl(
    val activity: Activity,
    var fAdsParams: FAdsParams,
    private var listener: FAdsApplovinMaxListener?,
    proxyStatesListener: FAdsAdInterstitialProxyStatesListener?,
    private val fadsUserReportingCommon: FadsUserReportingCommonAPI,
    private val fAdsRevenueResolverUseCase: FAdsRevenueResolverUseCase,
    private val fAdsCustomAdImpressionUseCase: FAdsCustomAdImpressionUseCase,
    private val fadsFailToShowUseCase: FadsFailToShowUseCase,
    private val featureFlagProvider: FeatureFlagProvider,
    private val tasksManager: FadsTaskExecutor,
    private val fAdsSegmentationWfUseCaseByAdUnit: FAdsSegmentationWfUseCaseByAdUnitAPI,
    private val fAdsBackgroundTimeTrackingUseCase: FAdsBackgroundTimeTrackingUseCase,
    private val fAdsPrepareParamsForEventUseCase: FAdsPrepareParamsForEventUseCase,
    private val fAdsInterstitialReportingThresholdUseCase: FAdsInterstitialReportingThresholdUseCase,
    private val fAdsMibeFenWrapper: FAdsMibeFenWrapper
) : FAdsAdInterstitialAdapter {

    /**
     * Given to the main adapter so it can ask for the extra ad; because initInterstitialExtraWF
     * skips when one already exists, repeated calls create at most one instance.
     */
    private val functionTriggerToInvokeInitializationExtraWF: () -> Unit = { initInterstitialExtraWF() }
    private var interstitialMainWF: FAdsAdInterstitialAdapter? = null
    /**
     * Stays null until initInterstitialExtraWF runs with the INTERSTITIAL_EXTRA_WF flag on, and
     * again after destroy.
     */
    private var interstitialExtraWF: FAdsInterstitialExtraWFAd? = null
    /**
     * Starts false, so before any show the timer and fail-to-show calls are routed to the main
     * adapter.
     */
    private val isInterstitialExtraWFWin = AtomicBoolean()

    init {
        // Both implementations get the same dependencies and the same trigger, except
        // tasksManager, which only the post-bid variant receives.
        interstitialMainWF = if (featureFlagProvider.isFeatureEnabled(FeatureFlags.MEDIATION_POST_BID_INTERSTITIAL)) {
            FAdsAdInterstitialDalvaVelAdapterImpl(
                activity,
                fAdsParams,
                listener,
                proxyStatesListener,
                fadsUserReportingCommon,
                fAdsRevenueResolverUseCase,
                fAdsCustomAdImpressionUseCase,
                fadsFailToShowUseCase,
                featureFlagProvider,
                tasksManager,
                fAdsSegmentationWfUseCaseByAdUnit,
                fAdsBackgroundTimeTrackingUseCase,
                fAdsPrepareParamsForEventUseCase,
                fAdsInterstitialReportingThresholdUseCase,
                fAdsMibeFenWrapper
            ).also { fAdsAdInterstitialAdapter ->
                fAdsAdInterstitialAdapter.setUPFunctionTriggerToInvokeInitializationExtraWF(functionTriggerToInvokeInitializationExtraWF)
            }
        } else {
            FAdsAdInterstitialMaxAdapterImpl(
                activity,
                fAdsParams,
                listener,
                proxyStatesListener,
                fadsUserReportingCommon,
                fAdsRevenueResolverUseCase,
                fAdsCustomAdImpressionUseCase,
                fadsFailToShowUseCase,
                featureFlagProvider,
                fAdsSegmentationWfUseCaseByAdUnit,
                fAdsBackgroundTimeTrackingUseCase,
                fAdsPrepareParamsForEventUseCase,
                fAdsInterstitialReportingThresholdUseCase,
                fAdsMibeFenWrapper
            ).also { fAdsAdInterstitialAdapter ->
                fAdsAdInterstitialAdapter.setUPFunctionTriggerToInvokeInitializationExtraWF(functionTriggerToInvokeInitializationExtraWF)
            }
        }
        // Main's first request ran in its constructor, before the trigger was set.
        if (featureFlagProvider.isFeatureEnabled(FeatureFlags.INTERSTITIAL_EXTRA_WF_IS_LAUNCH_ON_START)) {
            // Without this flag, the extra ad is only created when the main adapter invokes the
            // trigger.
            initInterstitialExtraWF()
        }
    }

    /**
     * Uses -1.0 to mean "no price" when the params say to skip the real price, when there is no
     * extra ad, or when its revenueValue is null.
     */
    private fun getRealRevenueFromExtraWF(): Double {
        var price = -1.0
        if (!fAdsParams.isNeedSkipRealPriceForInterstitialExtraCompare && interstitialExtraWF != null) {
            price = interstitialExtraWF?.revenueValue ?: -1.0
        }
        return price
    }

    /**
     * A missing main adapter or null revenue also gives -1.0, so two unknown prices compare as
     * equal.
     */
    private fun getRealRevenueFromMainWF(): Double = interstitialMainWF?.getRealRevenue() ?: -1.0

    private fun initInterstitialExtraWF() {
        // Both checks are needed: the flag keeps the extra ad off entirely, and the null check
        // stops a second trigger call from replacing a live instance.
        if (featureFlagProvider.isFeatureEnabled(FeatureFlags.INTERSTITIAL_EXTRA_WF) && interstitialExtraWF == null) {
            LogManager.writeLogs("Feature InterstitialExtraWF invoked")
            interstitialExtraWF = FAdsInterstitialExtraWFAd(
                activity,
                fAdsParams,
                listener,
                fadsUserReportingCommon,
                fAdsRevenueResolverUseCase,
                fAdsCustomAdImpressionUseCase,
                featureFlagProvider,
                fAdsSegmentationWfUseCaseByAdUnit,
                fAdsBackgroundTimeTrackingUseCase,
                fAdsPrepareParamsForEventUseCase,
                fAdsInterstitialReportingThresholdUseCase
            )
        }
    }

    private fun showInterstitialExtraWF() {
        interstitialExtraWF?.run {
            // The win flag is set before the show starts, so callbacks fired during showing are
            // routed to the extra side.
            isInterstitialExtraWFWin.set(true)
            setShowCalled(true)
            showInterstitial()
        }
    }

    private fun showMainInterstitialWF() {
        interstitialMainWF?.run {
            isInterstitialExtraWFWin.set(false)
            // Marks the inner adapter's show flag directly, because this wrapper's own
            // isShowCalled(Boolean) does nothing.
            isShowCalled(true)
            showAd()
        }
    }

    private fun tryToShowExtraWFInCasePriceIsHigher() {
        // The comparison is strict, so a tie goes to main: extra 0.8 against main 0.8 shows main,
        // and extra 0.8 against main -1.0 shows extra.
        if (getRealRevenueFromExtraWF() > getRealRevenueFromMainWF()) {
            showInterstitialExtraWF()
        } else {
            showMainInterstitialWF()
        }
    }

    private fun tryToShowExtraWFInCasesMainIsNotLoaded() {
        // Reached only when main is not loaded; if extra is not ready either, no ad is shown and
        // only an ad_assert event is sent through the current listener.
        if (interstitialExtraWF?.isAdReady == true) {
            showInterstitialExtraWF()
        } else {
            HashMap<String, String>().apply {
                val type = "interstitialExtraIsNotLoaded"
                this["type"] = type
                this["connection"] = FAdsConnectivity.getConnectionName(activity, false)
                FAdsUtils.setMediationVersionV3(this)
                listener?.FAdsEvent("ad_assert", this, EventLevel.DEFAULT.level())
            }
        }
    }

    /**
     * Reports only the main adapter's ad unit, or "" once destroy has cleared it.
     */
    override fun getAdUnit(): String {
            interstitialMainWF?.getAdUnit()?.let { adUnit ->
                return adUnit
            }
            return ""
        }

    override fun getCurrentActivity(): Activity? = interstitialMainWF?.getCurrentActivity()

    /**
     * Uses the extra placement only when main is null or returns null.
     */
    override fun getPlacement(): String? = interstitialMainWF?.getPlacement() ?: interstitialExtraWF?.placement

    /**
     * Unlike the private comparison helpers, this public value never includes the extra ad's
     * revenue.
     */
    override fun getRealRevenue(): Double = interstitialMainWF?.getRealRevenue() ?: -1.0

    override fun getTimeStampInterstitial(): Long {
            val timeStampMainWF = interstitialMainWF?.getTimeStampInterstitial() ?: DEFAULT_UNKNOWN_TIME
            val timeStampExtraWF = interstitialExtraWF?.lastEventTime ?: DEFAULT_UNKNOWN_TIME
            // The later of the two: main 1000 and extra 1500 returns 1500, and if both are missing
            // it returns 0.
            return timeStampMainWF.coerceAtLeast(timeStampExtraWF)
        }

    override fun startTimerFailToShow(type: String, functionCallback: FunctionCallback) {
        if (isInterstitialExtraWFWin.get()) {
            // For the extra side the shared use case runs the timer, since the extra ad has no
            // timer method of its own here.
            fadsFailToShowUseCase.startTimerFailToShow(type, functionCallback)
        } else {
            interstitialMainWF?.startTimerFailToShow(type, functionCallback)
        }
    }

    override fun cancelTimerFailToShow() {
        if (isInterstitialExtraWFWin.get()) {
            fadsFailToShowUseCase.cancelTimer("interstitialExtra")
        } else {
            interstitialMainWF?.cancelTimerFailToShow()
        }
    }

    /**
     * Both references are nulled, so every later call on this wrapper becomes a no-op through the
     * safe calls.
     */
    override fun destroy() {
        interstitialMainWF?.destroy()
        interstitialMainWF = null

        interstitialExtraWF?.destroy()
        interstitialExtraWF = null
    }

    override fun isShowCalled(): Boolean {
        val isShowCalledMainWF = interstitialMainWF?.isShowCalled() ?: false
        val isShowInProgressExtraWF = interstitialExtraWF?.isShowInProgress ?: false
        // True while either side is showing, whichever one won.
        return isShowCalledMainWF || isShowInProgressExtraWF
    }

    override fun onFailToShowInvoked() {
        if (isInterstitialExtraWFWin.get()) {
            // The extra side is told of the failure with a null argument, whereas main uses its
            // own callback.
            interstitialExtraWF?.failShow(null)
        } else {
            interstitialMainWF?.onFailToShowInvoked()
        }
    }

    override fun setAnalyticsTag(tag: String?) {
        interstitialMainWF?.setAnalyticsTag(tag)
        interstitialExtraWF?.tag = tag
    }

    override fun setFadsParamsUpdated(fAdsParams: FAdsParams) {
        // Kept locally because getRealRevenueFromExtraWF reads the skip setting from it and an
        // extra ad created later is built with it.
        this.fAdsParams = fAdsParams
        interstitialMainWF?.setFadsParamsUpdated(fAdsParams)
        interstitialExtraWF?.setParams(fAdsParams)
    }

    override fun setListener(listener: FAdsApplovinMaxListener?) {
        // Stored so the ad_assert event and an extra ad created later use the latest listener.
        this.listener = listener
        interstitialMainWF?.setListener(listener)
        interstitialExtraWF?.setListener(listener)
    }

    override fun setPlacement(placement: String?) {
        interstitialMainWF?.setPlacement(placement)
        interstitialExtraWF?.placement = placement
    }

    override fun setActive(active: Boolean) {
        interstitialMainWF?.setActive(active)
        interstitialExtraWF?.setActive(active)
    }

    /**
     * True if either side can show, which matches the branches in showAd that can show an ad.
     */
    override fun isLoaded(): Boolean = (interstitialMainWF?.isLoaded() ?: false) || (interstitialExtraWF?.isAdReady ?: false)

    override fun showAd() {
        // With the flag off, main is always shown, even if an extra ad was already created.
        if (featureFlagProvider.isFeatureEnabled(FeatureFlags.INTERSTITIAL_EXTRA_WF)) {
            if (interstitialMainWF?.isLoaded() == true) {
                if (interstitialExtraWF?.isAdReady == true) {
                    tryToShowExtraWFInCasePriceIsHigher()
                } else {
                    showMainInterstitialWF()
                }
            } else {
                tryToShowExtraWFInCasesMainIsNotLoaded()
            }
        } else {
            showMainInterstitialWF()
        }
    }

    /**
     * Has no effect; the main side's flag is set inside showMainInterstitialWF instead.
     */
    override fun isShowCalled(isShowCalled: Boolean) {
        //do nothing
    }

    override fun enableProtectionInCaseClosedStateNotReceived() {
        // Each side gets its own protection call, so a missing close or impression event is
        // handled whichever side showed.
        interstitialMainWF?.enableProtectionInCaseClosedStateNotReceived()
        interstitialExtraWF?.enableProtectionIfNoImpression()
    }


}
