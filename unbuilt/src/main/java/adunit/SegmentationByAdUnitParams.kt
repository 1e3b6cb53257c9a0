/*
 * One segment mapping a floor range to an ad unit, compared against a converted price.
 */
package adunit

data class SegmentationByAdUnitParams(
    val floorFrom: Double,
    val floorTo: Double,
    val adUnit: String,
) {
    override fun toString(): String {
        return "SegmentationByAdUnitParams(floorFrom=$floorFrom, floorTo=$floorTo, adUnit=$adUnit)"
    }
}
