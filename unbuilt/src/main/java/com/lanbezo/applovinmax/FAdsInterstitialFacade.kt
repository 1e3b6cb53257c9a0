package com.lanbezo.applovinmax

import android.app.Activity
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import featureflag.FAdsFeatureFlag
import featureflag.FAdsFeatureFlagProvider
import loadfailure.FAdsAdLoadFailureInfo
import logging.FAdsLogger
import reporting.FAdsUserReportingCommon
import segmentation.FAdsEcpmSegmentationHelper
import usecase.FAdsAdImpressionUseCase
import usecase.FAdsBackgroundTimeTrackingUseCase
import usecase.FAdsInterstitialReportingThresholdUseCase
import usecase.FAdsPrepareParamsForEventUseCase
import waterfall.FAdsSegmentationWfUseCaseByAdUnit

/**
 * Facade for the actual Interstitial related logic.
 */
internal class FAdsInterstitialFacade(
    activity: Activity,
    fAdsParams: FAdsParams,
    listener: FAdsApplovinMaxListener?,
    interstitialCallbacks: FAdsInterstitialCallbacks?,
    fadsUserReportingCommon: FAdsUserReportingCommon,
    fAdsRevenueResolverUseCase: FAdsRevenueResolverUseCase,
    fAdsAdImpressionUseCase: FAdsAdImpressionUseCase,
    fadsFailToShowUseCase: FailToShowTimer,
    featureFlagProvider: FAdsFeatureFlagProvider,
    fAdsSegmentationWfUseCaseByAdUnit: FAdsSegmentationWfUseCaseByAdUnit,
    fAdsBackgroundTimeTrackingUseCase: FAdsBackgroundTimeTrackingUseCase,
    fAdsPrepareParamsForEventUseCase: FAdsPrepareParamsForEventUseCase,
    fAdsInterstitialReportingThresholdUseCase: FAdsInterstitialReportingThresholdUseCase,
    fAdsAdLoadFailureInfo: FAdsAdLoadFailureInfo,
    ecpmSegmentationStorageManager: FAdsEcpmSegmentationStorageManager
) : FAdsInterstitial {

    /**
     * The fail-to-show timer is kept here because load() and trackEvent() use it, and the
     * constructor parameter is not visible outside initialisation.
     */
    private val failToShowUseCase = fadsFailToShowUseCase
    private val featureFlagProvider = featureFlagProvider

    /**
     * Must be declared before delegate: property initialisers run in order, so a later declaration
     * would still be null when setRetryAction reads it.
     */
    private val retryAction: () -> Unit = {
        load()
    }

    /**
     * Interstitial ECPM segmentation related logic
     */
    private val segmentationHelper by lazy {
        // Built on first access, which is the delegate construction below. It receives this facade
        // before construction finishes; the facade is only used in the load-failure callback, to
        // reach its delegate.
        createSegmentationHelper(
            ecpmSegmentationStorageManager = ecpmSegmentationStorageManager,
            interstitialFacade = this,
            listener = listener
        )
    }

    /**
     * Starts on the ad unit the storage manager holds as current, so a segmented unit chosen in an
     * earlier session is used again.
     */
    private val delegate: InterstitialAdManager =
        InterstitialAdManager(
            activity,
            ecpmSegmentationStorageManager.getCurrentAdUnit().adUnit,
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
                // The delegate retries through the facade's load(), not through its own load path.
                setRetryAction(retryAction)
                setInterstitialCallbacks(interstitialCallbacks)
            }

    override fun getAdUnitId(): String? {
        return delegate.getAdUnitId()
    }

    /*
     * Use this to see whether there are any ready ads or not.
     */
    override fun isReadyToShow(): Boolean {
        return delegate.isReadyToShow()
    }

    override fun load() {
        // Only the interstitial timer is cancelled. Any other ad format's timer is left running.
        failToShowUseCase.cancelTimer(adFormat = "interstitial")
    }

    override fun show() {
        delegate.show()
    }

    override fun showWithFailOption() {
        // A non-null override makes the delegate treat this attempt as the named test case.
        val testDisplayAttemptOverride =
            if (featureFlagProvider.isEnabled(FAdsFeatureFlag.INTERSTITIAL_TEST_OPTION_FAIL_TO_SHOW)) "TestFailToShow" else null
        delegate.showWithFailOption(testDisplayAttemptOverride)
    }

    override fun showWithTestOptions() {
        when{
            // Fail-to-play wins when both test flags are on. It reports a display failure with a
            // stub MaxError and shows no ad.
            featureFlagProvider.isEnabled(FAdsFeatureFlag.INTERSTITIAL_TEST_OPTION_FAIL_TO_PLAY) -> {
                FAdsLogger.writer.write("!!!_ATTENTION_!!!, Interstitial option fail to play is enabled.")
                load()
                delegate.onAdDisplayFailed(
                    error = delegate.getError(),
                    testDisplayAttemptOverride = "TestFailToPlay",
                    placement = delegate.getDisplayPlacement(),
                    extraInfo = delegate.getExtraInfo(),
                    maxError = StubMaxError("interstitial")
                )
            }
            // Only logs a message. No display is attempted while this flag is on.
            featureFlagProvider.isEnabled(FAdsFeatureFlag.INTERSTITIAL_TEST_OPTION_FAIL_TO_SHOW) -> {
                FAdsLogger.writer.write("ATTENTION, Interstitial option fail to show is enabled.")
            }
            else -> delegate.displayAd()
        }
    }

    override fun destroy() {
        delegate.destroy()
    }

    override fun getPlacement(): String? {
        return delegate.getPlacement()
    }

    override val revenueMicros: Long
        get() = delegate.getRevenueMicros()

    override val revenue: Double
        get() = delegate.getRevenue()

    override fun setAdUnitId(adUnitId: String?) {
        delegate.setAdUnitId(adUnitId)
    }

    override fun setTestMode(isTestMode: Boolean) {
        delegate.setTestMode(isTestMode)
    }

    override fun setRetryEnabled(isRetryEnabled: Boolean) {
        delegate.setRetryEnabled(isRetryEnabled)
    }

    override fun isLoaded(): Boolean {
        return delegate.isLoaded()
    }

    override fun setAutoReload(autoReload: Boolean) {
        delegate.setAutoReload(autoReload)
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
        delegate.setPlacement(placementName)
    }

    /**
     * Starts the fail-to-show timer under this name, with the given start span and finish action.
     */
    override fun trackEvent(name: String, startSpan: String?, finishSpan: VoidAction) {
        failToShowUseCase.startTimer(name, startSpan, finishSpan)
    }

    companion object {
        /**
         * Takes the facade explicitly because the companion object has no instance of its own.
         */
        private fun createSegmentationHelper(
            ecpmSegmentationStorageManager: FAdsEcpmSegmentationStorageManager,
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

    class SegmentationAdListener(private val storageManager: FAdsEcpmSegmentationStorageManager, private val interstitialAdFacade: FAdsInterstitialFacade?) :
        FAdsSegmentationAdListener {

        override fun onAdLoadStarted(adUnitId: String) {
            storageManager.onAdRequested()
        }

        override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
            // onNoFill returns the ad unit to move to, or null. With null the delegate keeps its
            // current unit.
            val fetchedAdUnit = storageManager.onNoFill(adUnitId)

            interstitialAdFacade?. let {
                if (fetchedAdUnit != null) {
                    it.delegate.switchAdUnit(fetchedAdUnit.adUnit)
                    FAdsLogger.writer.write("[InterstitialECPMSegmentation] Changed adUnit to value: ${fetchedAdUnit.adUnit}")
                }
            }
        }

        override fun onAdLoaded(ad: MaxAd) {
            storageManager.onAdCached()
        }

        override fun onAdDisplayed(ad: MaxAd) {
            val revenue = ad.revenue
            val adUnitId = ad.adUnitId

            storageManager.addRevenue(revenue, adUnitId)
        }

    }

    class SegmentationEventListener(private val storageManager: FAdsEcpmSegmentationStorageManager, private val listener: FAdsApplovinMaxListener?) :
        FAdsSegmentationEventListener {

        /**
         * Any unit other than the default counts as "activated". A unit missing from listAdUnits
         * is not saved, but the event still reports it as activated.
         */
        override fun logStart(adUnitId: String?) {
            val map = HashMap<String, String>()
            if (adUnitId != storageManager.getDefaultAdUnit().adUnit) {
                val fetchedAdUnit = storageManager.listAdUnits.find { it.adUnit == adUnitId }
                if (fetchedAdUnit != null) {
                    storageManager.saveCurrentAdUnit(fetchedAdUnit)
                }
                else {
                    FAdsLogger.writer.write("[InterstitialECPMSegmentation] Issues with saving the current session's adunit in SP, as no match was " +
                            "found for the changed adunit in the listAdUnits")
                }

                map["status"] = "activated"
            }
            else {
                storageManager.saveCurrentAdUnit(storageManager.getDefaultAdUnit())
                map["status"] = "deactivated"
            }

            map["eCPM"] = storageManager.getECPM().toString()
            // fillRate is left out of the event when the storage manager has none.
            storageManager.getFillRate()?.let {
                map["fillRate"] = it.toDouble().toString()
            }
            // A null adUnitId is sent as the text "null".
            map["selectedAdUnit"] = adUnitId.toString()
            map["format"] = "interstitial"
            addMediationName(map)

            listener?.FAdsEvent(
                "ad_segment_adunit_changed",
                map,
                FAdsEventCategory.DEFAULT.value
            )
        }


        override fun logEnd(adUnitId: String?) {
            val previousAdUnit = storageManager.getPreviousAdUnit();

            // Same as: no previous unit, or the previous unit differs from adUnitId. Reporting a
            // repeat of the same unit is skipped.
            if(previousAdUnit?.adUnit != adUnitId && previousAdUnit != null || previousAdUnit == null) {
                val map = HashMap<String, String>()
                map["eCPM"] = storageManager.getECPM().toString()
                storageManager.getFillRate()?.let {
                    map["fillRate"] = it.toDouble().toString()
                }
                map["status"] = "activated"
                map["selectedAdUnit"] = adUnitId.toString()
                map["format"] = "interstitial"
                addMediationName(map)

                listener?.FAdsEvent(
                    "ad_segment_adunit_changed",
                    map,
                    FAdsEventCategory.DEFAULT.value
                )
            }

            // Runs whether or not the event was sent, so the current unit is always stored again.
            storageManager.saveCurrentAdUnit(storageManager.getCurrentAdUnit())
        }

    }

}
