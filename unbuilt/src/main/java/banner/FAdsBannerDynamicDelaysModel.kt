/*
 * Holds the on flag and four delay values. Equality demands exactly the same class, then compares
 * isOn, followed by the four Double fields numerically.
 */
package banner

internal data class FAdsBannerDynamicDelaysModel(
    val isOn: Boolean,
    val defaultTime: Double,
    val minTime: Double,
    val maxTime: Double,
    val step: Double
) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (FAdsBannerDynamicDelaysModel::class.java != other?.javaClass) return false

        other as FAdsBannerDynamicDelaysModel

        if (isOn != other.isOn) return false
        return defaultTime == other.defaultTime && minTime == other.minTime &&
            maxTime == other.maxTime && step == other.step
    }
}
