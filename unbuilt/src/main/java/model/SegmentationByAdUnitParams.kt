/*
 * One segment, pairing an ad unit with a price band from floorFrom to floorTo.
 */
package model

data class SegmentationByAdUnitParams(
    val floorFrom: Double,
    val floorTo: Double,
    val adUnit: String
)
