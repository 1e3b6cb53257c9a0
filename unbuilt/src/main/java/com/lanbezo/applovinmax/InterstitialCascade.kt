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

/**
 * Runs the interstitial waterfalls in order. Exactly one is active and held in currentWaterfall,
 * and most getters answer for that one only.
 */
class InterstitialCascade (
    private val activity: Activity,
    private val fAdsParams: FAdsParams,
    listener: FAdsApplovinMaxListener?,
    private val fadsUserReportingCommon: FadsUserReportingCommon,
    private val fAdsRevenueResolverUseCase: FAdsRevenueResolverUseCase,
    private val fAdsAdImpressionUseCase: FAdsAdImpressionUseCase,
    private val fadsFailToShowUseCase: FadsFailToShowUseCase,
    private val featureFlagProvider: FeatureFlagProvider,
    private val fAdsSegmentationWfUseCaseByAdUnit: FAdsSegmentationWfUseCaseByAdUnit,
    private val fAdsBackgroundTimeTrackingUseCase: FAdsBackgroundTimeTrackingUseCase,
    private val fAdsPrepareParamsForEventUseCase: FAdsPrepareParamsForEventUseCase,
    private val fAdsInterstitialReportingThresholdUseCase: FAdsInterstitialReportingThresholdUseCase,
    private val fAdsAdLoadFailureInfo: FAdsAdLoadFailureInfo
) : InterstitialController {

    /**
     * Counts full passes that ended with a load failure on the last waterfall. Once it reaches
     * maxRetries, the cascade stays on the last waterfall.
     */
    private var retryCount = 0
    private val logTag = "[InterstitialCascade]"

    override fun destroy() {
        waterfalls.forEach { it.destroy() }
    }

    override fun getPlacement(): String? {
        return currentWaterfall.getPlacement()
    }

    override fun getLastEventTime(): Long {
        return currentWaterfall.getLastEventTime()
    }

    override fun getRevenue(): Double {
        return currentWaterfall.getRevenue()
    }

    override val isLoaded: Boolean
        get() = currentWaterfall.isLoadedAndReady()



    private fun createListener (adUnitId: String): AdEventTracker {
        return CascadeEventTracker( adUnitId, this )
    }

    private fun incrementRetryCount() {
        retryCount++
    }

    private fun resetRetryCount() {
        retryCount = 0
    }

    /**
     * Goes back to the first waterfall while retryCount < maxRetries, otherwise pins the last one.
     * Example with maxRetries 3 and three waterfalls: load failures walk 0→1→2, and a failure on 2
     * raises the count to 1 and restarts at 0. After the third such pass the count is 3, so only
     * waterfall 2 is used until onAdHidden on the last waterfall resets the count.
     */
    private fun tryNextRound(resetRetries: Boolean = true) {
        val mxCount = maxRetries

        if(retryCount < mxCount) {
            // Load-failure rounds pass false so the count survives the restart. Hidden, displayed
            // and failed-to-show events clear it, but only while it is below maxRetries.
            if (resetRetries) resetRetryCount()

            Logger.log("$logTag Start new round [First Waterfall: ${ currentWaterfall.getAdUnitId() }]")

            downgradeWaterfall(0)
        } else {

            Logger.log("$logTag Retries exceeded. Use only [Last Waterfall]")

            downgradeWaterfall( waterfalls.lastIndex )
        }
    }

    override fun setPlacement(placement: String?) {
        // Pushed to every waterfall so the value survives a later downgrade.
        for (wf in waterfalls) wf.setPlacement(placement)
    }

    override fun enableProtection() {
        currentWaterfall.enableProtection()
    }

    override fun retryShowAfterFail() {
        currentWaterfall.retryShowAfterFail(null)
    }

    override fun showInterstitial() {
        // The fail-to-play test flag wins over fail-to-show. Neither path calls show() on any
        // waterfall.
        if (featureFlagProvider.isEnabled(FeatureFlag.INTERSTITIAL_TEST_OPTION_FAIL_TO_PLAY)) {

            Logger.log("$logTag !!!_ATTENTION_!!!, Interstitial option fail to play is enabled.")

            handleFailToShow()

            currentWaterfall.invokeFailToPlay(
                currentWaterfall.getAdUnitId(),
                "TestFailToPlay",
                currentWaterfall.getNetworkName(),
                currentWaterfall.getCreativeId(),
                AdFormat("interstitial")
            )

        } else if (featureFlagProvider.isEnabled(FeatureFlag.INTERSTITIAL_TEST_OPTION_FAIL_TO_SHOW)) {

            // This branch only logs. Nothing is shown and no failure callback runs.
            Logger.log("$logTag ATTENTION, Interstitial option fail to show is enabled.")

        } else if (currentWaterfall.isLoadedAndReady()) {
            showWaterfall(currentWaterfall)
        } else {
            Logger.log("$logTag error to showInterstitial, isLoaded false.")
        }
    }

    override fun getTag(): String? {
        return currentWaterfall.getTag()
    }

    private fun createWaterfall (
        listener: FAdsApplovinMaxListener?,
        adUnit: String,
        adId: String
    ): InterstitialWaterfall {
        val wf =  InterstitialWaterfall(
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

        // Waterfalls start inactive. Only the one chosen by init or downgradeWaterfall is
        // activated.
        wf.setActive(false)
        // Display failures from any waterfall are reported under the cascade's "inter" type.
        wf.setDisplayFailCallback {  handleFailToShow() }
        wf.setEventTracker(createListener(adId))

        return wf
    }

    override fun setRewardQueued(state: Boolean) {
        currentWaterfall.setRewardQueued(state)
    }

    override fun isShowCalled(): Boolean {
        return currentWaterfall.isShowCalled()
    }

    override fun setShowCalled(b: Boolean) {
        currentWaterfall.setShowCalled(b)
    }

    override fun handleFailToShow() {
        return fadsFailToShowUseCase.execute( "inter" )
    }

    /**
     * An index outside the list deactivates every waterfall and leaves currentWaterfall unchanged.
     */
    private fun downgradeWaterfall (index: Int) {
        val nextWaterfall = waterfalls.getOrNull(index)
        waterfalls.forEachIndexed {
                i, f -> f.setActive( i == index )
        }

        nextWaterfall?.let {
            currentWaterfall = nextWaterfall
        }

        Logger.log("$logTag downgrade WF [$index], [${nextWaterfall?.getAdUnitId()}]")
    }

    override fun setActive(active: Boolean) {
        currentWaterfall.setActive(active);
    }

    private fun showWaterfall (waterfall: InterstitialWaterfall): Unit {
        waterfall.setShowCalled(true)
        waterfall.show()
    }

    override fun setFadsParamsUpdated(fAdsParams: FAdsParams) {
        Logger.log("$logTag setFadsParamsUpdated check new adUnits in model")

        // Blank ad units in the new config are ignored. With no cascade config the set is empty,
        // and only the main ad unit is kept.
        val newAdUnits = fAdsParams
            .getInterstitialCascade()
            ?.getWaterfalls()
            ?.mapNotNull { it.getAdUnit().ifBlank { null } }
            ?.toSet()
            .orEmpty()

        val newMainAdUnit = fAdsParams.getInterstitialAdUnit()
        
        val initialSize = waterfalls.size
        
        // Only removes. New ad units get no waterfall, and currentWaterfall is not reassigned even
        // if it was removed.
        waterfalls.removeAll { wf ->
            val adUnit = wf.getAdUnitId()
            val shouldRemove = adUnit == null || (adUnit !in newAdUnits && adUnit != newMainAdUnit)
            if (shouldRemove) {
                Logger.log("$logTag Removing outdated WF: adUnit=$adUnit")
            }
            shouldRemove
        }
        
        Logger.log("$logTag setFadsParamsUpdated: updated list size=${waterfalls.size}, removed=${initialSize - waterfalls.size}")
    }

    override fun setListener(listener: FAdsApplovinMaxListener?) {
        for (wf in waterfalls) wf.setListener(listener)
    }

    override fun setTag(tag: String?) {
        for (wf in waterfalls) wf.setTag(tag)
    }

    override fun getActivity(): Activity? {
        return currentWaterfall.getActivity()
    }

    override fun handleFailToShow(
        type: String,
        placementId: String?,
        functionCallback: FunctionCallback
    ) {
        fadsFailToShowUseCase.execute(type, placementId, functionCallback)
    }

    private val maxRetries: Int
    private val waterfalls: ArrayList<InterstitialWaterfall>
    private var currentWaterfall: InterstitialWaterfall;

    /**
     * Must follow the declarations above, since Kotlin rejects assigning a property before it is
     * declared.
     */
    init {
        val interstitialCascade = fAdsParams.getInterstitialCascade()
        if (interstitialCascade != null) {
            maxRetries = interstitialCascade.getMaxRetries()

            val cascades = arrayListOf<InterstitialWaterfall>()
            interstitialCascade.getWaterfalls().forEach {
                    // The waterfall's name, not its ad unit, becomes the event tracker's name in
                    // logs.
                    cascades += createWaterfall(listener, it.getAdUnit(), it.getName())
            }

            waterfalls = cascades
        } else {
            maxRetries = 3
            waterfalls = arrayListOf()
        }

        currentWaterfall = waterfalls.first()
        currentWaterfall.setActive(true)

        Logger.log("$logTag feature enabled. Max retries: $maxRetries")
        Logger.log("$logTag Start new round [First Waterfall: ${ currentWaterfall.getAdUnitId() }]")
    }

    class CascadeEventTracker (private val name: String, val outer: InterstitialCascade): AdEventTrackerAdapter {
        override fun onAdHidden(eventParams: HashMap<*, *>) {
            Logger.log("onAdHidden $name")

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

        override fun onAdFailedToShow(eventParams: HashMap<*, *>) {
            Logger.log("onAdFailedToShow $name")

            outer.tryNextRound()
        }

        override fun onAdLoadFailed(eventParams: HashMap<*, *>) {
            Logger.log("${outer.logTag} onAdLoadFailed [$name]")

            // If setFadsParamsUpdated removed the current waterfall, indexOf gives -1 and the next
            // index is 0, so the cascade restarts at the first waterfall.
            val currentWaterfallIndex = outer.waterfalls.indexOf(outer.currentWaterfall)
            val lastIndex = outer.waterfalls.lastIndex

            if (currentWaterfallIndex < lastIndex) {
                val nextIndex = currentWaterfallIndex + 1;
                outer.downgradeWaterfall(nextIndex)

            }

            /**
             * increment retry counter if already has checked all downgrades
             */
            else {
                outer.incrementRetryCount()
                outer.tryNextRound(false)
            }
        }

        override fun onAdDisplayed(eventParams: HashMap<*, *>) {
            // A shown ad starts a new round, so while retries remain the next load begins at the
            // first waterfall.
            outer.tryNextRound()
        }
    }
 }
