/*
 * Runs one bidding round for rewarded ads. It counts the line items that use bidding, subscribes a
 * loading-state listener to fadsKitRepository and asks each bidding network to load through a
 * caller-supplied callback. Each BIDDING state reported back takes one from the counter shared in
 * baseBiddingUseCase. At zero the timeout task is cancelled, the listener is removed and the ready
 * callback runs. A one-shot Timer task fires the caller's callback if the round runs too long.
 * After a winner is picked, notifyBidderWin and notifyBidderLoss report results to the rewarded
 * adapters held in fadsKitBiddingRepository, and the loss path empties that store.
 */
package com.almedex.fadskit.sdk.bidding

import com.almedex.fadskit.sdk.banner.FadsCustomEventBannerAdapter
import com.almedex.fadskit.sdk.common.RewardedLoadingsStateListener
import com.almedex.fadskit.sdk.common.TaskExecutor
import com.almedex.fadskit.sdk.initialization.IFadsInitializationSDKUseCase
import com.almedex.fadskit.sdk.interstitial.FadsCustomEventInterstitialAdapter
import com.almedex.fadskit.sdk.logs.LogManager
import com.almedex.fadskit.sdk.logs.LogMessages
import com.almedex.fadskit.sdk.models.BiddingDataModel
import com.almedex.fadskit.sdk.models.LineItemNetworksModel
import com.almedex.fadskit.sdk.models.NetworksDataNames
import com.almedex.fadskit.sdk.models.RewardedState
import com.almedex.fadskit.sdk.rewardedvideo.FadsCustomEventRewardedAdapter
import com.almedex.fadskit.sdk.rewardedvideo.RewardedLoadingState
import com.almedex.fadskit.sdk.storage.FadsKitRepository
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

/**
 * Handles only rewarded adapters. The interstitial and banner storeBiddingAdapter overloads fall
 * back to the interface defaults.
 */
