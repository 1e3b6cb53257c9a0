/*
 * Runs an action once timeoutMax.absLong() milliseconds have passed since the base time recorded
 * by setBaseTime. If that point has already passed, the action runs at once on the calling thread.
 * Otherwise it is posted to the UI thread after the remaining delay.
 */
package usecase

import com.almedex.applovinmax.ThreadScheduler
import com.almedex.applovinmax.absLong
import datetime.FAdsDateTimeManager
import logger.FAdsLogger
import java.util.concurrent.atomic.AtomicLong

internal class FAdsWaterfallDelay(private val fadsTaskExecutor: ThreadScheduler, private val fAdsDateTimeManager: FAdsDateTimeManager) {

    private val initializedAt = AtomicLong()
    private val baseTime = AtomicLong()

    fun setBaseTime() {
        baseTime.set(fAdsDateTimeManager.currentTimeMillis())
    }

    @Synchronized
    fun runWhenReady(action: () -> Unit, timeoutMax: Long, typeWF: String) {
        val now = fAdsDateTimeManager.currentTimeMillis()
        // Example: base 10000, timeoutMax 3000, now 11500 gives a timeout of 13000 and a delay of
        // 1500.
        val timeout = baseTime.get() + timeoutMax.absLong()
        // Negative remainders are clamped to 0, so the action then runs at once.
        val delayed = (timeout - now).let { if (it < 0) 0L else it }
        when {
            (now >= timeout) -> action()
            (delayed > 0L) -> {
                FAdsLogger.writeLog("[WF delay after initialization]  %s  %s ", "invoke WF initialization in the future, delay is: ", delayed, typeWF)
                fadsTaskExecutor.runOnUiThreadDelayed(action, delayed)
            }

            else -> action()
        }
    }

    fun markInitialized() {
        initializedAt.set(fAdsDateTimeManager.currentTimeMillis())
    }
}
