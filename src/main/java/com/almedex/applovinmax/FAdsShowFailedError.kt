/*
 * A MaxError for an ad that failed to show. It carries a fixed code, no waterfall, zero latency
 * and placeholder mediated-network values.
 */
package com.almedex.applovinmax

import com.applovin.mediation.MaxAdWaterfallInfo
import com.applovin.mediation.MaxError

class FAdsShowFailedError(private val errorMessage: String) : MaxError {
    override fun getCode() = 1090

    /**
     * Keeps the caller's message and appends a fixed suffix to it.
     */
    override fun getMessage() = "$errorMessage, AD didn't appear after invoke show"

    override fun getAdLoadFailureInfo() = "fadsCustomStub"

    override fun getWaterfall(): MaxAdWaterfallInfo? {
        return null
    }

    override fun getMediatedNetworkErrorCode() = -1

    override fun getMediatedNetworkErrorMessage() = "fadsCustomStub"

    override fun getRequestLatencyMillis() = 0L
}
