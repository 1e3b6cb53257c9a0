/*
 * Forwards log messages to Timber only once a repository is set and reports logging enabled;
 * otherwise calls do nothing.
 */
package com.almedex.fadskit.sdk.logs

import android.util.Log
import timber.log.Timber
import com.almedex.fadskit.sdk.storage.FadsKitRepository
import java.util.concurrent.atomic.AtomicBoolean

class LogManager {
    companion object {
        internal val isLogEnabled = AtomicBoolean(false)
        internal var repository : FadsKitRepository? = null

        @Synchronized
        fun log(message: String?, vararg args: Any?) {
            try {
                val currentRepository = repository
                if (currentRepository != null && currentRepository.isLogEnabled()) {
                    // Planting only into an empty forest, under the lock, keeps repeated or
                    // concurrent calls from adding duplicate trees.
                    if (Timber.Forest.forest().isEmpty()) {
                        Timber.Forest.plant(DebugTree())
                    }
                    Timber.Forest.d(message, *args)
                }
            } catch (exception: Exception) {
                // Failures while logging are caught and written through Android's Log, so an
                // Exception here does not reach the caller.
                Log.e("[FadsKit] ", exception.cause.toString())
            }
        }
    }
}
