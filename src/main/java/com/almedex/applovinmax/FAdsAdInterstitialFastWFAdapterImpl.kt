/*
 * Presents one interstitial adapter that fronts two waterfalls: a fast waterfall built at
 * construction and a main adapter created only when the fast waterfall's load callback fires.
 * Until the main adapter exists, timers, activation, closed-state protection and fail-to-show
 * handling go to the fast waterfall; afterwards they go to the main adapter, while the tag,
 * params, listener and placement setters reach whichever sides exist. showAd prefers a loaded main
 * adapter, compares revenues when both sides are ready, and otherwise falls back to the fast
 * waterfall. Two proxy listeners report every ad event from each side, tagged "fast" or "main",
 * together with both loaded flags.
 */
package com.almedex.applovinmax

import android.app.Activity

import com.almedex.applovinmax.mibefen.FAdsMibeFenWrapper
import com.almedex.applovinmax.feature.reporting.FadsUserReportingCommonAPI
import com.almedex.applovinmax.featureprovider.FeatureFlagProvider
import com.almedex.applovinmax.featureprovider.FeatureFlags
import com.almedex.applovinmax.segmentation.usecases.FAdsSegmentationWfUseCaseByAdUnitAPI
import com.almedex.applovinmax.usecases.FAdsBackgroundTimeTrackingUseCase
import com.almedex.applovinmax.usecases.FAdsCustomAdImpressionUseCase
import com.almedex.applovinmax.usecases.FAdsInterstitialReportingThresholdUseCase
import com.almedex.applovinmax.usecases.FAdsPrepareParamsForEventUseCase

import java.util.HashMap

/**
 * The constructor values are handed to the fast waterfall and, later, to whichever main adapter
 * gets built. Because these fields are never reassigned, a main adapter created after a setter
 * call still receives the constructor's listener and params.
 */
