/*
 * Implements MaxError from a caller-supplied message. Every other field is fixed: code 1090,
 * network code -1, "fadsCustomStub" for the failure info and network message, zero latency and no
 * waterfall.
 */
package com.lanbezo.applovinmax

import com.applovin.mediation.MaxAdWaterfallInfo
import com.applovin.mediation.MaxError

internal class StubMaxError(private val errorMessage: String) : MaxError {
    override fun getAdLoadFailureInfo(): String {
        return "fadsCustomStub"
    }

    override fun getCode(): Int {
        return 1090
    }

    override fun getMediatedNetworkErrorCode(): Int {
        return -1
    }

    override fun getMediatedNetworkErrorMessage(): String {
        return "fadsCustomStub"
    }

    override fun getMessage(): String {
        // Appends a fixed suffix; for example, "timeout" becomes "timeout, AD didn't appear after
        // invoke show".
        return errorMessage + ", " + "AD didn't appear after invoke show"
    }

    override fun getRequestLatencyMillis(): Long {
        return 0L
    }

    override fun getWaterfall(): MaxAdWaterfallInfo? {
        return null
    }

}
