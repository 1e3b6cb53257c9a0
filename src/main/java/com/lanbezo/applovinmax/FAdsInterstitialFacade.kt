/*
 * Puts the FAdsInterstitial interface in front of an InterstitialAdManager2 delegate and wires in
 * ECPM-based ad-unit segmentation. Most calls pass straight to a delegate method, while load and
 * trackEvent go to the fail-to-show timer. The delegate starts on the storage manager's current ad
 * unit. SegmentationAdListener feeds load, no-fill, cache and revenue counts back into that
 * storage. On a no-fill it can also move the delegate to another ad unit.
 * SegmentationEventListener saves which ad unit is current and sends ad_segment_adunit_changed
 * events to the listener.
 */
package com.lanbezo.applovinmax

import android.app.Activity
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.almedex.applovinmax.FAdsAdInterstitialProxyStatesListener
import events.AdLoadFailureInfo
import features.Feature
import features.FeatureChecker
import logging.Logger
import revenue.ImpressionRevenueListener
import segmentation.FAdsEcpmSegmentationHelper
import usecase.FAdsAdParamsProvider
import usecase.FAdsBackgroundTimeTracking
import usecase.FAdsImpressionUseCase
import usecase.FAdsRevenueProcessor
import usecase.SegmentationByAdUnitUseCase

/**
 * Facade for the actual Interstitial related logic.
 */
