/*
 * Rewarded state for one placement: a nullable placement name, an atomic waterfall id starting at
 * 0, and a blocking deque of line items.
 */
package com.almedex.fadskit.sdk.models

import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.atomic.AtomicLong

data class RewardedModel(
    @Volatile var rewardPlacement: String? = null,
    val waterFallId: AtomicLong = AtomicLong(0),
    val networkModelLineItems: LinkedBlockingDeque<LineItemNetworksModel> =
        LinkedBlockingDeque()
)
