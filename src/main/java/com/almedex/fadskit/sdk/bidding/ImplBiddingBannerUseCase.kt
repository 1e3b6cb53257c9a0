/*
 * Runs one banner bidding round: it counts the line items marked for bidding, asks each one to
 * load bidding data, then waits for BIDDING states from the repository's banner loading listener
 * until every bidder has answered or a timer fires. The count of outstanding bidders lives in
 * baseBiddingUseCase. The listener lowers it under this object's lock, and at zero it stops the
 * timer, unsubscribes and calls the ready callback. Once a winner is chosen, notifyBidderWin and
 * notifyBidderLoss tell the stored adapters the outcome, and the loss path then empties the
 * adapter store. The timer task and the listener are single fields holding only the current
 * round's objects.
 */
package com.almedex.fadskit.sdk.bidding

import com.almedex.fadskit.sdk.banner.FadsCustomEventBannerAdapter
import com.almedex.fadskit.sdk.common.BannerLoadingStateListener
import com.almedex.fadskit.sdk.common.TaskExecutor
import com.almedex.fadskit.sdk.initialization.IFadsInitializationSDKUseCase
import com.almedex.fadskit.sdk.logs.LogManager
import com.almedex.fadskit.sdk.logs.LogMessages
import com.almedex.fadskit.sdk.models.BannerState
import com.almedex.fadskit.sdk.models.BiddingDataModel
import com.almedex.fadskit.sdk.models.LineItemNetworksModel
import com.almedex.fadskit.sdk.models.LoadingState
import com.almedex.fadskit.sdk.models.NetworksDataNames
import com.almedex.fadskit.sdk.storage.FadsKitRepository

import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.atomic.AtomicBoolean

import org.json.JSONObject

