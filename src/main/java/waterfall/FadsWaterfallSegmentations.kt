/*
 * Mutable holder of optional segmentation lists for banner, interstitial and rewarded formats;
 * each stays null until assigned.
 */
package waterfall

data class FadsWaterfallSegmentations(
        var banner: ArrayList<FadsWfSegmentationParams>? = null,
        var interstitial: ArrayList<FadsWfSegmentationParams>? = null,
        var rewarded: ArrayList<FadsWfSegmentationParams>? = null
) {
    override fun toString(): String {
        return "FadsWaterfallSegmentations(banner=$banner, interstitial=$interstitial, rewarded=$rewarded)"
    }
}
