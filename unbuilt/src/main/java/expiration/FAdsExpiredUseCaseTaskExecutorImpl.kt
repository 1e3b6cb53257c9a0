/*
 * Runs delayed tasks on the main looper of the activity given at construction, through one Handler
 * it owns. If the reference or activity is null at init, the handler stays null and both methods
 * do nothing.
 */
package expiration

import android.app.Activity
import android.os.Handler
import java.lang.ref.WeakReference
import l.AdsLogger

class FAdsExpiredUseCaseTaskExecutorImpl(activity: WeakReference<Activity?>?) : FAdsExpiredUseCaseTaskExecutor {

    private var handler: Handler? = null

    init {
        activity?.get()?.apply {
           handler = Handler(mainLooper)
        }
    }

    @Synchronized
    override fun cancelAll() {
        try {
            // A null token removes every callback and message posted to this handler.
            handler?.removeCallbacksAndMessages(null)
        } catch (error: Exception) {
            AdsLogger.log("FAdsExpiredUseCaseTaskExecutorImpl, removeFromOnUiThread error: %s ", error.localizedMessage)
        }
    }
    /**
     * Any exception from posting is logged, not rethrown, so the task is simply not scheduled.
     */
    @Synchronized
    override fun runDelayed(action: () -> Unit, delayMs: Long) {
        try {
            handler?.postDelayed({ runTask(action) }, delayMs)
        } catch (error: Exception) {
            AdsLogger.log("FAdsExpiredUseCaseTaskExecutorImpl, runOnUiThread error: %s ", error.localizedMessage)
        }
    }

    private fun runTask(
        action: () -> Unit,
    ) {
        action()
    }
}
