/*
 * Runs a callback on the main thread five seconds after scheduling, and can drop all pending
 * callbacks.
 */
package com.almedex.admobmediation.networks.bidmachine

import android.os.Handler
import android.os.Looper

class DelayedTaskRunner {
    private val handler = Handler(Looper.getMainLooper())

    fun scheduleDelayed(action: () -> Unit) {
        handler.postDelayed({
            action()
        }, 5_000L)
    }

    fun cancelScheduled() {
        // A null token clears every callback this handler has posted.
        handler.removeCallbacksAndMessages(null)
    }
}
