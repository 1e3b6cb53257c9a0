/*
 * Runs one ad waterfall per format key ("banner", "interstitial", "rewarded"). It sorts line items
 * by price into the repository's per-format queue and tracks the waterfall state, including the
 * growing pause after all networks fail. It also starts network SDK initialization before a load
 * and fires a ready callback once. sortNetworksByMaxPrice rebuilds a queue, and the lambda from
 * createCallbackBiddingReadyForSortNetworksByMaxPrice turns its result into ready or failed,
 * publishing a FAILED state to the observable manager when nothing is left to request. State
 * shared across threads (waterfall state, pause delay, flags, the pending SDK-ready callback and
 * its request id) sits in atomics or behind the instance lock, while timing and ad-ready calls are
 * mostly forwarded to the analytics use case and waterFlowManagerState.
 */
package com.almedex.fadskit.sdk.waterflows

import com.almedex.fadskit.sdk.ads.FadsMediationNetworkFullNames
import com.almedex.fadskit.sdk.analytics.IAnalyticsUseCase
import com.almedex.fadskit.sdk.api.FAdsKitListener
import com.almedex.fadskit.sdk.baseadapters.FadsAdapterConfigSdkInitializationListener
import com.almedex.fadskit.sdk.baseadapters.FadsAdapterConfiguration
import com.almedex.fadskit.sdk.baseadapters.FadsOnNetworkInitializationFinishedListener
import com.almedex.fadskit.sdk.common.TaskExecutor
import com.almedex.fadskit.sdk.common.removeAllCharsAfterKey
import com.almedex.fadskit.sdk.initialization.IFadsInitializationSDKUseCase
import com.almedex.fadskit.sdk.interstitial.InterstitialLoadingState
import com.almedex.fadskit.sdk.keys.KEY_DELAY_FAILED_ALL_NETWORKS_DEFAULT
import com.almedex.fadskit.sdk.logs.LogManager
import com.almedex.fadskit.sdk.logs.LogMessages
import com.almedex.fadskit.sdk.models.BannerState
import com.almedex.fadskit.sdk.models.InterstitialState
import com.almedex.fadskit.sdk.models.LineItemNetworksModel
import com.almedex.fadskit.sdk.models.LoadingState
import com.almedex.fadskit.sdk.models.NetworksDataNames
import com.almedex.fadskit.sdk.models.RewardedState
import com.almedex.fadskit.sdk.models.SortingState
import com.almedex.fadskit.sdk.rewardedvideo.RewardedLoadingState
import com.almedex.fadskit.sdk.storage.FadsKitRepository

import java.util.ArrayList
import java.util.HashMap
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * Holds the per-waterfall flags and the SDK-init handshake itself; sorted queues, user request ids
 * and max-price models are read and written through fadsKitRepository instead.
 */
