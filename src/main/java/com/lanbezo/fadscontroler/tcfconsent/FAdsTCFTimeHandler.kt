/*
 * Runs a callback once, 30 seconds after startRequest, on a Handler tied to the main looper unless
 * another is passed; stopRequest clears every pending post on that Handler.
 */
package com.lanbezo.fadscontroler.tcfconsent

import android.os.Handler
import android.os.Looper
import com.almedex.fadscontroler.tcfconsent.IFAdsTCFTimeHandler

internal class FAdsTCFTimeHandler(
    private val timerHandler: Handler = Handler(Looper.getMainLooper())
) : IFAdsTCFTimeHandler {
    override fun startRequest(function: () -> Unit) {
        timerHandler.postDelayed({
            function()
        }, 30000)
    }

    override fun stopRequest() {
        timerHandler.removeCallbacksAndMessages(null)
    }

}