internal class FAdsAdInterstitialFastWFAdapterImpl(
    private val activity: Activity,
    private val fAdsParams: FAdsParams,
    private val listener: FAdsApplovinMaxListener?,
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
     * Null until the fast waterfall's load callback runs, and null again after destroy. Whether it
     * is set decides where the delegated calls below are routed.
     */
    private var interstitialMainWF: FAdsAdInterstitialAdapter? = null

    /**
     * Registered as the fast waterfall's load callback. Each invocation calls
     * createInterstitialMainWF, which does nothing while an instance already exists.
     */
    private val functionTriggerToInvokeInitializationMainWF: () -> Unit = {
        createInterstitialMainWF()
    }

    /**
     * Runs each time the trigger fires and creates interstitialMainWF if none exists yet. The
     * feature flag is read at that moment, not at construction.
     */
    private fun createInterstitialMainWF() {
        // After destroy resets the field to null, the next trigger builds a new adapter and reads
        // the flag again.
        if (interstitialMainWF != null) return
        // Both branches receive the main proxy listener, so their events are reported under the
        // "main" tag. Only the extra-waterfall variant also receives tasksManager.
        interstitialMainWF = if (featureFlagProvider.isFeatureEnabled(FeatureFlags.INTERSTITIAL_EXTRA_WF)) {
            FAdsAdInterstitialExtraWFAdapterImpl(
                activity = activity,
                fAdsParams = fAdsParams,
                listener = listener,
                proxyStatesListener = fAdsAdInterstitialMainWFProxyStatesListener,
                fadsUserReportingCommon = fadsUserReportingCommon,
                fAdsRevenueResolverUseCase = fAdsRevenueResolverUseCase,
                fAdsCustomAdImpressionUseCase = fAdsCustomAdImpressionUseCase,
                fadsFailToShowUseCase = fadsFailToShowUseCase,
                featureFlagProvider = featureFlagProvider,
                tasksManager = tasksManager,
                fAdsSegmentationWfUseCaseByAdUnit = fAdsSegmentationWfUseCaseByAdUnit,
                fAdsBackgroundTimeTrackingUseCase = fAdsBackgroundTimeTrackingUseCase,
                fAdsPrepareParamsForEventUseCase = fAdsPrepareParamsForEventUseCase,
                fAdsInterstitialReportingThresholdUseCase = fAdsInterstitialReportingThresholdUseCase,
                fAdsMibeFenWrapper = fAdsMibeFenWrapper
            )
        } else {
            FAdsAdInterstitialMaxAdapterImpl(
                activity = activity,
                fAdsParams = fAdsParams,
                listener = listener,
                statesListener = fAdsAdInterstitialMainWFProxyStatesListener,
                fadsUserReportingCommon = fadsUserReportingCommon,
                fAdsRevenueResolverUseCase = fAdsRevenueResolverUseCase,
                fAdsCustomAdImpressionUseCase = fAdsCustomAdImpressionUseCase,
                fadsFailToShowUseCase = fadsFailToShowUseCase,
                featureFlagProvider = featureFlagProvider,
                fAdsSegmentationWfUseCaseByAdUnit = fAdsSegmentationWfUseCaseByAdUnit,
                fAdsBackgroundTimeTrackingUseCase = fAdsBackgroundTimeTrackingUseCase,
                fAdsPrepareParamsForEventUseCase = fAdsPrepareParamsForEventUseCase,
                fAdsInterstitialReportingThresholdUseCase = fAdsInterstitialReportingThresholdUseCase,
                fAdsMibeFenWrapper = fAdsMibeFenWrapper
            )
        }
    }

    /**
     * Attached to the fast waterfall. Each callback forwards the event to
     * FAdsWaterfall.setUpWaterFallStates with "fast" and both loaded flags, which are read when
     * the event fires, so an earlier main load already shows as true.
     */
    private val fAdsAdInterstitialFastWFProxyStatesListener: FAdsAdInterstitialProxyStatesListener by lazy {
        object : FAdsAdInterstitialProxyStatesListener {
            override fun onAdLoaded(eventParams: HashMap<String, String>) {
                FAdsWaterfall.setUpWaterFallStates(
                    "fast",
                    isLoadedMainWF,
                    isLoadedFastWF,
                    eventParams
                )
            }

            override fun onAdLoadFailed(eventParams: HashMap<String, String>) {
                FAdsWaterfall.setUpWaterFallStates(
                    "fast",
                    isLoadedMainWF,
                    isLoadedFastWF,
                    eventParams
                )
            }

            override fun onAdDisplayed(eventParams: HashMap<String, String>) {
                FAdsWaterfall.setUpWaterFallStates(
                    "fast",
                    isLoadedMainWF,
                    isLoadedFastWF,
                    eventParams
                )
            }

            override fun onAdDisplayFailed(eventParams: HashMap<String, String>) {
                // Goes through this adapter's own routing: once the main adapter exists, a
                // fast-side display failure cancels the main adapter's timer rather than the
                // "interstitialFast" timer.
                cancelTimerFailToShow()
                FAdsWaterfall.setUpWaterFallStates(
                    "fast",
                    isLoadedMainWF,
                    isLoadedFastWF,
                    eventParams
                )
            }

            override fun onAdHidden(eventParams: HashMap<String, String>) {
                FAdsWaterfall.setUpWaterFallStates(
                    "fast",
                    isLoadedMainWF,
                    isLoadedFastWF,
                    eventParams
                )
            }

            override fun onAdClicked(eventParams: HashMap<String, String>) {
                FAdsWaterfall.setUpWaterFallStates(
                    "fast",
                    isLoadedMainWF,
                    isLoadedFastWF,
                    eventParams
                )
            }

            override fun onAdFailedToShow(eventParams: HashMap<String, String>) {
                FAdsWaterfall.setUpWaterFallStates(
                    "fast",
                    isLoadedMainWF,
                    isLoadedFastWF,
                    eventParams
                )
            }

            override fun onAdShow(eventParams: HashMap<String, String>) {
                FAdsWaterfall.setUpWaterFallStates(
                    "fast",
                    isLoadedMainWF,
                    isLoadedFastWF,
                    eventParams
                )
            }

            override fun onAdRequest(eventParams: HashMap<String, String>) {
                FAdsWaterfall.setUpWaterFallStates(
                    "fast",
                    isLoadedMainWF,
                    isLoadedFastWF,
                    eventParams
                )

            }

            override fun onAdUnitChanged(eventParams: HashMap<String, String>) {
                FAdsWaterfall.setUpWaterFallStates(
                    "fast",
                    isLoadedMainWF,
                    isLoadedFastWF,
                    eventParams
                )
            }

        }
    }

    /**
     * Given to whichever main adapter is built and tags its events "main". Being lazy, it is
     * created the first time a main adapter is constructed, not when this class is built.
     */
    private val fAdsAdInterstitialMainWFProxyStatesListener: FAdsAdInterstitialProxyStatesListener by lazy {
        object : FAdsAdInterstitialProxyStatesListener {
            override fun onAdLoaded(eventParams: HashMap<String, String>) {
                FAdsWaterfall.setUpWaterFallStates(
                    "main",
                    isLoadedMainWF,
                    isLoadedFastWF,
                    eventParams
                )
            }

            override fun onAdLoadFailed(eventParams: HashMap<String, String>) {
                FAdsWaterfall.setUpWaterFallStates(
                    "main",
                    isLoadedMainWF,
                    isLoadedFastWF,
                    eventParams
                )
            }

            override fun onAdDisplayed(eventParams: HashMap<String, String>) {
                FAdsWaterfall.setUpWaterFallStates(
                    "main",
                    isLoadedMainWF,
                    isLoadedFastWF,
                    eventParams
                )
            }

            override fun onAdDisplayFailed(eventParams: HashMap<String, String>) {
                // Uses the same routing as the fast side, so the cancelled timer depends only on
                // whether interstitialMainWF is set at that moment.
                cancelTimerFailToShow()
                FAdsWaterfall.setUpWaterFallStates(
                    "main",
                    isLoadedMainWF,
                    isLoadedFastWF,
                    eventParams
                )
            }

            override fun onAdHidden(eventParams: HashMap<String, String>) {
                FAdsWaterfall.setUpWaterFallStates(
                    "main",
                    isLoadedMainWF,
                    isLoadedFastWF,
                    eventParams
                )
            }

            override fun onAdClicked(eventParams: HashMap<String, String>) {
                FAdsWaterfall.setUpWaterFallStates(
                    "main",
                    isLoadedMainWF,
                    isLoadedFastWF,
                    eventParams
                )
            }

            override fun onAdFailedToShow(eventParams: HashMap<String, String>) {
                FAdsWaterfall.setUpWaterFallStates(
                    "main",
                    isLoadedMainWF,
                    isLoadedFastWF,
                    eventParams
                )
            }

            override fun onAdShow(eventParams: HashMap<String, String>) {
                FAdsWaterfall.setUpWaterFallStates(
                    "main",
                    isLoadedMainWF,
                    isLoadedFastWF,
                    eventParams
                )
            }

            override fun onAdRequest(eventParams: HashMap<String, String>) {
                FAdsWaterfall.setUpWaterFallStates(
                    "main",
                    isLoadedMainWF,
                    isLoadedFastWF,
                    eventParams
                )
            }

            override fun onAdUnitChanged(eventParams: HashMap<String, String>) {
                FAdsWaterfall.setUpWaterFallStates(
                    "main",
                    isLoadedMainWF,
                    isLoadedFastWF,
                    eventParams
                )
            }
        }
    }

    // Declared after the trigger and the lazy listeners, which it uses during initialization
    private val interstitialFastWF: FAdsInterstitialFastWaterfall = FAdsInterstitialFastWaterfall(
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
    ).apply {
        // This callback is the only shown path that creates the main adapter; without it,
        // interstitialMainWF stays null and every call keeps routing to the fast side.
        setLoadCallback(functionTriggerToInvokeInitializationMainWF)
        setProxyStatesListener(fAdsAdInterstitialFastWFProxyStatesListener)
    }

    /**
     * Despite its name, this checks only whether the main adapter has been created. Every routing
     * branch below depends on it, and it becomes false again after destroy.
     */
    private fun isFastWFResultObtained(): Boolean {
        return interstitialMainWF != null
    }

    internal val isLoadedFastWF: Boolean
        get() = interstitialFastWF.isReadyToShow

    /**
     * False while no main adapter exists; otherwise it asks the main adapter itself.
     */
    internal val isLoadedMainWF: Boolean
        get() = interstitialMainWF?.let {
            it.isLoaded()
        } ?: false

    /**
     * Marks show-called before showing, so the combined isShowCalled already reports true for the
     * fast side while the ad is displayed.
     */
    private fun showInterstitialFastWF() {
        interstitialFastWF.setShowCalled(true)
        interstitialFastWF.showAd()
    }

    private fun showMainInterstitialMainWF() {
        // Does nothing when no main adapter exists.
        interstitialMainWF?.let {
            it.isShowCalled(true)
            it.showAd()
        }
    }

    /**
     * Ties go to the main side because the comparison is strict. For example, fast 0.5 against
     * main 0.4 shows fast, and 0.4 against 0.4 shows main. A missing main adapter counts as -1.0.
     * With the skip flag, fast reports -1.0 and loses to any main revenue of -1.0 or more.
     */
    private fun tryToShowFastWFInCasePriceIsHigher() {
        val realRevenue = getRealRevenue()
        val mainWFRevenue = interstitialMainWF?.getRealRevenue() ?: -1.0
        if (realRevenue > mainWFRevenue) showInterstitialFastWF() else {
            showMainInterstitialMainWF()
        }
    }

    /**
     * If the fast waterfall is not ready, nothing is shown. Instead an "ad_assert" event is sent
     * carrying the type, the connection name and the mediation version fields.
     */
    private fun tryToShowFastWFInCasesMainIsNotLoaded() {
        if (interstitialFastWF.isReadyToShow) showInterstitialFastWF() else {
            val eventParams = HashMap<String, String>()
            eventParams["type"] = "interstitialFastIsNotLoaded"
            val connectionName = FAdsConnectivity.getConnectionName(activity, false)
            eventParams["connection"] = connectionName
            FAdsUtils.setMediationVersionV3(eventParams)
            listener?.FAdsEvent("ad_assert", eventParams, EventLevel.DEFAULT.level())
        }
    }

    /**
     * Before the main adapter exists, this cancels the shared timer under the fixed key
     * "interstitialFast", whatever type was passed when the timer was started.
     */
    override fun cancelTimerFailToShow() {
        if (isFastWFResultObtained()) {
            interstitialMainWF?.let {
                it.cancelTimerFailToShow()
            }
        } else fadsFailToShowUseCase.cancelTimer("interstitialFast")
    }

    /**
     * Clearing the field sends later calls back to the fast-side branches and lets the next load
     * callback build a fresh main adapter.
     */
    override fun destroy() {
        interstitialFastWF.destroy()
        interstitialMainWF?.destroy()
        interstitialMainWF = null
    }

    override fun enableProtectionInCaseClosedStateNotReceived() {
        if (isFastWFResultObtained()) {
            interstitialMainWF?.let {
                it.enableProtectionInCaseClosedStateNotReceived()
            }
        } else interstitialFastWF.enableClosedStateProtection()
    }

    /**
     * In the main branch, a null adapter yields an empty string. The fast branch asserts that the
     * fast waterfall's ad unit id is non-null.
     */
    override fun getAdUnit(): String {
        return if (isFastWFResultObtained()) {
            interstitialMainWF?.let {
                it.getAdUnit()
            } ?: ""
        } else interstitialFastWF.getAdUnitId()!!
    }

    /**
     * Returns the main adapter's activity once it exists, even when that is null; it does not fall
     * back to the fast side.
     */
    override fun getCurrentActivity(): Activity? {
        return if (isFastWFResultObtained()) {
            interstitialMainWF?.getCurrentActivity()
        } else {
            interstitialFastWF.getActivity()
        }
    }

    /**
     * Prefers the main adapter's placement and falls back to the fast one when there is no main
     * adapter or its placement is null.
     */
    override fun getPlacement(): String? {
        return interstitialMainWF?.getPlacement() ?: interstitialFastWF.placement
    }

    /**
     * This value is the fast side's revenue, not a combined one. showAd compares it against the
     * main adapter's revenue.
     */
    override fun getRealRevenue(): Double {
        return if (fAdsParams.getIsNeedSkipRealPriceForInterstitialFastWFCompare()) -1.0 else interstitialFastWF.revenue
    }

    /**
     * Takes the later of the two times. For example, main 1200 and fast 1500 give 1500; without a
     * main adapter its side counts as 0.
     */
    override fun getTimeStampInterstitial(): Long {
        return maxOf(
            interstitialMainWF?.getTimeStampInterstitial() ?: 0L,
            interstitialFastWF.getLastEventTime()
        )
    }

    /**
     * True when either side can show, which matches the two fallback paths in showAd.
     */
    override fun isLoaded(): Boolean {
        return isLoadedMainWF || isLoadedFastWF
    }

    override fun isShowCalled(showCalled: Boolean) {

    }

    override fun isShowCalled(): Boolean {
        // Elvis binds tighter than ||, so this is true when either the main adapter (if present)
        // or the fast waterfall has show-called set.
        return interstitialMainWF?.isShowCalled() ?: false || interstitialFastWF.isShowCalled()
    }

    override fun onFailToShowInvoked() {
        // The test scenario name is passed only to the fast waterfall; the main branch does not
        // receive it.
        val scenario =
            if (featureFlagProvider.isFeatureEnabled(FeatureFlags.INTERSTITIAL_TEST_OPTION_FAIL_TO_SHOW)) "TestFailToShow" else null
        if (isFastWFResultObtained()) {
            interstitialMainWF?.let {
                it.onFailToShowInvoked()
            }
        } else interstitialFastWF.showFailed(scenario)
    }

    /**
     * Unlike the setters below, this reaches only one side, chosen by whether the main adapter
     * exists.
     */
    override fun setActive(active: Boolean) {
        if (isFastWFResultObtained()) {
            interstitialMainWF?.let {
                it.setActive(active)
            }
        } else interstitialFastWF.setActive(active)
    }

    /**
     * Sent to both sides. A main adapter created later does not receive a tag set before it
     * existed.
     */
    override fun setAnalyticsTag(tag: String?) {
        interstitialMainWF?.setAnalyticsTag(tag)
        interstitialFastWF.setTag(tag)
    }

    /**
     * The new params reach only the sides that exist now; the constructor's fAdsParams field stays
     * unchanged.
     */
    override fun setFadsParamsUpdated(fAdsParams: FAdsParams) {
        interstitialMainWF?.setFadsParamsUpdated(fAdsParams)
        interstitialFastWF.updateParams(fAdsParams)
    }

    /**
     * Only an existing main adapter gets the new listener; a later one is built from the
     * constructor's listener.
     */
    override fun setListener(listener: FAdsApplovinMaxListener?) {
        interstitialMainWF?.setListener(listener)
        interstitialFastWF.setMaxListener(listener)
    }

    /**
     * Sets both sides. getPlacement reads the main adapter's value first.
     */
    override fun setPlacement(placement: String?) {
        interstitialMainWF?.setPlacement(placement)
        interstitialFastWF.placement = placement
    }

    /**
     * Cases: if the main adapter is loaded and fast is ready, the revenue comparison decides; if
     * main is loaded and fast is not, main is shown; if main is absent or not loaded, fast is
     * shown when ready, otherwise an assert event is sent.
     */
    override fun showAd() {
        interstitialMainWF?.let {
            if (it.isLoaded()) {
                if (interstitialFastWF.isReadyToShow) tryToShowFastWFInCasePriceIsHigher() else {
                    showMainInterstitialMainWF()
                }
            } else tryToShowFastWFInCasesMainIsNotLoaded()

        } ?: tryToShowFastWFInCasesMainIsNotLoaded()
    }

    /**
     * Before the main adapter exists, the timer runs in the shared fail-to-show use case under the
     * caller's type; after that, the main adapter owns it.
     */
    override fun startTimerFailToShow(type: String, functionCallback: FunctionCallback) {
        if (isFastWFResultObtained()) {
            interstitialMainWF?.let {
                it.startTimerFailToShow(type, functionCallback)
            }
        } else fadsFailToShowUseCase.startTimerFailToShow(
            type,
            functionCallback
        )
    }
}