class ImplBiddingBannerUseCase(
    private val fadsInitializationSdkUseCase: IFadsInitializationSDKUseCase,
    private val baseBiddingUseCase: BaseBiddingUseCase,
    private val taskExecutor: TaskExecutor,
    private val fadsKitRepository: FadsKitRepository,
    private val fadsKitBiddingRepository: FadsKitBiddingRepository
) : IBiddingUseCase {

    /**
     * One Timer per instance, so every scheduled wait task runs on that timer's own thread and not
     * on the caller's thread.
     */
    private val timerRequestWaitBiddingTimeOutDelayTask: Timer =
        Timer()
    /**
     * Null when no wait task is pending. It stays set after the task fires and is cleared only by
     * cancelTimerRequestWaitBiddingTimeOutDelayTask, so no new timer can start before that call.
     */
    private var timerTaskRequestWaitBiddingTimeOutDelayTask: TimerTask? = null
    /**
     * The current round's listener, built in fetchBiddingPrice and dropped by
     * unsubscribeCreateAdsLoadingStateListener.
     */
    private var listener: BannerLoadingStateListener? = null

    override fun fetchBiddingPrice(
        callbackBiddingReady: () -> Unit,
        callbackToLoadBiddingData: (bannerClassName: NetworksDataNames?, LineItemNetworksModel) -> Unit,
        networkModelLineItems: LinkedBlockingDeque<LineItemNetworksModel>
    ) {
        // Used only as a flag. If no line item has useBidding set, there is nothing to wait for,
        // and the last else branch calls the ready callback at once.
        val modelWithMaxPriceLineItem = networkModelLineItems.firstOrNull {
            it.useBidding.get()
        }

        // The counter is reset before counting. Each bidding line item adds one below, each
        // BIDDING state takes one off, and bidding completes when it is back at zero.
        baseBiddingUseCase.setUpBiddingNetworksSize(0)
        networkModelLineItems.forEach {
            if (it.useBidding.get()) baseBiddingUseCase.readBiddingNetworksSize().incrementAndGet()
        }

        if (modelWithMaxPriceLineItem != null) {
            // Records whether a bidding item has been seen yet, so checkIsBiddingModelNotFound can
            // decide at a non-bidding item whether the search ended without one.
            val hasBiddingModel = AtomicBoolean(false)
            // Built before the loop, so the listener shares this round's ready callback and deque
            // with the release step.
            listener = createBannerLoadingStateListener(
                callbackBiddingReady,
                networkModelLineItems
            )
            if (networkModelLineItems.isNotEmpty()) {

                networkModelLineItems.forEachIndexed { index, lineItem ->

                    if (lineItem.useBidding.get()) {
                        LogManager.log(LogMessages.BIDDING_MODEL_FOUND.text, lineItem)

                        // Subscribed before the load callback so that a state sent during that
                        // call reaches the listener.
                        listener?.let { listener ->
                            fadsKitRepository.subscribeBannerLoadingState(listener)
                        }
                        hasBiddingModel.set(true)
                        val classNameString =
                            fadsKitRepository.getBannerClassNameByNetworkType(lineItem.network)
                        // Every bidding line item is counted before any load callback runs, so a
                        // bidding state that arrives during that call cannot end the round too
                        // early.
                        baseBiddingUseCase.setUpBiddingTokensForNetwork(lineItem)
                        callbackToLoadBiddingData(classNameString, lineItem)
                    } else {
                        // Ending the round here cancels the timer and drops the listener before
                        // the caller is told bidding is ready, so no later state or timeout acts
                        // on it.
                        if (baseBiddingUseCase.checkIsBiddingModelNotFound(
                                index,
                                networkModelLineItems,
                                hasBiddingModel
                            )
                        ) {
                            LogManager.log(LogMessages.BIDDING_MODEL_NOT_FOUND.text, networkModelLineItems)
                            cancelTimerRequestWaitBiddingTimeOutDelayTask()
                            unsubscribeCreateAdsLoadingStateListener()
                            callbackBiddingReady()
                        }
                    }
                }
            } else {
                LogManager.log(LogMessages.BIDDING_MODEL_NOT_FOUND.text, networkModelLineItems)
                cancelTimerRequestWaitBiddingTimeOutDelayTask()
                unsubscribeCreateAdsLoadingStateListener()
                callbackBiddingReady()
            }
        } else {
            callbackBiddingReady()
        }
    }

    /**
     * Tells every stored bidding adapter except the winner that it lost, then clears the banner
     * adapter store.
     */
    override fun notifyBidderLoss(winModelLineItem: LineItemNetworksModel) {
        try {
            fadsKitBiddingRepository.readAllBiddingAdapterBanner().forEach {
                // The winner, matched by liid, gets no loss notice.
                if (it.key.liid == winModelLineItem.liid) {
                } else {
                    if (it.key.useBidding.get()) {
                        val isBidWin = it.key.getBiddingDataModel()?.isBidWin?.get()
                        // Adapters already marked as winners are skipped as well.
                        if (isBidWin == true) {

                        } else {
                            it.key.getBiddingDataModel()?.isBidWin?.set(false)
                            it.value.notifyBidderLoss(it.key.getBiddingDataModel())
                        }
                    }
                }
            }
            // The whole store is emptied, winner included, so the adapters do not carry into the
            // next round. If an earlier step throws, this call is skipped.
            fadsKitBiddingRepository.clearBiddingAdapterBanner()
            LogManager.log(LogMessages.BIDDING_NOTIFY_BID_LOSS_OK.text, "banner")
        } catch (e: Exception) {
            // Errors are only logged and are not rethrown to the caller.
            LogManager.log(LogMessages.BIDDING_NOTIFY_BID_LOSS_ERROR.text, e.localizedMessage)
        }
    }

    override fun notifyBidderWin(
        modelWithMaxPriceLineItem: LineItemNetworksModel?,
        function: (biddingDataModel: BiddingDataModel?) -> Unit
    ) {
        // The match and the callback both run on a background thread, so function gets its result
        // there.
        taskExecutor.runOnBackgroundThread {
            try {
                val listAdaptersS =
                    fadsKitBiddingRepository.readAllBiddingAdapterBanner()
                val model = modelWithMaxPriceLineItem
                var biddingDataModel: BiddingDataModel? = null
                listAdaptersS.forEach { entry ->
                    with(entry) {
                        // All seven fields must match, and a zero bidding price never matches. For
                        // example, a winner with biddingPrice 0.0 leads to function(null).
                        if (this.key.liid == model?.liid &&
                            this.key.biddingPrice == model?.biddingPrice &&
                            this.key.biddingPrice != 0.0 &&
                            this.key.network == model?.network &&
                            this.key.useBidding.get() == model!!.useBidding.get() &&
                            this.key.revenue == model.revenue &&
                            this.key.orderRevenue == model.orderRevenue
                        ) {
                            biddingDataModel = this.key.getBiddingDataModel()
                            biddingDataModel?.isBidWin?.set(true)
                            this.value.notifyBidderWin(biddingDataModel)
                            // Removing the winner keeps it out of the entries that
                            // notifyBidderLoss later walks.
                            fadsKitBiddingRepository.removeBiddingAdapterBanner(model)
                        }
                    }
                }

                // Null when no entry matched; when several match, the last one wins.
                function(biddingDataModel)
            } catch (e: Exception) {
                LogManager.log(LogMessages.BIDDING_NOTIFY_BID_WIN_ERROR.text, e.localizedMessage)
                // The callback still runs after an error, so the caller gets a null result.
                function(null)

            }
        }
    }

    /**
     * Records a timeout for the banner items, then tells every stored adapter to drop its current
     * bidding.
     */
    override fun setUpTimeRequestBidTimeOut(networkModelLineItems: LinkedBlockingDeque<LineItemNetworksModel>) {
        baseBiddingUseCase.setUpCachedTimeRequestBidTimeOut("banner", networkModelLineItems)

        fadsKitBiddingRepository.readAllBiddingAdapterBanner().forEach { adapterHashMap ->
            adapterHashMap.value.onInvalidateBidding()
        }
    }

    override fun startTimerRequestWaitBiddingTimeOutDelayTask(
        callback: () -> Unit,
        requestTimeOut: Long
    ) {
        try {
            // A call made while a task is pending does nothing, so the earlier deadline stays in
            // place.
            if (isTimerTaskRequestWaitBiddingTimeOutDelayTaskNotRunning()) {
                // fires the callback once the bidding wait time runs out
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
            LogManager.log(LogMessages.START_TIMER_DELAY_REQUEST_WAIT_BIDING_TIME_OUT_ERROR.text, e.localizedMessage)
            // Timer.schedule throws for a negative delay or a cancelled timer. In that case the
            // callback runs at once on the caller's thread, so the round still ends.
            callback()
        }
    }

    private fun createBannerLoadingStateListener(
        callbackBiddingReady: () -> Unit,
        networkModelLineItems: LinkedBlockingDeque<LineItemNetworksModel>
    ): BannerLoadingStateListener {
        return object : BannerLoadingStateListener {
            override fun onBannerState(state: BannerState) {
                LogManager.log(LogMessages.LOADING_STATE_LISTENER_BIDDING.text, state)
                // Only BIDDING states matter; every other loading state is ignored.
                when (state.loadingState) {
                    LoadingState.BIDDING -> {
                        // A BIDDING state without a data model records a failure and counts as
                        // that network's answer.
                        if (state.biddingDataModel == null) {
                            baseBiddingUseCase.setUpCachedTimeRequestBidFail(
                                "banner",
                                networkModelLineItems
                            )
                            if (tryDecrementBiddingNetworksSize()) {
                                releaseBiddingState(networkModelLineItems, callbackBiddingReady)
                            }
                        } else {
                            // The price is recorded only when this state took a slot from the
                            // counter. A state that arrives after the counter hits zero skips
                            // recording but still runs the release check.
                            if (tryDecrementBiddingNetworksSize()) {
                                baseBiddingUseCase.setUpForNetworksBiddingPrice(
                                    "banner",
                                    networkModelLineItems,
                                    state.biddingDataModel
                                )
                                releaseBiddingState(
                                    networkModelLineItems,
                                    callbackBiddingReady
                                )
                            } else {
                                releaseBiddingState(
                                    networkModelLineItems,
                                    callbackBiddingReady
                                )
                            }
                        }
                    }
                    else -> {
                    }
                }
            }
        }
    }

    /**
     * The check and the decrement happen under this instance's lock, so two listeners cannot both
     * take the last slot and the counter never goes below zero.
     */
    @Synchronized
    private fun tryDecrementBiddingNetworksSize(): Boolean {
        if (baseBiddingUseCase.readBiddingNetworksSize().get() != 0) {
            baseBiddingUseCase.readBiddingNetworksSize().getAndDecrement()
            return true
        }
        return false
    }

    /**
     * Uses the same lock as the decrement. With two bidders, the counter starts at 2: the first
     * answer leaves 1 and nothing happens, and the second leaves 0 and ends the round.
     */
    @Synchronized
    private fun releaseBiddingState(
        networkModelLineItems: LinkedBlockingDeque<LineItemNetworksModel>,
        callbackBiddingReady: () -> Unit
    ) {
        if (baseBiddingUseCase.readBiddingNetworksSize().get() == 0) {
            cancelTimerRequestWaitBiddingTimeOutDelayTask()
            unsubscribeCreateAdsLoadingStateListener()
            // The same bid-fail record used for an empty BIDDING state is also written for the
            // banner items when the round ends.
            baseBiddingUseCase.setUpCachedTimeRequestBidFail(
                "banner",
                networkModelLineItems
            )
            callbackBiddingReady()
        }
    }

    /**
     * Cancelling stops a task that has not run yet. Nulling the field lets the next start schedule
     * a new one.
     */
    override fun cancelTimerRequestWaitBiddingTimeOutDelayTask() {
        timerTaskRequestWaitBiddingTimeOutDelayTask?.cancel()
        timerTaskRequestWaitBiddingTimeOutDelayTask = null
    }

    override fun unsubscribeCreateAdsLoadingStateListener() {
        // A second call finds null and does nothing.
        listener?.let {
            fadsKitRepository.unsubscribeBannerLoadingState(it)
        }
        listener = null
    }

    override fun isTimerTaskRequestWaitBiddingTimeOutDelayTaskNotRunning(): Boolean {
        return timerTaskRequestWaitBiddingTimeOutDelayTask == null
    }

    override fun createLineItemParamsFromBiddingModel(
        modelWithMaxPriceLineItem: LineItemNetworksModel?,
        dataModel: NetworksDataNames?
    ): MutableMap<String, String> {
        // Builds the parameters in the shared bidding logic; banner adds nothing here.
        return baseBiddingUseCase.createLineItemParamsFromBiddingModel(
            modelWithMaxPriceLineItem,
            dataModel
        )
    }

    override fun isAdapterWasInvokedForInit(key: String): Boolean {
        return fadsInitializationSdkUseCase.isAdapterWasInvokedForInit(key)
    }

    override fun storeBiddingAdapter(
        modelLineItem: LineItemNetworksModel,
        adapter: FadsCustomEventBannerAdapter
    ) {
        // Stored adapters are the entries that the win, loss and timeout methods later read.
        fadsKitBiddingRepository.storeBiddingAdapterBanner(modelLineItem, adapter)
    }

    /**
     * Custom bidder tokens come from the shared bidding logic and may be null.
     */
    override fun createCustomBiddersToken(modelLineItem: LineItemNetworksModel): JSONObject? {
        return baseBiddingUseCase.setUpCustomBidderTokens(modelLineItem)
    }
}
