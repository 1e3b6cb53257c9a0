/*
 * Bundles one bid's key-value data with optional bid objects from two bidding libraries.
 */
package com.almedex.fadskit.sdk.models

import com.amazon.device.ads.DTBAdResponse
import com.facebook.biddingkit.gen.BidWithNotification
import java.util.HashMap
import java.util.concurrent.atomic.AtomicBoolean

data class BiddingDataModel(
    val biddingValues: HashMap<String, String>,
    val bidWithNotification: BidWithNotification?,
    val dtbAdResponse: DTBAdResponse?,
    val isBidWin: AtomicBoolean = AtomicBoolean(false)
)
