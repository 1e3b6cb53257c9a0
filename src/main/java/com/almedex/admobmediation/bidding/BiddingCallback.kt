/*
 * Receives an auction's bundle; both bidders pass null when no bidders are configured.
 */
package com.almedex.admobmediation.bidding

import android.os.Bundle

internal interface BiddingCallback {
    fun onResult(bundle: Bundle?)
}
