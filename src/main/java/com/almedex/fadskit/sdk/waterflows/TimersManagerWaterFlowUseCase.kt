/*
 * Schedules one-shot delayed callbacks for the ad water flow: request timeouts, an SDK
 * initialization timeout, a delayed restart, a delayed show request and a check for a missing
 * close callback. Each kind has its own java.util.Timer, so its callbacks run on that timer's
 * background thread. Each kind also has a volatile field that marks it as pending. A start call
 * schedules only while its marker is clear, so repeated starts do not stack. The init and
 * missing-close tasks clear their own markers when they fire; the others stay marked until their
 * cancel method runs.
 */
package com.almedex.fadskit.sdk.waterflows

import com.almedex.fadskit.sdk.baseadapters.FadsAdapterConfiguration
import com.almedex.fadskit.sdk.baseadapters.FadsOnNetworkInitializationFinishedListener
import com.almedex.fadskit.sdk.common.trySafety
import com.almedex.fadskit.sdk.keys.DELAY_IF_CLOSED_NOT_RECEIVED
import com.almedex.fadskit.sdk.logs.LogManager
import com.almedex.fadskit.sdk.logs.LogMessages
import com.almedex.fadskit.sdk.models.LineItemNetworksModel
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.atomic.AtomicBoolean

internal class TimersManagerWaterFlowUseCase : ITimersManagerWaterFlow {

    /**
     * Set while a request timeout is pending. It is not cleared when the task fires, so only
     * cancelTimerRequestTimeOutDelayTask lets startTimerRequestTimeOutDelayTask schedule again.
     */
    @Volatile
    private var timerRequestTimeOutDelayTask: TimerTask? = null

    @Volatile
    private var restartWaterFlowTimerTask: TimerTask? = null

    // timer for all request time out
    private val timerRequestTimeOut = Timer()

    @Volatile
    private var timerTaskRequestToShowAdvertising: TimerTask? = null

    // timer for timeout between request show advertising
    private val timerRequestToShowAdvertising = Timer()

    // The purpose is verify when onAdClosed do not received
    @Volatile
    private var timerTaskIfCallbackClosedDoNotReceived: TimerTask? = null

    // true while the check for a missing onAdClosed is scheduled
    private val isTimerToCheckIfCallbackClosedDoNotReceivedRunning = AtomicBoolean(false)

    /**
     * Cleared by the task itself just before it notifies the listener, and by
     * cancelTimerRequestTimeOutToInitSdk.
     */
    @Volatile
    private var timerTaskRequestTimeOutToInitSdk: TimerTask? = null

    // lazy timer for  verify when onAdClosed do not received
    private val timerIfCallbackClosedDoNotReceived: Timer by lazy { Timer() }

    //timer for restartWaterFlowTimerTask
    private val restartWaterFlowTimer = Timer()

    //timer for all request time out to init SDK
    private val timerRequestTimeOutToInitSdk = Timer()

    private fun isTimerRequestTimeOutDelayTaskNotRunning(): Boolean = timerRequestTimeOutDelayTask == null


    // *** MARK: Cancel ***

    override fun cancelTimerRequestTimeOutDelayTask(key: String, messages: LogMessages) {
        timerRequestTimeOutDelayTask?.cancel()
        timerRequestTimeOutDelayTask = null
        // A key other than these three still cancels the task but writes no log line.
        when (key) {
            "interstitial" ->
                LogManager.log(LogMessages.INTERSTITIAL_STOP_TIMER_REQUEST_TIME_OUT.text, messages)
            "rewarded" ->
                LogManager.log(LogMessages.REWARDED_STOP_TIMER_REQUEST_TIME_OUT.text, messages)
            "banner" ->
                LogManager.log(LogMessages.BANNER_STOP_TIMER_REQUEST_TIME_OUT.text, messages)
        }
    }

    override fun cancelTimerRequestTimeOutToInitSdk() {
        timerTaskRequestTimeOutToInitSdk?.cancel()
        timerTaskRequestTimeOutToInitSdk = null
    }

    override fun cancelTimerRequestToShowAdvertising() {
        timerTaskRequestToShowAdvertising?.cancel()
        timerTaskRequestToShowAdvertising = null
    }

    override fun cancelTimerRestartWaterFlow() {
        try {
            restartWaterFlowTimerTask?.cancel()
            restartWaterFlowTimerTask = null
        } catch (e: Exception) {
            LogManager.log(LogMessages.START_TIMER_DELAY_REQUEST_TIME_OUT_ERROR.text, e.localizedMessage)
        }
    }

    override fun isRestartWaterFlowTimerNotRunning(): Boolean = restartWaterFlowTimerTask == null

    override fun isRunningTimerToCheckIfCallbackClosedDoNotReceived(): Boolean = isTimerToCheckIfCallbackClosedDoNotReceivedRunning.get()

    override fun isTimerTaskRequestToShowAdvertisingNotRunning(): Boolean =
        timerTaskRequestToShowAdvertising == null

    /**
     * The task itself calls this just before its callback, so the flag is already false when the
     * callback runs and the callback may start a new check.
     */
    override fun releaseTimerIfCallbackClosedDoNotReceived() {
        trySafety {
            isTimerToCheckIfCallbackClosedDoNotReceivedRunning.set(false)
            timerTaskIfCallbackClosedDoNotReceived?.cancel()
            timerTaskIfCallbackClosedDoNotReceived = null
        }
    }

