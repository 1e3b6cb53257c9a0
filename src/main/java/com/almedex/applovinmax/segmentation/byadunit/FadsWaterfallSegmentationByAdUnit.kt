package com.almedex.applovinmax.segmentation.byadunit

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Wraps 3 main ad types this SDK supports for Segmentation Waterfalls by floors by adUnit
 *
 */
data class FadsWaterfallSegmentationByAdUnit(
    var banner: CopyOnWriteArrayList<SegmentationByAdUnitParams>? = null,
    var interstitial: CopyOnWriteArrayList<SegmentationByAdUnitParams>? = null,
    var rewarded: CopyOnWriteArrayList<SegmentationByAdUnitParams>? = null,
)
