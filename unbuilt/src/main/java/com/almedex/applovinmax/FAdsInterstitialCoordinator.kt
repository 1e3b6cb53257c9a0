/*
 * Combines two interstitial sources behind one FAdsInterstitial. The first is a FastInterstitialAd
 * built at construction. The second is an adapter created later: FAdsInterstitialExtraWf or
 * FAdsInterstitialMain, depending on a feature flag. The fast ad receives createAdapter as its
 * ready callback, so the second adapter exists only after that callback runs; until then
 * hasAdapter() is false and most calls go to the fast ad or to failToShowUseCase. On resumeAd the
 * coordinator picks which loaded ad to display, comparing revenue when both are ready, and two
 * nested listeners report every waterfall event with its source and the readiness of both ads.
 */
package com.almedex.applovinmax

import android.app.Activity
import featureflags.FeatureFlag
import featureflags.FeatureFlagProvider
import reporting.FAdsUserReportingCommon
import segmentation.FAdsSegmentationWfUseCase
import segmentation.FAdsSegmentationWfUseCaseByAdUnit
import usecases.FAdsBackgroundTimeTrackingUseCase
import usecases.FAdsCustomAdImpressionUseCase
import usecases.FAdsInterstitialReportingThresholdUseCase
import usecases.FAdsPrepareParamsForEventUseCase
import java.util.HashMap
import kotlin.math.max

/**
 * Most dependencies pass unchanged to FastInterstitialAd and to whichever second adapter
 * createAdapter builds; failToShowUseCase is used here and by the second adapter but not given to
 * the fast ad, and tasksManager reaches only FAdsInterstitialExtraWf.
 */
