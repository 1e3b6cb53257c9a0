/*
 * Holds one banner's size, placement, waterfall counter and line-item queue, shared across
 * threads.
 */
package com.almedex.fadskit.sdk.models

import com.almedex.fadskit.sdk.banner.FadsBannerSize
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.atomic.AtomicLong

data class BannerModel(
    @Volatile var fadsBannerSize: FadsBannerSize = FadsBannerSize(),
    @Volatile var bannerPlacement: String? = null,
    val waterFallId: AtomicLong = AtomicLong(0),
    val networkModelLineItems: LinkedBlockingDeque<LineItemNetworksModel> = LinkedBlockingDeque()
)