internal class FAdsInterstitialFacade(
    activity: Activity,
    fAdsParams: FAdsParams,
    listener: FAdsApplovinMaxListener?,
    interstitialCallbacks: FAdsAdInterstitialProxyStatesListener?,
    fadsUserReportingCommon: ImpressionRevenueListener,
    fAdsRevenueResolverUseCase: FAdsRevenueResolverUseCase,
    fAdsAdImpressionUseCase: FAdsImpressionUseCase,
    fadsFailToShowUseCase: FailToShowTimer,
    featureFlagProvider: FeatureChecker,
    fAdsSegmentationWfUseCaseByAdUnit: SegmentationByAdUnitUseCase,
    fAdsBackgroundTimeTrackingUseCase: FAdsBackgroundTimeTracking,
    fAdsPrepareParamsForEventUseCase: FAdsAdParamsProvider,
    fAdsInterstitialReportingThresholdUseCase: FAdsRevenueProcessor,
    fAdsAdLoadFailureInfo: AdLoadFailureInfo,
    ecpmSegmentationStorageManager: InterstitialEcpmSegmentation
) : FAdsInterstitial {

    private val failToShowUseCase = fadsFailToShowUseCase
    private val featureFlagProvider = featureFlagProvider

    /**
     * Passed to the delegate as its display-fail callback. It calls load(), which here only
     * cancels the "interstitial" timer.
     */
    private val retryAction: () -> Unit = {
        load()
    }

    /**
     * Interstitial ECPM segmentation related logic
     */
    private val segmentationHelper by lazy {
        // The delegate initializer below reads this, so the helper is built during construction.
        // The SegmentationAdListener therefore gets this facade before the delegate field is
        // assigned. The declaration must stay above delegate, or the lazy holder would still be
        // null when it is read.
        createSegmentationHelper(
            ecpmSegmentationStorageManager = ecpmSegmentationStorageManager,
            interstitialFacade = this,
            listener = listener
        )
    }

    /**
     * Starts on whichever ad unit the segmentation storage holds as current. It is not taken from
     * fAdsParams.
     */
    private val delegate: InterstitialAdManager2 =
        InterstitialAdManager2(
            activity,
            ecpmSegmentationStorageManager.getCurrentAdUnit().getAdUnit(),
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
            fAdsAdLoadFailureInfo,
            segmentationHelper,
            ).apply {
                setDisplayFailCallback(retryAction)
                setEventTracker(interstitialCallbacks)
            }

    override fun getAdUnitId(): String? {
        return delegate.getAdUnitId()
    }

    /*
     * Use this to see whether there are any ready ads or not.
     */
    override fun isReadyToShow(): Boolean {
        return delegate.isShowCalled()
    }

    override fun load() {
        failToShowUseCase.cancelTimer("interstitial")
    }

    override fun show() {
        delegate.enableProtection()
    }

    override fun showWithFailOption() {
        // Only with the fail-to-show test flag on does the delegate get the "TestFailToShow"
        // override; otherwise it gets null.
        val testDisplayAttemptOverride =
            if (featureFlagProvider.isEnabled(Feature.INTERSTITIAL_TEST_OPTION_FAIL_TO_SHOW)) "TestFailToShow" else null
        delegate.retryShowAfterFail(testDisplayAttemptOverride)
    }

    override fun showWithTestOptions() {
        // Checks run in order, so fail-to-play wins when both test flags are on. The fail-to-show
        // branch only logs and shows nothing. Only the else branch calls a real show.
        when{
            featureFlagProvider.isEnabled(Feature.INTERSTITIAL_TEST_OPTION_FAIL_TO_PLAY) -> {
                Logger.printLog("!!!_ATTENTION_!!!, Interstitial option fail to play is enabled.")
                load()
                // Simulates a failed display with the current ad unit and creative ids and a stub
                // error, after the timer is cancelled by load().
                delegate.handleDisplayFailed(
                    delegate.getAdUnitId(),
                    "TestFailToPlay",
                    delegate.getCreativeId(),
                    delegate.getAdReviewCreativeId(),
                    StubMaxError("interstitial")
                )
            }
            featureFlagProvider.isEnabled(Feature.INTERSTITIAL_TEST_OPTION_FAIL_TO_SHOW) -> {
                Logger.printLog("ATTENTION, Interstitial option fail to show is enabled.")
            }
            else -> delegate.show()
        }
    }

    override fun destroy() {
        delegate.destroy()
    }

    override fun getPlacement(): String? {
        return delegate.getPlacement()
    }

    override val revenueMicros: Long
        get() = delegate.getLastEventTime()

    override val revenue: Double
        get() = delegate.getRevenue()

    override fun setAdUnitId(adUnitId: String?) {
        delegate.setPlacement(adUnitId)
    }

    override fun setTestMode(isTestMode: Boolean) {
        delegate.setRewardQueued(isTestMode)
    }

    override fun setRetryEnabled(isRetryEnabled: Boolean) {
        delegate.setShowCalled(isRetryEnabled)
    }

    override fun isLoaded(): Boolean {
        return delegate.isLoadedAndReady()
    }

    override fun setAutoReload(autoReload: Boolean) {
        delegate.setActive(autoReload)
    }

    override fun setParams(fAdsParams: FAdsParams) {
        delegate.setParams(fAdsParams)
    }

    override fun getActivity(): Activity? {
        return delegate.getActivity()
    }

    override fun setListener(listener: FAdsApplovinMaxListener?) {
        delegate.setListener(listener)
    }

    override fun setPlacement(placementName: String?) {
        delegate.setTag(placementName)
    }

    override fun trackEvent(name: String, startSpan: String?, finishSpan: VoidAction) {
        failToShowUseCase.startTimer(name, startSpan, finishSpan)
    }

    /**
     * Builds the helper from two listeners that share the same storage manager. One handles
     * ad-state callbacks and the other handles segment start and end events.
     */
    companion object {
        private fun createSegmentationHelper(
            ecpmSegmentationStorageManager: InterstitialEcpmSegmentation,
            interstitialFacade: FAdsInterstitialFacade,
            listener: FAdsApplovinMaxListener?
        ): FAdsEcpmSegmentationHelper {
            return FAdsEcpmSegmentationHelper(
                callback = SegmentationAdListener(
                    ecpmSegmentationStorageManager,
                    interstitialFacade),
                segmentationListener = SegmentationEventListener(
                    ecpmSegmentationStorageManager,
                    listener
                )
            )
        }
    }

    class SegmentationAdListener(private val storageManager: InterstitialEcpmSegmentation, private val interstitialAdFacade: FAdsInterstitialFacade?) :
        AdStateListener {

        override fun onAdLoadStarted(adUnitId: String) {
            storageManager.onAdRequested()
        }

        /**
         * onNoFill may return a replacement unit. If it returns null, or the facade is null, only
         * the storage is updated and the delegate keeps its ad unit.
         */
        override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
            val fetchedAdUnit = storageManager.onNoFill(adUnitId)

            interstitialAdFacade?. let {
                if (fetchedAdUnit != null) {
                    it.delegate.switchAdUnit(fetchedAdUnit.getAdUnit())
                    Logger.printLog("[InterstitialECPMSegmentation] Changed adUnit to value: ${fetchedAdUnit.getAdUnit()}")
                }
            }
        }

        override fun onAdLoaded(ad: MaxAd) {
            storageManager.onAdCached()
        }

        /**
         * Records the displayed ad's revenue under its own ad unit id, which is the input for
         * computeEcpm.
         */
        override fun onAdDisplayed(ad: MaxAd) {
            val revenue = ad.revenue
            val adUnitId = ad.adUnitId

            storageManager.addRevenue(revenue, adUnitId)
        }

    }

    class SegmentationEventListener(private val storageManager: InterstitialEcpmSegmentation, private val listener: FAdsApplovinMaxListener?) :
        FAdsEventTracer {

        /**
         * Any id other than the default counts as activated, even when the lookup fails and
         * nothing is saved. For example, with default "D", logStart("X") with "X" absent from
         * getAdUnits() only logs, yet still reports status activated.
         */
        override fun logStart(adUnitId: String?) {
            val map = HashMap<String, String>()
            if (adUnitId != storageManager.getDefaultAdUnit().getAdUnit()) {
                val fetchedAdUnit = storageManager.getAdUnits().find { it.getAdUnit() == adUnitId }
                if (fetchedAdUnit != null) {
                    storageManager.saveCurrentAdUnit(fetchedAdUnit)
                }
                else {
                    Logger.printLog("[InterstitialECPMSegmentation] Issues with saving the current session's adunit in SP, as no match was " +
                            "found for the changed adunit in the listAdUnits")
                }

                map["status"] = "activated"
            }
            else {
                storageManager.saveCurrentAdUnit(storageManager.getDefaultAdUnit())
                map["status"] = "deactivated"
            }

            // fillRate is added only when storage returns one, so the event may omit that key.
            map["eCPM"] = storageManager.computeEcpm().toString()
            storageManager.getFillRate()?.let {
                map["fillRate"] = it.toDouble().toString()
            }
            // A null id becomes the string "null".
            map["selectedAdUnit"] = adUnitId.toString()
            map["format"] = "interstitial"
            // Adds the mediation entries to the same map before it is sent.
            FAdsConfigUtils.putMediation(map)

            listener?.FAdsEvent(
                "ad_segment_adunit_changed",
                map,
                FAdsEventPriority.DEFAULT.value
            )
        }


        override fun logEnd(adUnitId: String?) {
            val previousAdUnit = storageManager.getPreviousAdUnit();

            // This reduces to previousAdUnit == null or previous id != adUnitId. Example: previous
            // "A" and adUnitId "A" sends nothing; previous "A" and "B", or no previous unit, sends
            // the event.
            if(previousAdUnit?.getAdUnit() != adUnitId && previousAdUnit != null || previousAdUnit == null) {
                val map = HashMap<String, String>()
                map["eCPM"] = storageManager.computeEcpm().toString()
                storageManager.getFillRate()?.let {
                    map["fillRate"] = it.toDouble().toString()
                }
                map["status"] = "activated"
                map["selectedAdUnit"] = adUnitId.toString()
                map["format"] = "interstitial"
                FAdsConfigUtils.putMediation(map)

                listener?.FAdsEvent(
                    "ad_segment_adunit_changed",
                    map,
                    FAdsEventPriority.DEFAULT.value
                )
            }

            // Runs whether or not an event was sent, writing the current unit back through
            // saveCurrentAdUnit.
            storageManager.saveCurrentAdUnit(storageManager.getCurrentAdUnit())
        }

    }

}
