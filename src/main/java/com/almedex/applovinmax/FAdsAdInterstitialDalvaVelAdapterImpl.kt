/*
 * Wraps the waterfall Interstitial and, each time the waterfall loads, fails to load or fails to
 * display, starts a BidMachine post-bid request priced above the waterfall ad's revenue. Post-bid
 * results arrive through the load listener built in startDalvaVelAuction and are routed to the
 * onDalvaVel* handlers. Those handlers send analytics events built from the interstitial's
 * maxEventsParams and set isDalvaVelWin. showAd, onFailToShowInvoked, getRealRevenue and
 * isShowCalled(value) then act on whichever ad that flag picks. When the post-bid ad closes,
 * expires or fails to play, a new auction starts if the waterfall ad is still loaded, and
 * otherwise the waterfall is reloaded. The QA options in dalvaVelConfig replace real outcomes with
 * simulated expiry, timeout, fail-to-show or fail-to-play.
 */
package com.almedex.applovinmax

import android.app.Activity

import com.almedex.applovinmax.mibefen.FAdsMibeFenWrapper
import com.almedex.applovinmax.feature.reporting.FadsUserReportingCommonAPI
import com.almedex.applovinmax.featureprovider.FeatureFlagProvider
import com.almedex.applovinmax.logs.LogManager
import com.almedex.applovinmax.networks.PreBidTimePerformance
import com.almedex.applovinmax.networks.bidmachine.BidMachineInterstitialFAdsAdObject
import com.almedex.applovinmax.networks.bidmachine.BidMachineNetwork
import com.almedex.applovinmax.networks.bidmachine.BidMachineTimers
import com.almedex.applovinmax.networks.bidmachine.FAdsAdObject
import com.almedex.applovinmax.networks.bidmachine.FAdsAdObjectLoadListener
import com.almedex.applovinmax.networks.bidmachine.FAdsFullscreenFAdsAdObject
import com.almedex.applovinmax.segmentation.usecases.FAdsSegmentationWfUseCaseByAdUnitAPI
import com.almedex.applovinmax.usecases.FAdsBackgroundTimeTrackingUseCase
import com.almedex.applovinmax.usecases.FAdsCustomAdImpressionUseCase
import com.almedex.applovinmax.usecases.FAdsEventImmediatelyUseCase
import com.almedex.applovinmax.usecases.FAdsInterstitialReportingThresholdUseCase
import com.almedex.applovinmax.usecases.FAdsPrepareParamsForEventUseCase

import java.util.HashMap
import java.util.UUID
import kotlin.math.max

/**
 * Wraps the waterfall Interstitial and runs a BidMachine post-bid auction after each waterfall
 * load, load failure or display failure. isDalvaVelWin decides which of the two ads showAd and the
 * fail-to-show path use.
 */
