/*
 * Runs one interstitial bidding round: it counts the line items that use bidding, subscribes a
 * loading-state listener to the repository, and hands each bidding item to a load callback. Each
 * BIDDING state the listener receives lowers the shared counter held by baseBiddingUseCase. When
 * that counter reaches zero, the round closes: the timeout task is cancelled, the listener is
 * unsubscribed and callbackBiddingReady runs. A Timer task started by the caller can fire a
 * timeout callback first if answers are slow. Adapters stored per line item in
 * fadsKitBiddingRepository are later invalidated on timeout, told of a win on a background thread,
 * or told of a loss and cleared.
 */
package com.almedex.fadskit.sdk.bidding

import com.almedex.fadskit.sdk.common.InterstitialLoadingsStateListener
import com.almedex.fadskit.sdk.common.TaskExecutor
import com.almedex.fadskit.sdk.initialization.IFadsInitializationSDKUseCase
import com.almedex.fadskit.sdk.interstitial.FadsCustomEventInterstitialAdapter
import com.almedex.fadskit.sdk.interstitial.InterstitialLoadingState
import com.almedex.fadskit.sdk.logs.LogManager
import com.almedex.fadskit.sdk.logs.LogMessages
import com.almedex.fadskit.sdk.models.BiddingDataModel
import com.almedex.fadskit.sdk.models.InterstitialState
import com.almedex.fadskit.sdk.models.LineItemNetworksModel
import com.almedex.fadskit.sdk.models.NetworksDataNames
import com.almedex.fadskit.sdk.storage.FadsKitRepository

import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.atomic.AtomicBoolean

import org.json.JSONObject

/**
 * Only one pending timer task and one listener reference are held at a time, and fetchBiddingPrice
 * overwrites the listener field on each round that has a bidding item.
 */
