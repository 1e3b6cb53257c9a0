package com.almedex.applovinmax.segmentation.usecases

import com.almedex.applovinmax.AdFormat
import com.almedex.applovinmax.FAdsParams
import com.almedex.applovinmax.FadsApplovinNetwork
import com.almedex.applovinmax.logs.LogManager
import com.almedex.applovinmax.segmentation.byadunit.SegmentationByAdUnitParams

/**
 * Index returned when no matching floor range is found
 */
private const val DEFAULT_VALUE = -1

/**
 * Use case to return correct adUnit ID depending on its value and list of Floors provided by SegmentationByAdUnitParams
 *
 * @property fAdsParams - object which wraps configuration of FADS SDK
 */
internal class FAdsSegmentationWfUseCaseByAdUnit(private val fAdsParams: FAdsParams) :
    FAdsSegmentationWfUseCaseByAdUnitAPI {

    /**
     * Check if provided value is contained in bounds of SegmentationByAdUnitParams floorFrom and floorTo
     *
     * @param floorCPM - value of CPM
     * @param value - SegmentationByAdUnitParams object with floorFrom and floorTo properties wrapped in
     * @return - Boolean value if floorCPM is between [SegmentationByAdUnitParams.floorFrom ; SegmentationByAdUnitParams.floorTo(
     */
    private fun checkIfCPMValueIsInRange(floorCPM: Double, value: SegmentationByAdUnitParams): Boolean =
        value.floorFrom <= floorCPM && value.floorTo > floorCPM

    /**
     * Find position index in provided list by condition.
     *
     * @param floorCPM - value of CPM
     * @param list - list of SegmentationByAdUnitParams objects which contains information about given ad type
     * @return - position index in the provided list. If not found -1 DEFAULT value returned
     */
    private fun findIndexInListByCPM(floorCPM: Double, list: List<SegmentationByAdUnitParams>): Int {
        // Relies on the list being sorted by floorFrom and non-empty, both ensured by invoke. For
        // ranges [1,2) and [2,5), a CPM of 0.5 or 6 stops here, but a CPM of exactly 5 passes
        // because the upper bound is inclusive here.
        if (isCPMOutsideTheRangeFloors(floorCPM, list)) return DEFAULT_VALUE
        // The first matching range wins, and return exits findIndexInListByCPM directly. For the
        // ranges above, a CPM of 2 gives index 1.
        list.forEachIndexed { index, value -> if (checkIfCPMValueIsInRange(floorCPM, value)) return index }
        // Reached when the CPM falls in a gap between ranges or equals the last floorTo, since
        // each range excludes its floorTo.
        return DEFAULT_VALUE
    }

    private fun getCTRAdUnitOrDefault(): String {
        return fAdsParams.adUnitBanner
    }

    /**
     * Obtain adUnitId of the default waterfall.
     *
     * @param format - participating ad type {BANNER, REWARDED, INTERSTITIAL}
     * @return - original Waterfall adunitId, empty string for other formats
     */
    private fun getDefaultWfAdunit(format: AdFormat) =
        when (format) {
            AdFormat.BANNER -> getCTRAdUnitOrDefault()
            AdFormat.INTERSTITIAL -> fAdsParams.adUnitInterstitial
            AdFormat.REWARDED_VIDEO -> fAdsParams.adUnitRewarded
            else -> ""
        }

    /**
     * Return segmentation list by ad type [BANNER; INTERSTITIAL; REWARDED_VIDEO]
     *
     * @param format - participating ad type {BANNER, REWARDED, INTERSTITIAL}
     * @return - List of SegmentationByAdUnitParams which contains information about floors and
     * adUnits with necessary setup. Empty list if no correct format was provided
     */
    private fun getSegmentationParams(format: AdFormat) =
        when (format) {
            // A null list counts as empty, so invoke keeps the default adUnit.
            AdFormat.BANNER -> fAdsParams.fadsSegmentationByAdUnit.banner ?: listOf()
            AdFormat.INTERSTITIAL -> fAdsParams.fadsSegmentationByAdUnit.interstitial ?: listOf()
            AdFormat.REWARDED_VIDEO -> fAdsParams.fadsSegmentationByAdUnit.rewarded ?: listOf()
            else -> listOf()
        }

    /**
     * Check if floorCPM is outside the range of bounds provided by list of floorFrom and floorTo properties
     * in SegmentationByAdUnitParams list.
     *
     * @param floorCPM - value of CPM
     * @param list - non-empty list of adUnit params that contains floorFrom and floorTo (see SegmentationByAdUnitParams)
     * @return Boolean value if floorCPM is outside the range of bounds provided by list of floorFrom and floorTo properties.
     */
    private fun isCPMOutsideTheRangeFloors(
        floorCPM: Double,
        list: List<SegmentationByAdUnitParams>,
    ) = floorCPM < list.first().floorFrom || floorCPM > list.last().floorTo

    /**
     * Returns floorFrom of the segment which uses the provided adUnit.
     *
     * @param adUnit - adUnitId to look up
     * @param type - participating ad type {BANNER, REWARDED, INTERSTITIAL}
     * @return - 0.0 for the default waterfall adUnit, -1.0 if adUnit is not found in the segmentation list
     */
    override fun floorFrom(adUnit: String?, type: AdFormat): Double {
        // Sorting makes find return the lowest floorFrom when several segments share one adUnit.
        val floorFrom = getSegmentationParams(type).sortedBy { it.floorFrom }
        // The default adUnit is checked first, so it yields 0.0 even if it also appears in the
        // segmentation list.
        if (getDefaultWfAdunit(type) != adUnit) {
            // A null adUnit that differs from the default matches no segment and gives -1.0.
            return floorFrom.find { it.adUnit == adUnit }?.floorFrom ?: -1.0
        }
        return 0.0
    }

    /**
     * Implementation of useCase which returns new adUnitId depending on provided floors values
     *
     * @param floorCPM - CPM value
     * @param format - participating ad type {BANNER, REWARDED, INTERSTITIAL}
     * @return - adUnitId which has to be used for the given format. If floorCPM less than min floor or greater than max floor
     * defaultWfAdUnit is returned
     */
    override operator fun invoke(floorCPM: Double, format: AdFormat): String {
        // This sort is what makes the first()/last() bounds check valid.
        val adUnitParams = getSegmentationParams(format).sortedBy { it.floorFrom }
        // Set before the try so that an error or a missing match still returns the default.
        var adUnitId = getDefaultWfAdunit(format)
        try {
            if (adUnitParams.isNotEmpty()) {
                // The raw value goes through convertToCPM before it is compared with the floors.
                val index: Int = findIndexInListByCPM(FadsApplovinNetwork.convertToCPM(floorCPM), adUnitParams)
                if (index.isValidIndex(adUnitParams.size)) {
                    LogManager.writeLogs(
                        "[Segmentation WF by adUnit] usecase return adUnit: %s ",
                        "${adUnitParams[index].adUnit} [${format.name.lowercase()}]",
                    )
                    adUnitId = adUnitParams[index].adUnit
                } else {
                    LogManager.writeLogs("[Segmentation WF by adUnit] usecase return %s ",
                        "default adUnit [${format.name.lowercase()}]")
                }
            }
        } catch (e: Exception) {
            // The exception is logged and swallowed, so callers always get an adUnit string.
            LogManager.writeLogs("[Segmentation WF by adUnit] Error: %s ", e)
        }
        return adUnitId
    }

    /**
     * checks received index is valid by two conditions: it's different from DEFAULT_VALUE -1
     * and list size is bigger than index value.
     *
     * @param listSize - size of the list which contains floor params
     * @return - true if index is different from DEFAULT_VALUE and less than listSize and false in all other cases
     */
    private fun Int.isValidIndex(listSize: Int): Boolean = this != DEFAULT_VALUE && listSize > this
}
