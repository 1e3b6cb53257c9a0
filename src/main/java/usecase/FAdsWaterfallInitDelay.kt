/*
 * Delays running a waterfall's initialization until a given time has passed since markInitialized.
 * Both timestamps use the injected TimeProvider and are kept in AtomicLongs.
 */
package usecase

import com.lanbezo.applovinmax.TaskScheduler
import com.lanbezo.applovinmax.absLong
import system.TimeProvider
import java.util.concurrent.atomic.AtomicLong
import logging.Logger

internal class FAdsWaterfallInitDelay(
    private val fadsTaskExecutor: TaskScheduler,
    private val fAdsDateTimeManager: TimeProvider
) {
    /**
     * Both start at 0. If markInitialized was never called, the target is just the delay measured
     * from 0, so the action effectively runs at once.
     */
    private val startedAt = AtomicLong()
    private val initializedAt = AtomicLong()

    fun markInitialized() {
        initializedAt.set(fAdsDateTimeManager.currentTimeMillis())
    }

    fun markStarted() {
        startedAt.set(fAdsDateTimeManager.currentTimeMillis())
    }

    @Synchronized
    fun runWhenDelayElapsed(action: () -> Unit, delay: Long, typeWF: String) {
        val now = fAdsDateTimeManager.currentTimeMillis()
        // Example: initialized at 1000, a delay of 500 and now=1200 give target 1500 and remaining
        // 300. The action is then posted to run 300 ms later; with now at 1500 or later it runs
        // right away on the calling thread.
        val target = initializedAt.get() + delay.absLong()
        val remaining = remainingDelay(target, now)
        when {
            now >= target -> {
                action(); return
            }
            remaining > 0 -> {
                Logger.printLog("[WF delay after initialization]  %s  %s ", "invoke WF initialization in the future, delay is: ", remaining, typeWF)
                fadsTaskExecutor.postDelayed(action, remaining)
            }
            else -> action()
        }
    }

    private fun remainingDelay(target: Long, now: Long): Long {
        val remaining = target - now
        return if (remaining < 0L) 0L else remaining
    }
}
