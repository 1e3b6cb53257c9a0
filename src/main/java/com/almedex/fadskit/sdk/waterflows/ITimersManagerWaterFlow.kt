/*
 * Declares start, cancel and query operations for several independent timers used by a waterfall:
 * the show delay, the network-initialization timeout, the missing closed-callback check, the
 * per-line-item request timeout and the waterfall restart.
 */
package com.almedex.fadskit.sdk.waterflows

import com.almedex.fadskit.sdk.baseadapters.FadsOnNetworkInitializationFinishedListener
import com.almedex.fadskit.sdk.logs.LogMessages
import com.almedex.fadskit.sdk.models.LineItemNetworksModel

/**
 * Interface of class responsible for managing up to 5 timers.
 */
interface ITimersManagerWaterFlow {

    fun cancelTimerRequestTimeOutToInitSdk()

    fun cancelTimerRequestToShowAdvertising()

    fun startTimerRequestToShowAdvertising(
        block: () -> Unit,
        delayTimeShow: Long
    )

    /** method which is starting to wait the timeout from network initialization
     */
    fun startTimerRequestTimeOutToInitSdk(
        listener: FadsOnNetworkInitializationFinishedListener,
        timeForWait: Long
    )

    /**
     * This check is negative: true means no show-request timer is active.
     */
    fun isTimerTaskRequestToShowAdvertisingNotRunning(): Boolean

    fun isRunningTimerToCheckIfCallbackClosedDoNotReceived(): Boolean

    fun releaseTimerIfCallbackClosedDoNotReceived()

    fun startTimerIfCallbackClosedDoNotReceived(callback: () -> Unit)

    /**
     * Cancellation is by String key and logs the given message. The matching start method takes a
     * model instead of a key, so the implementation decides the key each timer is stored under.
     */
    fun cancelTimerRequestTimeOutDelayTask(
        key: String,
        messages: LogMessages
    )

    /**
     * Both the model and the value handed to the callback may be null.
     */
    fun startTimerRequestTimeOutDelayTask(
        modelWithMaxPriceLineItem: LineItemNetworksModel?,
        callback: (LineItemNetworksModel?) -> Unit,
        requestTimeOut: Long
    )

    /**
     * Like the show-timer check, true means the restart timer is idle.
     */
    fun isRestartWaterFlowTimerNotRunning(): Boolean
    fun cancelTimerRestartWaterFlow()
    fun restartWaterFlowTimer(
        callback: () -> Unit,
        delayRestartTime: Long,
        typeOfMessage: LogMessages
    )
}