internal class ImplBiddingRewardedUseCase(
    private val fadsInitializationSdkUseCase: IFadsInitializationSDKUseCase,
    private val baseBiddingUseCase: BaseBiddingUseCase,
    private val taskExecutor: TaskExecutor,
    private val fadsKitRepository: FadsKitRepository,
    private val fadsKitBiddingRepository: FadsKitBiddingRepository
) : IBiddingUseCase {

    /**
     * One Timer serves every round. If schedule throws, for example because the Timer was
     * cancelled, the catch below runs the timeout callback at once.
     */
    private val timerRequestWaitBiddingTimeOutDelayTask = Timer()

    private var listener: RewardedLoadingsStateListener? = null
    /**
     * A non-null value means a task was scheduled. The value stays set after the task fires, so a
     * new timeout can only start after cancelTimerRequestWaitBiddingTimeOutDelayTask clears it.
     */
    private var timerTaskRequestWaitBiddingTimeOutDelayTask: TimerTask? = null

    override fun isAdapterWasInvokedForInit(key: String): Boolean {
        return fadsInitializationSdkUseCase.isAdapterWasInvokedForInit(key)
    }

    override fun startTimerRequestWaitBiddingTimeOutDelayTask(
        callback: () -> Unit,
        requestTimeOut: Long
    ) {
        try {
            // Only one timeout task is held at a time, so repeated calls in the same round do not
            // stack timers.
            if (isTimerTaskRequestWaitBiddingTimeOutDelayTaskNotRunning()) {
                // fires when bidding did not finish in time
                object : TimerTask() {
                    override fun run() {
                        callback.invoke()
                    }
                }.apply {
                    // The task is stored before it is scheduled, so a cancel issued at any point
                    // after this line can reach it.
                    timerTaskRequestWaitBiddingTimeOutDelayTask = this
                    timerRequestWaitBiddingTimeOutDelayTask.schedule(this, requestTimeOut)
                }
            }
        } catch (exception: Exception) {
            LogManager.log(
                LogMessages.START_TIMER_DELAY_REQUEST_WAIT_BIDING_TIME_OUT_ERROR.text,
                exception.localizedMessage
            )
            // Any failure to schedule counts as an immediate timeout, so the caller still gets its
            // callback.
            callback.invoke()
        }
    }

    override fun cancelTimerRequestWaitBiddingTimeOutDelayTask() {
        // Cancelling a task that has already run has no effect. Clearing the field is what lets
        // the next start succeed.
        timerTaskRequestWaitBiddingTimeOutDelayTask?.cancel()
        timerTaskRequestWaitBiddingTimeOutDelayTask = null
    }

    override fun isTimerTaskRequestWaitBiddingTimeOutDelayTaskNotRunning(): Boolean {
        return timerTaskRequestWaitBiddingTimeOutDelayTask == null
    }

    override fun setUpTimeRequestBidTimeOut(
        networkModelLineItems: LinkedBlockingDeque<LineItemNetworksModel>
    ) {
        // Records the timeout for the rewarded line items, then tells every stored rewarded
        // adapter that its bid is no longer valid.
        baseBiddingUseCase.setUpCachedTimeRequestBidTimeOut(
            "rewarded",
            networkModelLineItems
        )

        // notify about time out
        fadsKitBiddingRepository.readAllBiddingAdapterReward().forEach {
            it.value.onInvalidateBidding()
        }
    }

    override fun createLineItemParamsFromBiddingModel(
        modelWithMaxPriceLineItem: LineItemNetworksModel?,
        dataModel: NetworksDataNames?
    ): Map<String, String> {
        return baseBiddingUseCase.createLineItemParamsFromBiddingModel(
            modelWithMaxPriceLineItem, dataModel
        )
    }

    override fun fetchBiddingPrice(
        callbackBiddingReady: () -> Unit,
        callbackToLoadBiddingData: (NetworksDataNames?, LineItemNetworksModel) -> Unit,
        networkModelLineItems: LinkedBlockingDeque<LineItemNetworksModel>
    ) {
        // If no item uses bidding, this is null and the run branch at the end reports ready at
        // once, with no listener and no timer change.
        val modelLineItem = networkModelLineItems.firstOrNull { it.useBidding.get() }
        // This counter counts bidding networks still awaited. It goes up once per bidding line
        // item and down once per bid result, and the round is released when it reaches zero.
        baseBiddingUseCase.setUpBiddingNetworksSize(0)
        networkModelLineItems.forEach {
            if (it.useBidding.get()) baseBiddingUseCase.readBiddingNetworksSize().incrementAndGet()
        }
        modelLineItem?.apply {
            val modelFound = AtomicBoolean(false)
            // A fresh listener is built for each round. It captures this round's deque and ready
            // callback.
            listener = createRewardedLoadingsStateListener(
                callbackBiddingReady, networkModelLineItems
            )

            if (networkModelLineItems.isNullOrEmpty()) {
                LogManager.log(
                    LogMessages.BIDDING_MODEL_NOT_FOUND.text,
                    networkModelLineItems
                )
                cancelTimerRequestWaitBiddingTimeOutDelayTask()
                unsubscribeCreateAdsLoadingStateListener()
                // Call bidding ready when no bidding model found
                callbackBiddingReady.invoke()
                return
            }

            networkModelLineItems.forEachIndexed { idx: Int, modelNetwork: LineItemNetworksModel ->

                    if (modelNetwork.useBidding.get()) {
                        LogManager.log(LogMessages.BIDDING_MODEL_FOUND.text, modelNetwork)
                        listener?.let {
                            fadsKitRepository.subscribeRewardedLoadingState(it)
                        }
                        modelFound.set(true)

                        // The class name may be null. It is passed on unchanged to the loading
                        // callback.
                        val classNameKey =
                            fadsKitRepository.getRewardedClassNameByNetworkType(modelNetwork.network)

                        // Every bidding item was counted before any network is asked to load, so
                        // an early result cannot find the counter at zero and release the round.
                        baseBiddingUseCase.setUpBiddingTokensForNetwork(modelNetwork)

                        callbackToLoadBiddingData(classNameKey, modelNetwork)
                    } else {
                        // For a non-bidding item, the base use case decides from the index and the
                        // modelFound flag whether the round has no bidding model. In that case the
                        // round ends early in the same way as the empty-deque case.
                        if (baseBiddingUseCase.checkIsBiddingModelNotFound(
                                idx,
                                networkModelLineItems,
                                modelFound
                            )
                        ) {
                            LogManager.log(
                                LogMessages.BIDDING_MODEL_NOT_FOUND.text,
                                networkModelLineItems
                            )
                            cancelTimerRequestWaitBiddingTimeOutDelayTask()
                            unsubscribeCreateAdsLoadingStateListener()
                            callbackBiddingReady.invoke()
                        }
                    }
                }

        } ?: run {
            // No bidding items means nothing to wait for, so ready is reported straight away.
            callbackBiddingReady.invoke()
        }
    }

    private fun createRewardedLoadingsStateListener(
        callbackToCheckBiddingEvents: () -> Unit,
        networkModelLineItems: LinkedBlockingDeque<LineItemNetworksModel>
    ): RewardedLoadingsStateListener {
        return object : RewardedLoadingsStateListener {

            override fun onRewardedState(state: RewardedState) {
                LogManager.log(LogMessages.LOADING_STATE_LISTENER_BIDDING.text, state)
                // Only BIDDING states affect the round. All other states are logged and ignored.
                if (state.loadingState == RewardedLoadingState.BIDDING) {
                    // no bidding data received, mark the bid request as failed
                    if (state.biddingDataModel == null) {
                        // A missing bid is recorded as a failure before the count is taken. It
                        // still counts as one finished network.
                        baseBiddingUseCase.setUpCachedTimeRequestBidFail(
                            "rewarded",
                            networkModelLineItems
                        )
                        if (decrementBiddingNetworksSizeIfPositive()) {
                            releaseBiddingState(networkModelLineItems, callbackToCheckBiddingEvents)
                        }
                    } else if (decrementBiddingNetworksSizeIfPositive()) { //left networks with bidding
                        // A price is stored only when this result took one from the counter. For
                        // example, going from 2 to 1 stores the price, and the release check then
                        // keeps waiting.
                        baseBiddingUseCase.setUpForNetworksBiddingPrice(
                            "rewarded",
                            networkModelLineItems,
                            state.biddingDataModel
                        )
                        releaseBiddingState(networkModelLineItems,callbackToCheckBiddingEvents)
                    } else {
                        // A result that arrives with the counter already at zero stores no price.
                        // releaseBiddingState still sees zero and repeats the release steps.
                        releaseBiddingState(networkModelLineItems, callbackToCheckBiddingEvents)
                    }
                }
            }
        }
    }

    /**
     * Uses a compare-and-set loop so the counter never drops below zero. If two results race at 1,
     * only one gets true.
     */
    private fun decrementBiddingNetworksSizeIfPositive(): Boolean {
        val size = baseBiddingUseCase.readBiddingNetworksSize()
        while (true) {
            val current = size.get()
            if (current == 0) return false
            // If another thread changed the value between get and compareAndSet, the loop rereads
            // and tries again.
            if (size.compareAndSet(current, current - 1)) return true
        }
    }

    /**
     * Synchronized on this instance, so the zero check and the release steps run as one unit for
     * each caller.
     */
    @Synchronized
    private fun releaseBiddingState(
        networkModelLineItems: LinkedBlockingDeque<LineItemNetworksModel>,
        callbackToCheckBiddingEvents: () -> Unit
    ) {
        // Call bidding ready when all networks were ready
        if (baseBiddingUseCase.readBiddingNetworksSize().get() == 0) {
            cancelTimerRequestWaitBiddingTimeOutDelayTask()
            unsubscribeCreateAdsLoadingStateListener()
            // The fail timestamp is set on every release, including rounds in which every network
            // returned a price.
            baseBiddingUseCase.setUpCachedTimeRequestBidFail(
                "rewarded",
                networkModelLineItems
            )
            callbackToCheckBiddingEvents.invoke()
        }
    }

    override fun unsubscribeCreateAdsLoadingStateListener() {
        listener?.let {
            fadsKitRepository.unsubscribeRewardedLoadingState(it)
        }
        // Clearing the field makes a second unsubscribe call a no-op.
        listener = null
    }

    override fun createCustomBiddersToken(modelLineItem: LineItemNetworksModel): JSONObject? =
        baseBiddingUseCase.setUpCustomBidderTokens(modelLineItem)

    override fun storeBiddingAdapter(modelLineItem: LineItemNetworksModel, adapter: FadsCustomEventRewardedAdapter) {
        fadsKitBiddingRepository.storeBiddingAdapterReward(
            modelLineItem, adapter
        )
    }

    override fun storeBiddingAdapter(model: LineItemNetworksModel, adapter: FadsCustomEventInterstitialAdapter) {
        super.storeBiddingAdapter(model, adapter)
    }

    override fun storeBiddingAdapter(model: LineItemNetworksModel, adapter: FadsCustomEventBannerAdapter) {
        super.storeBiddingAdapter(model, adapter)
    }

    override fun notifyBidderWin(
        modelWithMaxPriceLineItem: LineItemNetworksModel?,
        function: (BiddingDataModel?) -> Unit
    ) {
        // Runs off the caller's thread. function is invoked on that background thread with the
        // matched bidding data, or with null if nothing matched or an error occurred.
        taskExecutor.runOnBackgroundThread {
            try {
                var biddingDataModel: BiddingDataModel? = null
                fadsKitBiddingRepository.readAllBiddingAdapterReward().forEach {
                    // An entry wins only when every listed field equals the winner's and its price
                    // is non-zero. A zero-price entry is never notified as the winner.
                    if (it.key.liid == modelWithMaxPriceLineItem?.liid
                        && it.key.biddingPrice == modelWithMaxPriceLineItem.biddingPrice
                        && it.key.biddingPrice != 0.toDouble()
                        && it.key.network == modelWithMaxPriceLineItem.network
                        && it.key.useBidding.get() == modelWithMaxPriceLineItem.useBidding.get()
                        && it.key.revenue == modelWithMaxPriceLineItem.revenue
                        && it.key.orderRevenue == modelWithMaxPriceLineItem.orderRevenue
                    ) {
                        // If several entries match, the last one's bidding data is what gets
                        // passed to function.
                        biddingDataModel = it.key.getBiddingDataModel()
                        biddingDataModel?.isBidWin?.set(true)
                        it.value.notifyBidderWin(biddingDataModel)
                        // The winning adapter is removed from the store after it is notified, so
                        // the later loss pass skips it.
                        fadsKitBiddingRepository.removeBiddingAdapterReward(
                            modelWithMaxPriceLineItem
                        )
                    }
                }
                function(biddingDataModel)
            } catch (exception: Exception) {
                LogManager.log(LogMessages.BIDDING_NOTIFY_BID_WIN_ERROR.text, exception.localizedMessage)
                function(null)
            }
        }
    }

    override fun notifyBidderLoss(winModelLineItem: LineItemNetworksModel) {
        try {
            fadsKitBiddingRepository.readAllBiddingAdapterReward().forEach {
                // Every bidding adapter whose liid differs from the winner's and that is not
                // already marked as winner gets a loss notice.
                if (it.key.liid != winModelLineItem.liid && it.key.useBidding.get()) {
                    if (it.key.getBiddingDataModel()?.isBidWin?.get() != true) {
                        // Turns a null-or-false flag into an explicit false before the adapter is
                        // notified.
                        it.key.getBiddingDataModel()?.isBidWin?.set(false)
                        it.value.notifyBidderLoss(it.key.getBiddingDataModel())
                    }
                }
            }
            // The store is emptied after the loss pass. A win notification that reads the store
            // after this point finds no adapter.
            fadsKitBiddingRepository.clearBiddingAdapterReward()
        } catch (exception: Exception) {
            LogManager.log(LogMessages.BIDDING_NOTIFY_BID_LOSS_ERROR.text, exception.localizedMessage)
        }
    }
}
