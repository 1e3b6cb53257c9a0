/*
 * Runs a banner ad waterfall. Each round picks the highest-priced line item from the sorted banner
 * queue, builds a custom-event banner adapter for it on the banner UI thread and loads the ad.
 * prepareBiddingBeforeStartWaterFlow runs on a background thread: it sends the round's request
 * event, optionally collects bids through short-lived bidding adapters, and then reports readiness
 * to startWaterFlowIfAllowed, which calls startWaterFlowBanner. Adapters publish their results to
 * the repository's observable manager, and one lazily created listener routes each BannerState to
 * a handler. The handlers record analytics and call restartWaterFlow, which uses the
 * WaterFlowState held by baseWaterFlowUseCase to decide whether to start at once, start after a
 * timer, or skip. The only mutable field here is bannerAdapter; the loading state is mirrored into
 * the repository.
 */
package com.almedex.fadskit.sdk.waterflows

import androidx.annotation.VisibleForTesting

import com.almedex.fadskit.sdk.analytics.IAnalyticsUseCase
import com.almedex.fadskit.sdk.banner.FadsBannerSize
import com.almedex.fadskit.sdk.banner.FadsCustomEventBannerAdapter
import com.almedex.fadskit.sdk.bidding.IBiddingUseCase
import com.almedex.fadskit.sdk.common.BannerEnabledStateListener
import com.almedex.fadskit.sdk.common.BannerLoadingStateListener
import com.almedex.fadskit.sdk.common.TaskExecutor
import com.almedex.fadskit.sdk.logs.LogManager
import com.almedex.fadskit.sdk.logs.LogMessages
import com.almedex.fadskit.sdk.models.BannerState
import com.almedex.fadskit.sdk.models.BiddingDataModel
import com.almedex.fadskit.sdk.models.LineItemNetworksModel
import com.almedex.fadskit.sdk.models.LoadingState
import com.almedex.fadskit.sdk.models.NetworksDataNames
import com.almedex.fadskit.sdk.storage.FadsKitRepository
import com.almedex.fadskit.sdk.waterflows.maxnetworks.IFindModelWithMaxPriceUseCase

import java.util.concurrent.LinkedBlockingDeque

/**
 * Waterfall bookkeeping lives in the injected collaborators: state, queues, flags and event
 * sending in baseWaterFlowUseCase, and the restart and request-timeout timers in
 * timersManagerWaterFlow. This class keeps only the adapter that is currently loading or shown.
 */