internal class FAdsInterstitialCoordinator(
    private val activity: Activity,
    private val params: FAdsParams,
    private val listener: FAdsApplovinMaxListener?,
    private val userReportingCommon: FAdsUserReportingCommon,
    private val revenueResolverUseCase: FAdsRevenueResolverUseCase,
    private val customAdImpressionUseCase: FAdsCustomAdImpressionUseCase,
    private val failToShowUseCase: FAdsFailToShowUseCase,
    private val featureFlagProvider: FeatureFlagProvider,
    private val tasksManager: TaskExecutor2,
    private val segmentationWfUseCase: FAdsSegmentationWfUseCase,
    private val segmentationWfUseCaseByAdUnit: FAdsSegmentationWfUseCaseByAdUnit,
    private val backgroundTimeTrackingUseCase: FAdsBackgroundTimeTrackingUseCase,
    private val prepareParamsForEventUseCase: FAdsPrepareParamsForEventUseCase,
    private val interstitialReportingThresholdUseCase: FAdsInterstitialReportingThresholdUseCase
) : FAdsInterstitial {

    // Handed to the fast adapter; creates the main waterfall adapter when invoked.
    private val trigger = ::createAdapter

    /**
     * Lazy, and declared above defaultAdapter, because the fast ad's apply block fetches this
     * listener while the constructor is still running.
     */
    private val fastListener = lazy {
        FastListener(this)
    }

    private fun getFastListener() = fastListener.value

    /**
     * One MainListener instance is handed to every adapter createAdapter builds, so events from a
     * replacement adapter are still tagged "main".
     */
    private val mainListener = lazy {
        MainListener(this)
    }

    private fun getMainListener() = mainListener.value

    /**
     * Built eagerly in the constructor; trigger and fastListener must stay declared above it,
     * since moving this property higher would make its apply block read them before they are
     * initialized.
     */
    private val defaultAdapter = FastInterstitialAd(
        activity,
        params,
        listener,
        userReportingCommon,
        revenueResolverUseCase,
        customAdImpressionUseCase,
        featureFlagProvider,
        segmentationWfUseCase,
        segmentationWfUseCaseByAdUnit,
        backgroundTimeTrackingUseCase,
        prepareParamsForEventUseCase,
        interstitialReportingThresholdUseCase
    ).apply {
        setReadyCallback(trigger)
        setWaterfallListener(getFastListener())
    }

    /**
     * Null until the fast ad invokes trigger, and again after destroy(); hasAdapter() checks
     * exactly this to route calls.
     */
    private var currentAdapter: FAdsInterstitial? = null

    /**
     * Each call builds a new adapter and overwrites currentAdapter, and the flag is read at call
     * time, so a later call can select the other class.
     */
    private fun createAdapter() {
        currentAdapter = if (featureFlagProvider.isEnabled(FeatureFlag.INTERSTITIAL_EXTRA_WF)) {
            FAdsInterstitialExtraWf(
                activity,
                params,
                listener,
                getMainListener(),
                userReportingCommon,
                revenueResolverUseCase,
                customAdImpressionUseCase,
                failToShowUseCase,
                featureFlagProvider,
                tasksManager,
                segmentationWfUseCase,
                segmentationWfUseCaseByAdUnit,
                backgroundTimeTrackingUseCase,
                prepareParamsForEventUseCase,
                interstitialReportingThresholdUseCase
            )
        } else {
            FAdsInterstitialMain(
                activity,
                params,
                listener,
                getMainListener(),
                userReportingCommon,
                revenueResolverUseCase,
                customAdImpressionUseCase,
                failToShowUseCase,
                featureFlagProvider,
                segmentationWfUseCase,
                segmentationWfUseCaseByAdUnit,
                backgroundTimeTrackingUseCase,
                prepareParamsForEventUseCase,
                interstitialReportingThresholdUseCase
            )
        }
    }

    private fun hasAdapter(): Boolean = currentAdapter != null

    private fun isDefaultReady(): Boolean = defaultAdapter.isReady()

    private fun isAdapterReady(): Boolean = currentAdapter?.isReady() ?: false

    private fun showDefaultAd() {
        defaultAdapter.setAutoReload(true)
        defaultAdapter.resumeAd()
    }

    private fun showAdapterAd() {
        currentAdapter?.also {
            it.setAutoReload(true)
            it.resumeAd()
        }
    }

    // Shows whichever loaded ad pays more; the main adapter wins ties.
    private fun showHigherRevenueAd() {
        // Example: fast revenue 0.02 against main 0.015 shows the fast ad. After a click,
        // getRevenue() returns -1.0, which cannot exceed the -1.0 fallback, so the main adapter is
        // chosen unless its revenue is below -1.0.
        if (getRevenue() > (currentAdapter?.getRevenue() ?: -1.0)) {
            showDefaultAd()
        } else {
            showAdapterAd()
        }
    }

    /**
     * Used when the second adapter is absent or not ready: shows the fast ad if loaded, otherwise
     * shows nothing and sends an "ad_assert" event with type, connection name and what
     * putMediation adds, at default priority.
     */
    private fun showOrReportNotLoaded() {
        if (defaultAdapter.isReady()) {
            showDefaultAd()
        } else {
            val metrics = HashMap<String, String>()
            metrics["type"] = "interstitialFastIsNotLoaded"
            val connection = FAdsConnectionUtils.getConnectionName(activity, false)
            metrics["connection"] = connection
            putMediation(metrics)
            listener?.FAdsEvent("ad_assert", metrics, FLogLevel.DEFAULT.priority)
        }
    }

    /**
     * testPlacement is applied only on the fast-ad path; the second adapter's showAd takes no
     * placement argument.
     */
    override fun showAd() {
        val testPlacement = if (featureFlagProvider.isEnabled(FeatureFlag.INTERSTITIAL_TEST_OPTION_FAIL_TO_SHOW)) {
            "TestFailToShow"
        } else {
            null
        }

        if (hasAdapter()) {
            currentAdapter?.showAd()
        } else {
            defaultAdapter.showAd(testPlacement)
        }
    }

    override fun isShowing(): Boolean {
        return (currentAdapter?.isShowing() ?: false) || defaultAdapter.isShowing()
    }

    /**
     * Without a second adapter this cancels the fail-to-show timer under the fixed key
     * "interstitialFast"; with one, the adapter cancels its own (FAdsInterstitialMain uses
     * "interstitial"). Both nested listeners call this on every show request.
     */
    override fun hideAd() {
        if (hasAdapter()) {
            currentAdapter?.hideAd()
        } else {
            failToShowUseCase.cancelTimer("interstitialFast")
        }
    }

    override fun pauseAd() {
        if (hasAdapter()) {
            currentAdapter?.pauseAd()
        } else {
            defaultAdapter.pauseAd()
        }
    }

    /**
     * Second adapter and fast ad both ready leads to the revenue comparison; only the second ready
     * shows it; second not ready falls to showOrReportNotLoaded. Readiness is read at call time.
     */
    override fun resumeAd() {
        if (isAdapterReady()) {
            if (isDefaultReady()) {
                showHigherRevenueAd()
            } else {
                showAdapterAd()
            }
        } else {
            showOrReportNotLoaded()
        }
    }

    /**
     * Example: with no second adapter its side counts as 0L, so a fast load time of 1200 yields
     * 1200; otherwise the larger of the two wins.
     */
    override fun getLoadTime(): Long {
        return max(currentAdapter?.getLoadTime() ?: 0L, defaultAdapter.getLoadTime())
    }

    /**
     * Reports only the fast ad's revenue, which showHigherRevenueAd compares against the second
     * adapter; a click recorded in params forces -1.0.
     */
    override fun getRevenue(): Double {
        return if (params.isInterstitialClicked()) -1.0 else defaultAdapter.getRevenue()
    }

    /**
     * Prefers the second adapter's name whenever it is non-null, even if the fast ad is the one
     * being displayed.
     */
    override fun getNetworkName(): String? {
        return currentAdapter?.getNetworkName() ?: defaultAdapter.getNetworkName()
    }

    /**
     * With a second adapter a null id becomes an empty string; without one the fast ad's id is
     * asserted non-null, so a null there throws NullPointerException.
     */
    override fun getAdUnitId(): String {
        return if (hasAdapter()) {
            currentAdapter?.getAdUnitId() ?: ""
        } else {
            defaultAdapter.getAdUnitId()!!
        }
    }

    override fun setMuted(muted: Boolean) {
        if (hasAdapter()) {
            currentAdapter?.setMuted(muted)
        } else {
            defaultAdapter.setMuted(muted)
        }
    }

    /**
     * Ignores the argument; auto-reload is switched on per ad only in showDefaultAd and
     * showAdapterAd, just before resuming.
     */
    override fun setAutoReload(autoReload: Boolean) {}

    /**
     * This and the other fan-out setters reach only the ads that exist at call time; createAdapter
     * builds from the constructor's values and does not replay them.
     */
    override fun setExtra(extra: String?) {
        currentAdapter?.setExtra(extra)
        defaultAdapter.setExtra(extra)
    }

    override fun isReady(): Boolean {
        return isAdapterReady() || isDefaultReady()
    }

    override fun getActivity(): Activity? = if (hasAdapter()) {
        currentAdapter?.getActivity()
    } else {
        defaultAdapter.getActivity()
    }

    override fun setParams(newParams: FAdsParams) {
        currentAdapter?.setParams(newParams)
        defaultAdapter.setParams(newParams)
    }

    override fun setListener(listener: FAdsApplovinMaxListener?) {
        currentAdapter?.setListener(listener)
        defaultAdapter.setListener(listener)
    }

    override fun setPlacement(placement: String?) {
        currentAdapter?.setPlacement(placement)
        defaultAdapter.setPlacement(placement)
    }

    /**
     * Clearing currentAdapter makes later calls take the no-adapter branches; the fast ad stays
     * referenced and is not rebuilt.
     */
    override fun destroy() {
        defaultAdapter.destroy()
        currentAdapter?.destroy()
        currentAdapter = null
    }

    /**
     * Before a second adapter exists, the fail-to-show timer is started here under the caller's
     * type; afterwards the adapter starts it, as FAdsInterstitialMain does.
     */
    override fun registerCallback(type: String, functionCallback: Callback2) {
        if (hasAdapter()) {
            currentAdapter?.registerCallback(type, functionCallback)
        } else {
            failToShowUseCase.startTimer(type, functionCallback)
        }
    }

    /**
     * Nested class with a strong reference to the coordinator, reading its private readiness
     * checks; every event passes eventParams to putWaterfallStates with "fast" and both readiness
     * flags at that moment.
     */
    internal class FastListener(private val coordinator: FAdsInterstitialCoordinator) : FAdsWaterfallListener {
        override fun onShowRequested(eventParams: HashMap<String, String>) {
            // A show request first cancels the pending fail-to-show timer through hideAd, then
            // records the states.
            coordinator.hideAd()
            putWaterfallStates("fast", coordinator.isAdapterReady(), coordinator.isDefaultReady(), eventParams)
        }

        override fun onLoaded(eventParams: HashMap<String, String>) {
            putWaterfallStates("fast", coordinator.isAdapterReady(), coordinator.isDefaultReady(), eventParams)
        }

        override fun onFailedToLoad(eventParams: HashMap<String, String>) {
            putWaterfallStates("fast", coordinator.isAdapterReady(), coordinator.isDefaultReady(), eventParams)
        }

        override fun onClicked(eventParams: HashMap<String, String>) {
            putWaterfallStates("fast", coordinator.isAdapterReady(), coordinator.isDefaultReady(), eventParams)
        }

        override fun onDisplayed(eventParams: HashMap<String, String>) {
            putWaterfallStates("fast", coordinator.isAdapterReady(), coordinator.isDefaultReady(), eventParams)
        }

        override fun onHidden(eventParams: HashMap<String, String>) {
            putWaterfallStates("fast", coordinator.isAdapterReady(), coordinator.isDefaultReady(), eventParams)
        }

        override fun onRewarded(eventParams: HashMap<String, String>) {
            putWaterfallStates("fast", coordinator.isAdapterReady(), coordinator.isDefaultReady(), eventParams)
        }

        override fun onRevenuePaid(eventParams: HashMap<String, String>) {
            putWaterfallStates("fast", coordinator.isAdapterReady(), coordinator.isDefaultReady(), eventParams)
        }

        override fun onImpression(eventParams: HashMap<String, String>) {
            putWaterfallStates("fast", coordinator.isAdapterReady(), coordinator.isDefaultReady(), eventParams)
        }

        override fun onDismissed(eventParams: HashMap<String, String>) {
            putWaterfallStates("fast", coordinator.isAdapterReady(), coordinator.isDefaultReady(), eventParams)
        }
    }

    /**
     * Same handling as FastListener, including cancelling the timer on a show request, but tagged
     * "main"; the coordinator attaches it only to adapters built by createAdapter.
     */
    internal class MainListener(private val coordinator: FAdsInterstitialCoordinator) : FAdsWaterfallListener {
        override fun onShowRequested(eventParams: HashMap<String, String>) {
            coordinator.hideAd()
            putWaterfallStates("main", coordinator.isAdapterReady(), coordinator.isDefaultReady(), eventParams)
        }

        override fun onLoaded(eventParams: HashMap<String, String>) {
            putWaterfallStates("main", coordinator.isAdapterReady(), coordinator.isDefaultReady(), eventParams)
        }

        override fun onFailedToLoad(eventParams: HashMap<String, String>) {
            putWaterfallStates("main", coordinator.isAdapterReady(), coordinator.isDefaultReady(), eventParams)
        }

        override fun onClicked(eventParams: HashMap<String, String>) {
            putWaterfallStates("main", coordinator.isAdapterReady(), coordinator.isDefaultReady(), eventParams)
        }

        override fun onDisplayed(eventParams: HashMap<String, String>) {
            putWaterfallStates("main", coordinator.isAdapterReady(), coordinator.isDefaultReady(), eventParams)
        }

        override fun onHidden(eventParams: HashMap<String, String>) {
            putWaterfallStates("main", coordinator.isAdapterReady(), coordinator.isDefaultReady(), eventParams)
        }

        override fun onRewarded(eventParams: HashMap<String, String>) {
            putWaterfallStates("main", coordinator.isAdapterReady(), coordinator.isDefaultReady(), eventParams)
        }

        override fun onRevenuePaid(eventParams: HashMap<String, String>) {
            putWaterfallStates("main", coordinator.isAdapterReady(), coordinator.isDefaultReady(), eventParams)
        }

        override fun onImpression(eventParams: HashMap<String, String>) {
            putWaterfallStates("main", coordinator.isAdapterReady(), coordinator.isDefaultReady(), eventParams)
        }

        override fun onDismissed(eventParams: HashMap<String, String>) {
            putWaterfallStates("main", coordinator.isAdapterReady(), coordinator.isDefaultReady(), eventParams)
        }
    }
}
