/*
 * Receives a bid result, where price and token default to null.
 */
package com.almedex.admobmediation.bidding

import android.os.Bundle

interface BidResultListener {
    fun invoke(bundle: Bundle?, price: Long? = null, token: String? = null)
}
