/*
 * Runs a delayed task on the main thread after 5000 ms; stop cancels every pending task on this
 * handler, not just one.
 */
package com.almedex.applovinmax.networks.bidmachine

import android.os.Handler
import android.os.Looper

class BidMachineTimers {

    private val handler: Handler = Handler(Looper.getMainLooper())

    fun post(function: () -> Unit) {
        handler.postDelayed({ function.invoke() }, FAKE_POST_BID_PAUSE * 5)
    }

    fun stop() {
        handler.removeCallbacksAndMessages(null)
    }
}
