/*
 * Delays actions until a set time has passed after initialization ends. setEndTimeFAdsInit records
 * that end time. Actions requested before end time plus delay are scheduled on the UI thread for
 * the remaining time, and later ones run at once on the calling thread.
 */
package com.almedex.applovinmax.usecases

import com.almedex.applovinmax.FadsTaskExecutor
import com.almedex.applovinmax.logs.LogManager
import com.almedex.applovinmax.system.FAdsDateTimeManager
import com.almedex.applovinmax.toPositiveLong
import java.util.concurrent.atomic.AtomicLong

class FAdsWaterFallsInitializationUseCase(
    private val fadsTaskExecutor: FadsTaskExecutor,
    private val fAdsDateTimeManager: FAdsDateTimeManager
) {
    private val startTimeFAdsInit: AtomicLong = AtomicLong()
    private val endTimeFAdsInit: AtomicLong = AtomicLong()

    /**
     * Example: end 1000, delay 500 and now 1200 schedules the action after 300. With now 1600 it
     * runs immediately. Until setEndTimeFAdsInit is called the end time is 0, so the target is
     * just the delay.
     */
    @Synchronized
    fun checkIsAllowInvokeActionAfterFAdsInitialized(
        action: () -> Unit,
        _delay: Long,
        typeWF: String
    ) {

        val currLong = fAdsDateTimeManager.timeInMillis()
        val endTimeLong = endTimeFAdsInit.get()
        val endedTimeByDelay = endTimeLong + _delay.toPositiveLong()

        val time = getDiffTimeBetweenCurTimeAndEndedTime(endedTimeByDelay, currLong)
        if (currLong >= endedTimeByDelay) {
            action()
        } else if (time > 0) {
            LogManager.writeLogs(
                "$TAG %s  %s ",
                "invoke WF initialization in the future, delay is: ",
                time,
                typeWF
            )
            // The action runs on the UI thread after the remaining time, not on the caller's
            // thread.
            fadsTaskExecutor.runOnUiThread(action, time)
        } else {
            action()
        }
    }

    fun setEndTimeFAdsInit() {
        endTimeFAdsInit.set(fAdsDateTimeManager.timeInMillis())
    }

    fun setStartTimeFAdsInit() {
        startTimeFAdsInit.set(fAdsDateTimeManager.timeInMillis())
    }

    /**
     * Clamps negative differences to DEFAULT_DISABLED_VALUE, so the result is never below 0.
     */
    private fun getDiffTimeBetweenCurTimeAndEndedTime(endedTimeByDelay: Long, currLong: Long) =
        (endedTimeByDelay - currLong).let { if (it < 0L) DEFAULT_DISABLED_VALUE else it }

}
