/*
 * Holds optional per-type segment lists; a null list means that type has no segments.
 */
package adunit

data class FadsWaterfallSegmentationByAdUnit(
    var banner: List<SegmentationByAdUnitParams>? = null,
    var interstitial: List<SegmentationByAdUnitParams>? = null,
    var rewarded: List<SegmentationByAdUnitParams>? = null
) {

    override fun toString(): String {
        return "FadsWaterfallSegmentationByAdUnit(banner=$banner, interstitial=$interstitial, rewarded=$rewarded)"
    }
}
