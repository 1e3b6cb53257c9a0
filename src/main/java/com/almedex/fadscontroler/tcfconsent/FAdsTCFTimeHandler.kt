/*
 * Delays a callback by thirty seconds on a Handler, which by default is bound to the main looper,
 * and cancels it on request.
 */
package com.almedex.fadscontroler.tcfconsent

import android.os.Handler
import android.os.Looper

/**
 * Runs a request on the given handler after a fixed timeout.
 */
internal class FAdsTCFTimeHandler(
        private val timerHandler: Handler = Handler(Looper.getMainLooper())
) : IFAdsTCFTimeHandler {

    companion object {
        private const val KEY_TIMEOUTINTERVAL = 30_000L
    }

    override fun startRequest(function: () -> Unit) {
        timerHandler.postDelayed({
            function.invoke()
        }, KEY_TIMEOUTINTERVAL)
    }

    /**
     * Passing null removes every pending callback and message on this handler.
     */
    override fun stopRequest() = timerHandler.removeCallbacksAndMessages(null)
}
