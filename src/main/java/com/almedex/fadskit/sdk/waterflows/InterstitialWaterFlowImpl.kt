/*
 * Runs the interstitial ad waterfall. It picks the highest-priced line item from the shared sorted
 * network list and can gather bids first. It then creates an adapter through the factory, loads it
 * under a request timeout, and reacts to the loading states published through the repository's
 * observable manager. One lazily created InterstitialLoadingsStateListener routes LOADED, CLICKED,
 * DISMISSED, SHOWN, IMPRESSION, FAILED and TIMER_FAILED to handlers that update flags in
 * BaseWaterFlowUseCase, send analytics and, after failure, dismissal or expiry, call
 * restartWaterFlow. Shared state lives mostly in BaseWaterFlowUseCase and FadsKitRepository; the
 * only adapter held here is interstitialAdapter, replaced by each createInterstitialAdapter call
 * and dropped only in clearFadsAdapter. The usual path is startWaterFlow, restartWaterFlow,
 * startWaterFlowIfAllowed, prepareWaterFlowInterstitial, and then startWaterFlowInterstitial.
 */
package com.almedex.fadskit.sdk.waterflows

import com.almedex.fadskit.sdk.analytics.IAnalyticsUseCase
import com.almedex.fadskit.sdk.bidding.IBiddingUseCase
import com.almedex.fadskit.sdk.common.InterstitialEnabledStateListener
import com.almedex.fadskit.sdk.common.InterstitialLoadingsStateListener
import com.almedex.fadskit.sdk.common.TaskExecutor
import com.almedex.fadskit.sdk.factories.FadsCustomEventInterstitialAdapterFactory
import com.almedex.fadskit.sdk.interstitial.FadsCustomEventInterstitialAdapter
import com.almedex.fadskit.sdk.interstitial.InterstitialLoadingState
import com.almedex.fadskit.sdk.keys.KEY_DELAY_INTERSTITIAL_INTERSTITIAL
import com.almedex.fadskit.sdk.logs.LogManager
import com.almedex.fadskit.sdk.logs.LogMessages
import com.almedex.fadskit.sdk.models.BiddingDataModel
import com.almedex.fadskit.sdk.models.InterstitialState
import com.almedex.fadskit.sdk.models.LineItemNetworksModel
import com.almedex.fadskit.sdk.models.LoadingState
import com.almedex.fadskit.sdk.models.NetworksDataNames
import com.almedex.fadskit.sdk.storage.FadsKitRepository
import com.almedex.fadskit.sdk.waterflows.maxnetworks.IFindModelWithMaxPriceUseCase
import java.util.concurrent.LinkedBlockingDeque