class BannerWaterFlowUseCaseImpl constructor(
    private val baseWaterFlowUseCase: BaseWaterFlowUseCase,
    private val taskExecutor: TaskExecutor,
    private val analyticsUseCase: IAnalyticsUseCase,
    private val biddingUseCase: IBiddingUseCase,
    private val findModelWithMaxPriceUseCase: IFindModelWithMaxPriceUseCase,
    private val fadsKitRepository: FadsKitRepository,
    private val timersManagerWaterFlow: ITimersManagerWaterFlow,
    private val localParamsFactory: LocalParamsFactoryForLineItem
) : BannerWaterFlowUseCase {
    /**
     * Assigned only inside loadAdvertisingForBanner's banner-UI-thread task, and cleared only by
     * clearFadsAdapter. Bidding adapters from loadBiddingData are held in locals and never stored
     * here.
     */
    private var bannerAdapter: FadsCustomEventBannerAdapter? = null

    /**
     * Posts to the banner UI thread. If an adapter is present, it invalidates and drops it before
     * running block; otherwise it runs block directly. Either way block runs exactly once, and it
     * never sees the old adapter. Every failure and timeout path puts its restart logic inside
     * block for this reason.
     */
    private fun clearFadsAdapter(block: () -> Unit) = taskExecutor.runOnUiThreadBanner {
        bannerAdapter?.let {
            it.onInvalidate()
            bannerAdapter = null
            LogManager.log(LogMessages.BANNER_CLEAR_LISTENER_SERVICE_LOCATOR.text, bannerAdapter)
            block.invoke()
        } ?: run { block.invoke() }
    }.also {
        LogManager.log(LogMessages.BANNER_CLEAR_LISTENER_SERVICE_LOCATOR.text, bannerAdapter)
    }

    /**
     * A click also stores a miss-click timestamp for the line item. The click analytics and the
     * ad_banner_click event are sent only when the state carries a resolved network model. The
     * trailing 3 is passed to sendFadsEvent unchanged, and the impression event passes the same
     * value.
     */
    private fun clickedState(state: BannerState) {
        setCurrentLoadingState(state.loadingState)
        prepareBannerMissClickEvents(state.liidNetworkId)
        state.readNetworkModel()?.run {
            baseWaterFlowUseCase.saveAnalyticsEvent(
                "banner",
                "click",
                this
            )
            baseWaterFlowUseCase.sendFadsEvent(
                event = "ad_banner_click",
                
                analyticsUseCase.fadsEventBannerClickData(
                    this,
                    fadsKitRepository.getBannerModel()?.bannerPlacement
                ),
                3
            )
        }
    }

    /**
     * Whether startWaterFlowIfAllowed actually runs is decided by baseWaterFlowUseCase's state
     * check, not here.
     */
    private fun coldStartWaterFlow() {
        baseWaterFlowUseCase.checkIsWaterFlowStateIsNoneOrColdStart { startWaterFlowIfAllowed() }
    }

    /**
     * Used twice per line item: once for bidding, with a null biddingDataModel, and once for the
     * real load, with the model from the win notification. A custom bidders token is built only
     * when a line item is given. Server params fall back to an empty map. The repository
     * instantiates the adapter class named by adapter, even when that name is empty, and the
     * result may be null.
     */
    fun createBannerAdapter(
        adapter: String,
        biddingDataModel: BiddingDataModel? = null,
        lineItemNetworksModel: LineItemNetworksModel? = null
    ): FadsCustomEventBannerAdapter? {
        val customBiddersToken =
            lineItemNetworksModel?.let { biddingUseCase.createCustomBiddersToken(it) }
        val localParams =
            localParamsFactory.createBannerLocalParams(
                fadsKitRepository.getFadsKitSetUserIdFromClient(),
                lineItemNetworksModel,
                biddingDataModel,
                customBiddersToken,
                fadsKitRepository.getBannerModel()
            )
        val serverParams =
            lineItemNetworksModel?.readServerLineItemParams() ?: emptyMap()
        return fadsKitRepository.createBannerAdapter(
            adapter,
            localParams,
            serverParams,
            taskExecutor
        )
    }

    /**
     * The configured waitBids is passed on unscaled as the bidding wait delay, unlike the getters
     * below, which multiply their setting by 1000. If the settings, bannerFads or waitBids is
     * missing, it uses 5000.
     */
    private fun createBannerWaitBids(): Long {
        return fadsKitRepository.getFadsSettings()?.bannerFads?.waitBids?.toLong() ?: 5000L
    }

    /**
     * The time is read before clearFadsAdapter posts its task, so request_fail records when the
     * callback arrived, not when the UI task ran.
     */
    private fun failedState(state: BannerState) {
        val currentTime = fadsKitRepository.dateTimeManager().getTimeInMillis()
        setCurrentLoadingState(state.loadingState)
        clearFadsAdapter {
            val networkModel: LineItemNetworksModel? = state.readNetworkModel()
            taskExecutor.removeMainThreadBanner()
            // An existing ALL_NETWORKS_FAILED is kept so that restartWaterFlow takes its delayed
            // branch. Any other state becomes ERROR, which restarts at once and moves on to the
            // next model.
            if (baseWaterFlowUseCase.waterFlowState() != WaterFlowState.ALL_NETWORKS_FAILED) {
                baseWaterFlowUseCase.waterFlowState(WaterFlowState.ERROR)
            }

            networkModel?.let { model ->
                model.getAnalytics().cachedTimeRequestFailInMillis.set(currentTime)
                baseWaterFlowUseCase.saveAnalyticsEvent(
                    "banner",
                    "request_fail",
                    model
                )
            }

            // For the last model in the queue, the all-failed path runs in this order. It sends
            // the failure events, arms the request event for the next round, passes the callback's
            // argument to the pause mode, resets the loading state to NONE, and only then
            // restarts. Otherwise it restarts straight away.
            when (baseWaterFlowUseCase.isModelLastInQueue(
                "banner",
                networkModel
            )) {
                true ->
                    findModelWithMaxPriceUseCase.enableStateAllNetworksFailed(
                        {
                            sendFailedEvent()
                            baseWaterFlowUseCase.isNeedSendRequestEvent(true)
                            baseWaterFlowUseCase.enablePauseModeBeforeNewWfStart(it)
                            setCurrentLoadingState(LoadingState.NONE)
                            restartWaterFlow(false)
                        },
                        baseWaterFlowUseCase.sortedNetworksModel("banner")
                    )
                else -> restartWaterFlow(false)
            }
        }
    }

    /**
     * Reads the shared sorted banner queue. It returns null when findModelWithMaxPriceUseCase
     * finds no candidate.
     */
    private fun findModelWithMaxPrice(): LineItemNetworksModel? = findModelWithMaxPriceUseCase
        .getNextNetworkWithMaxPrice(baseWaterFlowUseCase.sortedNetworksModel("banner"))

    /**
     * Lazy, so the same instance is passed to subscribe and unsubscribe. A new instance would
     * never be removed by unsubscribeBannerLoadingState.
     */
    private val bannerLoadingStateListenerListener: BannerLoadingStateListener by lazy { createBannerLoadingStateListener() }

    private fun createBannerLoadingStateListener(): BannerLoadingStateListener =
        object : BannerLoadingStateListener {
            // The request-timeout timer is cancelled for every state, including TIMER_FAILED and
            // states that are ignored. A callback that arrives before the timeout therefore stops
            // the timer from posting TIMER_FAILED. The model is looked up by line item id before
            // dispatch, because every handler reads it through readNetworkModel.
            override fun onBannerState(state: BannerState) {
                timersManagerWaterFlow.cancelTimerRequestTimeOutDelayTask(
                    "banner",
                    LogMessages.BANNER_NETWORK_CALLBACK
                )
                state.setUpNetworksModel(
                    baseWaterFlowUseCase.getBannerNetworkModelByLineItemId(state.liidNetworkId)
                )
                when (state.loadingState) {
                    LoadingState.LOADED -> loadedState(state)
                    LoadingState.FAILED -> failedState(state)
                    LoadingState.CLICKED -> clickedState(state)
                    LoadingState.TIMER_FAILED -> timerTimeOutFailedState(state)
                    LoadingState.IPRESSION -> setCurrentLoadingState(state.loadingState)
                    else -> {
                    }
                }
            }
        }

    /**
     * Gives the adapter the observable manager, where it publishes its BannerState updates; the
     * request-timeout path writes to the same place. A null adapter is only logged.
     */
    internal fun initServiceLocatorInFadsAdapter(adapter: FadsCustomEventBannerAdapter?) {
        adapter?.apply { setServiceLocator(fadsKitRepository.observableManager()) }
        LogManager.log(LogMessages.BANNER_INITIALIZE_LISTENER_SERVICE_LOCATOR.text, adapter)
    }

    /**
     * Does nothing when no adapter has been created or when one was cleared.
     */
    internal fun loadAd() = bannerAdapter?.loadAd()

    /**
     * Runs once the bidder win is handled. The bidding model is merged into the line item's local
     * params before the adapter is built, so createBannerAdapter sees them.
     */
    private fun loadAdvertisingForBanner(
        networksDataNames: NetworksDataNames?,
        modelWithMaxPriceLineItem: LineItemNetworksModel?
    ) {
        biddingUseCase.notifyBidderWin(modelWithMaxPriceLineItem) { model: BiddingDataModel? ->
            modelWithMaxPriceLineItem?.addNewLocalLineItemParams(
                biddingUseCase.createLineItemParamsFromBiddingModel(
                    modelWithMaxPriceLineItem, networksDataNames
                )
            )
            taskExecutor.runOnUiThreadBanner {
                // Inside the UI task, the timeout timer is started before loadAd, so a state
                // reported during loadAd finds a timer to cancel. If createBannerAdapter returns
                // null, loadAd does nothing and the timer later produces TIMER_FAILED, which moves
                // the waterfall on.
                taskExecutor.runOnUiThreadBanner {
                    baseWaterFlowUseCase.setUpIndexOfEventRequestTimeOut(1)
                    bannerAdapter =
                        createBannerAdapter(networksDataNames?.bannerAdapterName ?: "", model, modelWithMaxPriceLineItem)
                    initServiceLocatorInFadsAdapter(bannerAdapter)
                    baseWaterFlowUseCase.setUpStartRequestTimeLineItem(
                        key = "banner",
                        modelWithMaxPriceLineItem,
                        timeInMillis = fadsKitRepository.dateTimeManager().getTimeInMillis()
                    )
                    startBannerTimeRequestOutTimer(modelWithMaxPriceLineItem)
                    loadAd()
                }
            }
        }
    }

    /**
     * Called by the bidding dispenser for each line item it hands over. The bidding adapter lives
     * only in the captured adapterBidding variable. When the wait-bids timer fires, it records the
     * bid timeout for the whole queue, stops bidding listeners, invalidates and drops the adapter,
     * and continues the waterfall through callbackToContinueWFIsWfReady. If adapter creation
     * fails, nothing is stored or loaded, but the timer still fires and the waterfall continues.
     */
    internal fun loadBiddingData(
        callbackToContinueWFIsWfReady: () -> Unit,
        networksModel: NetworksDataNames?,
        modelLineItem: LineItemNetworksModel,
        networkModelLineItems: LinkedBlockingDeque<LineItemNetworksModel>
    ) = taskExecutor.runOnUiThreadBanner {
        var adapterBidding: FadsCustomEventBannerAdapter? =
            createBannerAdapter(networksModel?.bannerAdapterName ?: "", null, modelLineItem)
        initServiceLocatorInFadsAdapter(adapterBidding)
        // The bid start time is recorded before the timer starts, so the timeout handler can
        // measure against it.
        val timeInMillis = fadsKitRepository.dateTimeManager().getTimeInMillis()
        baseWaterFlowUseCase.setUpstartTimeRequestBidTime(
            timeInMillis,
            modelLineItem,
            networkModelLineItems = networkModelLineItems
        )
        biddingUseCase.startTimerRequestWaitBiddingTimeOutDelayTask({
            taskExecutor.runOnUiThreadBanner {
                biddingUseCase.setUpTimeRequestBidTimeOut(
                    networkModelLineItems = networkModelLineItems
                )
                biddingUseCase.cancelTimerRequestWaitBiddingTimeOutDelayTask()
                biddingUseCase.unsubscribeCreateAdsLoadingStateListener()
                adapterBidding?.onInvalidateBidding()
                adapterBidding = null
                callbackToContinueWFIsWfReady.invoke()
            }
        }, createBannerWaitBids())
        adapterBidding?.let {
            biddingUseCase.storeBiddingAdapter(modelLineItem, it)
            it.loadBidding()
        }
    }

    /**
     * One timestamp is shared by the cached-time, request_cache and waterfall_success records.
     * Setting LOADED makes the next restartWaterFlow wait getBannerDelayLoadMillis, and arming
     * isNeedSendRequestEvent makes that next round a fresh request with bidding.
     */
    private fun loadedState(state: BannerState) {
        val timeInMillis = fadsKitRepository.dateTimeManager().getTimeInMillis()
        setCurrentLoadingState(state.loadingState)
        baseWaterFlowUseCase.waterFlowState(WaterFlowState.LOADED)
        baseWaterFlowUseCase.isNeedSendRequestEvent(true)
        baseWaterFlowUseCase.resetWaterFlowDelayFailed()
        baseWaterFlowUseCase.saveCachedTimeWf(
            key = "banner",
            timeInMillis
        )
        // Analytics and bidder-loss notification need the resolved model and are skipped without
        // it. waterfall_success is saved with a null model after its time has been written onto
        // this model.
        state.readNetworkModel()?.let { model ->
            model.setUpCreativeIdFromNetwork(state.creativeId)
            model.setUpRealRevenueFromNetwork(state.realRevenueFromNetwork)
            model.getAnalytics().cachedTimeRequestInMillis.set(timeInMillis)
            baseWaterFlowUseCase.saveAnalyticsEvent(
                "banner",
                "request_cache",
                model
            )
            model.getAnalytics().cachedTimeWaterFallSuccessInMillis.set(timeInMillis)
            baseWaterFlowUseCase.saveAnalyticsEvent(
                "banner",
                "waterfall_success",
                null
            )
            baseWaterFlowUseCase.sendFadsEvent(
                event = "ad_banner_cached",
                analyticsUseCase.fadsEventBannerCachedData(model)
            )
            biddingUseCase.notifyBidderLoss(model)
        }
    }

    /**
     * Clears the cached banner networks, then stores a map keyed by event name and then by line
     * item id. For example, liid 42 clicked at time t is stored as {"ad_banner_missclick": {42:
     * t}}.
     */
    private fun prepareBannerMissClickEvents(liidNetworkId: Int) {
        val timeInMillis = fadsKitRepository.dateTimeManager().getTimeInMillis()
        fadsKitRepository.clearBannerCachedNetworks()
        val params = HashMap<String, HashMap<Int, Long>>()
        params["ad_banner_missclick"] = HashMap<Int, Long>().apply {
            this[liidNetworkId] = timeInMillis
        }
        baseWaterFlowUseCase.saveMissClickEventsData(params)
    }

    /**
     * Drops the max-price model, the cached networks and the sorted queue, then reports false, so
     * startWaterFlowIfAllowed never reaches startWaterFlowBanner.
     */
    private fun resetPrepareWaterFlowBanner(callbackBiddingReady: (Boolean) -> Unit) {
        fadsKitRepository.setBannerMaxNetworksModel(null)
        fadsKitRepository.clearBannerCachedNetworks()
        baseWaterFlowUseCase.sortedNetworksModel("banner").clear()
        LogManager.log(LogMessages.BANNER_DISABLED.text)
        callbackBiddingReady.invoke(false)
    }

    /**
     * Used only when every line item in a round has failed. It records the waterfall failure time,
     * sends ad_banner_failed and saves waterfall_failed.
     */
    internal fun sendFailedEvent() {
        val timeInMillis = fadsKitRepository.dateTimeManager().getTimeInMillis()
        baseWaterFlowUseCase.setUpWaterFallFailed(
            key = "banner",
            timeInMillis = timeInMillis
        )

        baseWaterFlowUseCase.sendFadsEvent(
            event = "ad_banner_failed",
            analyticsUseCase.fadsEventBannerFailedData()
        )
        baseWaterFlowUseCase.saveAnalyticsEvent(
            "banner",
            "waterfall_failed",
            null
        )
    }

    /**
     * isNeedSendRequestEvent marks the start of a new round; it is armed after a load or after all
     * networks fail. Here it is consumed. The method requests bidding, clears the request-timeout
     * index and bumps the user request id, and then continues only after the line item states are
     * cleared. Retries inside a round skip all of this and continue directly, so they never resend
     * the request event or restart bidding.
     */
    private fun sendWaterfallRequestEvent(callbackReady: () -> Unit) {
        when {
            baseWaterFlowUseCase.isNeedSendRequestEvent() -> {
                baseWaterFlowUseCase.isNeedSendRequestEvent(false)
                baseWaterFlowUseCase.isNeedStartBidding(true)
                baseWaterFlowUseCase.clearIndexOfEventRequestTimeOut()
                incrementBannerUserRequestId()
                baseWaterFlowUseCase.sendFadsEvent(
                    event = "ad_banner_request",
                    analyticsUseCase.fadsEventBannerRequestData()
                )
                baseWaterFlowUseCase.setUpStartRequestTimeWaterFall(
                    key = "banner",
                    timeInMillis = fadsKitRepository.dateTimeManager()
                        .getTimeInMillis()
                )
                baseWaterFlowUseCase.clearStateForLineItemModels(
                    "banner",
                    callbackReady,
                    fadsKitRepository.getBannerModel()?.networkModelLineItems
                )
            }
            else -> callbackReady.invoke()
        }
    }

    /**
     * Synchronized on this instance, the same lock startWaterFlowBanner uses, so state writes from
     * different threads are serialized.
     */
    @Synchronized
    private fun setCurrentLoadingState(currentState: LoadingState) {
        fadsKitRepository.setBannerLoadingState(currentState)
    }

    @VisibleForTesting
    fun startBannerTimeRequestOutTimer(modelWithMaxPriceLineItem: LineItemNetworksModel?) {
        timersManagerWaterFlow.startTimerRequestTimeOutDelayTask(
            modelWithMaxPriceLineItem,
            {
                baseWaterFlowUseCase.setUpRequestTimeOutLineItem(
                    modelWithMaxPriceLineItem,
                    fadsKitRepository.dateTimeManager()
                        .getTimeInMillis()
                )
                baseWaterFlowUseCase.sendFadsEvent(
                    event = "ad_banner_request_timeout",
                    
                    analyticsUseCase.fadsEventBannerRequestTimeOut(
                        modelWithMaxPriceLineItem,
                        baseWaterFlowUseCase
                            .getIndexOfEventRequestTimeOut()
                    )
                )
                baseWaterFlowUseCase.saveAnalyticsEvent(
                    "banner",
                    "request_timeout",
                    modelWithMaxPriceLineItem
                )
                baseWaterFlowUseCase.resetStateCallbackSDKReady()
                clearFadsAdapter {
                    fadsKitRepository.observableManager().bannerLoadingState = BannerState(
                            error = LogMessages.START_TIMER_DELAY_REQUEST_TIME_OUT_FINISHED,
                            liidNetworkId = modelWithMaxPriceLineItem?.liid?.get() ?: -1,
                            loadingState = LoadingState.TIMER_FAILED
                        )
                }
            },
            baseWaterFlowUseCase.getSetUpRequestTimeoutMillis()
        )
        LogManager.log(
            LogMessages.START_TIMER_DELAY_REQUEST_TIME_OUT_BANNER.text,
            modelWithMaxPriceLineItem,
            baseWaterFlowUseCase.getSetUpRequestTimeoutMillis()
        )
    }

    @Synchronized
    private fun startWaterFlowBanner() {
        LogManager.log(LogMessages.BANNER_WATER_FLOW_START.text)
        // A null max model maps to an empty network name. A null class mapping maps to an empty
        // configuration name.
        val maxModel = findModelWithMaxPrice()
        val networkNameClass =
            fadsKitRepository.getBannerClassNameByNetworkType(
                maxModel?.network ?: ""
            )

        LogManager.log(LogMessages.BANNER_WATER_FLOW_MAX_NETWORKS.text, maxModel)
        // When the adapter configuration has already been through initialization, the ad loads
        // directly. Otherwise the load waits until initializeSdkBeforeLoad calls back.
        when {
            baseWaterFlowUseCase.isAdapterWasInvokedForInit(
                networkNameClass?.adapterConfigurationName ?: ""
            ) -> {
                loadAdvertisingForBanner(networkNameClass, maxModel)
            }
            else -> {
                baseWaterFlowUseCase.initializeSdkBeforeLoad(
                    maxModel,
                    baseWaterFlowUseCase.onInitializationFinishedListener(
                        networkNameClass,
                        maxModel
                    )
                ) {
                    loadAdvertisingForBanner(networkNameClass, maxModel)
                }
            }
        }
    }

    private fun startWaterFlowIfAllowed() {
        // This is false only when the app is in the background and a fresh round is pending. For
        // example, background with a pending request gives false and nothing starts, while
        // background in the middle of a round gives true and the next model is tried.
        val isAllowedToGoForNextModel: Boolean =
            !(baseWaterFlowUseCase.isApplicationInBackgroundMode() && baseWaterFlowUseCase.isNeedSendRequestEvent())
        // The without-timer flag is set for every enabled background call and cleared below when a
        // start goes ahead. It stays true only when the start is refused, and
        // checkIsNeedSendRequestWithoutTimer exposes it to callers.
        if (isFAdsKitBannerEnable() && baseWaterFlowUseCase.isApplicationInBackgroundMode()) {
            baseWaterFlowUseCase.isNeedSendRequestWithoutTimer(true)
            LogManager.log(
                LogMessages.BANNER_WF_IS_NEED_SEND_REQUEST_WITHOUT_TIMER.text,
                baseWaterFlowUseCase.isNeedSendRequestWithoutTimer()
            )
            LogManager.log(
                LogMessages.BANNER_WF_IS_ALLOW_TO_GO_FOR_NEXT_MODEL.text,
                isAllowedToGoForNextModel
            )
        }
        (LogManager.log(
            LogMessages.BANNER_WATER_FLOW_START_IF_ALLOWED_TO_START.text,
            isFAdsKitBannerEnable(),
            timersManagerWaterFlow.isRestartWaterFlowTimerNotRunning(),
            isAllowedToGoForNextModel
        ))

        // A start also needs no restart timer to be pending. This stops a direct call from racing
        // a delayed restart that is already scheduled.
        if (isFAdsKitBannerEnable() &&
            timersManagerWaterFlow.isRestartWaterFlowTimerNotRunning() &&
            isAllowedToGoForNextModel
        ) {
            baseWaterFlowUseCase.isNeedSendRequestWithoutTimer(false)
            prepareBiddingBeforeStartWaterFlow { isReady ->
                LogManager.log(LogMessages.BANNER_PREPARE_WF_BEFORE_START.text, isReady)
                when {
                    // A false result, from a disabled banner or an empty line item list, is only
                    // logged.
                    isReady -> startWaterFlowBanner()
                }
            }
        }
    }

    /**
     * Same flow as failedState, except that it saves no request_fail event: the timer lambda has
     * already saved request_timeout for this model.
     */
    private fun timerTimeOutFailedState(state: BannerState) {
        setCurrentLoadingState(state.loadingState)
        clearFadsAdapter {
            val networkModel: LineItemNetworksModel? = state.readNetworkModel()
            taskExecutor.removeMainThreadBanner()
            if (baseWaterFlowUseCase.waterFlowState() != WaterFlowState.ALL_NETWORKS_FAILED) {
                baseWaterFlowUseCase.waterFlowState(WaterFlowState.ERROR)
            }
            when (baseWaterFlowUseCase.isModelLastInQueue(
                "banner",
                networkModel
            )) {
                true ->
                    findModelWithMaxPriceUseCase.enableStateAllNetworksFailed(
                        {
                            sendFailedEvent()
                            baseWaterFlowUseCase.isNeedSendRequestEvent(true)
                            baseWaterFlowUseCase.enablePauseModeBeforeNewWfStart(it)
                            setCurrentLoadingState(LoadingState.NONE)
                            restartWaterFlow(false)
                        },
                        baseWaterFlowUseCase
                            .sortedNetworksModel(
                                "banner"
                            )
                    )
                else -> restartWaterFlow(false)
            }
        }
    }

    override fun checkIsNeedSendRequestWithoutTimer(): Boolean =
        baseWaterFlowUseCase.isNeedSendRequestWithoutTimer()

    override fun currentWaterFlowState(): WaterFlowState =
        baseWaterFlowUseCase.waterFlowState()

    override fun fAdsKitBannerEnable(enable: Boolean) {
        fadsKitRepository.fAdsKitBannerEnable(enable)
        LogManager.log(LogMessages.BANNER_ENABLE_WATER_FLOW_USE_CASE.text, enable)
    }

    /**
     * The setting is multiplied by 1000, so 4 gives 4000. When it is unset, the value is 3000.
     * restartWaterFlow uses it for the LOADED delay and as the input to the all-failed delay.
     */
    override fun getBannerDelayLoadMillis(): Long {
        return (
            fadsKitRepository.getFadsSettings()?.bannerDelayLoad?.get()
                ?.times(1000)?.toLong() ?: 3000L
            )
    }

    /**
     * Same scaling as the load delay; when unset, the value is 15000.
     */
    override fun getBannerDelayShowMillis(): Long {
        return fadsKitRepository.getFadsSettings()?.bannerDelayShow?.get()
            ?.times(1000)?.toLong() ?: 15000L
    }

    /**
     * Same scaling. prepareBiddingBeforeStartWaterFlow stores this value on each started round as
     * the per-line-item request timeout.
     */
    override fun getBannerRequestTimeoutMillis(): Long {
        return fadsKitRepository.getFadsSettings()?.bannerRequestTimeOut?.get()
            ?.times(1000)?.toLong() ?: 10000L
    }

    override fun getModelByLineItemId(liidNetworkId: Int): LineItemNetworksModel? =
        baseWaterFlowUseCase.getBannerNetworkModelByLineItemId(liidNetworkId)

    override fun incrementBannerUserRequestId() {
        baseWaterFlowUseCase.incrementUserRequestId("banner_user_request_id")
    }

    /**
     * Returns false when the settings or the flag are missing.
     */
    override fun isAccelerationEnabled(): Boolean =
        fadsKitRepository.getFadsSettings()?.isAccelerationEnabled?.get() ?: false

    override fun isFAdsKitBannerEnable(): Boolean =
        fadsKitRepository.configModel().fAdsKitBannerEnable.get()

    override fun needWaitEndOfLoading(isWait: Boolean) {
        baseWaterFlowUseCase.isNeedWaitEndOfLoading(isWait)
    }

    /**
     * The early exit applies only when banners are disabled and nothing is waiting for a load to
     * finish. If either condition fails, the round is prepared on a background thread.
     */
    override fun prepareBiddingBeforeStartWaterFlow(callbackBiddingReady: (Boolean) -> Unit) {
        if (!isFAdsKitBannerEnable() && !baseWaterFlowUseCase.isNeedWaitEndOfLoading()) {
            resetPrepareWaterFlowBanner(callbackBiddingReady)
        } else {
            taskExecutor.runOnBackgroundThread {
                baseWaterFlowUseCase.waterFlowState(WaterFlowState.PREPARING)
                sendWaterfallRequestEvent {
                    fadsKitRepository.getBannerModel()?.networkModelLineItems.run {
                        // A round with no line items is reported as failed and never reaches
                        // STARTED.
                        when (isNullOrEmpty()) {
                            true -> {
                                baseWaterFlowUseCase.sendFailedState("banner")
                                callbackBiddingReady.invoke(false)
                            }
                            else -> {
                                baseWaterFlowUseCase.setUpRequestTimeoutMillis(
                                    getBannerRequestTimeoutMillis()
                                )
                                baseWaterFlowUseCase.waterFlowState(
                                    WaterFlowState.STARTED
                                )
                                // Built once per round and shared by every bidding path. Calling
                                // it continues the waterfall by way of callbackBiddingReady.
                                val callbackToContinueWFIsWfReady =
                                    baseWaterFlowUseCase
                                        .createCallbackBiddingReadyForSortNetworksByMaxPrice(
                                            "banner",
                                            callbackBiddingReady,
                                            networkModelLineItems = this
                                        )

                                when {
                                    // Bidding runs only when sendWaterfallRequestEvent armed it
                                    // for this round. The flag is consumed before fetching, so a
                                    // retry within the round goes straight to the continuation.
                                    baseWaterFlowUseCase.isNeedStartBidding() -> {
                                        baseWaterFlowUseCase.isNeedStartBidding(false)
                                        val callbackBiddingDispenserFetchBiddingPrice: (
                                            networksModel: NetworksDataNames?,
                                            modelLineItem: LineItemNetworksModel
                                        ) -> Unit = { networksModel, modelLineItem ->
                                            LogManager.log(
                                                LogMessages.FETCH_BIDDING_PRICE.text,
                                                baseWaterFlowUseCase.waterFlowState()
                                            )
                                            loadBiddingData(
                                                callbackToContinueWFIsWfReady,
                                                networksModel,
                                                modelLineItem,
                                                this
                                            )
                                        }
                                        biddingUseCase.fetchBiddingPrice(
                                            callbackToContinueWFIsWfReady,
                                            callbackBiddingDispenserFetchBiddingPrice,
                                            this
                                        )
                                    }
                                    else -> callbackToContinueWFIsWfReady.invoke()
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Cold starts go through baseWaterFlowUseCase's state check. All other calls switch on the
     * current state.
     */
    override fun restartWaterFlow(isColdStart: Boolean) {
        if (isColdStart) {
            coldStartWaterFlow()
            LogManager.log(
                LogMessages.BANNER_COLD_WF_IF_STATE_ALLOWED.text,
                baseWaterFlowUseCase.waterFlowState()
            )
        } else {
            LogManager.log(LogMessages.BANNER_WATER_FLOW_STATE.text, baseWaterFlowUseCase.waterFlowState())
            // LOADED waits getBannerDelayLoadMillis() ms and ALL_NETWORKS_FAILED waits a delay
            // derived from it. NONE and ERROR start at once. PREPARING, STARTED and any other
            // state are skipped so a running round is not started twice.
            when (baseWaterFlowUseCase.waterFlowState()) {
                WaterFlowState.LOADED -> {
                    timersManagerWaterFlow.restartWaterFlowTimer(
                        {
                            // The restart timer is cancelled first because startWaterFlowIfAllowed
                            // refuses to start while isRestartWaterFlowTimerNotRunning is false.
                            timersManagerWaterFlow.cancelTimerRestartWaterFlow()
                            startWaterFlowIfAllowed()
                        },
                        getBannerDelayLoadMillis(),
                        LogMessages.START_TIMER_DELAY_LOAD_NEW_BANNER
                    )
                }
                WaterFlowState.ALL_NETWORKS_FAILED -> timersManagerWaterFlow.restartWaterFlowTimer(
                    {
                        timersManagerWaterFlow.cancelTimerRestartWaterFlow()
                        startWaterFlowIfAllowed()
                    },
                    baseWaterFlowUseCase.getRequestTimeOutMillis(getBannerDelayLoadMillis()),
                    LogMessages.BANNER_ALL_NETWORKS_FAILED_IN_WATER_FLOW
                )
                WaterFlowState.NONE -> startWaterFlowIfAllowed()
                WaterFlowState.ERROR -> startWaterFlowIfAllowed()
                else -> LogManager.log(
                    LogMessages.BANNER_WATER_FLOW_STATE_ALREADY_SKIPPED.text,
                    baseWaterFlowUseCase.waterFlowState()
                )
            }
        }
    }

    /**
     * Sends ad_banner_missclick only when analyticsUseCase builds non-empty params for that event
     * name.
     */
    override fun sendFadsEvents() {
        val params: HashMap<String, String> = analyticsUseCase.createFadsEventMissClickParams(
            "ad_banner_missclick"
        )
        if (!params.isNullOrEmpty()) {
            baseWaterFlowUseCase.sendFadsEvent(
                event = "ad_banner_missclick",
                params
            )
        }
    }

    override fun sentCustomEventImpressionBanner(modelLineItem: LineItemNetworksModel?) {
        // A null model is skipped, and so is a liid of 0. A null liid compares unequal to 0, so
        // the event is still sent in that case.
        modelLineItem?.let { model ->
            if (modelLineItem.liid?.get() != 0) {
                baseWaterFlowUseCase.sendFadsEvent(
                    event = "ad_banner_impression",
                    analyticsUseCase.fadsEventBannerImpressionData(
                        modelLineItem,
                        fadsKitRepository.getBannerModel()?.bannerPlacement
                    ),
                    3
                )
                baseWaterFlowUseCase.saveAnalyticsEvent(
                    "banner",
                    "impression",
                    model
                )
            }
        }
    }

    /**
     * The size goes both to the params factory, where createBannerAdapter's local params come
     * from, and onto the stored banner model.
     */
    override fun setUpBannerSize(size: FadsBannerSize) {
        localParamsFactory.setUpBannerSize(size)
        fadsKitRepository.getBannerModel()?.fadsBannerSize = size
        LogManager.log(LogMessages.BANNER_SET_UP_SIZE_TO_ADAPTERS.text, size)
    }

    override fun subscribeBannerEnabledState(listener: BannerEnabledStateListener) {
        LogManager.log(LogMessages.SUBSCRIBE_BANNER_STATE.text)
        fadsKitRepository.subscribeBannerEnabledState(listener)
    }

    /**
     * The internal routing listener is subscribed before the caller's listener.
     */
    override fun subscribeBannerLoadingState(listener: BannerLoadingStateListener) {
        LogManager.log(LogMessages.SUBSCRIBE_BANNER_STATE.text)
        with(fadsKitRepository) {
            subscribeBannerLoadingState(bannerLoadingStateListenerListener)
            subscribeBannerLoadingState(listener)
        }
    }

    override fun unsubscribeBannerLoadingState(listener: BannerLoadingStateListener) {
        LogManager.log(LogMessages.UN_SUBSCRIBE_BANNER_STATE.text)
        // Resetting the state to NONE means a later restartWaterFlow(false) takes the
        // immediate-start branch.
        baseWaterFlowUseCase.waterFlowState(WaterFlowState.NONE)
        with(fadsKitRepository) {
            unsubscribeBannerLoadingState(bannerLoadingStateListenerListener)
            unsubscribeBannerLoadingState(listener)
        }
    }

    override fun needWaitEndOfLoading(): Boolean = baseWaterFlowUseCase.isNeedWaitEndOfLoading()
}
