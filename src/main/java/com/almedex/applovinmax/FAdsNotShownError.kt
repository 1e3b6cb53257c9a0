/*
 * A MaxError for an ad that did not appear after show was called, carrying a caller-supplied
 * reason while every other field returns a fixed placeholder.
 */
package com.almedex.applovinmax

import com.applovin.mediation.MaxAdWaterfallInfo
import com.applovin.mediation.MaxError

internal class FAdsNotShownError(private val reason: String): MaxError {
	override fun getCode(): Int {
		return 1090
	}

	/**
	 * The reason is prefixed to a fixed suffix, so a reason of "timeout" yields "timeout, AD
	 * didn't appear after invoke show".
	 */
	override fun getMessage(): String {
		return reason + ", AD didn't appear after invoke show"
	}

	override fun getMediatedNetworkErrorCode(): Int {
		return -1
	}

	override fun getMediatedNetworkErrorMessage(): String {
		return "fadsCustomStub"
	}

	override fun getAdLoadFailureInfo(): String {
		return "fadsCustomStub"
	}

	override fun getWaterfall(): MaxAdWaterfallInfo? {
		return null
	}

	override fun getRequestLatencyMillis(): Long {
		return 0
	}
}
