/*
 * Maps a bid value to an ad unit for each ad type, and maps an ad unit back to a value, using the
 * segment lists in FAdsParams. Both directions sort the type's segments by floorFrom first.
 * formatValue converts the input with FadsApplovinNetwork.convertToCPM and returns the ad unit of
 * the first segment whose half-open range [floorFrom, floorTo) holds the result. If no segment
 * matches, it falls back to the type's default ad unit. parseValue returns a segment's floorFrom
 * for its ad unit.
 */
package usecase

import com.almedex.applovinmax.FadsApplovinNetwork
import com.almedex.applovinmax.segmentation.byadunit.SegmentationByAdUnitParams
import com.lanbezo.applovinmax.FAdsAdType
import com.lanbezo.applovinmax.FAdsParams
import logging.Logger
import java.util.Locale

class SegmentationByAdUnitUseCaseImpl(
    private val fAdsParams: FAdsParams
) : SegmentationByAdUnitUseCase {

    // 0.0 for the default ad unit, -1.0 when no segment uses the key
    override fun parseValue(segmentationKey: String?, type: FAdsAdType): Double {
        val segs = getSegments(type).sortedBy { it.floorFrom }

        // Checked before the segment search, so the default ad unit gives 0.0 even when a segment
        // lists the same ad unit.
        if (segmentationKey == getAdUnitFor(type)) {
            return 0.0
        }

        // If several segments share an ad unit, the sorted order makes find return the lowest
        // floorFrom.
        return segs.find { it.adUnit == segmentationKey }?.floorFrom ?: -1.0
    }

    override fun formatValue(inputValue: Double, type: FAdsAdType): String {
        val segs = getSegments(type).sortedBy { it.floorFrom }
        // Returned unchanged when there are no segments, when no segment matches, or when an
        // exception is caught.
        var keyReturn = getAdUnitFor(type)

        try {
            if (segs.isNotEmpty()) {
                // Segments are compared against the converted CPM, not against the raw input
                // value.
                val index = findSegmentIndex(FadsApplovinNetwork.convertToCPM(inputValue), segs)
                if (isValidIndex(index, segs.size)) {
                    Logger.printLog(
                        "[Segmentation WF by adUnit] usecase return adUnit: %s ",
                        "${segs[index].adUnit} [${type.name.lowercase(Locale.ROOT)}]"
                    )
                    keyReturn = segs[index].adUnit
                } else {
                    Logger.printLog(
                        "[Segmentation WF by adUnit] usecase return %s ",
                        "default adUnit [${type.name.lowercase(Locale.ROOT)}]"
                    )
                }
            }
        } catch (e: Exception) {
            Logger.printLog("[Segmentation WF by adUnit] Error: %s ", e)
        }

        return keyReturn
    }

    //region Privates


    private fun isInRange(num: Double, seg: SegmentationByAdUnitParams): Boolean {
        // Ranges exclude floorTo, so with segments [1,2) and [2,5) a value of 2 picks the second
        // segment.
        return num >= seg.floorFrom && num < seg.floorTo
    }

    private fun isOutOfBounds(value: Double, segsFromBid: List<SegmentationByAdUnitParams>): Boolean {
        // The upper check uses the last sorted segment's floorTo. With [1,2) and [2,5), a value of
        // 5 passes this check but fits no range, so the result is -1 and the default ad unit is
        // used.
        return value < segsFromBid.first().floorFrom || value > segsFromBid.last().floorTo
    }

    private fun findSegmentIndex(value: Double, segsFromBid: List<SegmentationByAdUnitParams>): Int {
        if (isOutOfBounds(value, segsFromBid)) {
            return -1
        }

        for ((index, seg) in segsFromBid.withIndex()) {
            if (isInRange(value, seg)) {
                return index
            }
        }

        return -1
    }

    private fun getBannerAdUnit(): String {
        return fAdsParams.adUnitBanner
    }

    private fun getAdUnitFor(type: FAdsAdType): String {
        return when (type) {
            FAdsAdType.BANNER -> getBannerAdUnit()
            FAdsAdType.INTERSTITIAL -> fAdsParams.adUnitInterstitial
            FAdsAdType.REWARDED_VIDEO -> fAdsParams.adUnitRewarded
            else -> ""
        }
    }

    private fun isValidIndex(index: Int, size: Int): Boolean {
        // The size check keeps the segs[index] read in bounds.
        return index != -1 && size > index
    }

    private fun getSegments(type: FAdsAdType): List<SegmentationByAdUnitParams> {
        return when (type) {
            FAdsAdType.BANNER -> fAdsParams.fadsSegmentationByAdUnit?.banner ?: emptyList()
            FAdsAdType.INTERSTITIAL -> fAdsParams.fadsSegmentationByAdUnit?.interstitial ?: emptyList()
            FAdsAdType.REWARDED_VIDEO -> fAdsParams.fadsSegmentationByAdUnit?.rewarded ?: emptyList()
            else -> emptyList()
        }
    }

    //endregion Privates
}
