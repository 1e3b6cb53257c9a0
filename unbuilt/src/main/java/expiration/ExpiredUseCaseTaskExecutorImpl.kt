/*
 * Runs delayed tasks on the main looper of the activity held at construction. If the weak
 * reference is null or already cleared then, there is no handler, and both scheduling and
 * cancelling do nothing.
 */
package expiration

import android.app.Activity
import android.os.Handler
import logging.Logger
import java.lang.ref.WeakReference

internal class ExpiredUseCaseTaskExecutorImpl(
    activityWeakRef: WeakReference<Activity?>?,
) : ExpiredUseCaseTaskExecutor {

    private var handler: Handler? = null

    init {
        activityWeakRef?.get()?.let { activity ->
            handler = Handler(activity.mainLooper)
        }
    }

    @Synchronized
    override fun schedule(
        task: () -> Unit,
        delay: Long,
    ) {
        try {
            handler?.postDelayed({ task.invoke() }, delay)
        } catch (ex: Exception) {
            Logger.log("FAdsExpiredUseCaseTaskExecutorImpl, runOnUiThread error: %s ", ex.localizedMessage)
        }
    }

    @Synchronized
    override fun cancel() {
        try {
            // The null token removes every callback and message pending on this handler, so all
            // tasks scheduled through this executor are dropped.
            handler?.removeCallbacksAndMessages(null)
        } catch (ex: Exception) {
            Logger.log("FAdsExpiredUseCaseTaskExecutorImpl, removeFromOnUiThread error: %s ", ex.localizedMessage)
        }
    }

}
