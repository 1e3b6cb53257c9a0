/*
 * Maps between ad units and floor prices for each ad type.
 */
package usecase

import com.almedex.applovinmax.AdType

interface AdUnitSegmentationUseCase {
    fun getFloorForAdUnit(adUnit: String?, type: AdType): Double
    fun getAdUnitForPrice(price: Double, type: AdType): String
}