class ImplBiddingInterstitialUseCase(
    private val fadsInitializationSdkUseCase: IFadsInitializationSDKUseCase,
    private val baseBiddingUseCase: BaseBiddingUseCase,
    private val taskExecutor: TaskExecutor,
    private val fadsKitRepository: FadsKitRepository,
    private val fadsKitBiddingRepository: FadsKitBiddingRepository
) : IBiddingUseCase {

    //Timer пока не пришел тайм аут бейда.
    private val timerRequestWaitBiddingTimeOutDelayTask: Timer = Timer()
    /**
     * Null means no wait is pending. Only cancelTimerRequestWaitBiddingTimeOutDelayTask clears it,
     * not the task firing, so after a timeout later start calls are skipped until cancel runs.
     */
    private var timerTaskRequestWaitBiddingTimeOutDelayTask: TimerTask? = null

    /**
     * Kept so the round's listener can be unsubscribed from fadsKitRepository when the round
     * closes.
     */
    private var listener: InterstitialLoadingsStateListener? = null

    /**
     * Records the timeout for the interstitial items, then tells every adapter still in the
     * bidding store that its bid is no longer valid.
     */
    override fun setUpTimeRequestBidTimeOut(
        networkModelLineItems: LinkedBlockingDeque<LineItemNetworksModel>
    ) {
        baseBiddingUseCase.setUpCachedTimeRequestBidTimeOut(
            "interstitial", networkModelLineItems
        )
        fadsKitBiddingRepository.readAllBiddingAdapterInter().forEach { (_, adapter) ->
            adapter.onInvalidateBidding()
        }
    }

    override fun createCustomBiddersToken(modelLineItem: LineItemNetworksModel): JSONObject? {
        return baseBiddingUseCase.setUpCustomBidderTokens(modelLineItem)
    }

    override fun isAdapterWasInvokedForInit(key: String): Boolean {
        return fadsInitializationSdkUseCase.isAdapterWasInvokedForInit(key)
    }

    override fun startTimerRequestWaitBiddingTimeOutDelayTask(
        callback: () -> Unit,
        requestTimeOut: Long
    ) {
        // The callback runs once after requestTimeOut milliseconds on the Timer's own thread, not
        // the caller's. If Timer.schedule throws, for example on a negative delay or a cancelled
        // timer, the error is logged and the callback runs at once, so the round does not wait
        // forever.
        try {
            // A second start while a task is stored is ignored, so the first deadline stands.
            if (isTimerTaskRequestWaitBiddingTimeOutDelayTaskNotRunning()) {
                val timerTask = object : TimerTask() {
                    override fun run() {
                        callback()
                    }
                }
                timerTaskRequestWaitBiddingTimeOutDelayTask = timerTask
                timerRequestWaitBiddingTimeOutDelayTask.schedule(
                    timerTask,
                    requestTimeOut
                )
            }
        } catch (e: Exception) {
            LogManager.log(
                LogMessages.START_TIMER_DELAY_REQUEST_WAIT_BIDING_TIME_OUT_ERROR.text,
                e.localizedMessage
            )
            callback()
        }
    }

    override fun isTimerTaskRequestWaitBiddingTimeOutDelayTaskNotRunning(): Boolean {
        return this.timerTaskRequestWaitBiddingTimeOutDelayTask == null
    }

    override fun cancelTimerRequestWaitBiddingTimeOutDelayTask() {
        // Cancelling a task that has already run does no harm; clearing the field is what allows
        // the next start.
        this.timerTaskRequestWaitBiddingTimeOutDelayTask?.cancel()
        this.timerTaskRequestWaitBiddingTimeOutDelayTask = null
    }

    override fun fetchBiddingPrice(
        callbackBiddingReady: () -> Unit,
        callbackToLoadBiddingData: (NetworksDataNames?, LineItemNetworksModel) -> Unit,
        networkModelLineItems: LinkedBlockingDeque<LineItemNetworksModel>
    ) {
        // This only decides whether any item bids at all; the loop below still visits every item.
        val modelLineItem = networkModelLineItems.find { it.useBidding.get() }
        // The counter is reset, then raised once per bidding item. For example, five items with
        // two bidding give 2, so the round ends after two BIDDING states.
        baseBiddingUseCase.setUpBiddingNetworksSize(0)
        networkModelLineItems.forEach {
            if (it.useBidding.get()) baseBiddingUseCase.readBiddingNetworksSize().incrementAndGet()
        }
        modelLineItem?.let {
            val isAdapterRequestedInvokedInit = AtomicBoolean(false)
            // The listener captures this round's callback and item list, so answers update only
            // this list.
            listener = createInterstitialLoadingsStateListener(
                callbackBiddingReady, networkModelLineItems
            )
            if (networkModelLineItems.isNotEmpty()) {
                networkModelLineItems.forEachIndexed { index, model ->
                    if (model.useBidding.get()) {
                        LogManager.log(LogMessages.BIDDING_MODEL_FOUND.text, model)
                        listener?.let {
                            // The same listener is passed to subscribe for each bidding item.
                            fadsKitRepository.subscribeInterstitialLoadingState(it)
                        }
                        // Once a bidding item has been handed to load, this flag is true for the
                        // checkIsBiddingModelNotFound calls on later non-bidding items.
                        isAdapterRequestedInvokedInit.set(true)
                        val dataModel = fadsKitRepository.getInterstitialClassNameByNetworkType(
                            model.network
                        )
                        // Every bidding item is counted before any load callback runs, so a
                        // response that arrives during that call cannot end the round early.
                        baseBiddingUseCase.setUpBiddingTokensForNetwork(model)
                        // The caller loads the ad through the adapter class found for the network.
                        // dataModel is nullable and is passed on as is.
                        callbackToLoadBiddingData(
                            dataModel, model
                        )
                    } else {
                        // If the check reports no bidding model, the round is closed here with the
                        // same steps as releaseBiddingState, except that no failure time is
                        // recorded.
                        if (baseBiddingUseCase.checkIsBiddingModelNotFound(
                                index, networkModelLineItems, isAdapterRequestedInvokedInit
                            )
                        ) {
                            LogManager.log(LogMessages.BIDDING_MODEL_NOT_FOUND.text)
                            cancelTimerRequestWaitBiddingTimeOutDelayTask()
                            unsubscribeCreateAdsLoadingStateListener()
                            callbackBiddingReady()
                        }
                    }
                }
            } else {
                LogManager.log(LogMessages.BIDDING_MODEL_NOT_FOUND.text)
                cancelTimerRequestWaitBiddingTimeOutDelayTask()
                unsubscribeCreateAdsLoadingStateListener()
                callbackBiddingReady()
            }
        } ?: run {
            // With no bidding item, no listener is created or subscribed, and the round ends at
            // once.
            callbackBiddingReady()
        }
    }

    override fun unsubscribeCreateAdsLoadingStateListener() {
        listener?.let {
            fadsKitRepository.unsubscribeInterstitialLoadingState(it)
        }
        listener = null
    }

    override fun storeBiddingAdapter(
        modelLineItem: LineItemNetworksModel,
        adapter: FadsCustomEventInterstitialAdapter
    ) {
        // Entries stored here are the ones later invalidated, notified of a win or loss, removed
        // or cleared.
        fadsKitBiddingRepository.storeBiddingAdapterInter(
            modelLineItem, adapter
        )
    }

    override fun notifyBidderLoss(winModelLineItem: LineItemNetworksModel) {
        try {
            // Every stored bidding adapter whose liid differs from the winner's is told it lost,
            // unless its bid is already marked as won. Afterwards the whole store is emptied,
            // including skipped entries. Exceptions are only logged.
            fadsKitBiddingRepository.readAllBiddingAdapterInter().forEach { (biddingLineItemModel,
                                                                                adapter) ->
                if (biddingLineItemModel.liid != winModelLineItem.liid &&
                    biddingLineItemModel.useBidding.get() &&
                    biddingLineItemModel.getBiddingDataModel()?.isBidWin?.get() != true
                ) {
                    // The bid is marked lost before the adapter receives its data model.
                    biddingLineItemModel.getBiddingDataModel()?.isBidWin?.set(false)
                    adapter.notifyBidderLoss(biddingLineItemModel.getBiddingDataModel())
                }
            }
            fadsKitBiddingRepository.clearBiddingAdapterInter()
        } catch (e: Exception) {
            LogManager.log(LogMessages.BIDDING_NOTIFY_BID_LOSS_ERROR.text, e.localizedMessage)
        }
    }

    override fun notifyBidderWin(
        modelWithMaxPriceLineItem: LineItemNetworksModel?, function: (BiddingDataModel?) -> Unit
    ) {
        // Runs off the caller's thread, so function is called from the background thread. It
        // receives the winner's data, or null when no stored entry matches or anything throws.
        taskExecutor.runOnBackgroundThread {
            try {
                var bidDataWin: BiddingDataModel? = null
                // An entry counts as the winner only if every compared field equals the winner's
                // and its price is not 0.0. If several entries match, function receives the data
                // of the last one.
                fadsKitBiddingRepository.readAllBiddingAdapterInter().forEach { (biddingStorageModel,
                                                                                    adapter) ->
                    if (biddingStorageModel.liid == modelWithMaxPriceLineItem?.liid &&
                        biddingStorageModel.biddingPrice == modelWithMaxPriceLineItem!!.biddingPrice &&
                        biddingStorageModel.biddingPrice != 0.0 &&
                        biddingStorageModel.network == modelWithMaxPriceLineItem.network &&
                        biddingStorageModel.useBidding.get() == modelWithMaxPriceLineItem.useBidding.get() &&
                        biddingStorageModel.revenue == modelWithMaxPriceLineItem.revenue &&
                        biddingStorageModel.orderRevenue == modelWithMaxPriceLineItem.orderRevenue
                    ) {
                        bidDataWin = biddingStorageModel.getBiddingDataModel()
                        bidDataWin?.isBidWin?.set(true)
                        adapter.notifyBidderWin(bidDataWin)
                        // Removing the winner means notifyBidderLoss and
                        // setUpTimeRequestBidTimeOut no longer visit its adapter.
                        fadsKitBiddingRepository.removeBiddingAdapterInter(
                            modelWithMaxPriceLineItem
                        )
                    }
                }
                function(bidDataWin)
            } catch (e: Exception) {
                LogManager.log(LogMessages.BIDDING_NOTIFY_BID_WIN_ERROR.text, e.localizedMessage)
                function(null)
            }
        }
    }

    override fun createLineItemParamsFromBiddingModel(
        modelWithMaxPriceLineItem: LineItemNetworksModel?, dataModel: NetworksDataNames?
    ): Map<String, String> {
        return baseBiddingUseCase.createLineItemParamsFromBiddingModel(
            modelWithMaxPriceLineItem, dataModel
        )
    }

    private fun createInterstitialLoadingsStateListener(
        callbackBiddingReady: () -> Unit,
        networkModelLineItems: LinkedBlockingDeque<LineItemNetworksModel>
    ):
            InterstitialLoadingsStateListener {
        return object : InterstitialLoadingsStateListener {
            override fun onInterstitialState(state: InterstitialState) {
                LogManager.log(LogMessages.LOADING_STATE_LISTENER_BIDDING.text, state)
                // Only BIDDING states change the round; every other state is just logged.
                if (state.loadingState.equals(InterstitialLoadingState.BIDDING)) {
                    // A BIDDING state without a data model is recorded as a failure and counts
                    // as that network's answer.
                    if (state.biddingDataModel == null) {
                        baseBiddingUseCase.setUpCachedTimeRequestBidFail(
                            "interstitial", networkModelLineItems
                        )
                        if (decrementBiddingNetworksSizeIfNotZero()) {
                            releaseBiddingState(networkModelLineItems, callbackBiddingReady)
                        }
                    } else if (decrementBiddingNetworksSizeIfNotZero()) {
                        baseBiddingUseCase.setUpForNetworksBiddingPrice(
                            "interstitial", networkModelLineItems, state.biddingDataModel
                        )
                        releaseBiddingState(networkModelLineItems, callbackBiddingReady)
                    } else {
                        // The counter was already zero, so this state's price is not recorded, but
                        // the close check still runs.
                        releaseBiddingState(networkModelLineItems, callbackBiddingReady)
                    }
                }
            }
        }
    }

    private fun decrementBiddingNetworksSizeIfNotZero(): Boolean {
        val counter = baseBiddingUseCase.readBiddingNetworksSize()
        // The compare-and-set loop keeps concurrent answers from pushing the counter below zero.
        // With counter 1 and two states at once, one moves it from 1 to 0 and returns true; the
        // other reads 0 and returns false.
        while (true) {
            val current = counter.get()
            if (current == 0) return false
            if (counter.compareAndSet(current, current - 1)) return true
        }
    }

    /**
     * Synchronized on this instance, so the closing steps of two listener calls do not interleave.
     * The round closes only when the counter reads zero; while answers are pending, nothing
     * happens.
     */
    @Synchronized
    private fun releaseBiddingState(
        networkModelLineItems: LinkedBlockingDeque<LineItemNetworksModel>,
        callbackBiddingReady: () -> Unit
    ) {
        if (baseBiddingUseCase.readBiddingNetworksSize().get() == 0) {
            cancelTimerRequestWaitBiddingTimeOutDelayTask()
            unsubscribeCreateAdsLoadingStateListener()
            // On this close path, a failure time for the item list is recorded before
            // callbackBiddingReady runs, whatever the answers were.
            baseBiddingUseCase.setUpCachedTimeRequestBidFail(
                "interstitial", networkModelLineItems
            )
            callbackBiddingReady()
        }
    }
}