internal class InterstitialWaterFlowImpl(
    private val taskExecutor: TaskExecutor,
    private val baseWaterFlowUseCase: BaseWaterFlowUseCase,
    private val analyticsUseCase: IAnalyticsUseCase,
    private val biddingUseCase: IBiddingUseCase,
    private val findModelWithMaxPriceUseCase: IFindModelWithMaxPriceUseCase,
    private val fadsKitRepository: FadsKitRepository,
    private val timersManagerWaterFlow: ITimersManagerWaterFlow,
    private val localParamsFactory: LocalParamsFactoryForLineItem
) : InterstitialWaterFlow {

    /**
     * Set by every createInterstitialAdapter call, including the bidding adapters made in
     * loadBiddingData, so it can point at a bidding adapter until the next load replaces it.
     * showInterstitial and restoreStateFromAdapterState read it, and only clearFadsAdapter sets it
     * back to null after onInvalidate.
     */
    private var interstitialAdapter: FadsCustomEventInterstitialAdapter? = null
    /**
     * Holds the same object in both assignments, because createInterstitialEnabledStateListener
     * stores its result here through also and init assigns that result again;
     * subscribeInterstitialEnabledState() and unsubscribeInterstitialState() use it.
     */
    private var enabledStateListener: InterstitialEnabledStateListener? = null
    /**
     * Lazy, so subscribeInterstitialLoadingState and unsubscribeInterstitialLoadingState always
     * pass the same listener instance to the repository.
     */
    private val loadingsStateListenerDelegate = lazy { createInterstitialLoadingsStatListener() }

    /**
     * Passed as the callback to startTimerAdvertisingExpired in loadedState and to
     * stopTimerAdvertisingExpired in clearFadsAdapter and showInterstitial, so the same val is
     * used for start and stop. When the timer fires, it marks the load EXPIRED, sets NONE, clears
     * the ready and visible flags, cancels any pending restart timer and turns off full-ad
     * visibility. It then reports the expiry and reloads.
     */
    private val callbackCacheExpired: () -> Unit = {
        setCurrentLoadingState(InterstitialLoadingState.EXPIRED)
        baseWaterFlowUseCase.waterFlowState(WaterFlowState.NONE)
        baseWaterFlowUseCase.apply {
            resetStateOnAdCreativeVisible()
            resetOnAdReady()
        }
        timersManagerWaterFlow.cancelTimerRestartWaterFlow()
        fadsKitRepository.fullAdVisibilityStateChanged(false)
        fadsKitRepository.getInterstitialMaxNetworksModel()?.let {
            val interPlacement = fadsKitRepository.getInterstitialModel()?.interPlacement
            baseWaterFlowUseCase.sendFadsEvent(
                "ad_interstitial_didexpire",
                analyticsUseCase.fadsEventExpiredAdvertising(
                    "interstitial", it, interPlacement
                )
            )
        }
        clearFadsAdapter {
            restartWaterFlow()
        }
    }

    init {
        // createInterstitialEnabledStateListener already stores the listener through also, so this
        // assignment writes the same object again.
        enabledStateListener = createInterstitialEnabledStateListener()
    }

    /**
     *  keeps waiting for the end of loading while the water flow is preparing or started
     */
    private fun checkIfNeedWaitEndOfLoading() {
        LogManager.log(LogMessages.INTERSTITIAL_IF_NEED_WAIT_END_OF_LOADING.text, currentWaterFlowState())
        // Example: PREPARING or STARTED sets the wait flag to true; NONE, LOADED, ERROR or
        // ALL_NETWORKS_FAILED set it to false. The disabled branch of the enabled listener,
        // stopWaterFlowIfNeed and prepareWaterFlowInterstitial all read this flag.
        if (currentWaterFlowState() != WaterFlowState.PREPARING &&
            currentWaterFlowState() != WaterFlowState.STARTED
        ) {
            baseWaterFlowUseCase.isNeedWaitEndOfLoading(false)
        } else {
            baseWaterFlowUseCase.isNeedWaitEndOfLoading(true)
        }
    }

    /**
     * Always posts through runOnUiThreadInter, so every continuation passed here runs later from
     * that executor, whether or not an adapter existed. When one exists, the expiry timer bound to
     * callbackCacheExpired is stopped first, then the adapter is invalidated and dropped before
     * callbackReady runs.
     */
    private fun clearFadsAdapter(callbackReady: () -> Unit) =
        taskExecutor.runOnUiThreadInter {
            if (interstitialAdapter != null) {
                baseWaterFlowUseCase.stopTimerAdvertisingExpired(
                    "interstitial", callbackCacheExpired
                )
                interstitialAdapter?.onInvalidate()
                interstitialAdapter = null
                callbackReady()
                LogManager.log(LogMessages.INTERSTITIAL_CLEAR_LISTENER_SERVICE_LOCATOR.text, interstitialAdapter)
            } else {
                callbackReady()
            }
        }

    /**
     * Records CLICKED and, only when a max-price model is stored, sends the click event with the
     * extra argument 3, as impression and show do, and saves a click record. It leaves water flow
     * state and timers unchanged.
     */
    private fun clickedState(state: InterstitialState) {
        setCurrentLoadingState(state.loadingState)
        fadsKitRepository.getInterstitialMaxNetworksModel()?.let {
            val interPlacement = fadsKitRepository.getInterstitialModel()?.interPlacement
            baseWaterFlowUseCase.sendFadsEvent(
                "ad_interstitial_click",
                analyticsUseCase.fadsEventInterClickData(
                    it, interPlacement
                ),
                3
            )
            baseWaterFlowUseCase.saveAnalyticsEvent(
                "interstitial", "click", it
            )
        }
    }

    // region create
    private fun createInterstitialWaitBids(): Long =
        fadsKitRepository.getFadsSettings()?.interstitialFads?.waitBids?.toLong()
            ?: 5000L

    /**
     * Custom bidder tokens are built only for a non-null line item. Local params combine the
     * client user id, the tablet flag, the tokens, the bid and the line item, and server params
     * fall back to an empty mutable map. The new adapter replaces interstitialAdapter directly; an
     * earlier adapter is released only through clearFadsAdapter.
     */
    internal fun createInterstitialAdapter(
        adapter: String,
        bidding: BiddingDataModel?,
        lineItemNetworksModel: LineItemNetworksModel?
    ): FadsCustomEventInterstitialAdapter {
        val customBiddersTokenMap = lineItemNetworksModel?.run {
            biddingUseCase.createCustomBiddersToken(this)
        }
        val localParams = localParamsFactory.createInterstitialLocalParams(
            fadsKitRepository.getFadsKitSetUserIdFromClient(),
            fadsKitRepository.isTablet(),
            customBiddersTokenMap,
            bidding,
            lineItemNetworksModel
        )
        val serverParams = lineItemNetworksModel?.readServerLineItemParams() ?: mutableMapOf()
        return FadsCustomEventInterstitialAdapterFactory.create(adapter, serverParams, localParams, taskExecutor)
            .also {
                interstitialAdapter = it
            }
    }

    /**
     * On enable, it subscribes the loading listener and starts the water flow. On disable, it
     * resets the prepared queue at once only when no load is being waited on. Otherwise
     * stopWaterFlowIfNeed does the reset once the running load ends in LOADED, FAILED, DISMISSED
     * or TIMER_FAILED.
     */
    private fun createInterstitialEnabledStateListener(): InterstitialEnabledStateListener =
        object :
            InterstitialEnabledStateListener {
            override fun onInterstitialEnabled(isEnabled: Boolean) {
                if (isEnabled) {
                    subscribeInterstitialLoadingState()
                    startWaterFlow()
                } else {
                    if (!baseWaterFlowUseCase.isNeedWaitEndOfLoading()) {
                        resetPrepareWaterFlowInterstitial()
                    }
                }
            }
        }.also {
            enabledStateListener = it
        }

    /**
     * Every incoming state first cancels the request timeout timer, even CLICKED or SHOWN, before
     * dispatching. States with no branch, such as EXPIRED, are ignored.
     */
    private fun createInterstitialLoadingsStatListener(): InterstitialLoadingsStateListener =
        object :
            InterstitialLoadingsStateListener {
            override fun onInterstitialState(state: InterstitialState) {
                timersManagerWaterFlow.cancelTimerRequestTimeOutDelayTask(
                    "interstitial", LogMessages.INTERSTITIAL_NETWORK_CALLBACK
                )
                when (state.loadingState) {
                    InterstitialLoadingState.LOADED -> loadedState(state)
                    InterstitialLoadingState.CLICKED -> clickedState(state)
                    InterstitialLoadingState.DISMISSED -> dismissedState(state)
                    InterstitialLoadingState.SHOWN -> showState(state)
                    InterstitialLoadingState.IMPRESSION -> impressionState(state)
                    InterstitialLoadingState.FAILED -> failedState(state)
                    InterstitialLoadingState.TIMER_FAILED -> timerTimeOutFailedState(state)
                    else -> {
                    }
                }
            }
        }

    /**
     * Handles the user closing the ad. It sets NONE, clears the ready, visible and show-clicked
     * flags, turns off full-ad visibility, and cancels the restart timer and the closed-callback
     * timer. It then reloads so a fresh ad is ready for the next show.
     */
    private fun dismissedState(state: InterstitialState) {
        baseWaterFlowUseCase.waterFlowState(WaterFlowState.NONE)
        setCurrentLoadingState(state.loadingState)
        // Stamps the ready time with the close time; impressionState stamps it with the impression
        // time.
        baseWaterFlowUseCase.onAdReadyTime(fadsKitRepository.dateTimeManager().getTimeInMillis())
        baseWaterFlowUseCase.apply {
            resetStateOnAdCreativeVisible()
            resetOnAdReady()
        }
        stopWaterFlowIfNeed()
        timersManagerWaterFlow.cancelTimerRestartWaterFlow()
        timersManagerWaterFlow.releaseTimerIfCallbackClosedDoNotReceived()
        baseWaterFlowUseCase.resetStateOnAdCreativeShowClicked()
        fadsKitRepository.fullAdVisibilityStateChanged(false)
        // The state was set to NONE above, so restartWaterFlow takes its else branch and goes
        // straight to startWaterFlowIfAllowed.
        restartWaterFlow()
    }

    private fun failedState(state: InterstitialState) {
        // Read before clearFadsAdapter posts its work, so the stored fail time is the moment the
        // FAILED callback arrived and not the later executor run.
        val timeWhenRequestFail = fadsKitRepository.dateTimeManager().getTimeInMillis()
        setCurrentLoadingState(state.loadingState)
        clearFadsAdapter {
            val interMarModel = fadsKitRepository.getInterstitialMaxNetworksModel()
            baseWaterFlowUseCase.apply {
                resetStateOnAdCreativeVisible()
                resetOnAdReady()
            }
            baseWaterFlowUseCase.run {
                // ALL_NETWORKS_FAILED is kept so that restartWaterFlow still applies its delay
                // timer; every other state becomes ERROR.
                if (waterFlowState() != WaterFlowState.ALL_NETWORKS_FAILED) {
                    waterFlowState(WaterFlowState.ERROR)
                }
            }
            stopWaterFlowIfNeed()
            interMarModel?.let {
                it.getAnalytics().cachedTimeRequestFailInMillis.set(timeWhenRequestFail)
                baseWaterFlowUseCase.saveAnalyticsEvent(
                    "interstitial", "request_fail", it
                )
            }
            // When the failed model is last in the queue, enableStateAllNetworksFailed gets a
            // callback that reports the waterfall failure, re-arms the request event, passes its
            // argument to enablePauseModeBeforeNewWfStart and restarts. Otherwise restartWaterFlow
            // runs at once. Because the request event stays disarmed within a round, the next
            // prepare then skips the request event, the line item reset and bidding, and picks the
            // next model from the existing list.
            if (baseWaterFlowUseCase.isModelLastInQueue(
                    "interstitial",
                    interMarModel
                )
            ) {
                findModelWithMaxPriceUseCase.enableStateAllNetworksFailed(
                    {
                        sendFailedEvent()
                        baseWaterFlowUseCase.isNeedSendRequestEvent(true)
                        baseWaterFlowUseCase.enablePauseModeBeforeNewWfStart(it)
                        restartWaterFlow()
                    }, baseWaterFlowUseCase.sortedNetworksModel("interstitial")
                )
            } else {
                restartWaterFlow()
            }
        }
    }

    /**
     * Picks the next line item from the shared sorted list. The result may be null, in which case
     * startWaterFlowInterstitial looks up an empty network name.
     */
    private fun findModelWithMaxPrice(): LineItemNetworksModel? =
        findModelWithMaxPriceUseCase.getNextNetworkWithMaxPrice(
            baseWaterFlowUseCase.sortedNetworksModel(
                "interstitial"
            )
        )

    private fun getLoadingsStateListener(): InterstitialLoadingsStateListener = loadingsStateListenerDelegate.value

    /**
     * Settings hold seconds. Example: interstitialRequestTimeOut 15 becomes 15000, and no settings
     * gives 30000. The value returned is whatever baseWaterFlowUseCase.getRequestTimeOutMillis
     * gives for it. The same result sets the per-request timeout in prepare and the restart delay
     * after all networks fail.
     */
    internal fun getRequestTimeoutMillis(): Long {
        val timeInMills =
            fadsKitRepository.getFadsSettings()?.let { (it.interstitialRequestTimeOut * 1000).toLong() }
                ?: 30000L
        return baseWaterFlowUseCase.getRequestTimeOutMillis(timeInMills)
    }

    /**
     * Converts seconds to milliseconds. Example: 4 gives 4000; missing settings or a null value
     * give 6000. The result is the delay of the show-confirm timer in showInterstitial.
     */
    private fun getTimeOutForRequestToShowActivity(): Long =
        fadsKitRepository.getFadsSettings()?.interTimeOutForRequestToShowActivity?.get()?.times(1000)
            ?: 6000L


    /**
     * Confirms a real impression. It stops the show-confirm timer, which also turns off full-ad
     * visibility in the repository, and marks the creative visible. It copies the network's
     * creative id and revenue onto the max-price model before the impression event, so the event
     * data is built from the updated model.
     */
    private fun impressionState(state: InterstitialState) {
        setCurrentLoadingState(state.loadingState)
        baseWaterFlowUseCase.onAdReadyTime(fadsKitRepository.dateTimeManager().getTimeInMillis())
        stopTimerCheckIsRealImpressionReceived()
        baseWaterFlowUseCase.onAdCreativeVisible()
        fadsKitRepository.getInterstitialMaxNetworksModel()?.let {
            it.apply {
                setUpCreativeIdFromNetwork(state.creativeIdFromNetwork)
                setUpRealRevenueFromNetwork(state.realRevenueFromNetwork)
            }
            val interPlacement = fadsKitRepository.getInterstitialModel()?.interPlacement
            baseWaterFlowUseCase.sendFadsEvent(
                "ad_interstitial_impression",
                analyticsUseCase.fadsEventInterImpressionData(
                    it, interPlacement
                ),
                3
            )
            baseWaterFlowUseCase.saveAnalyticsEvent(
                "interstitial", "impression", it
            )
        }
    }

    /**
     * Used only when the adapter configuration has not been invoked for init. SDK initialization
     * runs first, and callbackReady, the actual load, is handed to initializeSdkBeforeLoad.
     */
    private fun initializeInterstitialBeforeLoad(
        modelWithMaxPriceLineItem: LineItemNetworksModel?,
        interstitialNetworksConfig: NetworksDataNames?,
        callbackReady: () -> Unit
    ) {
        baseWaterFlowUseCase.initializeSdkBeforeLoad(
            modelWithMaxPriceLineItem,
            baseWaterFlowUseCase.onInitializationFinishedListener(interstitialNetworksConfig, modelWithMaxPriceLineItem),
            callbackReady
        )
    }

    /**
     * Notifies the winning bidder for the chosen line item. In its callback it adds bid-derived
     * local params to the line item, then on the executor creates the adapter with the bid model,
     * stamps the request start, starts the request timeout and loads.
     */
    private fun loadAdvertisingInterstitial(
        interModel: NetworksDataNames?,
        modelWithMaxPriceLineItem: LineItemNetworksModel?
    ) = biddingUseCase.notifyBidderWin(
        modelWithMaxPriceLineItem
    ) { bidModel ->
        modelWithMaxPriceLineItem?.addNewLocalLineItemParams(
            biddingUseCase.createLineItemParamsFromBiddingModel(modelWithMaxPriceLineItem, interModel)
        )
        taskExecutor.runOnUiThreadInter {
            taskExecutor.apply {
                runOnUiThreadInter {
                    // Sets the timeout event index for this request to 1;
                    // sendWaterfallRequestEvent clears it, and the request timeout event reports
                    // it.
                    baseWaterFlowUseCase.setUpIndexOfEventRequestTimeOut(1)
                    val adapter = createInterstitialAdapter(
                        interModel?.interstitialAdapterName.orEmpty(), bidModel, modelWithMaxPriceLineItem
                    )
                    baseWaterFlowUseCase.setUpStartRequestTimeLineItem(
                        "interstitial",
                        modelWithMaxPriceLineItem, fadsKitRepository.dateTimeManager().getTimeInMillis()
                    )
                    // The timer starts before loadInterstitial, so a load that never reports back
                    // still ends in TIMER_FAILED.
                    startInterstitialTimeRequestOutTimer(modelWithMaxPriceLineItem)
                    loadAdvertisingInterstitial(adapter)
                }
            }
        }
    }
    // endregion

    internal fun loadBiddingData(
        callbackBiddingReady: () -> Unit,
        networksModel: NetworksDataNames?,
        modelLineItem: LineItemNetworksModel,
        networkModelLineItems: LinkedBlockingDeque<LineItemNetworksModel>
    ) = with(taskExecutor) {
        // Bidding for one line item. It creates an adapter without a bid model, stamps the bid
        // start time on the line item and the list, starts the wait-bids timer and asks the
        // adapter to bid. On timeout it records the bid timeout on the list, cancels the timer,
        // unsubscribes the bidding loading listener, invalidates this adapter and calls
        // callbackBiddingReady.
        runOnUiThreadInter {
            var adapter: FadsCustomEventInterstitialAdapter? =
                createInterstitialAdapter(networksModel?.interstitialAdapterName.orEmpty(), null, modelLineItem)
            val startWaitBiddingTime = fadsKitRepository.dateTimeManager().getTimeInMillis()
            baseWaterFlowUseCase.setUpstartTimeRequestBidTime(
                startWaitBiddingTime, modelLineItem, networkModelLineItems
            )
            biddingUseCase.startTimerRequestWaitBiddingTimeOutDelayTask({
                runOnUiThreadInter {
                    biddingUseCase.setUpTimeRequestBidTimeOut(networkModelLineItems)
                    biddingUseCase.cancelTimerRequestWaitBiddingTimeOutDelayTask()
                    biddingUseCase.unsubscribeCreateAdsLoadingStateListener()
                    // The adapter is a captured local var, so the timeout path invalidates and
                    // drops only the adapter made here, even if interstitialAdapter has since been
                    // replaced.
                    adapter?.onInvalidateBidding()
                    adapter = null
                    callbackBiddingReady()
                }
            }, createInterstitialWaitBids())
            // The service locator is attached and the adapter is stored with the bidding use case
            // before loadBidding is called.
            adapter?.let { eventAdapter ->
                eventAdapter.setServiceLocator(fadsKitRepository.observableManager())
                biddingUseCase.storeBiddingAdapter(modelLineItem, eventAdapter)
                eventAdapter.loadBidding()
            }
        }
    }

    private fun loadedState(state: InterstitialState) {
        // A single timestamp is shared by the cached-time fields, saveCachedTimeWf and the
        // analytics records.
        val loadTime = fadsKitRepository.dateTimeManager().getTimeInMillis()
        baseWaterFlowUseCase.apply {
            resetStateOnAdCreativeVisible()
            onAdReady()
            setCurrentLoadingState(state.loadingState)
            resetWaterFlowDelayFailed()
            waterFlowState(WaterFlowState.LOADED)
            // Re-arms the request event so that the next prepareWaterFlowInterstitial sends a new
            // request event and starts bidding again.
            isNeedSendRequestEvent(true)
        }
        stopWaterFlowIfNeed()
        baseWaterFlowUseCase.saveCachedTimeWf(
            "interstitial",
            loadTime
        )
        // All the per-model work below, including the expiry timer and the bidder-loss notice,
        // runs only when a max-price model is stored.
        fadsKitRepository.getInterstitialMaxNetworksModel()?.let {
            it.apply {
                setUpCreativeIdFromNetwork(state.creativeIdFromNetwork)
                setUpRealRevenueFromNetwork(state.realRevenueFromNetwork)
                getAnalytics().cachedTimeRequestInMillis.set(loadTime)
            }
            baseWaterFlowUseCase.saveAnalyticsEvent(
                "interstitial",
                "request_cache",
                it
            )
            it.run {
                getAnalytics().cachedTimeWaterFallSuccessInMillis.set(loadTime)
                baseWaterFlowUseCase.sendFadsEvent(
                    "ad_interstitial_cached",
                    analyticsUseCase.fadsEventInterCachedData(this)
                )
            }
            baseWaterFlowUseCase.saveAnalyticsEvent(
                "interstitial",
                "waterfall_success", null
            )
            // The cache expiry delay comes from extractDelayFromNetwork for this model; when the
            // delay elapses, callbackCacheExpired runs.
            baseWaterFlowUseCase.startTimerAdvertisingExpired(
                "interstitial",
                callbackCacheExpired, baseWaterFlowUseCase.extractDelayFromNetwork(it)
            )
            biddingUseCase.notifyBidderLoss(it)
        }
    }

    /***
     *  this method used to notify  client about error
     */
    internal fun loadingStateError() {
        // Publishes FAILED through the observable manager's interstitialLoadingState, the same
        // property the request timeout path sets to TIMER_FAILED.
        taskExecutor.removeMainThreadInter()
        fadsKitRepository.observableManager().interstitialLoadingState = InterstitialState(
                loadingState = InterstitialLoadingState.FAILED
            )
        LogManager.log(
            LogMessages.INTERSTITIAL_CUSTOM_LOADING_ERROR.text,
            LoadingState.FAILED
        )
    }

    /**
     * Clears the shared sorted list in place, so no queued line items remain, and sets NONE.
     */
    private fun resetPrepareWaterFlowInterstitial() {
        baseWaterFlowUseCase.sortedNetworksModel(
            "interstitial"
        ).clear()
        baseWaterFlowUseCase.waterFlowState(WaterFlowState.NONE)
        LogManager.log(
            LogMessages.INTERSTITIAL_DISABLED.text,
            baseWaterFlowUseCase.waterFlowState()
        )
    }

    /**
     * In ALL_NETWORKS_FAILED the restart is delayed by getRequestTimeoutMillis, for example 30000
     * ms without settings. The timer callback cancels itself, sets NONE and tries to start. In any
     * other state it tries at once, and startWaterFlowIfAllowed also requires
     * isRestartWaterFlowTimerNotRunning.
     */
    internal fun restartWaterFlow() {
        when (baseWaterFlowUseCase.waterFlowState()) {
            WaterFlowState.ALL_NETWORKS_FAILED -> {
                timersManagerWaterFlow.restartWaterFlowTimer(
                    {
                        timersManagerWaterFlow.cancelTimerRestartWaterFlow()
                        baseWaterFlowUseCase.waterFlowState(WaterFlowState.NONE)
                        startWaterFlowIfAllowed()
                    }, getRequestTimeoutMillis(), LogMessages.INTERSTITIAL_ALL_NETWORKS_FAILED_IN_WATER_FLOW
                )
            }
            else -> {
                startWaterFlowIfAllowed()
            }
        }
    }

    /**
     *  when the existing adapter still holds a loaded ad:
     *  - 1. subscribe to the interstitial loading state
     *  - 2. mark the ad as ready
     *  - 3. set up waterFlow state into LOADED
     * */
    private fun restoreStateFromAdapterState() {
        // Called from fAdsKitInterstitialEnable before the enabled flag changes. A kept loaded
        // adapter thus sets the ready flag, and startWaterFlowIfAllowed then skips a new load
        // because isInterstitialLoaded is true.
        if (interstitialAdapter?.interstitialLoadedStateLoaded() == true) {
            subscribeInterstitialLoadingState()
            baseWaterFlowUseCase.onAdReady()
            baseWaterFlowUseCase.waterFlowState(
                WaterFlowState.LOADED
            )
            LogManager.log(
                LogMessages.INTERSTITIAL_CHECK_LOADING_CACHE.text,
                true
            )
        } else {
            LogManager.log(
                LogMessages.INTERSTITIAL_CHECK_LOADING_CACHE.text,
                false
            )
        }
    }

    /**
     * Stamps the waterfall fail time, then sends the failed event and a waterfall_failed record
     * with no model, since the whole round failed. Only the all-networks-failed callbacks call it.
     */
    internal fun sendFailedEvent() {
        val loadFailTime = fadsKitRepository.dateTimeManager().getTimeInMillis()
        baseWaterFlowUseCase.setUpWaterFallFailed("interstitial", loadFailTime)
        baseWaterFlowUseCase.sendFadsEvent(
            "ad_interstitial_failed",
            analyticsUseCase.fadsEventInterFailedData()
        )
        baseWaterFlowUseCase.saveAnalyticsEvent(
            "interstitial",
            "waterfall_failed", null
        )
    }

    /**
     * Sends the request event once per round. It runs only while isNeedSendRequestEvent is true
     * and clears that flag first, so later line items in the same round take the else branch. It
     * also arms bidding, bumps the user request id, stamps the waterfall start, clears the timeout
     * index and lets clearStateForLineItemModels invoke callbackReady.
     */
    private fun sendWaterfallRequestEvent(callbackReady: () -> Unit) =
        if (baseWaterFlowUseCase.isNeedSendRequestEvent()) {
            baseWaterFlowUseCase.run {
                isNeedSendRequestEvent(false)
                isNeedStartBidding(true)
                incrementUserRequestId("inter_user_request_id")
            }
            baseWaterFlowUseCase.sendFadsEvent(
                "ad_interstitial_request",
                analyticsUseCase.fadsEventInterRequestData()
            )
            baseWaterFlowUseCase.setUpStartRequestTimeWaterFall(
                "interstitial",
                fadsKitRepository.dateTimeManager().getTimeInMillis()
            )
            baseWaterFlowUseCase.clearIndexOfEventRequestTimeOut()
            baseWaterFlowUseCase.clearStateForLineItemModels(
                "interstitial",
                callbackReady, fadsKitRepository.getInterstitialModel()?.networkModelLineItems
            )
        } else {
            callbackReady()
        }

    /**
     * Synchronized on this instance, the same monitor used by prepareWaterFlowInterstitial and
     * startWaterFlowInterstitial.
     */
    @Synchronized
    private fun setCurrentLoadingState(state: InterstitialLoadingState) {
        fadsKitRepository.setInterstitialLoadingState(state)
    }


    /**
     * SHOWN only records the state and marks the creative visible; the show-confirm timer stops
     * only on IMPRESSION.
     */
    private fun showState(state: InterstitialState) {
        setCurrentLoadingState(state.loadingState)
        baseWaterFlowUseCase.onAdCreativeVisible()
    }

    /**
     * If the request timer fires, the line item is marked timed out and a timeout event with the
     * current index and a record are sent. The loading listener is unsubscribed while the adapter
     * is cleared and the SDK-ready callback state is reset. After clearing, the listener is
     * resubscribed and TIMER_FAILED is published, which the listener routes to
     * timerTimeOutFailedState.
     */
    internal fun startInterstitialTimeRequestOutTimer(modelWithMaxPriceLineItem: LineItemNetworksModel?) {
        timersManagerWaterFlow.startTimerRequestTimeOutDelayTask(
            modelWithMaxPriceLineItem, {
                baseWaterFlowUseCase.setUpRequestTimeOutLineItem(
                    modelWithMaxPriceLineItem, fadsKitRepository.dateTimeManager().getTimeInMillis()
                )
                baseWaterFlowUseCase.sendFadsEvent(
                    "ad_interstitial_request_timeout",
                    analyticsUseCase.fadsEventInterRequestTimeOut(
                        modelWithMaxPriceLineItem,
                        baseWaterFlowUseCase.getIndexOfEventRequestTimeOut()
                    )
                )
                baseWaterFlowUseCase.saveAnalyticsEvent(
                    "interstitial",
                    "request_timeout", modelWithMaxPriceLineItem
                )
                unsubscribeInterstitialLoadingState()
                baseWaterFlowUseCase.resetStateCallbackSDKReady()
                clearFadsAdapter {
                    subscribeInterstitialLoadingState()
                    fadsKitRepository.observableManager().interstitialLoadingState = InterstitialState(
                            loadingState = InterstitialLoadingState.TIMER_FAILED, error =
                            LogMessages.START_TIMER_DELAY_REQUEST_TIME_OUT_FINISHED
                        )
                }
            }, baseWaterFlowUseCase.getSetUpRequestTimeoutMillis()
        )
        LogManager.log(
            LogMessages.START_TIMER_DELAY_REQUEST_TIME_OUT_INTERSTITIAL.text,
            modelWithMaxPriceLineItem,
            baseWaterFlowUseCase.getSetUpRequestTimeoutMillis()
        )
    }

    private fun startWaterFlowIfAllowed() {
        // Example: in the background with a request event pending, isAllow is false and nothing
        // starts. In the foreground, or in the background during a round whose request event was
        // already sent, isAllow is true.
        val isAllow = !(baseWaterFlowUseCase.isApplicationInBackgroundMode() &&
                baseWaterFlowUseCase.isNeedSendRequestEvent())
        // In the background with interstitials enabled, the flag read by
        // needSendRequestWithoutTimer is set to true, even when isAllow is false.
        if (isFAdsKitInterstitialEnable() && baseWaterFlowUseCase.isApplicationInBackgroundMode()) {
            baseWaterFlowUseCase.run {
                isNeedSendRequestWithoutTimer(true)
                LogManager.log(
                    LogMessages.INTERSTITIAL_WF_IS_NEED_SEND_REQUEST_WITHOUT_TIMER.text,
                    isNeedSendRequestWithoutTimer()
                )
            }

        }
        LogManager.log(
            LogMessages.INTERSTITIAL_WATER_FLOW_START_IF_ALLOWED.text,
            !isInterstitialLoaded(),
            timersManagerWaterFlow.isRestartWaterFlowTimerNotRunning(),
            isAllow
        )
        when {
            // A start also needs no running restart timer, no loaded ad and no visible creative.
            // startWaterFlowInterstitial follows only when prepare reports ready.
            isAllow && timersManagerWaterFlow.isRestartWaterFlowTimerNotRunning()
                    && !isInterstitialLoaded()
                    && !isInterstitialVisible() -> {
                baseWaterFlowUseCase.isNeedSendRequestWithoutTimer(false)
                prepareWaterFlowInterstitial { isReady ->
                    if (isReady) {
                        startWaterFlowInterstitial()
                    }
                }
            }
        }
    }

    /**
     * stops waiting for the end of loading and resets the prepared water flow
     * when interstitials are disabled
     */
    private fun stopWaterFlowIfNeed() {
        // Resets only when a wait was flagged and interstitials have since been disabled; while
        // they stay enabled the flag is left as it is.
        if (baseWaterFlowUseCase.isNeedWaitEndOfLoading()) {
            if (!isFAdsKitInterstitialEnable()) {
                baseWaterFlowUseCase.isNeedWaitEndOfLoading(
                    false
                )
                resetPrepareWaterFlowInterstitial()
            }
        }
    }

    /**
     * Follows the same path as failedState without clearFadsAdapter, because the timeout path
     * already cleared the adapter before publishing TIMER_FAILED. It saves no request_fail record;
     * the timeout path saved request_timeout instead.
     */
    private fun timerTimeOutFailedState(state: InterstitialState) {
        setCurrentLoadingState(state.loadingState)
        val modelInterMax = fadsKitRepository.getInterstitialMaxNetworksModel()
        baseWaterFlowUseCase.apply {
            resetStateOnAdCreativeVisible()
            resetOnAdReady()
        }
        baseWaterFlowUseCase.run {
            if (waterFlowState() != WaterFlowState.ALL_NETWORKS_FAILED) {
                waterFlowState(WaterFlowState.ERROR)
            }
        }
        // Same branching as in failedState: only when this model is last in the queue is the round
        // reported as failed and the request event re-armed.
        if (baseWaterFlowUseCase.isModelLastInQueue("interstitial", modelInterMax)) {
            findModelWithMaxPriceUseCase.enableStateAllNetworksFailed({
                sendFailedEvent()
                baseWaterFlowUseCase.isNeedSendRequestEvent(true)
                baseWaterFlowUseCase.enablePauseModeBeforeNewWfStart(it)
                stopWaterFlowIfNeed()
                restartWaterFlow()
            }, baseWaterFlowUseCase.sortedNetworksModel(
                "interstitial"
            ))
        } else {
            stopWaterFlowIfNeed()
            restartWaterFlow()
        }
    }



    /**
     *
     * Interstitial public contracts
     *
     */
    override fun currentWaterFlowState(): WaterFlowState {
        return baseWaterFlowUseCase.waterFlowState()
    }

    /**
     * Restores adapter state and computes the wait flag from the current water flow state before
     * the repository flag changes. Anything the repository triggers from that change therefore
     * already sees both values.
     */
    override fun fAdsKitInterstitialEnable(enable: Boolean) {
        restoreStateFromAdapterState()
        checkIfNeedWaitEndOfLoading()
        fadsKitRepository.fAdsKitInterstitialEnable(enable)
        LogManager.log(
            LogMessages.INTERSTITIAL_ENABLE_WATER_FLOW_USE_CASE.text,
            enable
        )
    }

    override fun isFAdsKitInterstitialEnable(): Boolean = fadsKitRepository.configModel().fAdsKitInterstitialEnable.get()

    /**
     * True after loadedState or restoreStateFromAdapterState call onAdReady; expiry, failure,
     * timeout, dismissal and show timeout reset it.
     */
    override fun isInterstitialLoaded(): Boolean = baseWaterFlowUseCase.isOnAdReady()

    override fun isInterstitialShowClicked(): Boolean {
        LogManager.log(
            LogMessages.IS_INTERSTITIAL_SHOW_CLICKED.text,
            baseWaterFlowUseCase.isOnAdCreativeShowClicked()
        )
        return baseWaterFlowUseCase.isOnAdCreativeShowClicked()
    }

    override fun isInterstitialVisible(): Boolean {
        LogManager.log(
            LogMessages.IS_INTERSTITIAL_VISIBLE.text,
            baseWaterFlowUseCase.isOnAdCreativeVisible()
        )
        return baseWaterFlowUseCase.isOnAdCreativeVisible()
    }

    override fun isReadyStateSkipByDelay(): Boolean {
        // Falls back to KEY_DELAY_INTERSTITIAL_INTERSTITIAL when settings are missing;
        // chekIsAdSkippedByTime makes the decision.
        val interstitialDelay = fadsKitRepository.getFadsSettings()?.delayInterstitialInterstitial
            ?: KEY_DELAY_INTERSTITIAL_INTERSTITIAL
        return baseWaterFlowUseCase.chekIsAdSkippedByTime(interstitialDelay)
    }

    override fun needSendRequestWithoutTimer(): Boolean {
        return baseWaterFlowUseCase.isNeedSendRequestWithoutTimer()
    }

    @Synchronized
    override fun prepareWaterFlowInterstitial(callbackIsWaterFlowReady: (Boolean) -> Unit) {
        // Rejects only when interstitials are disabled and no running load is awaited; the queue
        // is then reset and the callback gets false.
        if (!isFAdsKitInterstitialEnable() && !baseWaterFlowUseCase.isNeedWaitEndOfLoading()) {
            resetPrepareWaterFlowInterstitial()
            callbackIsWaterFlowReady(false)
        } else {

            LogManager.log(
                LogMessages.INTERSTITIAL_ENABLE.text
            )


            // The @Synchronized lock covers only posting this block; the waterfall work itself
            // runs later through runOnBackgroundThread, outside the lock.
            taskExecutor.runOnBackgroundThread {
                sendWaterfallRequestEvent {
                    val networkModelLineItem =
                        fadsKitRepository.getInterstitialModel()?.networkModelLineItems
                    if (networkModelLineItem != null) {
                        // A null list and an empty list both end in sendFailedState and a false
                        // callback.
                        if (networkModelLineItem.isEmpty()) {
                            baseWaterFlowUseCase.sendFailedState("interstitial")
                            callbackIsWaterFlowReady(false)
                        } else {
                            // Fixes the request timeout for the round before the state becomes
                            // STARTED; the request timer later reads it back through
                            // getSetUpRequestTimeoutMillis.
                            baseWaterFlowUseCase.setUpRequestTimeoutMillis(getRequestTimeoutMillis())
                            baseWaterFlowUseCase.waterFlowState(WaterFlowState.STARTED)

                            val callbackBiddingReady = baseWaterFlowUseCase.createCallbackBiddingReadyForSortNetworksByMaxPrice(
                                "interstitial",
                                callbackIsWaterFlowReady, networkModelLineItem
                            )
                            // Bidding runs only on the first pass of a round, because
                            // sendWaterfallRequestEvent arms it and it is cleared here; later
                            // passes go straight to callbackBiddingReady.
                            if (baseWaterFlowUseCase.isNeedStartBidding()) {
                                baseWaterFlowUseCase.isNeedStartBidding(false)
                                // Adapts loadBiddingData to the two-argument callback of
                                // fetchBiddingPrice by binding callbackBiddingReady and the
                                // round's line item list.
                                fun loadBiddingDataForLineItem(networksModel: NetworksDataNames?, modelLineItem: LineItemNetworksModel) {
                                    loadBiddingData(callbackBiddingReady,
                                        networksModel,
                                        modelLineItem,
                                        networkModelLineItem)
                                }
                                biddingUseCase.fetchBiddingPrice(
                                    callbackBiddingReady, ::loadBiddingDataForLineItem,
                                    networkModelLineItem
                                )
                            } else {
                                callbackBiddingReady()
                            }
                        }
                    } else {
                        baseWaterFlowUseCase.sendFailedState("interstitial")
                        callbackIsWaterFlowReady(false)
                    }
                }
            }
        }
    }

    /**
     * Shows the loaded interstitial and starts a timer that reports
     * a failed show when the show is not confirmed in time
     */
    override fun showInterstitial() {
        // Repeated calls are ignored until the show-clicked flag is reset by dismissal, the show
        // timeout or the closed-callback timer.
        if (!baseWaterFlowUseCase.isOnAdCreativeShowClicked()) {
            baseWaterFlowUseCase.onAdCreativeShowClicked()
            fadsKitRepository.fullAdVisibilityStateChanged(true)
            timersManagerWaterFlow.releaseTimerIfCallbackClosedDoNotReceived()
            val interPlacement = fadsKitRepository.getInterstitialModel()?.interPlacement
            val modelInterMax = fadsKitRepository.getInterstitialMaxNetworksModel()
            // The show-confirm timer starts before the adapter is checked. If interstitialAdapter
            // is null nothing is shown, and when the timer fires it reports failtoshow and ends
            // fullscreen.
            taskExecutor.runOnUiThreadInter {
                // Fires when no impression arrives in time. It stops itself, publishes FAILED,
                // clears the visible, show-clicked and ready flags, sends failtoshow when a model
                // exists, and tells the client listener that fullscreen ended.
                timersManagerWaterFlow.startTimerRequestToShowAdvertising({
                    stopTimerCheckIsRealImpressionReceived()
                    loadingStateError()
                    baseWaterFlowUseCase.apply {
                        resetStateOnAdCreativeVisible()
                        resetStateOnAdCreativeShowClicked()
                        resetOnAdReady()
                    }
                    modelInterMax?.let {
                        baseWaterFlowUseCase.sendFadsEvent(
                            "ad_interstitial_failtoshow",
                            analyticsUseCase.fadsEventInterFailedToShow(
                                it, interPlacement
                            )
                        )
                    }
                    val listener = baseWaterFlowUseCase.getFAdsKitListener()
                    listener?.FAdsKitEndedFullscreen()
                }, getTimeOutForRequestToShowActivity())
                val adapter = interstitialAdapter
                if (adapter != null) {
                    val listener = baseWaterFlowUseCase.getFAdsKitListener()
                    listener?.FAdsKitStartedFullscreen()
                    // Stops the cache expiry timer so that callbackCacheExpired does not run while
                    // this ad is being shown.
                    baseWaterFlowUseCase.stopTimerAdvertisingExpired(
                        "interstitial", callbackCacheExpired
                    )
                    modelInterMax?.let {
                        baseWaterFlowUseCase.sendFadsEvent(
                            "ad_interstitial_show",
                            analyticsUseCase.fadsEventLoadedInterShowData(
                                it, interPlacement
                            ),
                            3
                        )
                    }
                    adapter.setServiceLocator(fadsKitRepository.observableManager())
                    adapter.showInterstitial()
                }
            }
        }
    }

    /***
     *  after a show click, starts a timer that, if the closed callback does not arrive:
     *  - clears the adapter
     *  - resets show clicked, creative visible and ad ready states
     *  - restarts the water flow
     */
    override fun startTimerIfCallbackClosedDoNotReceived() {
        // Does nothing unless a show was requested; dismissedState and the next showInterstitial
        // release this timer.
        if (baseWaterFlowUseCase.isOnAdCreativeShowClicked()) {
            timersManagerWaterFlow.startTimerIfCallbackClosedDoNotReceived {
                clearFadsAdapter {
                    baseWaterFlowUseCase.apply {
                        resetStateOnAdCreativeShowClicked()
                        resetStateOnAdCreativeVisible()
                        resetOnAdReady()
                    }
                    restartWaterFlow()
                    LogManager.log(
                        LogMessages.STOP_TIMER_IF_CLOSED_STATE_DO_NOT_RECEIVED.text,
                        "interstitial"
                    )
                }
            }
        }
    }

    /**
     * public API to detect when need to start water flow
     */
    override fun startWaterFlow() {
        // Enabled while the networks were initializing, the enabled listener was not yet there to
        // subscribe the loading states.
        subscribeInterstitialLoadingState()
        // restartWaterFlow is passed as a callback to checkIsWaterFlowStateIsNoneOrColdStart,
        // which decides whether it runs.
        baseWaterFlowUseCase.checkIsWaterFlowStateIsNoneOrColdStart {
            restartWaterFlow()
        }
    }

    @Synchronized
    override fun startWaterFlowInterstitial() {
        LogManager.log(
            LogMessages.INTERSTITIAL_WATER_FLOW_START.text
        )
        val modelWithMaxPriceLineItem = findModelWithMaxPrice()
        // With no model, the network name is empty and the config and adapter name lookups run
        // with empty strings.
        val network = modelWithMaxPriceLineItem?.network ?: ""
        val interstitialNetworksConfig = fadsKitRepository.getInterstitialClassNameByNetworkType(
            network
        )
        LogManager.log(
            LogMessages.INTERSTITIAL_WATER_FLOW_MAX_NETWORKS.text,
            modelWithMaxPriceLineItem
        )
        val interstitialAdapterName: String =  interstitialNetworksConfig?.adapterConfigurationName.orEmpty()
        // An adapter configuration already invoked for init loads at once; otherwise SDK
        // initialization runs first and the same load follows in its callback.
        if (baseWaterFlowUseCase.isAdapterWasInvokedForInit(interstitialAdapterName)) {
            loadAdvertisingInterstitial(interstitialNetworksConfig, modelWithMaxPriceLineItem)
        } else {
            initializeInterstitialBeforeLoad(
                modelWithMaxPriceLineItem, interstitialNetworksConfig
            ) { loadAdvertisingInterstitial(interstitialNetworksConfig, modelWithMaxPriceLineItem) }
        }
    }


    override fun stopTimerCheckIsRealImpressionReceived() {
        // Also turns off full-ad visibility, so an impression leaves the repository flag false
        // while onAdCreativeVisible marks the creative visible.
        fadsKitRepository.fullAdVisibilityStateChanged(false)
        timersManagerWaterFlow.cancelTimerRequestToShowAdvertising()
    }

    override fun subscribeInterstitialEnabledState(listener: InterstitialEnabledStateListener) {
        fadsKitRepository.subscribeInterstitialState(listener)
    }

    override fun subscribeInterstitialLoadingState() {
        // Passes the lazy single listener, so repeated subscribe calls give the repository the
        // same object.
        fadsKitRepository.subscribeInterstitialLoadingState(getLoadingsStateListener())
    }

    override fun unsubscribeInterstitialLoadingState() {
        fadsKitRepository.unsubscribeInterstitialLoadingState(
            getLoadingsStateListener()
        )
    }

    override fun subscribeInterstitialEnabledState(): Unit =
        enabledStateListener?.let { subscribeInterstitialEnabledState(it) } ?: Unit

    override fun unsubscribeInterstitialState(): Unit =
        enabledStateListener?.let { fadsKitRepository.unsubscribeInterstitialState(it) } ?: Unit


    /**
     * @param adapter the interstitial adapter to load the ad with
     */
    internal fun loadAdvertisingInterstitial(adapter: FadsCustomEventInterstitialAdapter?) {
        // A null adapter is ignored; otherwise the observable manager is attached before
        // loadInterstitial is called with the repository's activity.
        adapter?.let {
            it.setServiceLocator(fadsKitRepository.observableManager())
            it.loadInterstitial(fadsKitRepository.getObjectActivity())

        }
    }



}
