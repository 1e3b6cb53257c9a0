/*
 * Holds one ad unit paired with a numeric floor and converts it to and from a JSONObject under the
 * short keys a and f, so fromJson(toJson()) rebuilds an equal object; equality and hashing cover
 * both fields.
 */
package models

import org.json.JSONObject

class AdUnitSegmentByECPMModel(private val adUnit: String, private val floor: Double) {

    companion object {
        // Short JSON keys: "a" holds the ad unit, "f" the floor.
        fun fromJson(obj: JSONObject) = AdUnitSegmentByECPMModel(
            obj.optString("a", ""),
            obj.optDouble("f", 0.0)
        )
    }

    fun getAdUnit() = adUnit

    fun getFloor() = floor

    fun toJson(): JSONObject {
        return JSONObject().apply {
            put("a", adUnit)
            put("f", floor)
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AdUnitSegmentByECPMModel) return false
        if (adUnit != other.adUnit) return false
        if (floor.compareTo(other.floor) != 0) return false
        return true
    }

    override fun hashCode(): Int {
        var result = adUnit.hashCode()
        result = 31 * result + floor.hashCode()
        return result
    }

    override fun toString(): String {
        return "AdUnitSegmentByECPMModel(adUnit=$adUnit, floor=$floor)"
    }
}