class BaseWaterFlowUseCase(
    private val taskExecutor: TaskExecutor,
    private val waterFlowManagerState: IWaterFlowManagerState,
    private val fadsInitializationSdkUseCase: IFadsInitializationSDKUseCase,
    private val timersManagerWaterFlow: ITimersManagerWaterFlow,
    private val analyticsUseCase: IAnalyticsUseCase,
    private val fadsKitRepository: FadsKitRepository
) {

    /**
     * Starts at 0 and is only stored and read back here; nothing in this class applies it.
     */
    private val requestTimeoutMillis = AtomicLong(0)
    /**
     * Starts true, while the other two flags below start false; each is changed only through its
     * paired setter overload further down.
     */
    private val isNeedSendRequestEvent = AtomicBoolean(true)
    private val isNeedStartBidding = AtomicBoolean(false)

    fun setUpRequestTimeoutMillis(timeInMillis: Long) {
        requestTimeoutMillis.set(timeInMillis)
    }

    fun getSetUpRequestTimeoutMillis() = requestTimeoutMillis.get()

    /**
     * These keys use the "_user_request_id" strings rather than the format keys used elsewhere; an
     * unknown key increments nothing but still logs.
     */
    fun incrementUserRequestId(key: String) {
        when (key) {
            "banner_user_request_id" -> {
                fadsKitRepository.incrementBannerUserRequestId()
            }
            "inter_user_request_id" -> {
                fadsKitRepository.incrementInterstitialUserRequestId()
            }
            "rewarded_user_request_id" -> {
                fadsKitRepository.incrementRewardedUserRequestId()
            }
        }
        // Logs all three counters read back from the repository, so one line shows the state of
        // every format after the increment.
        LogManager.log(
            LogMessages.INCREMENT_USER_REQUEST_ID.text,
            fadsKitRepository.getInt("banner_user_request_id"),
            fadsKitRepository.getInt("inter_user_request_id"),
            fadsKitRepository.getInt("rewarded_user_request_id")
        )
    }

    /**
     * Only the three format keys record a start time; any other key is ignored.
     */
    fun setUpStartRequestTimeWaterFall(key: String, timeInMillis: Long) {
        when (key) {
            "banner" -> analyticsUseCase.setUpStartRequestTimeWaterFallBanner(timeInMillis)
            "interstitial" -> analyticsUseCase.setUpStartRequestTimeWaterFallInter(
                timeInMillis
            )
            "rewarded" -> analyticsUseCase.setUpStartRequestTimeWaterFallReward(timeInMillis)
        }
    }

    fun setUpStartRequestTimeLineItem(
        key: String,
        modelWithMaxPriceLineItem: LineItemNetworksModel?,
        timeInMillis: Long
    ) {
        // The passed model is stamped first, then the entry with the same liid in the format's
        // sorted queue is stamped too, so both carry the time even when they are different
        // objects.
        modelWithMaxPriceLineItem?.getAnalytics()?.startTimeRequestLineItemInMillis?.set(timeInMillis)
        when (key) {
            "banner" -> {
                // A null model falls back to liid 0, so the lookup then matches only a queued item
                // whose liid is 0.
                val liidNetworkId: Int = modelWithMaxPriceLineItem?.liid?.get() ?: 0
                val modelItem = getBannerNetworkModelByLineItemId(liidNetworkId)
                modelItem?.getAnalytics()?.startTimeRequestLineItemInMillis?.set(timeInMillis)
                LogManager.log(
                    LogMessages.SET_UP_START_REQUEST_TIME_LINE_ITEM.text,
                    key,
                    timeInMillis
                )
            }
            "interstitial" -> {
                val liidNetworkId: Int = modelWithMaxPriceLineItem?.liid?.get() ?: 0
                // Goes through the synchronized sortedNetworksModel, while banner uses
                // getBannerNetworkModelByLineItemId; both return the first queued item with the
                // matching liid.
                val modelItem = sortedNetworksModel("interstitial")
                    .firstOrNull { it.liid.get() == liidNetworkId }

                modelItem?.getAnalytics()?.startTimeRequestLineItemInMillis?.set(timeInMillis)
                LogManager.log(
                    LogMessages.SET_UP_START_REQUEST_TIME_LINE_ITEM.text,
                    key,
                    timeInMillis
                )
            }
            "rewarded" -> {
                val liidNetworkId: Int = modelWithMaxPriceLineItem?.liid?.get() ?: 0
                val modelItem = sortedNetworksModel("rewarded")
                    .firstOrNull { it.liid.get() == liidNetworkId }

                modelItem?.getAnalytics()?.startTimeRequestLineItemInMillis?.set(timeInMillis)
                LogManager.log(
                    LogMessages.SET_UP_START_REQUEST_TIME_LINE_ITEM.text,
                    key,
                    timeInMillis
                )
            }
        }
    }

    fun setUpRequestTimeOutLineItem(
        modelWithMaxPriceLineItem: LineItemNetworksModel?,
        timeInMillis: Long
    ) {
        // Only the passed model gets the timeout time; unlike the start time, no queued entry with
        // the same liid is stamped.
        modelWithMaxPriceLineItem?.getAnalytics()?.cachedTimeRequestTimeOutInMillis?.set(timeInMillis)
    }

    /**
     * Returns null when no banner queue entry has this liid.
     */
    fun getBannerNetworkModelByLineItemId(liidNetworkId: Int): LineItemNetworksModel? =
        fadsKitRepository.sortedNetworkModelsBanner()
            .firstOrNull { it.liid.get() == liidNetworkId }

    fun saveAnalyticsEvent(
        waterfall: String,
        eventType: String,
        modelLineItem: LineItemNetworksModel?
    ) {
        analyticsUseCase.saveAnalyticsEvent(waterfall, eventType, modelLineItem)
    }

    fun setUpWaterFallFailed(key: String, timeInMillis: Long) {
        analyticsUseCase.setUpWaterFallFailed(key, timeInMillis)
    }

    /**
     * While all networks have failed, the pause delay replaces the caller's timeout; the Float is
     * truncated, so a delay of 2.5f gives 2.
     */
    fun getRequestTimeOutMillis(requestTimeOutMillis: Long): Long {
        return when (waterFlowState()) {
            WaterFlowState.ALL_NETWORKS_FAILED -> {
                delayFailed().toLong()
            }
            else -> {
                requestTimeOutMillis
            }
        }
    }

    /**
     * Sets the bid start time on the model and on the first entry in networkModelLineItems with
     * the same liid.
     */
    fun setUpstartTimeRequestBidTime(
        time: Long,
        modelLineItem: LineItemNetworksModel,
        networkModelLineItems: LinkedBlockingDeque<LineItemNetworksModel>
    ) {
        modelLineItem.getAnalytics().startTimeRequestBidInMillis.set(time)
        val modelNetwork =
            networkModelLineItems.firstOrNull { it.liid.get() == modelLineItem.liid.get() }
        modelNetwork?.getAnalytics()?.startTimeRequestBidInMillis?.set(time)
    }

    /**
     * Marked volatile, but both accessors are also synchronized on the instance.
     */
    @Volatile
    private var waterFlowState = WaterFlowState.NONE
    /**
     * Ready callback for the current initialization request; it is cleared when taken, so at most
     * one report runs it.
     */
    @Volatile
    private var callbackSDKReady: (() -> Unit)? = null

    @Synchronized
    fun getFAdsKitListener(): FAdsKitListener? {
        return fadsKitRepository.fadsKitDelegate()
    }

    /**
     * Incremented on each initializeSdkBeforeLoad call; every finished listener carries the id it
     * was created with, so takeCallbackSDKReady can tell old requests apart.
     */
    private val initSdkRequestId = AtomicLong(0)

    /**
     * One instance per request is shared by the timeout timer and the network initializer, so
     * whichever reports first runs the ready callback. The timer is cancelled first, and the
     * callback is taken under the lock, so a later report for the same request, or any report
     * for an older request, runs nothing.
     */
    private fun createInitFinishedListener(requestId: Long) =
        FadsOnNetworkInitializationFinishedListener { initializerClass, error ->
            takeCallbackSDKReady(requestId)?.invoke()
            // Logged for every report, including stale or repeated ones that ran nothing.
            LogManager.log(
                LogMessages.NETWORK_FINISHED_LISTENER.text,
                initializerClass,
                error
            )
        }

    @Synchronized
    private fun takeCallbackSDKReady(requestId: Long): (() -> Unit)? {
        // A stale id returns before the timer is touched, so a late report from an older request
        // cannot cancel the current request's timeout.
        if (requestId != initSdkRequestId.get()) return null
        timersManagerWaterFlow.cancelTimerRequestTimeOutToInitSdk()
        val callback = callbackSDKReady
        // Clearing the field makes the take one-shot: the second reporter of the same request gets
        // null.
        callbackSDKReady = null
        return callback
    }

    /**
     * -1f means no pause step has been chosen yet; enablePauseModeBeforeNewWfStart then starts
     * from the first list entry.
     */
    @Volatile
    private var delayFailed = -1f

    /**
     * After this reset, the next all-failed pause starts again from the head of the delay list.
     */
    fun resetWaterFlowDelayFailed() {
        delayFailed(-1f)
    }

    @Synchronized
    fun waterFlowState(waterFlowState: WaterFlowState) {
        this.waterFlowState = waterFlowState
    }

    @Synchronized
    fun waterFlowState() = waterFlowState

    @Synchronized
    fun delayFailed(delayFailed: Float) {
        this.delayFailed = delayFailed
    }

    @Synchronized
    fun delayFailed(): Float = delayFailed

    /**
     * These flags are plain atomics, read and set individually with no lock shared between them.
     */
    private val needWaitEndOfLoading = AtomicBoolean(false)
    private val isNeedSendRequestWithoutTimer = AtomicBoolean(false)
    private val indexOfEventRequestTimeOut = AtomicInteger(0)

    fun saveCachedTimeWf(key: String, time: Long) {
        when (key) {
            "banner" -> analyticsUseCase.setUpEndTimeWaterFallBanner(time)
            "interstitial" -> analyticsUseCase.setUpEndTimeWaterFallInter(time)
            "rewarded" -> analyticsUseCase.setUpEndTimeWaterFallReward(time)
        }
    }

    /**
     * Returns the value before the add: with 3 stored, adding 1 returns 3 and leaves 4.
     */
    fun setUpIndexOfEventRequestTimeOut(value: Int) = indexOfEventRequestTimeOut.getAndAdd(value)

    fun getIndexOfEventRequestTimeOut() = indexOfEventRequestTimeOut.get()

    /**
     * Steps through the delay list one entry per call, e.g. with [5, 10, 30]: the first call gives
     * 5, then 10, then 30, and later calls stay at 30. A current delay not found in the list is
     * left unchanged.
     */
    fun enablePauseModeBeforeNewWfStart(delayFailedList: ArrayList<Float>) {
        // Set unconditionally, so getRequestTimeOutMillis switches to the delay even when the
        // delay itself does not change.
        waterFlowState(WaterFlowState.ALL_NETWORKS_FAILED)

        if (delayFailed() != -1f) {
            delayFailedList.forEach { delay ->
                if (delayFailed() == delay) {
                    val index = delayFailedList.indexOf(delay)
                    val nextIndex = index + 1
                    // Writes the field directly; the next entry is taken only when it exists,
                    // otherwise the last delay is kept.
                    delayFailed =
                        if (nextIndex < delayFailedList.size) delayFailedList[nextIndex] else delayFailed
                    // Leaves the function after the first match; without it the loop would reach
                    // the new value and advance again, turning 5 into 30 in one call.
                    return
                }
            }
        } else {
            // First pause after a reset: the list's head, or KEY_DELAY_FAILED_ALL_NETWORKS_DEFAULT
            // when the list is empty.
            delayFailed(delayFailedList.firstOrNull() ?: KEY_DELAY_FAILED_ALL_NETWORKS_DEFAULT)
        }
    }

    /**
     * The callback is stored and the 5000 ms timer started before initialization begins, so a
     * completion reported during the call still finds them. A new call replaces any earlier
     * pending callback and timer.
     */
    fun initializeSdkBeforeLoad(
        modelWithMaxPriceLineItem: LineItemNetworksModel?,
        fadsAdapterConfigSdkInitializationListener: FadsAdapterConfigSdkInitializationListener,
        callbackReady: () -> Unit
    ) {
        // The id, callback and timer are replaced under the same lock that takeCallbackSDKReady
        // uses, so a report never sees the new id together with the old callback.
        val listener = synchronized(this) {
            val requestId = initSdkRequestId.incrementAndGet()
            callbackSDKReady = callbackReady
            // The previous request's timer is cancelled before the new one starts, so only one
            // timeout is pending.
            timersManagerWaterFlow.cancelTimerRequestTimeOutToInitSdk()
            createInitFinishedListener(requestId).also {
                timersManagerWaterFlow.startTimerRequestTimeOutToInitSdk(
                    it,
                    5000L
                )
            }
        }
        // Initialization runs outside the lock, so a report arriving on another thread while the
        // adapters start is not held up.
        fadsInitializationSdkUseCase.initializeSDKbyNetworksType(
            fadsKitRepository.getObjectActivity(),
            modelWithMaxPriceLineItem,
            fadsAdapterConfigSdkInitializationListener,
            listener
        )
    }

    /**
     * Leaves the request id and timer as they are, so a later report for the current request finds
     * null and runs nothing.
     */
    fun resetStateCallbackSDKReady() {
        callbackSDKReady = null
    }

    /**
     * Builds a new listener on each call; networks and the model are captured only for the log
     * line.
     */
    fun onInitializationFinishedListener(
        networks: NetworksDataNames?,
        modelWithMaxPriceLineItem: LineItemNetworksModel?
    ) = object : FadsAdapterConfigSdkInitializationListener {
        // The adapters report the end of their network's initialization to the request's
        // finished listener themselves; here the configurations that
        // were created are only logged.
        override fun onInitializationFinished(adapterConfigurations: Map<String, FadsAdapterConfiguration>) {
            LogManager.log(
                LogMessages.NETWORK_ADAPTER_INITIALIZED_SDK_LISTENER.text,
                adapterConfigurations.keys,
                networks?.adapterConfigurationName,
                modelWithMaxPriceLineItem?.network
            )
        }
    }

    fun isAdapterWasInvokedForInit(key: String) = fadsInitializationSdkUseCase.isAdapterWasInvokedForInit(key)

    fun isApplicationInBackgroundMode() = fadsKitRepository.isApplicationBackground()

    /**
     * Each flag has a getter overload without arguments and a setter overload taking the new
     * value.
     */
    fun isNeedSendRequestWithoutTimer() = isNeedSendRequestWithoutTimer.get()

    fun isNeedSendRequestWithoutTimer(value: Boolean) = isNeedSendRequestWithoutTimer.set(value)

    fun isNeedSendRequestEvent() = isNeedSendRequestEvent.get()

    fun isNeedSendRequestEvent(isNeedSend: Boolean) = isNeedSendRequestEvent.set(isNeedSend)

    fun isNeedStartBidding() = isNeedStartBidding.get()

    fun isNeedStartBidding(isNeed: Boolean) = isNeedStartBidding.set(isNeed)

    fun isNeedWaitEndOfLoading() = needWaitEndOfLoading.get()

    fun isNeedWaitEndOfLoading(isWait: Boolean) = needWaitEndOfLoading.set(isWait)

    /**
     * An unknown key gets a new empty deque on every call, so anything added to it is not kept.
     */
    @Synchronized
    fun sortedNetworksModel(key: String): LinkedBlockingDeque<LineItemNetworksModel> {
        return when (key) {
            "banner" -> fadsKitRepository.sortedNetworkModelsBanner()
            "interstitial" -> fadsKitRepository.sortedNetworkModelsInter()
            "rewarded" -> fadsKitRepository.sortedNetworkModelsReward()
            else -> LinkedBlockingDeque()
        }
    }

    /**
     * An unknown key writes nothing.
     */
    private fun sortedNetworksModelAddLast(
        key: String,
        modelLineItem: LineItemNetworksModel
    ) {
        when (key) {
            "banner" -> fadsKitRepository.writeSortedNetworkModelBanner(modelLineItem)
            "interstitial" -> fadsKitRepository.writeSortedNetworkModelInter(modelLineItem)
            "rewarded" -> fadsKitRepository.writeSortedNetworkModelReward(modelLineItem)
        }
    }

    /**
     * Clears the repository's deque for the key; an unknown key clears nothing.
     */
    fun clearSortedNetworksModel(key: String) {
        when (key) {
            "banner" -> fadsKitRepository.sortedNetworkModelsBanner().clear()
            "interstitial" -> fadsKitRepository.sortedNetworkModelsInter().clear()
            "rewarded" -> fadsKitRepository.sortedNetworkModelsReward().clear()
        }
    }

    fun clearIndexOfEventRequestTimeOut() = indexOfEventRequestTimeOut.set(0)

    /**
     * The first call, in NONE, moves to PREPARING and runs the callback; in any other state the
     * callback runs only when isNeedSendRequestWithoutTimer is set.
     */
    fun checkIsWaterFlowStateIsNoneOrColdStart(callback: () -> Unit) {
        when (waterFlowState()) {
            WaterFlowState.NONE -> {
                waterFlowState(WaterFlowState.PREPARING)
                callback()
            }
            else -> {
                if (isNeedSendRequestWithoutTimer()) {
                    callback()
                }
            }
        }
    }

    fun saveMissClickEventsData(params: HashMap<String, HashMap<Int, Long>>) {
        analyticsUseCase.saveMissClickEventsData(params)
    }

    /**
     * Returns a lambda, so nothing is sorted until it is invoked, and it sorts the deque captured
     * here. EMPTY_DATA publishes the failed state and reports false; any other SortingState
     * reports true.
     */
    fun createCallbackBiddingReadyForSortNetworksByMaxPrice(
        key: String,
        callbackIsWaterFlowReady: (Boolean) -> Unit,
        networkModelLineItems: LinkedBlockingDeque<LineItemNetworksModel>
    ): () -> Unit = {
        sortNetworksByMaxPrice(
            key,
            {
                when (it) {
                    SortingState.EMPTY_DATA -> {
                        sendFailedState(key)
                        callbackIsWaterFlowReady(false)
                    }
                    else -> {
                        callbackIsWaterFlowReady(true)
                    }
                }
            },
            networkModelLineItems
        )
    }

    /**
     * Publishes a FAILED loading state for the format to the observable manager; the banner state
     * also carries -1 as liidNetworkId, and an unknown key publishes nothing.
     */
    fun sendFailedState(key: String) {
        when (key) {
            "banner" -> fadsKitRepository.observableManager()
                .bannerLoadingState = BannerState(
                        error = LogMessages.BANNER_ALL_NETWORKS_FAILED_IN_WATER_FLOW,
                        loadingState = LoadingState.FAILED,
                        liidNetworkId = -1
                    )
            "interstitial" -> fadsKitRepository.observableManager()
                .interstitialLoadingState = InterstitialState(
                        loadingState = InterstitialLoadingState.FAILED,
                        error = LogMessages.INTERSTITIAL_ALL_NETWORKS_FAILED_IN_WATER_FLOW
                    )
            "rewarded" -> fadsKitRepository.observableManager()
                .rewardedLoadingState = RewardedState(
                        loadingState = RewardedLoadingState.FAILED,
                        error = LogMessages.REWARDED_ALL_NETWORKS_FAILED_IN_WATER_FLOW
                    )
        }
    }

    /**
     * delayExpired is in minutes and only values of 10 or more schedule anything. 15.0 runs the
     * callback after 15 minutes, and 10.9 is truncated to 10. Below 10 nothing is scheduled or
     * logged.
     */
    fun startTimerAdvertisingExpired(
        key: String,
        callback: () -> Unit,
        delayExpired: Double
    ) {
        if (delayExpired >= 10.0) {
            taskExecutor.runOnUiThread(
                callback,
                fadsKitRepository.dateTimeManager()
                    .minutesToMillisec(delayExpired.toLong())
            )
            // Only interstitial and rewarded log here; a banner key still schedules the callback
            // silently.
            when (key) {
                "interstitial" ->
                    LogManager.log(LogMessages.START_TIMER_IF_AD_EXPIRED.text, "interstitial")
                "rewarded" ->
                    LogManager.log(LogMessages.START_TIMER_IF_AD_EXPIRED.text, "rewarded")
            }
        }
    }

    fun stopTimerAdvertisingExpired(key: String, callback: () -> Unit) {
        // Removal goes by callback alone with no key, so the key only picks the log line.
        taskExecutor.removeFromOnUiThread(callback)
        when (key) {
            "interstitial" ->
                LogManager.log(LogMessages.STOP_TIMER_IF_AD_EXPIRED.text, "interstitial")
            "rewarded" ->
                LogManager.log(LogMessages.STOP_TIMER_IF_AD_EXPIRED.text, "rewarded")
        }
    }

    fun sortNetworksByMaxPrice(
        key: String,
        callback: (SortingState) -> Unit,
        networkModelLineItems: LinkedBlockingDeque<LineItemNetworksModel>
    ) {
        try {
            if (networkModelLineItems.isNotEmpty()) {
                // The queue is cleared only when there is input; an empty input leaves the
                // previous queue as it was and reports EMPTY_DATA.
                clearSortedNetworksModel(key)

                // Descending by bidding price, else order revenue, else revenue
                val sortedNetworksAsc = networkModelLineItems.sortedWith(Comparator { a, b ->
                    val firstValue = when {
                        // Example: bidding 1.2 over order 0.8 ranks by 1.2; bidding 0 with order
                        // 0.8 ranks by 0.8; both 0 ranks by revenue. sortedWith is stable, so ties
                        // keep their deque order.
                        a.biddingPrice > a.orderRevenue -> a.biddingPrice
                        a.orderRevenue > 0 -> a.orderRevenue
                        else -> a.revenue
                    }

                    val secondValue = when {
                        b.biddingPrice > b.orderRevenue -> b.biddingPrice
                        b.orderRevenue > 0 -> b.orderRevenue
                        else -> b.revenue
                    }
                    when {
                        firstValue > secondValue -> -1
                        firstValue < secondValue -> 1
                        else -> 0
                    }
                })

                LogManager.log(LogMessages.WATER_FALL_SORTED_NETWORKS.text, key)

                // A bidding item with no bid price is logged and left out of the queue; if every
                // item is left out, the result is EMPTY_DATA.
                sortedNetworksAsc.forEach { modelLineItem ->
                    if (modelLineItem.useBidding.get() && modelLineItem.biddingPrice == 0.0) {
                        LogManager.log(
                            LogMessages.BIDDING_SKIPPED_ITEM_MODEL.text,
                            modelLineItem
                        )
                    } else {
                        LogManager.log(LogMessages.WATER_FALL_SORTED_NETWORK.text, modelLineItem)
                        sortedNetworksModelAddLast(key, modelLineItem)
                    }
                }

                LogManager.log(LogMessages.WATER_FALL_SORTED_NETWORKS_END.text)

                // Checks the repository queue rather than the local list, so only items actually
                // written are counted.
                if (sortedNetworksModel(key).isEmpty()) {
                    callback(SortingState.EMPTY_DATA)
                } else {
                    callback(SortingState.SORTED)
                }
            } else {
                callback(SortingState.EMPTY_DATA)
            }
        } catch (exception: Exception) {
            // Any exception gives ERROR; because the queue was cleared first, it may then be empty
            // or partly filled.
            callback(SortingState.ERROR)
            LogManager.log(
                LogMessages.WATER_FALL_SORTED_NETWORKS_ERROR.text,
                exception.localizedMessage
            )
        }
    }

    /**
     * Resets every model before a new waterfall: clears its bidding price, analytics and local
     * params, trims prebid network names, and drops the format's max-price model. Then it calls
     * callbackReady synchronously, also when modelLineItems is null.
     */
    fun clearStateForLineItemModels(
        key: String,
        callbackReady: () -> Unit,
        modelLineItems: LinkedBlockingDeque<LineItemNetworksModel>?
    ) {
        modelLineItems?.forEach { model ->
            model.biddingPrice = 0.0

            // Only prebid names that contain "-" are trimmed; an empty result keeps the old name,
            // and the log line is written either way.
            if (model.network.contains(FadsMediationNetworkFullNames.PREBID_NETWORK.text) &&
                model.network.contains("-")
            ) {
                val name = model.network.removeAllCharsAfterKey(
                    "-"
                )
                if (name.isNotEmpty()) model.network = name
                LogManager.log(LogMessages.CHANGE_NAME_MODEL.text, model.network)
            }

            model.clearAnalyticsDomainModel()

            // Each local param key is removed from the server params before the local params are
            // cleared, so the keys must be read first; one log line is written per key.
            if (model.readLocalLineItemParams().isNotEmpty()) {
                model.readLocalLineItemParams().forEach { entry ->
                    model.removeModelFromServerLineItemParams(entry.key)
                    LogManager.log(LogMessages.CLEAR_MODEL_BEFORE_WF.text, key)
                }
            }
            model.clearLocalLineItemParams()
        }
        when (key) {
            "banner" -> fadsKitRepository.setBannerMaxNetworksModel(null)
            "interstitial" -> fadsKitRepository.setInterstitialMaxNetworksModel(null)
            "rewarded" -> fadsKitRepository.setRewardedMaxNetworksModel(null)
        }
        callbackReady()
    }

    /**
     * An unknown key counts as last, and so does an empty queue, since lastOrNull then gives null.
     */
    fun isModelLastInQueue(key: String, modelLineItem: LineItemNetworksModel?): Boolean {
        return when (key) {
            "banner" -> isModelLast(
                fadsKitRepository.sortedNetworkModelsBanner().lastOrNull(),
                modelLineItem
            )
            "interstitial" -> isModelLast(
                fadsKitRepository.sortedNetworkModelsInter().lastOrNull(),
                modelLineItem
            )
            "rewarded" -> isModelLast(
                fadsKitRepository.sortedNetworkModelsReward().lastOrNull(),
                modelLineItem
            )
            else -> true
        }
    }

    private fun isModelLast(
        lastModelLineItem: LineItemNetworksModel?,
        currentModelLineItem: LineItemNetworksModel?
    ): Boolean = lastModelLineItem?.let {
        // A placeholder last item with an empty network and liid 0 counts as last for any current
        // model; otherwise the two are compared with ==.
        if (it.network.isNotEmpty() || it.liid.get() != 0) {
            it == currentModelLineItem
        } else {
            true
        }
    } ?: true

    /**
     * These ad-ready and creative-visibility calls are passed straight to waterFlowManagerState.
     */
    fun isOnAdReady() = waterFlowManagerState.isOnAdReady()

    fun onAdReadyTime() = waterFlowManagerState.onAdReadyTime()

    fun onAdReady() {
        waterFlowManagerState.onAdReady()
    }

    fun onAdReadyTime(time: Long) {
        waterFlowManagerState.onAdReadyTime(time)
    }

    fun resetOnAdReady() {
        waterFlowManagerState.resetOnAdReady()
    }

    fun isOnAdCreativeVisible() = waterFlowManagerState.isOnAdCreativeVisible()

    fun isOnAdCreativeShowClicked() = waterFlowManagerState.isOnAdCreativeShowClicked()

    fun onAdCreativeVisible() = waterFlowManagerState.onAdCreativeVisible()

    fun onAdCreativeShowClicked() = waterFlowManagerState.onAdCreativeShowClicked()

    fun resetStateOnAdCreativeVisible() = waterFlowManagerState.resetStateOnAdCreativeVisible()

    fun resetStateOnAdCreativeShowClicked() =
        waterFlowManagerState.resetStateOnAdCreativeShowClicked()

    fun sendFadsEvent(event: String, values: HashMap<String, String>, service: Int = 2) =
        analyticsUseCase.sendFadsEvent(event, values, service)

    /**
     * Returns true while the time since onAdReadyTime, converted to seconds, is below delay, e.g.
     * 4 seconds elapsed with delay 5f gives true.
     */
    fun chekIsAdSkippedByTime(delay: Float): Boolean {
        val timeLoading = fadsKitRepository.dateTimeManager().getTimeInMillis().minus(onAdReadyTime())
        val timeLoadingSec = fadsKitRepository.dateTimeManager().millisecondsToSeconds(timeLoading)
        return timeLoadingSec.toFloat() < delay
    }

    fun extractDelayFromNetwork(model: LineItemNetworksModel): Double {
        // A delayExpired of 0.0 on the model means none is set, so the repository's value for the
        // network is used instead.
        return if (model.delayExpired == 0.0) {
            fadsKitRepository.getExpiredDelayByNetworkType(model.network)
        } else {
            model.delayExpired
        }
    }
}