class FAdsAdInterstitialDalvaVelAdapterImpl(
    val activity: Activity,
    val fAdsParams: FAdsParams,
    private var fAdsApplovinMaxListener: FAdsApplovinMaxListener?,

    listener: FAdsAdInterstitialProxyStatesListener?,
    private val fadsUserReportingCommon: FadsUserReportingCommonAPI,
    fAdsRevenueResolverUseCase: FAdsRevenueResolverUseCase,
    fAdsCustomAdImpressionUseCase: FAdsCustomAdImpressionUseCase,
    private val fadsFailToShowUseCase: FadsFailToShowUseCase,
    private val featureFlagProvider: FeatureFlagProvider,
    private val tasksManager: FadsTaskExecutor,
    fAdsSegmentationWfUseCaseByAdUnit: FAdsSegmentationWfUseCaseByAdUnitAPI,
    private val fAdsBackgroundTimeTrackingUseCase: FAdsBackgroundTimeTrackingUseCase,
    private val fAdsPrepareParamsForEventUseCase: FAdsPrepareParamsForEventUseCase,
    private val fAdsInterstitialReportingThresholdUseCase: FAdsInterstitialReportingThresholdUseCase,
    fAdsMibeFenWrapper: FAdsMibeFenWrapper
) : FAdsAdInterstitialAdapter {
    /**
     * True only when the post-bid ad cannot show, no show is pending on either ad, and the
     * waterfall interstitial reports closed, so the active mode is never changed while an ad is
     * ready or on screen.
     */
    private fun checkIfAllStatesAllowToSetActiveMode(): Boolean {
        return !(bidMachineInterstitialFAdsAdObject?.canShow() == true || isShowCalled() || !interstitial.isInterClosed())
    }

    /**
     * True only when a post-bid object exists but is neither loading nor showable; false when
     * there is no post-bid object.
     */
    private fun checkIsDalvaVelWithoutLoadedState(): Boolean {
        return bidMachineInterstitialFAdsAdObject?.run { !isLoading() && !canShow() } == true
    }

    /**
     * Drops both references and destroys the current post-bid object, so the next auction and
     * isLoaded start from an empty post-bid state.
     */
    private fun destroyDalvaVelState() {
        posBidAdObject = null
        bidMachineInterstitialFAdsAdObject?.destroy()
        bidMachineInterstitialFAdsAdObject = null
    }

    /**
     * Copies only the waterfallsStates entry into the event map, and leaves the map as it is when
     * the source has no such key.
     */
    private fun extractWFStates(paramHashMap: HashMap<String, String>, backupParamsHashMap: HashMap<String, String>) {
        backupParamsHashMap["waterfallsStates"]?.let {
            paramHashMap["waterfallsStates"] = it
        }
    }

    /**
     * Simulates an expiry one second after a post-bid load, on the UI thread, through the same
     * handler as a real expiry.
     */
    private fun fakeExpiredUseCase() {
        LogManager.writeLogs("DalvaVel:  %s", "isQaOptionIsTestExpiredEnabled true")
        tasksManager.runOnUiThread({ onDalvaVelAdExpired() }, 1000L)
    }

    /**
     * Builds a post-bid object that is never loaded; it is only handed to onDalvaVelShowFailed by
     * the fail-to-play QA option.
     */
    private val fakeAdFactory: () -> BidMachineInterstitialFAdsAdObject = {
        BidMachineInterstitialFAdsAdObject(
            BidMachineTimers(),
            PreBidTimePerformance(),
        )
    }
    /**
     * Built on first use, so the fail-to-play QA path reuses one object.
     */
    private val fakeFAdsAdObject by lazy { fakeAdFactory() }

    /**
     * Each QA getter reads dalvaVelConfig on every access and is false when there is no config.
     */
    private val isQaOptionIsTestExpiredEnabled: Boolean
        get() = fAdsParams.dalvaVelConfig?.run { isTestExpired() } ?: false

    private val isQaOptionIsTestFailToPlayEnabled: Boolean
        get() = fAdsParams.dalvaVelConfig?.run { isTestFailToPlay() } ?: false

    private val isQaOptionIsTestFailToShowEnabled: Boolean
        get() = fAdsParams.dalvaVelConfig?.run { isTestFailToShow() } ?: false

    private val isQaOptionIsTestRequestTimeoutEnabled: Boolean
        get() = fAdsParams.dalvaVelConfig?.run { isTestRequestTimeout() } ?: false

    /**
     * Set from outside; it is called after the waterfall has been restarted once the post-bid
     * request times out or fails with no waterfall ad loaded.
     */
    private var functionTriggerToInvokeInitializationExtraWF: (() -> Unit)? = null
    /**
     * The post-bid object from the most recent auction; it is replaced by startDalvaVelAuction and
     * nulled by destroyDalvaVelState.
     */
    private var bidMachineInterstitialFAdsAdObject: FAdsFullscreenFAdsAdObject? = null
    /**
     * The ad passed to onLoaded; getRealRevenue and sendFailToShowEvent read its price, network
     * and creative.
     */
    private var posBidAdObject: FAdsAdObject? = null

    /**
     * Handles a post-bid load: marks the post-bid ad as the one to show, lets the interstitial
     * re-check its ad unit against the converted price, and reports a cached event tagged
     * BM_cached.
     */
    private fun onDalvaVelAdCached(adObject: FAdsAdObject) {
        val paramHashMap = FAdsEventsParamsFactory.createDalvaVelMap(
            FAdsConnectivity.getConnectionName(
                interstitial.currentActivity,
                false
            ),
            "BM_" + adObject.getNetwork(),
            adObject.getCreativeId(),
            null,
            adObject.getPriceCPM()?.let { BidMachineNetwork.toRevenue(it) }.toBigDecimalString(),
            null,
            null,
            interstitial.getAdUnit()
        )

        // When the ad has no price, 0.0 is passed instead of a converted revenue.
        interstitial.checkNeedChangeAdUnit(adObject.getPriceCPM()?.let { BidMachineNetwork.toRevenue(it) } ?: 0.0)
        // From here on showAd and onFailToShowInvoked use the post-bid ad until an expiry,
        // timeout, load failure or show failure clears the flag.
        isDalvaVelWin = true
        paramHashMap["dalvavel_state"] = "BM_cached"
        // Adds the post-bid line-item latency on top of the waterfall latency taken from the
        // interstitial's params.
        setUpLatency(
            paramHashMap,
            interstitial.maxEventsParams
        )
        extractWFStates(
            paramHashMap,
            interstitial.maxEventsParams
        )
        FAdsUtils.setMediationVersionV3(paramHashMap)
        interstitial.checkAndSetIfNeedFloorInEvent(paramHashMap)
        fAdsApplovinMaxListener?.FAdsEvent(
            "ad_interstitial_cached",
            paramHashMap,
            EventLevel.DEFAULT.level()
        )
    }

    /**
     * Reports a post-bid click to background-time tracking and as two immediate events, one to the
     * listener's own channel and one under the Adjust token for the click event.
     */
    private fun onDalvaVelAdClicked(adObject: FAdsAdObject) {
        val paramHashMap = FAdsEventsParamsFactory.createDalvaVelMap(
            FAdsConnectivity.getConnectionName(interstitial.currentActivity, false),
            "BM_" + adObject.getNetwork(),
            adObject.getCreativeId(),
            null,
            adObject.getPriceCPM()?.let { BidMachineNetwork.toRevenue(it) }.toBigDecimalString(),
            interstitial.getPlacement(),
            interstitial.analyticsTag,
            interstitial.getAdUnit()
        )
        extractWFStates(
            paramHashMap,
            interstitial.maxEventsParams
        )
        FAdsUtils.setMediationVersionV3(paramHashMap)

        fAdsBackgroundTimeTrackingUseCase.clickFromSDK(
            "ad_interstitial_click",
            paramHashMap,
        )

        // Each click gets a new random EVENT_ID, and USER_ID is empty when the client gave no user
        // id.
        paramHashMap["EVENT_ID"] = UUID.randomUUID().toString()
        paramHashMap["USER_ID"] = fAdsParams.userIdFromClient ?: ""

        fAdsApplovinMaxListener?.FAdsEventImmediately(
            "ad_interstitial_click",
            paramHashMap,
            EventLevel.IMPORTANT.level()
        )
        fAdsApplovinMaxListener?.FAdsEventImmediatelyAdjust(
            FAdsEventImmediatelyUseCase.getAdjustToken("ad_interstitial_click"),
            paramHashMap,
            EventLevel.IMPORTANT.level()
        )
    }

    /**
     * On close, clears the waterfall's show flag, then either starts a fresh auction against the
     * waterfall ad that is still loaded or reloads the waterfall.
     */
    private fun onDalvaVelAdClosed(adObject: FAdsAdObject) {
        val network: String = "BM_" + adObject.getNetwork()
        interstitial.isShowCalled(false)
        if (interstitial.isLoaded()) {
            val paramHashMap = FAdsEventsParamsFactory.createClosedMap(
                FAdsConnectivity.getConnectionName(interstitial.currentActivity, false),
                network,
                interstitial.getAdUnit()
            )
            extractWFStates(
                paramHashMap,
                interstitial.maxEventsParams
            )
            FAdsUtils.setMediationVersionV3(paramHashMap)
            fAdsApplovinMaxListener?.FAdsEvent(
                "ad_interstitial_close",
                paramHashMap,
                EventLevel.IMPORTANT.level()
            )
            // The type BM_closed is reported in the request event of the new auction.
            startDalvaVelAuction("BM_closed")
        } else {
            restartMainWfInterstitial()
        }
    }

    /**
     * isDalvaVelWin is cleared first, so until a new post-bid ad is cached showAd falls back to
     * the waterfall.
     */
    private fun onDalvaVelAdExpired() {
        isDalvaVelWin = false
        if (interstitial.isLoaded()) {
            startDalvaVelAuction("BM_expired")
        } else {
            restartMainWfInterstitial()
        }
    }

    /**
     * Records revenue for a post-bid impression and reports it both through the Adjust path and as
     * a normal impression event.
     */
    private fun onDalvaVelAdImpression(adObject: FAdsAdObject) {
        // An impression shows the ad was displayed, so the fail-to-show timer is cancelled.
        cancelTimerFailToShow()
        val network = "BM_" + adObject.getNetwork()
        // Price converted to revenue, as a decimal string; the same string is stored and sent in
        // the event.
        val value = adObject.getPriceCPM()?.let { BidMachineNetwork.toRevenue(it) }.toBigDecimalString()
        val revenueValuesFromEvent = FAdsEventsParamsFactory.createDalvaVelMap(
            FAdsConnectivity.getConnectionName(interstitial.currentActivity, false),
            network,
            adObject.getCreativeId(),
            null,
            value,
            interstitial.getPlacement(),
            interstitial.analyticsTag,
            interstitial.getAdUnit()
        )

        fadsUserReportingCommon.storeRevenue(
            value, FAdsImpressionManager.fetchMapFromImpressionData(
                network,
                interstitial.getAdUnit(),
                interstitial.format,
                value,
                null
            )
        )
        extractWFStates(
            revenueValuesFromEvent,
            interstitial.maxEventsParams
        )
        interstitial.checkAndSetIfNeedFloorInEvent(
            revenueValuesFromEvent
        )
        FAdsUtils.setMediationVersionV3(revenueValuesFromEvent)
        FAdsEventImmediatelyUseCase.sendEventImmediatelyAdjust(
            fAdsApplovinMaxListener, featureFlagProvider,
            "ad_interstitial_impression",
            revenueValuesFromEvent, EventLevel.IMPORTANT.level()
        )

        fAdsApplovinMaxListener?.FAdsEvent(
            "ad_interstitial_impression",
            revenueValuesFromEvent,
            EventLevel.IMPORTANT.level()
        )
    }

    /**
     * Handles a post-bid timeout, whether real or from the QA option, by reporting it on top of
     * the waterfall's own event params.
     */
    private fun onDalvaVelAdRequestTimeout() {
        // Works on a copy of the interstitial's event map and throws if that map is null.
        val paramHashMap = HashMap(interstitial.maxEventsParams!!)
        paramHashMap["dalvavel_state"] = "BM_timeout"
        // In the QA timeout path this runs before startDalvaVelAuction stores the new object, so
        // the field is still null and no latency is added.
        setUpLatency(
            paramHashMap,
            paramHashMap
        )
        // The copy already holds the same waterfallsStates, so this changes nothing.
        extractWFStates(
            paramHashMap,
            interstitial.maxEventsParams
        )
        FAdsUtils.setMediationVersionV3(paramHashMap)
        // With a waterfall ad loaded, the timeout is reported as a cached event and the waterfall
        // ad is shown next; with none loaded, a failed event is sent and the waterfall is
        // restarted.
        if (interstitial.isLoaded()) {
            isDalvaVelWin = false
            fAdsApplovinMaxListener?.FAdsEvent(
                "ad_interstitial_cached",
                paramHashMap,
                EventLevel.DEFAULT.level()
            )
        } else {
            isDalvaVelWin = false
            fAdsApplovinMaxListener?.FAdsEvent(
                "ad_interstitial_failed",
                paramHashMap,
                EventLevel.DEFAULT.level()
            )
            restartMainWfInterstitial()
            functionTriggerToInvokeInitializationExtraWF?.invoke()
        }
    }

    /**
     * Reports the show event for a post-bid ad and passes its revenue to the reporting-threshold
     * use case; showPostBitAd calls it just before the ad's own show().
     */
    private fun onDalvaVelAdShown(adObject: FAdsAdObject) {
        val revenue: String = adObject.getPriceCPM()?.let { BidMachineNetwork.toRevenue(it) }.toBigDecimalString()
        val paramHashMap = FAdsEventsParamsFactory.createDalvaVelMap(
            FAdsConnectivity.getConnectionName(interstitial.currentActivity, false),
            "BM_" + adObject.getNetwork(),
            adObject.getCreativeId(),
            null,
            revenue,
            interstitial.getPlacement(),
            interstitial.analyticsTag,
            interstitial.getAdUnit()
        )
        extractWFStates(
            paramHashMap,
            interstitial.maxEventsParams
        )
        FAdsUtils.setMediationVersionV3(paramHashMap)
        interstitial.checkAndSetIfNeedFloorInEvent(
            paramHashMap
        )
        fAdsInterstitialReportingThresholdUseCase.invoke(revenue)
        fAdsApplovinMaxListener?.FAdsEvent(
            "ad_interstitial_show",
            paramHashMap,
            EventLevel.IMPORTANT.level()
        )
    }

    /**
     * A post-bid load failure is reported as a cached event when the waterfall ad can still be
     * shown, and otherwise as a failed event that moves the interstitial to its failed state.
     */
    private fun onDalvaVelFailToLoad(error: String) {
        if (interstitial.isLoaded()) {
            // Works on a copy of the interstitial's event map, and throws if it is null.
            val paramHashMap = HashMap(interstitial.maxEventsParams!!)
            paramHashMap["dalvavel_state"] = "BM_failed"
            // The error is cut to the length that getMaxAllowedStringForFirebase allows before it
            // is stored.
            paramHashMap["dalvavel_error"] = FAdsUtils.getMaxAllowedStringForFirebase(error)
            // The copy serves as both source and target, so waterfall_latency is raised by the
            // line-item latency in place.
            setUpLatency(
                paramHashMap,
                paramHashMap
            )
            isDalvaVelWin = false
            FAdsUtils.setMediationVersionV3(paramHashMap)
            fAdsApplovinMaxListener?.FAdsEvent(
                "ad_interstitial_cached",
                paramHashMap,
                EventLevel.DEFAULT.level()
            )
        } else {
            isDalvaVelWin = false
            val paramHashMap = FAdsEventsParamsFactory.createFailToLoadMap(
                FAdsConnectivity.getConnectionName(interstitial.currentActivity, false),
                interstitial.getAdUnit(),
                null,
                FAdsUtils.getMaxAllowedStringForFirebase(error)
            )
            paramHashMap["dalvavel_state"] = "BM_failed"
            paramHashMap["dalvavel_error"] = FAdsUtils.getMaxAllowedStringForFirebase(error)
            extractWFStates(
                paramHashMap,
                interstitial.maxEventsParams
            )
            setUpLatency(
                paramHashMap,
                interstitial.maxEventsParams
            )
            FAdsUtils.setMediationVersionV3(paramHashMap)
            fAdsApplovinMaxListener?.FAdsEvent(
                "ad_interstitial_failed",
                paramHashMap,
                EventLevel.DEFAULT.level()
            )
            // Unlike the timeout path, the waterfall is not reloaded here; the interstitial is
            // moved to its failed state instead.
            interstitial.invokeInterstitialFailedState()
            functionTriggerToInvokeInitializationExtraWF?.invoke()
        }
    }

    /**
     * Called for real post-bid show failures and for the fail-to-play QA option, with the fake
     * object in that case.
     */
    private fun onDalvaVelShowFailed(adObject: FAdsAdObject, error: String) {
        cancelTimerFailToShow()
        // Cleared before the next auction, so a later showAd goes to the waterfall until a new
        // post-bid ad is cached.
        isDalvaVelWin = false
        val paramHashMap = FAdsEventsParamsFactory.createShowFailedMap(
            FAdsConnectivity.getConnectionName(interstitial.currentActivity, false),
            adObject.getCreativeId(),
            interstitial.getAdUnit(),
            null,
            FAdsUtils.getMaxAllowedStringForFirebase(error)
        )
        FAdsUtils.setMediationVersionV3(paramHashMap)
        extractWFStates(
            paramHashMap,
            interstitial.maxEventsParams
        )
        fAdsApplovinMaxListener?.FAdsEvent(
            "ad_interstitial_failtoplay",
            paramHashMap,
            EventLevel.DEFAULT.level()
        )
        // Keeps one ad in play: a new auction if the waterfall ad is still loaded, otherwise a
        // fresh waterfall load.
        if (interstitial.isLoaded()) {
            startDalvaVelAuction("BM_failtoplay")
        } else {
            restartMainWfInterstitial()
        }
    }

    /**
     * Loads the waterfall again with a null argument.
     */
    private fun restartMainWfInterstitial() {
        interstitial.loadInterstitial(null)
    }

    /**
     * Reports a fail-to-show for the post-bid ad with a generic interstitial max error; network
     * and creative are null when no post-bid ad was loaded.
     */
    private fun sendFailToShowEvent() {
        val maxError = FadsMaxError("interstitial")
        val paramHashMap = FAdsEventsParamsFactory.createFailToShowMap(
            posBidAdObject?.getNetwork(),
            posBidAdObject?.getCreativeId(),
            null,
            maxError.code.toString(),
            FAdsUtils.getMaxAllowedStringForFirebase(maxError.message)
        )
        extractWFStates(
            paramHashMap,
            interstitial.maxEventsParams
        )
        FAdsUtils.setMediationVersionV3(paramHashMap)
        fAdsApplovinMaxListener?.FAdsEvent(
            "ad_interstitial_failtoshow",
            paramHashMap,
            EventLevel.DEFAULT.level()
        )
        if (interstitial.isLoaded()) {
            startDalvaVelAuction("BM_failtoshow")
        } else {
            restartMainWfInterstitial()
        }
    }

    /**
     * Reports the start of an auction with the waterfall ad's network, creative ids and revenue,
     * and puts the trigger in type, such as MAX_cached or BM_closed.
     */
    private fun sendDalvaVelRequest(dalvaVelType: String) {
        val paramHashMap = FAdsEventsParamsFactory.createDalvaVelMap(
            FAdsConnectivity.getConnectionName(interstitial.currentActivity, false),
            interstitial.adMaxNetwork,
            interstitial.creativeId,
            interstitial.adReviewCreativeId,
            FAdsUtils.sendImpressionData(null, interstitial.maxAdRevenue, null, null),
            null,
            null,
            null
        )
        paramHashMap["type"] = dalvaVelType.toEmptyStringIfNull()
        FAdsEventsParamsFactory.setUpNetworkPlacementAdUnit(
            paramHashMap,
            interstitial.adMaxNetwork,
            interstitial.adMaxNetworkPlacement
        )
        FAdsUtils.setMediationVersionV3(paramHashMap)
        extractWFStates(
            paramHashMap,
            interstitial.maxEventsParams
        )
        fAdsApplovinMaxListener?.FAdsEvent(
            "ad_interstitial_dalvavel_request",
            paramHashMap,
            EventLevel.DEFAULT.level()
        )
    }

    /**
     * Sets lineitem_latency, and sets waterfall_latency to the source waterfall latency plus the
     * line-item latency, e.g. source "1200" with 300 gives "300" and "1500". Nothing is written
     * when there is no post-bid object or the source has no waterfall_latency.
     */
    private fun setUpLatency(
        resultParamHashMap: HashMap<String, String>,
        copyParamHashMap: HashMap<String, String>
    ) {
        bidMachineInterstitialFAdsAdObject?.let {
            var waterfallLatency: Long? = null
            val stringValue = copyParamHashMap["waterfall_latency"]
            val originWaterfallLatency: Long? = stringValue?.toLong()
            if (originWaterfallLatency != null) {
                waterfallLatency = originWaterfallLatency + it.getLineItemLatency()
            }
            if (waterfallLatency != null) {
                resultParamHashMap["lineitem_latency"] = it.getLineItemLatency().toString()
                resultParamHashMap["waterfall_latency"] = waterfallLatency.toString()
            }
        }
    }

    /**
     * Shows the post-bid ad when it can show; otherwise clears its show flag and falls back to the
     * waterfall ad, as it also does when there is no post-bid object.
     */
    private fun showPostBitAd() {
        bidMachineInterstitialFAdsAdObject?.let {
            if (it.canShow()) {
                // The show event and the A/B engagement flag are sent before show() is called.
                onDalvaVelAdShown(it)
                fAdsApplovinMaxListener?.FAdsABTestFeatureEngaged("FAdsAB-PostBidding", true)
                it.show()
            } else {
                it.isShowCalled(false)
                tryToShowInterstitial()
            }
        } ?: run {
            tryToShowInterstitial()
        }
    }

    /**
     * Runs one post-bid auction: drops the previous one, computes a price floor, reports the
     * request and loads a new object, or simulates a timeout under the QA option.
     */
    private fun startDalvaVelAuction(dalvaVelType: String) {
        destroyDalvaVelState()
        // When there is no config, the minimum floor is 0.05 and the multiplier is 1.1.
        val defaultDalvaVelMinPriceFloor =
            (fAdsParams.dalvaVelConfig?.getDalvaVelBidderInterstitialPriceFloorMin() ?: 0.05)
        val cmpRevenueFromMAX = FadsApplovinNetwork.convertToCPM(interstitial.maxAdRevenue)
        val priceFloorFromConfig = fAdsParams.dalvaVelConfig?.getDalvaVelBidderInterstitialPriceFloor() ?: 1.1
        LogManager.writeLogs(
            "DalvaVel:  %s %s ",
            "defaultDalvaVelMinPriceFloor: ",
            defaultDalvaVelMinPriceFloor
        )
        LogManager.writeLogs("DalvaVel:  %s %s ", "cmpMaxAdRevenue: ", cmpRevenueFromMAX)
        LogManager.writeLogs("DalvaVel:  %s %s ", "priceFloorFromConfig:", priceFloorFromConfig)
        // The floor is the larger of the minimum and the waterfall CPM times the multiplier, e.g.
        // CPM 2.0 × 1.1 = 2.2 beats 0.05, and a CPM of 0 gives 0.05.
        val priceFloor = max(defaultDalvaVelMinPriceFloor, cmpRevenueFromMAX * priceFloorFromConfig)
        sendDalvaVelRequest(dalvaVelType)
        val bidMachineInterstitialFAdsAdObject =
            BidMachineInterstitialFAdsAdObject(BidMachineTimers(), PreBidTimePerformance())
        LogManager.writeLogs(
            "DalvaVel:  %s %s ",
            "request:, max(defaultDalvaVelMinPriceFloor,cmpRevenueFromMAX * priceFloorFromConfig), priceFloor: ",
            priceFloor
        )
        // The QA timeout path never calls load, but the unloaded object is still stored below.
        if (isQaOptionIsTestRequestTimeoutEnabled) {
            LogManager.writeLogs("DalvaVel:  %s ", "isQaOptionIsTestRequestTimeoutEnabled true")
            onDalvaVelAdRequestTimeout()
        } else {
            bidMachineInterstitialFAdsAdObject.load(
                activity,
                fAdsParams.dalvaVelConfig?.readPlacementId(),
                priceFloor,
                object : FAdsAdObjectLoadListener<FAdsAdObject> {
                    override fun onLoaded(adObject: FAdsAdObject) {
                        LogManager.writeLogs(
                            "DalvaVel:  %s %s %s %s %s %s ",
                            "onLoaded: ",
                            adObject.getNetwork(),
                            "/",
                            adObject.getCreativeId(),
                            "/ getPriceCPM:",
                            adObject.getPriceCPM()
                        )
                        // Stored before the cached handler runs, so revenue and fail-to-show
                        // reporting see the new ad.
                        posBidAdObject = adObject
                        onDalvaVelAdCached(adObject)

                        if (isQaOptionIsTestExpiredEnabled) {
                            fakeExpiredUseCase()
                        }
                    }

                    override fun onFailToLoad(adObject: FAdsAdObject, errorMessage: String) {
                        LogManager.writeLogs(
                            "DalvaVel:  %s %s %s %s %s %s ",
                            "onFailToLoad: ",
                            adObject.getNetwork(),
                            "/",
                            adObject.getCreativeId(),
                            "/",
                            errorMessage
                        )
                        onDalvaVelFailToLoad(errorMessage)
                    }

                    override fun onAdShowFailed(adObject: FAdsAdObject, errorMessage: String) {
                        LogManager.writeLogs(
                            "DalvaVel:  %s %s %s %s",
                            "onAdShowFailed: ",
                            adObject.getNetwork(),
                            "/",
                            adObject.getCreativeId(),
                        )
                        onDalvaVelShowFailed(adObject, errorMessage)
                    }

                    override fun onAdClicked(adObject: FAdsAdObject) {
                        LogManager.writeLogs(
                            "DalvaVel:  %s %s %s %s ",
                            "onAdClicked: ",
                            adObject.getNetwork(),
                            "/",
                            adObject.getCreativeId(),
                        )
                        onDalvaVelAdClicked(adObject)
                    }

                    override fun onAdClosed(adObject: FAdsAdObject) {
                        LogManager.writeLogs(
                            "DalvaVel:  %s %s %s %s ",
                            "onAdClosed: ",
                            adObject.getNetwork(),
                            "/",
                            adObject.getCreativeId(),
                        )
                        onDalvaVelAdClosed(adObject)
                    }

                    override fun onAdExpired(adObject: FAdsAdObject) {
                        LogManager.writeLogs(
                            "DalvaVel:  %s %s %s %s",
                            "onAdExpired: ",
                            adObject.getNetwork(),
                            "/",
                            adObject.getCreativeId(),
                        )
                        onDalvaVelAdExpired()
                    }

                    override fun onAdImpression(adObject: FAdsAdObject) {
                        LogManager.writeLogs(
                            "DalvaVel:  %s %s %s %s",
                            "onAdImpression: ",
                            adObject.getNetwork(),
                            "/",
                            adObject.getCreativeId(),
                        )
                        onDalvaVelAdImpression(adObject)
                    }

                    override fun onRequestTimeout() {
                        LogManager.writeLogs("DalvaVel:  %s ", "onTimeOutToLoad")
                        onDalvaVelAdRequestTimeout()
                    }
                })
        }

        // Assigned after load() has been started.
        this.bidMachineInterstitialFAdsAdObject = bidMachineInterstitialFAdsAdObject
    }

    /**
     * QA options take precedence in this order: fail-to-show, then fail-to-play, then a real show.
     */
    private fun tryToInvokeShowPostBitAd() {
        when {
            isQaOptionIsTestFailToShowEnabled -> {
                LogManager.writeLogs("DalvaVel:  %s", "isQaOptionIsTestFailToShowEnabled true")
                cancelTimerFailToShow()
                // showAd only reaches this method when isDalvaVelWin is true, so this goes to
                // sendFailToShowEvent.
                onFailToShowInvoked()
            }

            isQaOptionIsTestFailToPlayEnabled -> {
                LogManager.writeLogs("DalvaVel:  %s", "isQaOptionIsTestFailToPlayEnabled true")
                onDalvaVelShowFailed(
                    fakeFAdsAdObject,
                    "Custom developer error in case isQaOptionIsTestFailToPlayEnabled"
                )
            }

            else -> showPostBitAd()
        }
    }

    /**
     * Does nothing when the waterfall has no loaded ad.
     */
    private fun tryToShowInterstitial() {
        if (interstitial.isLoaded()) {
            interstitial.showAd()
        }
    }

    /**
     * True only between a post-bid cache and the next expiry, timeout, load failure or show
     * failure; startDalvaVelAuction does not reset it.
     */
    private var isDalvaVelWin = false
    /**
     * Waterfall load, load failure and display failure each start a post-bid auction tagged with
     * the waterfall outcome.
     */
    private fun createFAdsAdInterstitialProxyListener(): FAdsAdInterstitialProxyListener {
        return object : FAdsAdInterstitialProxyListener {
            override fun onAdDisplayFailed(eventParams: HashMap<String, String>) {
                cancelTimerFailToShow()
                // The fail-to-show timer is cancelled because a display failure has been reported
                // for this show.
                startDalvaVelAuction("MAX_failtoplay")
            }

            override fun onAdClicked(eventParams: HashMap<String, String>) {
                TODO("Not yet implemented")
            }

            override fun onAdHidden(eventParams: HashMap<String, String>) {
                TODO("Not yet implemented")
            }

            override fun onAdDisplayed(eventParams: HashMap<String, String>) {
                TODO("Not yet implemented")
            }

            override fun onAdLoadFailed(eventParams: HashMap<String, String>) {
                startDalvaVelAuction("MAX_failed")
            }

            override fun onAdLoaded(eventParams: HashMap<String, String>) {
                startDalvaVelAuction("MAX_cached")
            }
        }
    }

    /**
     * Declared above interstitial so that it is already set when the interstitial's apply block
     * passes it on; properties are initialized in declaration order.
     */
    private val functionTriggerToCancelProtectionFailToShow: () -> Unit = {
        cancelTimerFailToShow()
    }

    /**
     * The waterfall interstitial receives this adapter's proxy listener, so its load and display
     * results start post-bid auctions.
     */
    private val interstitial = Interstitial(
        activity,
        fAdsParams,
        fAdsApplovinMaxListener,
        fadsUserReportingCommon,
        fAdsRevenueResolverUseCase,
        fAdsCustomAdImpressionUseCase,
        featureFlagProvider,
        fAdsSegmentationWfUseCaseByAdUnit,
        fAdsBackgroundTimeTrackingUseCase,
        fAdsPrepareParamsForEventUseCase,
        fAdsInterstitialReportingThresholdUseCase,
        fAdsMibeFenWrapper,
    ).apply {
        setFAdsAdInterstitialProxyListener(createFAdsAdInterstitialProxyListener())
        setUPFunctionTriggerToCancelProtectionFailToShow(functionTriggerToCancelProtectionFailToShow)
        setUPFAdsAdInterstitialProxyStatesListener(listener)
    }

    /**
     * Stored here, not on the interstitial, and called from the post-bid timeout and load-failure
     * paths when no waterfall ad is loaded.
     */
    fun setUPFunctionTriggerToInvokeInitializationExtraWF(trigger: () -> Unit) {
        functionTriggerToInvokeInitializationExtraWF = trigger
    }

    /**
     * Ignored, apart from a log line, while either ad can show, a show is pending or the waterfall
     * interstitial is not closed.
     */
    override fun setActive(active: Boolean) {
        if (checkIfAllStatesAllowToSetActiveMode()) {
            interstitial.setActive(active)
        } else {
            LogManager.writeLogs("DalvaVel:  %s ", "setActive, Interstitial had been loaded.")
        }
    }

    /**
     * With a waterfall ad loaded, the result is false only while a post-bid request is loading;
     * with none loaded, it is true only when the post-bid ad can show.
     */
    override fun isLoaded(): Boolean {
        if (interstitial.isLoaded() && bidMachineInterstitialFAdsAdObject?.isLoading() == true) {
            return false
        }
        if (interstitial.isLoaded() && bidMachineInterstitialFAdsAdObject?.canShow() == true) {
            return true
        }
        if (!(interstitial.isLoaded() && checkIsDalvaVelWithoutLoadedState()) && !(interstitial.isLoaded() && bidMachineInterstitialFAdsAdObject == null)) {
            if (interstitial.isLoaded()) {
                return false
            }
            if (bidMachineInterstitialFAdsAdObject?.canShow() != true) {
                return false
            }
        }
        return true
    }

    /**
     * Shows the post-bid ad when it won the last auction, otherwise the waterfall ad if it is
     * loaded.
     */
    override fun showAd() {
        if (isDalvaVelWin) {
            tryToInvokeShowPostBitAd()
        } else {
            tryToShowInterstitial()
        }
    }

    /**
     * A fail-to-show is reported for the post-bid ad when it won, and is otherwise passed to the
     * waterfall with no test reason.
     */
    override fun onFailToShowInvoked() {
        if (isDalvaVelWin) {
            sendFailToShowEvent()
        } else {
            interstitial.onFailToShowInvoked(null)
        }
    }

    override fun startTimerFailToShow(type: String, functionCallback: FunctionCallback) {
        fadsFailToShowUseCase.startTimerFailToShow(type, functionCallback)
    }

    override fun cancelTimerFailToShow() {
        fadsFailToShowUseCase.cancelTimer("interstitial")
    }

    /**
     * Both this adapter and the interstitial keep the listener, because events from the post-bid
     * path go through this field.
     */
    override fun setListener(fAdsApplovinMaxListener: FAdsApplovinMaxListener?) {
        this.fAdsApplovinMaxListener = fAdsApplovinMaxListener
        interstitial.setListener(fAdsApplovinMaxListener)
    }

    /**
     * The listener is cleared first, so the post-bid handlers send no events after destroy.
     */
    override fun destroy() {
        fAdsApplovinMaxListener = null
        interstitial.destroy()
        destroyDalvaVelState()
    }

    /**
     * Only writes a log line in this adapter.
     */
    override fun enableProtectionInCaseClosedStateNotReceived() {
        LogManager.writeLogs("DalvaVel:  %s ", "error in enableProtectionInCaseClosedStateNotReceived")
    }

    override fun getAdUnit(): String = interstitial.getAdUnit()

    override fun getPlacement(): String? = interstitial.getPlacement()

    override fun setPlacement(placement: String?) {
        interstitial.setPlacement(placement)
    }

    override fun getTimeStampInterstitial(): Long = interstitial.getTimeStampInterstitial()

    /**
     * When the post-bid ad won, returns its converted price, or -1.0 when there is no post-bid ad
     * or price; otherwise returns the waterfall revenue.
     */
    override fun getRealRevenue(): Double = if (isDalvaVelWin) {
            posBidAdObject?.getPriceCPM()?.let {
                BidMachineNetwork.toRevenue(it)
            } ?: -1.0
        } else {
            interstitial.maxAdRevenue
        }
    override fun getCurrentActivity(): Activity? = interstitial.getCurrentActivity()

    override fun setFadsParamsUpdated(fAdsParams: FAdsParams) {
        interstitial.setFadsParamsUpdated(fAdsParams)
    }

    override fun setAnalyticsTag(analyticsTag: String?) {
        interstitial.setAnalyticsTag(analyticsTag)
    }

    /**
     * True if either the waterfall or the post-bid ad has its show flag set.
     */
    override fun isShowCalled(): Boolean = (interstitial.isShowCalled() || (bidMachineInterstitialFAdsAdObject?.isShowCalled() == true))

    /**
     * Only the ad currently chosen by isDalvaVelWin has its flag changed.
     */
    override fun isShowCalled(value: Boolean) {
        if (isDalvaVelWin) {
            bidMachineInterstitialFAdsAdObject?.isShowCalled(value)
        } else {
            interstitial.isShowCalled(value)
        }
    }
}


const val KEY_TAG = "DalvaVel: "
