/*
 * Picks an ad unit for a price, and reports the floor of a given ad unit, from the per-type
 * segment lists in FAdsParams. Both public methods re-read that type's segments and sort them by
 * floorFrom before searching. The range check in findSegmentIndex depends on that order. When no
 * segment fits, the type's default ad unit from params is used. Nothing is cached between calls.
 */
package usecase

import adunit.SegmentationByAdUnitParams
import com.almedex.applovinmax.AdType
import com.almedex.applovinmax.AdsUtils
import com.almedex.applovinmax.FAdsParams
import l.AdsLogger

class AdUnitSegmentationUseCaseImpl(private val params: FAdsParams) : AdUnitSegmentationUseCase {

    override fun getFloorForAdUnit(adUnit: String?, type: AdType): Double {
        val list = getSegments(type).sortedWith(Comparator() { o1, o2 ->
            compareValues(
                o1.floorFrom,
                o2.floorFrom
            )
        })

        // This is checked before the scan, so the default ad unit yields 0.0 even if a segment
        // also names it. An ad unit in no segment yields -1.0.
        if (adUnit == getDefaultAdUnit(type)) {
            return 0.0
        }

        for (s in list) {
            if (s.adUnit == adUnit) {
                return s.floorFrom
            }
        }
        return -1.0
    }

    /**
     * Example: with segments [0,50)→A and [50,100)→B, a converted price of 70 returns B. A
     * converted price of 100 passes isOutOfRange but matches no segment, because floorTo is
     * exclusive, so the default is returned. Exceptions are logged and also end in the default.
     */
    override fun getAdUnitForPrice(price: Double, type: AdType): String {
        val list = getSegments(type).sortedWith(Comparator() { o1, o2 ->
            compareValues(
                o1.floorFrom,
                o2.floorFrom
            )
        })
        val adUnit = getDefaultAdUnit(type)
        try {
            // This check is required because isOutOfRange calls first() and last(), which throw on
            // an empty list.
            if (list.isNotEmpty()) {
                val priceMuls = AdsUtils.helper.toMillis(price)
                val index = findSegmentIndex(priceMuls, list)
                if (isIndexInBounds(index, list.size)) {
                    AdsLogger.instance.writeLog(
                        "[Segmentation WF by adUnit] usecase return adUnit: %s ",
                        list[index].adUnit + " [" + type.name.lowercase() + "]"
                    )
                    return list[index].adUnit
                } else {
                    AdsLogger.instance.writeLog(
                        "[Segmentation WF by adUnit] usecase return %s ",
                        "default adUnit [" + type.name.lowercase() + "]"
                    )
                }
            }
        } catch (e: Exception) {
            AdsLogger.instance.writeLog("[Segmentation WF by adUnit] Error: %s ", e)
        }
        return adUnit
    }

    private fun getDefaultAdUnit(type: AdType) = when (type) {
        AdType.BANNER -> params.adUnitBanner
        AdType.INTERSTITIAL -> params.adUnitInterstitial
        AdType.REWARDED_VIDEO -> params.adUnitRewarded
        else -> ""
    }

    /**
     * A null list and an unhandled type both become an empty list.
     */
    private fun getSegments(type: AdType): List<SegmentationByAdUnitParams> = when (type) {
        AdType.BANNER -> params.waterfallSegmentationByAdUnit.banner
        AdType.INTERSTITIAL -> params.waterfallSegmentationByAdUnit.interstitial
        AdType.REWARDED_VIDEO -> params.waterfallSegmentationByAdUnit.rewarded
        else -> null
    } ?: emptyList()

    /**
     * A price inside the overall range that falls in a gap between segments still returns -1.
     */
    private fun findSegmentIndex(priceMuls: Double, list: List<SegmentationByAdUnitParams>): Int {
        if (isOutOfRange(priceMuls, list)) {
            return -1
        }
        var i = -1
        for (item in list) {
            // i starts at -1, so the first item gets index 0.
            i = i.incAndCheckOverflow()
            if (isPriceInSegment(priceMuls, item)) {
                return i
            }
        }
        return -1
    }

    private fun isOutOfRange(priceMuls: Double, list: List<SegmentationByAdUnitParams>) =
        priceMuls < list.first().floorFrom || priceMuls > list.last().floorTo

    private fun isPriceInSegment(priceMuls: Double, item: SegmentationByAdUnitParams) =
        item.floorFrom <= priceMuls && item.floorTo > priceMuls

    /**
     * A wrap to a negative value throws; getAdUnitForPrice catches it and returns the default ad
     * unit.
     */
    private fun Int.incAndCheckOverflow(): Int {
        val value = this + 1
        if (value < 0) {
            throw ArithmeticException("Index overflow has happened.")
        }
        return value
    }

    private fun isIndexInBounds(index: Int, size: Int) = index != -1 && size > index
}
