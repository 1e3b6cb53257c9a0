/*
 * Contract for choosing a segment's adUnit from a CPM floor and for finding an adUnit's floorFrom.
 */
package com.almedex.applovinmax.segmentation.usecases

import com.almedex.applovinmax.AdFormat

interface FAdsSegmentationWfUseCaseByAdUnitAPI {

    operator fun invoke(floorCPM: Double, format: AdFormat): String

    fun floorFrom(adUnit: String?, type: AdFormat): Double
}
