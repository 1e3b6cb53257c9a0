/*
 * Runs tasks on the main looper after 5000 ms; stop cancels every task this handler still has
 * pending.
 */
package com.almedex.admobmediation.networks.bidmachine

import android.os.Handler
import android.os.Looper

private const val TIMEOUT = 5000L

internal class BidMachineTimers{

    private val handler = Handler(Looper.getMainLooper())

    fun post(function: () -> Unit) {
        handler.postDelayed({ function() }, TIMEOUT)
    }

    fun stop() {
        handler.removeCallbacksAndMessages(null)
    }
}
