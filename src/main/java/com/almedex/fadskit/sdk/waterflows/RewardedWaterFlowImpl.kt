/*
 * Runs the rewarded-ad waterfall: it prepares the line items, optionally gathers bids, picks the
 * highest-priced line item, initializes that network's SDK if needed, then creates and loads an
 * adapter on the UI thread with a request-timeout timer running. The adapter's results come back
 * as RewardedState values through the repository's loading-state observable to
 * loadingsStateListener, which hands each state to one handler. Each handler updates the flags
 * kept in BaseWaterFlowUseCase and the repository, sends analytics, and usually ends in
 * restartWaterFlow. rewardedAdapter is created, cleared and shown only inside runOnUiThreadReward
 * tasks. The loading-state listener must be subscribed before a load starts, or the adapter's
 * results are not handled.
 */
package com.almedex.fadskit.sdk.waterflows

import com.almedex.fadskit.sdk.analytics.IAnalyticsUseCase
import com.almedex.fadskit.sdk.bidding.IBiddingUseCase
import com.almedex.fadskit.sdk.common.RewardedEnabledStateListener
import com.almedex.fadskit.sdk.common.RewardedLoadingsStateListener
import com.almedex.fadskit.sdk.common.TaskExecutor
import com.almedex.fadskit.sdk.factories.FadsCustomEventRewardedAdapterFactory
import com.almedex.fadskit.sdk.injection.FadsKitServiceLocator
import com.almedex.fadskit.sdk.logs.LogManager
import com.almedex.fadskit.sdk.logs.LogMessages
import com.almedex.fadskit.sdk.models.BiddingDataModel
import com.almedex.fadskit.sdk.models.LineItemNetworksModel
import com.almedex.fadskit.sdk.models.LoadingState
import com.almedex.fadskit.sdk.models.NetworksDataNames
import com.almedex.fadskit.sdk.models.RewardedState
import com.almedex.fadskit.sdk.rewardedvideo.FadsCustomEventRewardedAdapter
import com.almedex.fadskit.sdk.rewardedvideo.RewardedLoadingState
import com.almedex.fadskit.sdk.storage.FadsKitRepository
import com.almedex.fadskit.sdk.waterflows.maxnetworks.IFindModelWithMaxPriceUseCase

import java.util.concurrent.LinkedBlockingDeque

/**
 * Holds no waterfall state of its own apart from the current adapter and the two listeners. Flags
 * such as ready, visible, show-clicked, need-send-request and need-start-bidding, and the
 * waterfall state, are read and written through baseWaterFlowUseCase, so every handler here sees
 * the same values.
 */
