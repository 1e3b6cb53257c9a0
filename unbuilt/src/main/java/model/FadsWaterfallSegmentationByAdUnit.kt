/*
 * Holds the segment lists for banner, interstitial and rewarded, each a mutable
 * CopyOnWriteArrayList property that defaults to null.
 */
package model

import java.util.concurrent.CopyOnWriteArrayList

data class FadsWaterfallSegmentationByAdUnit(
    var banner: CopyOnWriteArrayList<SegmentationByAdUnitParams>? = null,
    var interstitial: CopyOnWriteArrayList<SegmentationByAdUnitParams>? = null,
    var rewarded: CopyOnWriteArrayList<SegmentationByAdUnitParams>? = null,
)
