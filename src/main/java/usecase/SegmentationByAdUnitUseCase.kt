package usecase

import com.lanbezo.applovinmax.FAdsAdType

/**
 * Segmentation by ad unit (SegmentationByAdUnitUseCaseImpl): an ad unit's floor, and the ad unit
 * that a revenue selects.
 */
interface SegmentationByAdUnitUseCase {
    fun parseValue(segmentationKey: String?, type: FAdsAdType): Double

    fun formatValue(inputValue: Double, type: FAdsAdType): String
}
