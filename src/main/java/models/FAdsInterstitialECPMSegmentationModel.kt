/*
 * Holds tuning values that each have a default, plus a thread-safe list of ad unit and floor
 * pairs; equality, hashing and text form cover all six fields.
 */
package models

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Every parameter has a default, so the no-argument constructor is valid and gives an empty ad
 * unit list; prefer named arguments, since two Int and two Double parameters can be swapped
 * positionally without a compile error.
 */
class FAdsInterstitialECPMSegmentationModel(
    private val countLastShow: Int = 10,
    private val floorCoeff: Double = 1.0,
    private val floorCoeffArray: List<Double>? = null,
    private val requirementCountNoFill: Int = 2,
    private val ecpmThreshold: Double = 1.3,
    private val adUnits: CopyOnWriteArrayList<AdUnitSegmentByECPMModel> = CopyOnWriteArrayList()
) {

    /**
     * Returns the live list itself, so changes made by callers alter this object's equals,
     * hashCode and toString.
     */
    fun getAdUnits() = adUnits

    fun getCountLastShow() = countLastShow

    fun getEcpmThreshold() = ecpmThreshold

    fun getFloorCoeff() = floorCoeff

    fun getFloorCoeffArray() = floorCoeffArray

    fun getRequirementCountNoFill() = requirementCountNoFill


    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is FAdsInterstitialECPMSegmentationModel) return false

        if (countLastShow != other.countLastShow) return false
        // compareTo follows Double.compare, so NaN matches NaN and 0.0 differs from -0.0, in line
        // with the Double.hashCode used below.
        if (floorCoeff.compareTo(other.floorCoeff) != 0) return false
        if (floorCoeffArray != other.floorCoeffArray) return false
        if (requirementCountNoFill != other.requirementCountNoFill) return false
        if (ecpmThreshold.compareTo(other.ecpmThreshold) != 0) return false
        if (adUnits != other.adUnits) return false

        return true
    }

    override fun hashCode(): Int {
        var result = countLastShow.hashCode()
        result = 31 * result + floorCoeff.hashCode()
        // A null coefficient list hashes as 0 and is unequal to an empty list.
        result = 31 * result + (floorCoeffArray?.hashCode() ?: 0)
        result = 31 * result + requirementCountNoFill.hashCode()
        result = 31 * result + ecpmThreshold.hashCode()
        result = 31 * result + adUnits.hashCode()
        return result
    }

    override fun toString(): String {
        return "FAdsInterstitialECPMSegmentationModel(countLastShow=$countLastShow, floorCoeff=$floorCoeff, floorCoeffArray=$floorCoeffArray, requirementCountNoFill=$requirementCountNoFill, ecpmThreshold=$ecpmThreshold, adUnits=$adUnits)"
    }
}
