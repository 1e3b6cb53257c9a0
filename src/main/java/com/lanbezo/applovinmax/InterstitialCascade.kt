/*
 * Runs an interstitial cascade: an ordered list of InterstitialAdManager2 waterfalls, where
 * currentWaterfall is the one most show, state and getter calls go to. Each waterfall reports back
 * through its own CascadeEventTracker. A load failure moves to the next waterfall in the list.
 * When the last one fails, retryCount goes up and the cascade starts again from the first
 * waterfall, until retryCount reaches maxRetries; after that only the last waterfall is used.
 * Hidden, displayed and failed-to-show events start a new round. setParams prunes waterfalls whose
 * ad units are no longer configured.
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

/**
 * The listener parameter is not stored; it is only passed to the waterfalls built in init, so a
 * later setListener must forward it to each waterfall.
 */
internal class InterstitialCascade (
    private val activity: Activity,
    private val fAdsParams: FAdsParams,
    listener: FAdsApplovinMaxListener?,
    private val fadsUserReportingCommon: ImpressionRevenueListener,
    private val fAdsRevenueResolverUseCase: FAdsRevenueResolverUseCase,
    private val fAdsAdImpressionUseCase: FAdsImpressionUseCase,
    private val fadsFailToShowUseCase: FailToShowTimer,
    private val featureFlagProvider: FeatureChecker,
    private val fAdsSegmentationWfUseCaseByAdUnit: SegmentationByAdUnitUseCase,
    private val fAdsBackgroundTimeTrackingUseCase: FAdsBackgroundTimeTracking,
    private val fAdsPrepareParamsForEventUseCase: FAdsAdParamsProvider,
    private val fAdsInterstitialReportingThresholdUseCase: FAdsRevenueProcessor,
    private val fAdsAdLoadFailureInfo: AdLoadFailureInfo
) : FAdsInterstitial {

    /**
     * Counts full passes in which every waterfall, down to the last, failed to load. It is
     * compared against maxRetries in tryNextRound.
     */
    private var retryCount = 0
    private val logTag = "[InterstitialCascade]"

    /**
     * Destroys every waterfall, the current one included, but leaves the list and currentWaterfall
     * in place.
     */
    override fun destroy() {
        waterfalls.forEach { it.destroy() }
    }

    override fun getPlacement(): String? {
        return currentWaterfall.getPlacement()
    }

    override val revenueMicros: Long
        get() = currentWaterfall.getLastEventTime()

    override val revenue: Double
        get() = currentWaterfall.getRevenue()

    override fun isLoaded(): Boolean = currentWaterfall.isLoadedAndReady()



    /**
     * adUnitId here is the configured waterfall id (adId), which the tracker uses only as a name
     * in its logs.
     */
    private fun createListener (adUnitId: String): FAdsAdInterstitialProxyStatesListener {
        return CascadeEventTracker( adUnitId, this )
    }

    private fun incrementRetryCount() {
        retryCount++
    }

    private fun resetRetryCount() {
        retryCount = 0
    }

    /**
     * Example with maxRetries = 2 and three waterfalls: the last one fails, retryCount becomes 1
     * and 1 < 2, so the cascade returns to index 0. The next full failure makes it 2, and 2 < 2 is
     * false, so index 2 stays active. A reset only happens while below the limit, so once retries
     * are exhausted, a displayed event keeps the last waterfall. With maxRetries = 0 the first
     * branch is never taken.
     */
    private fun tryNextRound(resetRetries: Boolean = true) {
        if(retryCount < maxRetries) {
            if (resetRetries) resetRetryCount()

            Logger.printLog("$logTag Start new round [First Waterfall: ${ currentWaterfall.getAdUnitId() }]")

            downgradeWaterfall(0)
        } else {

            Logger.printLog("$logTag Retries exceeded. Use only [Last Waterfall]")

            downgradeWaterfall( waterfalls.lastIndex )
        }
    }

    override fun setAdUnitId(placement: String?) {
        for (wf in waterfalls) wf.setPlacement(placement)
    }

    override fun show() {
        currentWaterfall.enableProtection()
    }

    override fun showWithFailOption() {
        currentWaterfall.retryShowAfterFail(null)
    }

    /**
     * Two feature flags inject test failures. fail-to-play cancels the "inter" timer through
     * load() and then simulates a display failure with a stub error. fail-to-show only logs and
     * shows nothing. Otherwise the current waterfall is shown only if it is loaded and ready.
     */
    override fun showWithTestOptions() {
        if (featureFlagProvider.isEnabled(Feature.INTERSTITIAL_TEST_OPTION_FAIL_TO_PLAY)) {

            Logger.printLog("$logTag !!!_ATTENTION_!!!, Interstitial option fail to play is enabled.")

            load()

            currentWaterfall.handleDisplayFailed(
                currentWaterfall.getAdUnitId(),
                "TestFailToPlay",
                currentWaterfall.getCreativeId(),
                currentWaterfall.getAdReviewCreativeId(),
                StubMaxError("interstitial")
            )

        } else if (featureFlagProvider.isEnabled(Feature.INTERSTITIAL_TEST_OPTION_FAIL_TO_SHOW)) {

            Logger.printLog("$logTag ATTENTION, Interstitial option fail to show is enabled.")

        } else if (currentWaterfall.isLoadedAndReady()) {
            showWaterfall(currentWaterfall)
        } else {
            Logger.printLog("$logTag error to showInterstitial, isLoaded false.")
        }
    }

    override fun getAdUnitId(): String? {
        return currentWaterfall.getTag()
    }

    /**
     * Every waterfall starts inactive; only init or downgradeWaterfall switches one on. Its
     * display-fail callback calls load(), which cancels the "inter" fail-to-show timer started by
     * trackEvent.
     */
    private fun createWaterfall (
        listener: FAdsApplovinMaxListener?,
        adUnit: String,
        adId: String
    ): InterstitialAdManager2 {
        val wf =  InterstitialAdManager2(
            activity,
            adUnit,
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

        wf.setActive(false)
        wf.setDisplayFailCallback {  load() }
        wf.setEventTracker(createListener(adId))

        return wf
    }

    override fun setTestMode(state: Boolean) {
        currentWaterfall.setRewardQueued(state)
    }

    override fun isReadyToShow(): Boolean {
        return currentWaterfall.isShowCalled()
    }

    override fun setRetryEnabled(isRetryEnabled: Boolean) {
        currentWaterfall.setShowCalled(isRetryEnabled)
    }

    /**
     * Only cancels the fail-to-show timer keyed "inter"; nothing else is called here.
     */
    override fun load() {
        return fadsFailToShowUseCase.cancelTimer( "inter" )
    }

    /**
     * Switches every waterfall's active flag so that only the one at index is active. For an
     * out-of-range index, for example 0 on an empty list, all waterfalls end up inactive and
     * currentWaterfall is left unchanged.
     */
    private fun downgradeWaterfall (index: Int) {
        val nextWaterfall = waterfalls.getOrNull(index)
        waterfalls.forEachIndexed {
                i, waterfall -> waterfall.setActive( i == index )
        }

        nextWaterfall?.let {
            currentWaterfall = nextWaterfall
        }

        Logger.printLog("$logTag downgrade WF [$index], [${nextWaterfall?.getAdUnitId()}]")
    }

    /**
     * Touches only the current waterfall; the next downgradeWaterfall resets every active flag
     * again.
     */
    override fun setAutoReload(active: Boolean) {
        currentWaterfall.setActive(active);
    }

    /**
     * The show-called flag is set before show() so the waterfall treats this as a requested show.
     */
    private fun showWaterfall (waterfall: InterstitialAdManager2): Unit {
        waterfall.setShowCalled(true)
        waterfall.show()
    }

    /**
     * New set of ad units: the cascade's non-blank ad units, or an empty set when the cascade is
     * null, so only waterfalls matching adUnitInterstitial survive. Example: existing [A, B, C],
     * new cascade [B], main M, current A. A and C are removed and C is destroyed; A is destroyed
     * further down and index 0 (B) becomes current.
     */
    override fun setParams(fAdsParams: FAdsParams) {
        Logger.printLog("$logTag setFadsParamsUpdated check new adUnits in model")

        val newAdUnits = fAdsParams
            .interstitialCascade
            ?.waterfalls
            ?.mapNotNull { it.adUnit.ifBlank { null } }
            ?.toSet()
            .orEmpty()

        val newMainAdUnit = fAdsParams.adUnitInterstitial
        
        val initialSize = waterfalls.size
        
        // Only removes. New ad units get no waterfall.
        waterfalls.removeAll { wf ->
            val adUnit = wf.getAdUnitId()
            // A waterfall with a null ad unit is always removed. The main ad unit keeps its
            // waterfall even when it is not listed in the cascade.
            val shouldRemove = adUnit == null || (adUnit !in newAdUnits && adUnit != newMainAdUnit)
            if (shouldRemove) {
                Logger.printLog("$logTag Removing outdated WF: adUnit=$adUnit")
                // The current waterfall is spared here because it may be re-added below if nothing
                // else survives.
                if (wf !== currentWaterfall) wf.destroy()
            }
            shouldRemove
        }

        // The current waterfall gives way only to one that is left; with none left it stays.
        if (waterfalls.isEmpty()) {
            waterfalls += currentWaterfall
        } else if (currentWaterfall !in waterfalls) {
            currentWaterfall.destroy()
            downgradeWaterfall(0)
        }
        
        Logger.printLog("$logTag setFadsParamsUpdated: updated list size=${waterfalls.size}, removed=${initialSize - waterfalls.size}")
    }

    /**
     * Unlike most calls, this one and setPlacement reach every waterfall, not only the current
     * one.
     */
    override fun setListener(listener: FAdsApplovinMaxListener?) {
        for (wf in waterfalls) wf.setListener(listener)
    }

    override fun setPlacement(tag: String?) {
        for (wf in waterfalls) wf.setTag(tag)
    }

    override fun getActivity(): Activity? {
        return currentWaterfall.getActivity()
    }

    /**
     * Starts the shared fail-to-show timer; load() and each waterfall's display-fail callback
     * cancel it under the key "inter".
     */
    override fun trackEvent(
        type: String,
        placementId: String?,
        functionCallback: VoidAction
    ) {
        fadsFailToShowUseCase.startTimer(type, placementId, functionCallback)
    }

    /**
     * These three are assigned only in the init block below, which runs after retryCount and
     * logTag are initialised.
     */
    private val maxRetries: Int
    private val waterfalls: ArrayList<InterstitialAdManager2>
    private var currentWaterfall: InterstitialAdManager2;

    /**
     * With a cascade config, maxRetries comes from its retry value and one waterfall is built per
     * configured entry, in order. Without one, maxRetries is 3. If no waterfall results, a single
     * one is built for adUnitInterstitial, using an empty string when it is null, so waterfalls is
     * never empty here.
     */
    init {
        val interstitialCascade = fAdsParams.interstitialCascade
        if (interstitialCascade != null) {
            maxRetries = interstitialCascade.retry

            val cascades = arrayListOf<InterstitialAdManager2>()
            interstitialCascade.waterfalls.forEach {
                    cascades += createWaterfall(listener, it.adUnit, it.id)
            }

            waterfalls = cascades
        } else {
            maxRetries = 3
            waterfalls = arrayListOf()
        }

        if (waterfalls.isEmpty()) {
            val mainAdUnit = fAdsParams.adUnitInterstitial.orEmpty()
            waterfalls.add(createWaterfall(listener, mainAdUnit, mainAdUnit))
        }

        currentWaterfall = waterfalls.first()
        currentWaterfall.setActive(true)

        Logger.printLog("$logTag feature enabled. Max retries: $maxRetries")
        Logger.printLog("$logTag Start new round [First Waterfall: ${ currentWaterfall.getAdUnitId() }]")
    }

    /**
     * A nested, not inner, class, so it holds the cascade explicitly as outer in order to drive
     * its private state.
     */
    class CascadeEventTracker (private val name: String, val outer: InterstitialCascade): FAdsAdInterstitialProxyStatesListener {
        override fun onAdHidden(eventParams: HashMap<String, String>) {
            Logger.printLog("onAdHidden $name")

            /**
             * check if the closed waterfall is the last, must be reset the retries counter
             */
            if (outer.currentWaterfall.getAdUnitId() == outer.waterfalls
                .lastOrNull()?.getAdUnitId()) {
                outer.resetRetryCount()
            }

            /**
             * the ad was closed, so start a new round
             */
            outer.tryNextRound()
        }

        override fun onAdFailedToShow(eventParams: HashMap<String, String>) {
            Logger.printLog("onAdFailedToShow $name")

            outer.tryNextRound()
        }

        override fun onAdLoadFailed(eventParams: HashMap<String, String>) {
            Logger.printLog("${outer.logTag} onAdLoadFailed [$name]")

            // If currentWaterfall is not in the list, indexOf gives -1, which is below lastIndex,
            // so the next index is 0.
            val currentWaterfallIndex = outer.waterfalls.indexOf(outer.currentWaterfall)
            val lastIndex = outer.waterfalls.lastIndex

            // Example with three waterfalls: a failure at index 1 moves to index 2, while a
            // failure at index 2 takes the retry branch.
            if (currentWaterfallIndex < lastIndex) {
                val nextIndex = currentWaterfallIndex + 1;
                outer.downgradeWaterfall(nextIndex)

            }

            /**
             * increment retry counter if already has checked all downgrades
             */
            else {
                // tryNextRound(false) keeps the just-incremented count, so repeated full failures
                // accumulate toward maxRetries.
                outer.incrementRetryCount()
                outer.tryNextRound(false)
            }
        }

        /**
         * A displayed ad immediately starts a new round from the first waterfall, unless retries
         * are exhausted.
         */
        override fun onAdDisplayed(eventParams: HashMap<String, String>) {
            outer.tryNextRound()
        }

        /**
         * The remaining events are ignored by the cascade.
         */
        override fun onAdLoaded(params: HashMap<String, String>) {}
        override fun onAdRequest(params: HashMap<String, String>) {}
        override fun onAdClicked(params: HashMap<String, String>) {}
        override fun onAdDisplayFailed(params: HashMap<String, String>) {}
        override fun onAdUnitChanged(params: HashMap<String, String>) {}
        override fun onAdShow(params: HashMap<String, String>) {}
    }
 }
