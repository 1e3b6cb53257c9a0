/*
 * Runs one-shot tasks on the main thread five seconds after scheduling, and cancels all pending
 * ones together. BidMachineDalvaVelInterstitial uses it for its load timeout.
 */
package dalvavel

import android.os.Handler
import android.os.Looper

class BidMachineTimers {

    companion object {
        private const val MAX_LOAD_DEADLINE: Long = 5 * 1000L
    }

    private val handler: Handler = Handler(Looper.getMainLooper())

    fun runDelayed(task: () -> Unit) {
        handler.postDelayed({ runTask(task) }, MAX_LOAD_DEADLINE)
    }

    fun cancelAll() {
        handler.removeCallbacksAndMessages(null)
    }

    private fun runTask(task: () -> Unit) {
        task()
    }
}
