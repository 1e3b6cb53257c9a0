package com.almedex.applovinmax

import com.applovin.mediation.MaxAdWaterfallInfo
import com.applovin.mediation.MaxError

/**
 * Custom MAX error when ad didn't appear after show was invoked
 *
 * @param error message prefix of the error
 */
internal class FadsMaxError(private val error: String) : MaxError {
    override fun getMessage() = "$error, AD didn't appear after invoke show"

    /**
     * Every instance reports code 1090 and placeholder network fields, because no mediated network
     * response stands behind it.
     */
    override fun getCode() = 1090

    override fun getMediatedNetworkErrorCode() = -1

    override fun getMediatedNetworkErrorMessage() = "fadsCustomStub"

    override fun getAdLoadFailureInfo() = "fadsCustomStub"

    override fun getWaterfall(): MaxAdWaterfallInfo? = null

    override fun getRequestLatencyMillis() = 0L
}