    override fun restartWaterFlowTimer(callback: () -> Unit, delayRestartTime: Long, typeOfMessage: LogMessages) {
        try {
            if (isRestartWaterFlowTimerNotRunning()) {
                restartWaterFlowTimerTask = object : TimerTask() {
                    override fun run() {
                        // If a cancel nulls the field before this runs, the callback is skipped
                        // even though the Timer has already started the task.
                        if (restartWaterFlowTimerTask != null) {
                            callback()
                        }
                    }
                }
                val restartTask = restartWaterFlowTimerTask
                LogManager.log(typeOfMessage.text, delayRestartTime)
                // Example: a delayRestartTime of 3000 runs the callback on restartWaterFlowTimer's
                // thread about 3 s later. A negative delay makes schedule throw, and the catch
                // below then runs the callback at once on the caller's thread.
                restartWaterFlowTimer.schedule(
                    restartTask,
                    delayRestartTime
                )
            }
        } catch (e: Exception) {
            // in case of error run the callback right away.
            callback()
            LogManager.log(LogMessages.START_TIMER_RESTART_DELAY_WATER_FLOW_ERROR.text, e.localizedMessage)
        }
    }

    override fun startTimerIfCallbackClosedDoNotReceived(callback: () -> Unit) {
        trySafety {
            // While a check is pending this call does nothing, so the callback passed by the first
            // start is the one that fires.
            if (isTimerToCheckIfCallbackClosedDoNotReceivedRunning.get()) {
                return@trySafety
            }
            isTimerToCheckIfCallbackClosedDoNotReceivedRunning.set(true)
            timerTaskIfCallbackClosedDoNotReceived = object : TimerTask() {
                override fun run() {
                    releaseTimerIfCallbackClosedDoNotReceived()
                    callback()
                }
            }
            LogManager.log(LogMessages.START_TIMER_IF_CLOSED_STATE_DO_NOT_RECEIVED.text, DELAY_IF_CLOSED_NOT_RECEIVED)
            timerIfCallbackClosedDoNotReceived.schedule(
                timerTaskIfCallbackClosedDoNotReceived,
                DELAY_IF_CLOSED_NOT_RECEIVED
            )
        }
    }

    override fun startTimerRequestTimeOutDelayTask(
        modelWithMaxPriceLineItem: LineItemNetworksModel?,
        callback: (LineItemNetworksModel?) -> Unit,
        requestTimeOut: Long
    ) {
        try {
            if (isTimerRequestTimeOutDelayTaskNotRunning()) {
                timerRequestTimeOutDelayTask = object : TimerTask() {
                    override fun run() {
                        // Runs on timerRequestTimeOut's thread with the model captured when the
                        // timer was started, which may be null.
                        callback(modelWithMaxPriceLineItem)
                    }
                }
                timerRequestTimeOut.schedule(timerRequestTimeOutDelayTask, requestTimeOut)
            }
        } catch (e: Exception) {
            // If scheduling fails, for example because requestTimeOut is negative, the timeout
            // result is delivered immediately on the caller's thread.
            callback(modelWithMaxPriceLineItem)
        }
    }

    override fun startTimerRequestTimeOutToInitSdk(listener: FadsOnNetworkInitializationFinishedListener, timeForWait: Long) {
        try {
            if (timerTaskRequestTimeOutToInitSdk == null) {
                timerTaskRequestTimeOutToInitSdk = object : TimerTask() {
                    override fun run() {
                        // Clearing the field first lets a later startTimerRequestTimeOutToInitSdk
                        // call schedule a new wait.
                        cancelTimerRequestTimeOutToInitSdk()
                        listener.onNetworkInitializationFinished(FadsAdapterConfiguration::class.java, "")
                    }
                }
                timerRequestTimeOutToInitSdk.schedule(
                    timerTaskRequestTimeOutToInitSdk,
                    timeForWait
                )
            }
        } catch (e: Exception) {
            // Unlike the restart and request-timeout starts, a failure here does not invoke the
            // callback. It only clears the field and logs.
            cancelTimerRequestTimeOutToInitSdk()
            LogManager.log(LogMessages.TIMER_SDK_INIT_ERROR.text, e.localizedMessage)
        }
    }

    override fun startTimerRequestToShowAdvertising(block: () -> Unit, delayTimeShow: Long) {
        // runCatching discards any exception, so a failed schedule neither runs block nor logs
        // anything.
        runCatching {
            if (isTimerTaskRequestToShowAdvertisingNotRunning()) {
                LogManager.log(LogMessages.START_TIMER_REQUEST_SHOW_ADVERTISING.text, delayTimeShow)

                // The field stays set after block runs, so a later show request is scheduled only
                // after cancelTimerRequestToShowAdvertising clears it.
                timerTaskRequestToShowAdvertising = object : TimerTask() {
                    override fun run() {
                        block()
                    }
                }

                timerRequestToShowAdvertising.schedule(
                    timerTaskRequestToShowAdvertising,
                    delayTimeShow
                )
            }
        }
    }
}
