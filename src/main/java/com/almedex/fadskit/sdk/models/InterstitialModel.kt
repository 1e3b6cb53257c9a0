/*
 * Tracks an interstitial placement, a waterfall counter and a queue of line-item network models.
 */
package com.almedex.fadskit.sdk.models

import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.atomic.AtomicLong

/**
 * Concurrent types let threads share one instance; waterFallId starts at 0 and the deque is
 * unbounded.
 */
data class InterstitialModel(
    @Volatile
    var interPlacement: String? = null,
    val waterFallId: AtomicLong = AtomicLong(0),
    val networkModelLineItems: LinkedBlockingDeque<LineItemNetworksModel> = LinkedBlockingDeque()
)