internal class RewardedWaterFlowImpl(
    private val baseWaterFlowUseCase: BaseWaterFlowUseCase,
    private val taskExecutor: TaskExecutor,
    private val analyticsUseCase: IAnalyticsUseCase,
    private val biddingUseCase: IBiddingUseCase,
    private val findModelWithMaxPriceUseCase: IFindModelWithMaxPriceUseCase,
    private val fadsKitRepository: FadsKitRepository,
    private val timersManagerWaterFlow: ITimersManagerWaterFlow,
    private val localParamsFactory: LocalParamsFactoryForLineItem
) :
    RewardedWaterFlow {

    /**
     * Adapter for the line item that is loading or holds the loaded ad. It is assigned in
     * loadAdvertisingForRewarded and nulled in clearFadsAdapter, both inside UI-thread tasks.
     * While it is null, showRewardedVideo only arms the show timer.
     */
    private var rewardedAdapter: FadsCustomEventRewardedAdapter? = null

    /**
     * Created when the object is built, but it only takes effect once
     * subscribeRewardedEnabledState() registers it with the repository.
     */
    private var enabledStateListener: RewardedEnabledStateListener? = createRewardedEnabledStateListener()

    /**
     * Built once and reused, so unsubscribeRewardedLoadingState passes the same object that
     * subscribeRewardedLoadingState registered. The timeout path relies on this when it
     * unsubscribes and then subscribes again.
     */
    private val loadingsStateListener by lazy {
        createRewardedLoadingsStatListener()
    }

    // Callback reports that the advertising cache
    // relevance deadline has expired.
    private val callbackCacheExpired = { advertisingCacheExpired() }

    /**
     * Treats the cached ad as unusable: the state becomes EXPIRED and NONE, the expired adapter
     * is invalidated and a fresh waterfall is attempted. The expiry event is sent only when a winning model is stored.
     */
    private fun advertisingCacheExpired() {
        setCurrentLoadingState(RewardedLoadingState.EXPIRED)
        baseWaterFlowUseCase.waterFlowState(WaterFlowState.NONE)
        // The ready and visible flags are reset before the restart is queued.
        // startWaterFlowIfAllowed refuses to start while isRewardedReady() or
        // isRewardedVideoVisible() is true, so leaving either flag set would block the new
        // waterfall.
        baseWaterFlowUseCase.resetStateOnAdCreativeVisible()
        baseWaterFlowUseCase.resetOnAdReady()
        // startWaterFlowIfAllowed also needs the restart timer to be idle, so a pending restart
        // timer is cancelled here.
        timersManagerWaterFlow.cancelTimerRestartWaterFlow()
        fadsKitRepository.fullAdVisibilityStateChanged(false)
        val model = fadsKitRepository.getRewardedMaxNetworksModel()
        model?.let {
            baseWaterFlowUseCase.sendFadsEvent(
                "ad_rewarded_didexpire",
                analyticsUseCase.fadsEventExpiredAdvertising(
                    "rewarded",
                    model,
                    fadsKitRepository.getRewardedModel()?.rewardPlacement
                )
            )
        }
        // The restart runs only after the expired adapter has been invalidated and nulled on the
        // UI thread, so the new load never overlaps the old adapter.
        clearFadsAdapter {
            restartWaterFlow()
        }
    }

    private fun checkIfNeedWaitEndOfLoading() {
        LogManager.log(LogMessages.REWARDED_IF_NEED_WAIT_END_OF_LOADING.text, currentWaterFlowState())
        // Turns the wait flag on only while a waterfall is in progress. For example, state STARTED
        // gives true, while LOADED or NONE gives false. When the flag is true, disabling the
        // feature does not reset right away; the reset happens in stopWaterFlowIfNeed once the
        // current load ends.
        baseWaterFlowUseCase.isNeedWaitEndOfLoading(currentWaterFlowState() == WaterFlowState.PREPARING ||
                currentWaterFlowState() == WaterFlowState.STARTED)
    }

    // Remove all callbacks from the adapter on the user interface thread
    // and change the adapter reference to null.
    private fun clearFadsAdapter(callback: () -> Unit) {
        // Both branches run the callback, so callers can count on it running in the UI task even
        // when no adapter exists. When an adapter is present, its expiry timer is stopped before
        // invalidation, using the same callbackCacheExpired instance that loadedState started it
        // with.
        taskExecutor.runOnUiThreadReward {
            rewardedAdapter?.let {
                baseWaterFlowUseCase.stopTimerAdvertisingExpired("rewarded", callbackCacheExpired)
                it.onInvalidate()
                rewardedAdapter = null
                callback()
            } ?: run {
                callback()
            }
        }
        LogManager.log(
            LogMessages.REWARDED_CLEAR_LISTENER_SERVICE_LOCATOR.text,
            fadsKitRepository.getRewardedLoadingState(),
            baseWaterFlowUseCase.waterFlowState(),
            rewardedAdapter
        )
    }

    private fun clickedState(state: RewardedState) {
        setCurrentLoadingState(state.loadingState)
        // The loading state is stored even when no winning model exists. Only the analytics are
        // skipped in that case.
        val model = fadsKitRepository.getRewardedMaxNetworksModel() ?: return
        val rewardPlacement = fadsKitRepository.getRewardedModel()?.rewardPlacement
        // Passes 3 as the extra argument, the same as the impression and show events.
        baseWaterFlowUseCase.sendFadsEvent(
            "ad_rewarded_click", analyticsUseCase.fadsEventRewardedClickedData(model, rewardPlacement),
            3
        )
        baseWaterFlowUseCase.saveAnalyticsEvent("rewarded", "click", model)
    }

    private fun closedState(state: RewardedState) {
        // Order matters here. The state goes to NONE and the ready and visible flags are cleared
        // first. stopWaterFlowIfNeed may then empty the queue if the feature was disabled
        // mid-load. restartWaterFlow runs last, so startWaterFlowIfAllowed sees no ready or
        // visible ad.
        baseWaterFlowUseCase.waterFlowState(WaterFlowState.NONE)
        setCurrentLoadingState(state.loadingState)
        // Stores the close time through onAdReadyTime, just as startedState stores the time the ad
        // became visible.
        baseWaterFlowUseCase.onAdReadyTime(fadsKitRepository.dateTimeManager().getTimeInMillis())
        baseWaterFlowUseCase.resetStateOnAdCreativeVisible()
        baseWaterFlowUseCase.resetOnAdReady()
        stopWaterFlowIfNeed()
        timersManagerWaterFlow.cancelTimerRestartWaterFlow()
        timersManagerWaterFlow.releaseTimerIfCallbackClosedDoNotReceived()
        // Clearing the show-clicked flag here is what lets the next showRewardedVideo call go
        // through its guard.
        baseWaterFlowUseCase.resetStateOnAdCreativeShowClicked()
        fadsKitRepository.fullAdVisibilityStateChanged(false)
        restartWaterFlow()
    }

    private fun completedState(state: RewardedState) {
        setCurrentLoadingState(state.loadingState)
        stopWaterFlowIfNeed()
        // The reward event needs a stored winning model. The FAdsShouldReward callback below is
        // sent whether or not a model is stored.
        fadsKitRepository.getRewardedMaxNetworksModel()?.let {
            baseWaterFlowUseCase.sendFadsEvent(
                "ad_rewarded_shouldreward",
                analyticsUseCase.fadsEventRewardedShouldReward(it, fadsKitRepository.getRewardedModel()?.rewardPlacement)
            )
        }
        baseWaterFlowUseCase.getFAdsKitListener()?.FAdsShouldReward()
    }

    private fun createRewardedAdapter(
        className: String,
        model: LineItemNetworksModel?,
        configurationModel: BiddingDataModel?,
        configuration: Map<String, String>
    ): FadsCustomEventRewardedAdapter {
        // No bidder token is built when model is null. In that case the local params factory
        // receives null for it.
        val bidPfr = model?.let { biddingUseCase.createCustomBiddersToken(it) }
        val localExtras =
            localParamsFactory.createRewardedLocalParams(fadsKitRepository.getFadsKitSetUserIdFromClient(), bidPfr, configurationModel,
                model)
        // The factory gets the className, which may be an empty string when no network name was
        // resolved. It also gets the server configuration map and the task executor.
        return FadsCustomEventRewardedAdapterFactory.create(
            className,
            localExtras,
            configuration,
            taskExecutor
        )
    }

    private fun createRewardedEnabledStateListener(): RewardedEnabledStateListener {
        return object : RewardedEnabledStateListener {
            override fun onRewardedEnabled(isEnabled: Boolean) {
                // Subscribing to loading states before startWaterFlow means the results of the
                // waterfall about to start are received.
                if (isEnabled) {
                    subscribeRewardedLoadingState()
                    startWaterFlow()
                } else if (baseWaterFlowUseCase.isNeedWaitEndOfLoading().not()) {
                    resetPrepareWaterFlow()
                }
            }
        }
    }

    private fun createRewardedLoadingsStatListener(): RewardedLoadingsStateListener {
        return object : RewardedLoadingsStateListener {
            override fun onRewardedState(state: RewardedState) {
                // Every incoming state cancels the per-request timeout first, so a result arriving
                // in time keeps the timer from later publishing TIMER_FAILED.
                timersManagerWaterFlow.cancelTimerRequestTimeOutDelayTask(
                    "rewarded",
                    LogMessages.REWARDED_NETWORK_CALLBACK
                )
                // Only the eight listed states have handlers. Any other value, such as EXPIRED,
                // falls into the empty branch.
                when (state.loadingState) {
                    RewardedLoadingState.TIMER_FAILED -> {
                        timerTimeOutFailedState()
                    }

                    RewardedLoadingState.FAILED -> {
                        failedState(state)
                    }

                    RewardedLoadingState.PLAY_ERROR -> {
                        playBackFailedState(state)
                    }

                    RewardedLoadingState.CLICKED -> {
                        clickedState(state)
                    }

                    RewardedLoadingState.CLOSED -> {
                        closedState(state)
                    }

                    RewardedLoadingState.COMPLETED -> {
                        completedState(state)
                    }

                    RewardedLoadingState.LOADED -> {
                        loadedState(state)
                    }

                    RewardedLoadingState.STARTED -> {
                        startedState(state)
                    }

                    else -> {}
                }
            }
        }
    }

    private fun createRewardedWaitBids(): Long {
        // waitBids is used as it is, with no scaling, unlike the two timeout settings below that
        // multiply by 1000. Without settings or rewardedFads, the default of 5_000 is used, and it
        // is passed to the bidding wait timer.
        return fadsKitRepository.getFadsSettings()?.rewardedFads?.let {
            (it.waitBids).toLong()
        } ?: DEFAULT_WAIT_TIME
    }

    private fun failedState(state: RewardedState) {
        // The time is captured before the UI task is posted, so the recorded failure time is when
        // the state arrived, not when the task ran.
        val currentTime = fadsKitRepository.dateTimeManager().getTimeInMillis()
        setCurrentLoadingState(state.loadingState)
        clearFadsAdapter {
            val model: LineItemNetworksModel? = fadsKitRepository.getRewardedMaxNetworksModel()
            baseWaterFlowUseCase.resetStateOnAdCreativeVisible()
            baseWaterFlowUseCase.resetOnAdReady()
            stopWaterFlowIfNeed()
            // ALL_NETWORKS_FAILED is kept rather than overwritten with ERROR. restartWaterFlow
            // checks for that value to decide between waiting on a timer and starting right away.
            if (baseWaterFlowUseCase.waterFlowState() != WaterFlowState.ALL_NETWORKS_FAILED) {
                baseWaterFlowUseCase.waterFlowState(WaterFlowState.ERROR)
            }
            model?.let {
                it.getAnalytics().cachedTimeRequestFailInMillis.set(currentTime)
                baseWaterFlowUseCase.saveAnalyticsEvent(
                    "rewarded",
                    "request_fail", model
                )
            }
            // When the failed line item was the last one in the queue, the all-networks-failed
            // callback sends the waterfall-failed event. It also turns the request event back on
            // so the next cycle counts as a new request, and applies the pause mode with the
            // timeouts it receives.
            if (baseWaterFlowUseCase.isModelLastInQueue("rewarded", model)) {
                findModelWithMaxPriceUseCase.enableStateAllNetworksFailed(
                    { timeouts ->
                        sendFailedEvent()
                        baseWaterFlowUseCase.isNeedSendRequestEvent(true)
                        baseWaterFlowUseCase.enablePauseModeBeforeNewWfStart(timeouts)
                    },
                    baseWaterFlowUseCase.sortedNetworksModel("rewarded")
                )
            }
            // Runs whether or not the model was last, then reports not-ready to the client
            // listener.
            restartWaterFlow()
            baseWaterFlowUseCase.getFAdsKitListener()?.FAdsRewardedReady(false)
        }
    }

    private fun resetPrepareWaterFlow() {
        // Emptying the sorted queue means the next prepare builds the line-item order again from
        // the start.
        baseWaterFlowUseCase.sortedNetworksModel("rewarded").clear()
        baseWaterFlowUseCase.waterFlowState(WaterFlowState.NONE)
        LogManager.log(LogMessages.REWARDED_DISABLED.text, baseWaterFlowUseCase.waterFlowState())
    }

    private fun findModelWithMaxPrice(): LineItemNetworksModel? {
        // Chooses from the sorted queue that prepareWaterFlowRewarded filled for "rewarded".
        return findModelWithMaxPriceUseCase.getNextNetworkWithMaxPrice(baseWaterFlowUseCase.sortedNetworksModel("rewarded"))
    }

    private fun getRequestTimeoutMillis(): Long {
        // Converts the configured value from seconds by multiplying by 1_000, so a setting of 15
        // becomes 15_000. Without a setting, 30_000 is used. Either value goes through
        // getRequestTimeOutMillis, and whatever that returns is the result.
        return baseWaterFlowUseCase.getRequestTimeOutMillis(
            fadsKitRepository.getFadsSettings()?.rewardedRequestTimeOut?.let {
                (it * 1_000).toLong()
            } ?: DEFAULT_TIMEOUT
        )
    }

    private fun getTimeOutForRequestToShowActivity(): Long {
        return fadsKitRepository.getFadsSettings()?.rewardedTimeOutForRequestToShowActivity?.let {
            // A setting of 4 gives 4000. Without settings the default of 6000 applies. This bounds
            // how long showRewardedVideo waits for an impression.
            it.get() * 1000
        } ?: DEFAULT_TIMEOUT_FOR_REQUEST_TO_SHOW_ACTIVITY
    }

    private fun loadAdvertisingForRewarded(
        rewardModel: NetworksDataNames?,
        modelWithMaxPriceLineItem: LineItemNetworksModel?
    ) {
        // Everything after the win notification runs in its callback, which receives the bid. The
        // bid's line-item params are added to the model before the adapter is created.
        biddingUseCase.notifyBidderWin(modelWithMaxPriceLineItem) { bid ->
            modelWithMaxPriceLineItem?.addNewLocalLineItemParams(
                biddingUseCase.createLineItemParamsFromBiddingModel(
                    modelWithMaxPriceLineItem,
                    rewardModel
                )
            )
            taskExecutor.runOnUiThreadReward {
                // Sets the timeout-event index to 1. sendWaterfallRequestEvent clears it, and the
                // timeout event reads it.
                baseWaterFlowUseCase.setUpIndexOfEventRequestTimeOut(1)
                // The adapter name falls back to an empty string, and the server params fall back
                // to an empty map, when the network or model is null.
                rewardedAdapter = createRewardedAdapter(
                    rewardModel?.rewardedAdapterName ?: "",
                    modelWithMaxPriceLineItem,
                    bid,
                    modelWithMaxPriceLineItem?.readServerLineItemParams() ?: emptyMap()
                )
                baseWaterFlowUseCase.setUpStartRequestTimeLineItem(
                    "rewarded",
                    modelWithMaxPriceLineItem,
                    fadsKitRepository.dateTimeManager().getTimeInMillis()
                )
                // The timeout timer starts before loadCustomRewarded. A load that never reports
                // back therefore still ends as TIMER_FAILED rather than staying stuck.
                startRewardedTimeRequestOutTimer(modelWithMaxPriceLineItem)
                rewardedAdapter?.loadCustomRewarded()
            }
        }
    }

    private fun loadBiddingData(
        callbackBiddingReady: () -> Unit,
        networksModel: NetworksDataNames?,
        modelLineItem: LineItemNetworksModel,
        networkModelLineItems: LinkedBlockingDeque<LineItemNetworksModel>
    ) {
        taskExecutor.runOnUiThreadReward {
            // Creates a temporary adapter used only for bidding, separate from rewardedAdapter. It
            // is a var so the timer closure can invalidate it and drop the reference.
            var biddingAdapter: FadsCustomEventRewardedAdapter? = createRewardedAdapter(
                networksModel?.rewardedAdapterName ?: "",
                modelLineItem,
                null,
                modelLineItem.readServerLineItemParams()
            )
            // Set the start time for waiting for a bid response from the bidder.
            baseWaterFlowUseCase.setUpstartTimeRequestBidTime(
                fadsKitRepository.dateTimeManager().getTimeInMillis(),
                modelLineItem,
                networkModelLineItems
            )
            // Start the timer for the time timeout when
            // waiting for a bid response from the bidder.
            biddingUseCase.startTimerRequestWaitBiddingTimeOutDelayTask(
                {
                    // When the bid wait runs out, the wait end time is recorded, the timer and the
                    // loading-state listener for bidding are released, and the bidding adapter is
                    // invalidated. Only then does callbackBiddingReady continue the waterfall. In
                    // this method, that callback is reached only through this timer.
                    taskExecutor.runOnUiThreadReward {
                        // Set the end time for waiting for a bid response from the bidder.
                        biddingUseCase.setUpTimeRequestBidTimeOut(networkModelLineItems)
                        // Turn off the timer of the timeout time when waiting
                        // for a response from the bidder.
                        biddingUseCase.cancelTimerRequestWaitBiddingTimeOutDelayTask()
                        biddingUseCase.unsubscribeCreateAdsLoadingStateListener()
                        biddingAdapter?.onInvalidateBidding()
                        biddingAdapter = null
                        callbackBiddingReady()
                    }
                }, createRewardedWaitBids()
            )
            biddingAdapter?.let {
                // Keep a reference to the adapter for getting
                // the token and price of the bid.
                biddingUseCase.storeBiddingAdapter(modelLineItem, it)
                // Load data that is required to fetch the token and bid price.
                it.loadBidding()
            }
        }
    }

    private fun loadedState(state: RewardedState) {
        // Marks the ad ready before anything else, so a restart that runs meanwhile is refused by
        // startWaterFlowIfAllowed. Turning the request event back on makes the next waterfall
        // count as a new user request.
        val currentTime = fadsKitRepository.dateTimeManager().getTimeInMillis()
        baseWaterFlowUseCase.onAdReady()
        baseWaterFlowUseCase.resetStateOnAdCreativeVisible()
        setCurrentLoadingState(state.loadingState)
        baseWaterFlowUseCase.waterFlowState(WaterFlowState.LOADED)
        baseWaterFlowUseCase.isNeedSendRequestEvent(true)
        baseWaterFlowUseCase.resetWaterFlowDelayFailed()
        baseWaterFlowUseCase.saveCachedTimeWf("rewarded", currentTime)
        var model: LineItemNetworksModel? = fadsKitRepository.getRewardedMaxNetworksModel()
        // The network's creative id and real revenue are stored on the winning model before the
        // cached and request_cache analytics read it.
        model?.let {
            it.setUpCreativeIdFromNetwork(state.creativeIdFromNetwork)
            it.setUpRealRevenueFromNetwork(state.realRevenueFromNetwork)
            it.getAnalytics().cachedTimeRequestInMillis.set(currentTime)
            baseWaterFlowUseCase.saveAnalyticsEvent(
                "rewarded",
                "request_cache", model
            )
            it.getAnalytics().cachedTimeWaterFallSuccessInMillis.set(currentTime)
            baseWaterFlowUseCase.sendFadsEvent(
                "ad_rewarded_cached",
                analyticsUseCase.fadsEventRewardedCachedData(it)
            )
            baseWaterFlowUseCase.saveAnalyticsEvent("rewarded", "waterfall_success", null)
            // Starts the expiry countdown with a delay taken from the model. It uses the same
            // callbackCacheExpired instance that clearFadsAdapter and showRewardedVideo later
            // stop.
            baseWaterFlowUseCase.startTimerAdvertisingExpired(
                "rewarded",
                callbackCacheExpired,
                baseWaterFlowUseCase.extractDelayFromNetwork(it)
            )
            // Notify the bidders about the loss.
            biddingUseCase.notifyBidderLoss(it)
        }
        // The client is told the ad is ready even when no winning model was stored.
        baseWaterFlowUseCase.getFAdsKitListener()?.FAdsRewardedReady(true)
    }

    private fun loadingStateError() {
        // Drops pending UI-thread reward tasks, then publishes FAILED through the observable
        // manager. This is the same path the request timeout uses for TIMER_FAILED, so the state
        // reaches failedState through the listener.
        taskExecutor.removeMainThreadReward()
        fadsKitRepository.observableManager().rewardedLoadingState = RewardedState(
                loadingState = RewardedLoadingState.FAILED
            )
        LogManager.log(
            LogMessages.REWARDED_CUSTOM_LOADING_ERROR.text,
            LoadingState.FAILED
        )
    }

    private fun playBackFailedState(state: RewardedState) {
        // Unlike failedState, this handler leaves rewardedAdapter and the visible flag unchanged.
        // It stores the state, sets ERROR unless all networks already failed, clears ready and
        // restarts.
        setCurrentLoadingState(state.loadingState)
        stopWaterFlowIfNeed()
        if (baseWaterFlowUseCase.waterFlowState() != WaterFlowState.ALL_NETWORKS_FAILED) {
            baseWaterFlowUseCase.waterFlowState(WaterFlowState.ERROR)
        }
        baseWaterFlowUseCase.resetOnAdReady()
        restartWaterFlow()
    }

    /**
     * Synchronized because it is reached from adapter states, timers and UI tasks. Only one
     * restart decision is made at a time.
     */
    @Synchronized
    private fun restartWaterFlow() {
        // For example, if the state is ALL_NETWORKS_FAILED, the restart waits
        // getRequestTimeoutMillis() on a timer, which resets to NONE before trying. With any other
        // state, the start is attempted right away.
        when (baseWaterFlowUseCase.waterFlowState()) {
            WaterFlowState.ALL_NETWORKS_FAILED -> {
                timersManagerWaterFlow.restartWaterFlowTimer(
                    {
                        timersManagerWaterFlow.cancelTimerRestartWaterFlow()
                        baseWaterFlowUseCase.waterFlowState(WaterFlowState.NONE)
                        startWaterFlowIfAllowed()
                    },
                    getRequestTimeoutMillis(),
                    LogMessages.REWARDED_ALL_NETWORKS_FAILED_IN_WATER_FLOW
                )
            }

            else -> startWaterFlowIfAllowed()
        }
    }

    private fun restoreStateFromAdapterState() {
        // Only an adapter that reports itself ready brings the ready and LOADED state back,
        // re-subscribing first so its later states are handled. Otherwise nothing changes apart
        // from the log.
        if (rewardedAdapter?.isRewardedReady() == true) {
            subscribeRewardedLoadingState()
            baseWaterFlowUseCase.onAdReady()
            baseWaterFlowUseCase.waterFlowState(WaterFlowState.LOADED)
            LogManager.log(LogMessages.REWARDED_CHECK_LOADING_CACHE.text, true)
        } else {
            LogManager.log(LogMessages.REWARDED_CHECK_LOADING_CACHE.text, false)
        }
    }

    private fun sendFailedEvent() {
        val currentTime = fadsKitRepository.dateTimeManager().getTimeInMillis()
        // Records the failure time for the waterfall, then sends the failed event and saves the
        // waterfall_failed analytics record.
        baseWaterFlowUseCase.setUpWaterFallFailed("rewarded", currentTime)
        baseWaterFlowUseCase.sendFadsEvent("ad_rewarded_failed", analyticsUseCase.fadsEventRewardedFailedData())
        baseWaterFlowUseCase.saveAnalyticsEvent("rewarded", "waterfall_failed", null)
    }

    private fun sendWaterfallRequestEvent(callbackReady: () -> Unit) {
        // The request event fires once per cycle. The flag is cleared here and set back by
        // loadedState and by the all-networks-failed callback. The same branch also turns on
        // bidding for the cycle and starts a new user request id.
        if (baseWaterFlowUseCase.isNeedSendRequestEvent()) {
            baseWaterFlowUseCase.isNeedSendRequestEvent(false)
            baseWaterFlowUseCase.isNeedStartBidding(true)
            baseWaterFlowUseCase.incrementUserRequestId("rewarded_user_request_id")
            baseWaterFlowUseCase.sendFadsEvent("ad_rewarded_request", analyticsUseCase.fadsEventRewardRequestData())
            baseWaterFlowUseCase.setUpStartRequestTimeWaterFall(
                "rewarded", fadsKitRepository.dateTimeManager().getTimeInMillis()
            )
            baseWaterFlowUseCase.clearIndexOfEventRequestTimeOut()
            val currentModel = fadsKitRepository.getRewardedModel()
            // In this branch, callbackReady runs through clearStateForLineItemModels after the
            // line-item state is cleared. In the else branch it runs right away.
            baseWaterFlowUseCase.clearStateForLineItemModels(
                "rewarded",
                callbackReady,
                currentModel?.networkModelLineItems
            )
        } else {
            callbackReady()
        }
    }

    @Synchronized
    private fun setCurrentLoadingState(state: RewardedLoadingState) {
        fadsKitRepository.setRewardedLoadingState(state)
    }

    private fun startRewardedTimeRequestOutTimer(modelWithMaxPriceLineItem: LineItemNetworksModel?) {
        // When the timer fires, it records the timeout time, sends the event and saves the
        // analytics record. It then unsubscribes, so callbacks from the timed-out adapter are not
        // handled while it is being torn down.
        timersManagerWaterFlow.startTimerRequestTimeOutDelayTask(modelWithMaxPriceLineItem, {
            // Save the time when the request of this line item timed out.
            baseWaterFlowUseCase.setUpRequestTimeOutLineItem(
                modelWithMaxPriceLineItem,
                fadsKitRepository.dateTimeManager().getTimeInMillis()
            )
            baseWaterFlowUseCase.sendFadsEvent(
                "ad_rewarded_request_timeout",
                analyticsUseCase.fadsEventRewardedRequestTimeOut(
                    modelWithMaxPriceLineItem,
                    baseWaterFlowUseCase.getIndexOfEventRequestTimeOut()
                )
            )
            baseWaterFlowUseCase.saveAnalyticsEvent(
                "rewarded",
                "request_timeout", modelWithMaxPriceLineItem
            )
            unsubscribeRewardedLoadingState()
            baseWaterFlowUseCase.resetStateCallbackSDKReady()
            // After the adapter is cleared on the UI thread, the listener is subscribed again and
            // TIMER_FAILED is published. That state goes to timerTimeOutFailedState.
            clearFadsAdapter {
                subscribeRewardedLoadingState()
                fadsKitRepository.observableManager().rewardedLoadingState = RewardedState(
                        loadingState = RewardedLoadingState.TIMER_FAILED,
                        error = LogMessages.START_TIMER_DELAY_REQUEST_TIME_OUT_FINISHED
                    )
            }

        }, baseWaterFlowUseCase.getSetUpRequestTimeoutMillis())
        LogManager.log(
            LogMessages.START_TIMER_DELAY_REQUEST_TIME_OUT_REWARDED.text,
            modelWithMaxPriceLineItem,
            baseWaterFlowUseCase.getSetUpRequestTimeoutMillis()
        )
    }

    private fun startWaterFlowIfAllowed() {
        var isAllowedToStart = true
        // For example, if the app is in the background with a request event still pending, the
        // start is refused. If the app is in the background and the feature is enabled, the
        // need-send-without-timer flag is set so the request can be sent later.
        if (baseWaterFlowUseCase.isApplicationInBackgroundMode() && baseWaterFlowUseCase.isNeedSendRequestEvent()) {
            isAllowedToStart = false
        }
        if (isFAdsKitRewardedEnable() && baseWaterFlowUseCase.isApplicationInBackgroundMode()) {
            baseWaterFlowUseCase.isNeedSendRequestWithoutTimer(true)
            LogManager.log(
                LogMessages.REWARDED_WF_IS_NEED_SEND_REQUEST_WITHOUT_TIMER.text,
                baseWaterFlowUseCase.isNeedSendRequestWithoutTimer()
            )
        }
        LogManager.log(
            LogMessages.REWARDED_WATER_FLOW_BEFORE_RESTART.text,
            fadsKitRepository.getRewardedLoadingState(),
            timersManagerWaterFlow.isRestartWaterFlowTimerNotRunning(),
            isAllowedToStart
        )
        // A start needs all of these: allowed, no restart timer running, no ready ad and no ad on
        // screen. When the start goes ahead, the need-send-without-timer flag is cleared.
        if (isAllowedToStart && timersManagerWaterFlow.isRestartWaterFlowTimerNotRunning() && isRewardedReady().not() && isRewardedVideoVisible().not()
        ) {
            baseWaterFlowUseCase.isNeedSendRequestWithoutTimer(false)
            // The waterfall loads only when preparation reports true. A false result, from being
            // disabled or having no line items, ends the attempt.
            prepareWaterFlowRewarded {
                if (it) {
                    startWaterFlowRewarded()
                    LogManager.log(
                        LogMessages.REWARDED_WATER_FLOW_RESTART.text,
                        it
                    )
                }
            }
        }
    }

    private fun startedState(state: RewardedState) {
        // An impression means the ad was shown, so the show-request timer is cancelled here. That
        // keeps the failtoshow path in showRewardedVideo from firing.
        setCurrentLoadingState(state.loadingState)
        baseWaterFlowUseCase.onAdReadyTime(fadsKitRepository.dateTimeManager().getTimeInMillis())
        stopTimerCheckIsRealImpressionReceived()
        baseWaterFlowUseCase.onAdCreativeVisible()
        var model: LineItemNetworksModel? = fadsKitRepository.getRewardedMaxNetworksModel()
        model?.let {
            it.setUpCreativeIdFromNetwork(state.creativeIdFromNetwork)
            it.setUpRealRevenueFromNetwork(state.realRevenueFromNetwork)
            baseWaterFlowUseCase.sendFadsEvent(
                "ad_rewarded_impression",
                analyticsUseCase.fadsEventRewardedImpressionData(it, fadsKitRepository.getRewardedModel()?.rewardPlacement),
                3
            )
            baseWaterFlowUseCase.saveAnalyticsEvent(
                "rewarded",
                "impression", model
            )
        }
    }

    private fun stopWaterFlowIfNeed() {
        // Acts only when a disable arrived during a load. For example, if the wait flag is true
        // and the feature is now off, the flag is cleared and the queue is emptied. In every other
        // case this does nothing.
        if (baseWaterFlowUseCase.isNeedWaitEndOfLoading() && isFAdsKitRewardedEnable().not()) {
            baseWaterFlowUseCase.isNeedWaitEndOfLoading(false)
            resetPrepareWaterFlow()
        }
    }

    private fun timerTimeOutFailedState() {
        // The timed-out adapter was already cleared by the timer closure. This handler stores
        // FAILED, not TIMER_FAILED, and clears the ready and visible flags.
        setCurrentLoadingState(RewardedLoadingState.FAILED)
        val model = fadsKitRepository.getRewardedMaxNetworksModel()
        baseWaterFlowUseCase.resetStateOnAdCreativeVisible()
        baseWaterFlowUseCase.resetOnAdReady()
        // When the model was last, the stop and restart run only inside the all-networks-failed
        // callback. Otherwise they run right away.
        if (baseWaterFlowUseCase.isModelLastInQueue("rewarded", model)) {
            findModelWithMaxPriceUseCase.enableStateAllNetworksFailed(
                { timeouts ->
                    sendFailedEvent()
                    baseWaterFlowUseCase.isNeedSendRequestEvent(true)
                    baseWaterFlowUseCase.enablePauseModeBeforeNewWfStart(timeouts)
                    stopWaterFlowIfNeed()
                    restartWaterFlow()
                },
                baseWaterFlowUseCase.sortedNetworksModel("rewarded")
            )
        } else {
            stopWaterFlowIfNeed()
            restartWaterFlow()
        }
        baseWaterFlowUseCase.getFAdsKitListener()?.FAdsRewardedReady(false)
    }

    private companion object {
        /**
         * Fallbacks used when settings are missing: bid wait, request timeout in milliseconds,
         * show-request timeout in milliseconds, and the delay passed to chekIsAdSkippedByTime.
         */
        private const val DEFAULT_WAIT_TIME = 5_000L
        private const val DEFAULT_TIMEOUT = 30_000L
        private const val DEFAULT_TIMEOUT_FOR_REQUEST_TO_SHOW_ACTIVITY = 6000L
        private const val DEFAULT_DELAY_REWARDED_INTERSTITIAL = 5.0f
    }

    override fun currentWaterFlowState(): WaterFlowState {
        return baseWaterFlowUseCase.waterFlowState()
    }

    // Enable Rewarded state
    override fun fAdsKitRewardedEnable(enable: Boolean) {
        // Restoring from a ready adapter and setting the wait flag both happen before the new
        // enable value is stored through the repository.
        restoreStateFromAdapterState()
        checkIfNeedWaitEndOfLoading()
        fadsKitRepository.fAdsKitRewardedEnable(enable)
        LogManager.log(LogMessages.REWARDED_ENABLE_WATER_FLOW_USE_CASE.text, enable)
    }

    // Get Rewarded enabled state
    override fun isFAdsKitRewardedEnable(): Boolean {
        return fadsKitRepository.configModel().fAdsKitRewardedEnable.get()
    }

    override fun isReadyStateSkipByRewarded(): Boolean {
        // Falls back to 5.0f when no setting is present, then asks baseWaterFlowUseCase whether
        // that delay has passed.
        val delayRewardedInterstitial = fadsKitRepository.getFadsSettings()?.delayRewardedInterstitial ?: DEFAULT_DELAY_REWARDED_INTERSTITIAL
        return baseWaterFlowUseCase.chekIsAdSkippedByTime(delayRewardedInterstitial)
    }

    override fun isRewardedReady(): Boolean {
        return baseWaterFlowUseCase.isOnAdReady()
    }

    override fun isRewardedShowClicked(): Boolean {
        LogManager.log(LogMessages.IS_REWARDED_SHOW_CLICKED.text, baseWaterFlowUseCase.isOnAdCreativeShowClicked())
        return baseWaterFlowUseCase.isOnAdCreativeShowClicked()
    }

    override fun isRewardedVideoVisible(): Boolean {
        LogManager.log(LogMessages.IS_REWARDED_VISIBLE.text, baseWaterFlowUseCase.isOnAdCreativeVisible())
        return baseWaterFlowUseCase.isOnAdCreativeVisible()
    }

    override fun needSendRequestWithoutTimer(): Boolean {
        return baseWaterFlowUseCase.isNeedSendRequestWithoutTimer()
    }

    // Prepare the line items of the waterfall before it starts.
    override fun prepareWaterFlowRewarded(callbackIsWaterFlowReady: (Boolean) -> Unit) {
        // Disabled with no load pending means the queue is reset and false is reported on the
        // caller's thread. Otherwise the work moves to a background thread.
        if (!isFAdsKitRewardedEnable() && baseWaterFlowUseCase.isNeedWaitEndOfLoading().not()) {
            resetPrepareWaterFlow()
            callbackIsWaterFlowReady.invoke(false)
            return
        } else {
            LogManager.log(LogMessages.REWARDED_ENABLE.text)
        }
        taskExecutor.runOnBackgroundThread {
            sendWaterfallRequestEvent {
                val model = fadsKitRepository.getRewardedModel()
                val itemNetworks = model?.networkModelLineItems
                // A missing model, or one with no line items, is reported as a failed waterfall
                // and ends with false.
                if (itemNetworks.isNullOrEmpty()) {
                    // Send data about the failure of this waterfall for analytics.
                    baseWaterFlowUseCase.sendFailedState("rewarded")
                    callbackIsWaterFlowReady(false)
                    return@sendWaterfallRequestEvent
                }
                // The timeout is stored before the state becomes STARTED.
                // checkIfNeedWaitEndOfLoading treats STARTED as a load in progress.
                baseWaterFlowUseCase.setUpRequestTimeoutMillis(getRequestTimeoutMillis())
                baseWaterFlowUseCase.waterFlowState(WaterFlowState.STARTED)
                val callbackReady =
                    baseWaterFlowUseCase.createCallbackBiddingReadyForSortNetworksByMaxPrice(
                        "rewarded",
                        callbackIsWaterFlowReady,
                        itemNetworks
                    )
                // Bidding runs only on the first preparation of a cycle, since
                // sendWaterfallRequestEvent turns the flag on and this clears it. Later
                // preparations go straight to callbackReady.
                if (baseWaterFlowUseCase.isNeedStartBidding()) {
                    baseWaterFlowUseCase.isNeedStartBidding(false)
                    biddingUseCase.fetchBiddingPrice(
                        callbackReady,
                        { networksModel, modelLineItem ->
                            loadBiddingData(callbackReady, networksModel, modelLineItem, itemNetworks)
                        },
                        itemNetworks
                    )
                } else {
                    callbackReady()
                }
            }
        }
    }

    override fun showRewardedVideo() {
        // The show-clicked flag is set before any work, so a second call does nothing until
        // closedState, the callback-closed timer or the show timeout clears the flag.
        if (!baseWaterFlowUseCase.isOnAdCreativeShowClicked()) {
            baseWaterFlowUseCase.onAdCreativeShowClicked()
            fadsKitRepository.fullAdVisibilityStateChanged(true)
            timersManagerWaterFlow.releaseTimerIfCallbackClosedDoNotReceived()
            val rewardPlacement = fadsKitRepository.getRewardedModel()?.rewardPlacement
            val modelLineItem = fadsKitRepository.getRewardedMaxNetworksModel()

            taskExecutor.runOnUiThreadReward {
                // The timer is armed before show(). If no STARTED state cancels it within
                // getTimeOutForRequestToShowActivity() milliseconds (6000 by default), it reports
                // FAILED, clears the show flags, sends failtoshow and ends fullscreen.
                timersManagerWaterFlow.startTimerRequestToShowAdvertising({
                    stopTimerCheckIsRealImpressionReceived()
                    loadingStateError()
                    baseWaterFlowUseCase.resetStateOnAdCreativeVisible()
                    baseWaterFlowUseCase.resetStateOnAdCreativeShowClicked()
                    baseWaterFlowUseCase.resetOnAdReady()
                    modelLineItem?.let { modelLoaded ->
                        baseWaterFlowUseCase.sendFadsEvent(
                            "ad_rewarded_failtoshow",
                            analyticsUseCase.fadsEventRewardedFailedToShow(
                                modelLoaded,
                                rewardPlacement
                            )
                        )
                    }
                    baseWaterFlowUseCase.getFAdsKitListener()?.FAdsKitEndedFullscreen()
                }, getTimeOutForRequestToShowActivity())

                // When no adapter exists, nothing is shown and only the timer above decides the
                // outcome. Otherwise the expiry timer is stopped, so the cached ad cannot expire
                // while it is on screen.
                rewardedAdapter?.let {
                    baseWaterFlowUseCase.getFAdsKitListener()?.FAdsKitStartedFullscreen()
                    baseWaterFlowUseCase.stopTimerAdvertisingExpired("rewarded", callbackCacheExpired)
                    modelLineItem?.let { modelLoaded ->
                        baseWaterFlowUseCase.sendFadsEvent(
                            "ad_rewarded_show",
                            analyticsUseCase.fadsEventRewardedShowData(
                                modelLoaded,
                                rewardPlacement
                            ),
                            3
                        )
                    }
                    it.setServiceLocator(FadsKitServiceLocator.serviceLocator)
                    it.show()
                }
            }
        }
    }

    // Start a timer for the case when the closed callback
    // of the shown advertising is not received.
    override fun startTimerIfCallbackClosedDoNotReceived() {
        // Runs only after a show was requested. If the close callback never arrives, the timer
        // clears the adapter and the show, visible and ready flags, then restarts the waterfall.
        if (baseWaterFlowUseCase.isOnAdCreativeShowClicked()) {
            timersManagerWaterFlow.startTimerIfCallbackClosedDoNotReceived {
                clearFadsAdapter {
                    baseWaterFlowUseCase.resetStateOnAdCreativeShowClicked()
                    baseWaterFlowUseCase.resetStateOnAdCreativeVisible()
                    baseWaterFlowUseCase.resetOnAdReady()
                    restartWaterFlow()
                    LogManager.log(
                        LogMessages.STOP_TIMER_IF_CLOSED_STATE_DO_NOT_RECEIVED.text,
                        "rewarded"
                    )
                }
            }
        }
    }

    // Start a new request to start Waterflow advertising.
    override fun startWaterFlow() {
        // Enabled while the networks were initializing, the enabled listener was not yet there to
        // subscribe the loading states.
        subscribeRewardedLoadingState()
        // The restart happens only when baseWaterFlowUseCase runs this callback, which depends on
        // its check of a NONE or cold-start state.
        baseWaterFlowUseCase.checkIsWaterFlowStateIsNoneOrColdStart {
            restartWaterFlow()
        }
    }

    // Start Waterflow from the NetworkModel with the highest price Rewarded.
    @Synchronized
    override fun startWaterFlowRewarded() {
        LogManager.log(LogMessages.REWARDED_WATER_FLOW_START.text)
        // With no model left, the network name is an empty string. The class lookup and load still
        // run with that value.
        val model = findModelWithMaxPrice()
        val classNameAdapter = model?.network ?: ""
        val rewardedClassNameByNetworkType = fadsKitRepository.getRewardedClassNameByNetworkType(classNameAdapter)
        LogManager.log(LogMessages.REWARDED_WATER_FLOW_MAX_NETWORKS.text, model)
        // A network whose adapter was already initialized loads right away. Otherwise loading
        // waits until initializeSdkBeforeLoad calls back.
        if (baseWaterFlowUseCase.isAdapterWasInvokedForInit(rewardedClassNameByNetworkType?.adapterConfigurationName ?: "")) {
            loadAdvertisingForRewarded(rewardedClassNameByNetworkType, model)
        } else {
            baseWaterFlowUseCase.initializeSdkBeforeLoad(
                model,
                baseWaterFlowUseCase.onInitializationFinishedListener(
                    rewardedClassNameByNetworkType,
                    model
                )
            ) {
                loadAdvertisingForRewarded(rewardedClassNameByNetworkType, model)
            }
        }
    }

    override fun stopTimerCheckIsRealImpressionReceived() {
        // Clears the repository's full-ad visibility flag as well as cancelling the show timer.
        fadsKitRepository.fullAdVisibilityStateChanged(false)
        timersManagerWaterFlow.cancelTimerRequestToShowAdvertising()
    }

    override fun subscribeRewardedEnabledState(listener: RewardedEnabledStateListener) {
        fadsKitRepository.subscribeRewardedState(listener)
    }

    override fun subscribeRewardedLoadingState() {
        fadsKitRepository.subscribeRewardedLoadingState(loadingsStateListener)
    }

    override fun unsubscribeRewardedLoadingState() {
        fadsKitRepository.unsubscribeRewardedLoadingState(loadingsStateListener)
    }

    override fun unsubscribeRewardedState() {
        // Only acts on enabledStateListener, and only when it is non-null.
        enabledStateListener?.let {
            fadsKitRepository.unsubscribeRewardedState(it)
        }
    }

    override fun subscribeRewardedEnabledState() {
        // Registers the listener created at construction, which is what connects enable and
        // disable events to startWaterFlow and resetPrepareWaterFlow.
        enabledStateListener?.let {
            subscribeRewardedEnabledState(it)
        }
    }
}
