/*
 * Holds one set of banner delay settings with value semantics: two instances are equal, hash alike
 * and print alike when all five fields match.
 */
package app.banner

class DynamicDelaysModel(
    val isOn: Boolean,
    val defaultTime: Double,
    val minTime: Double,
    val maxTime: Double,
    val step: Double
) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Comparing runtime classes means an instance of a subclass never equals an instance of
        // this class.
        if (javaClass != other?.javaClass) return false
        other as DynamicDelaysModel
        if (isOn != other.isOn) return false
        return defaultTime == other.defaultTime && minTime == other.minTime &&
            maxTime == other.maxTime && step == other.step
    }

    /**
     * Folds the fields in declaration order, multiplying by 31 at each step.
     */
    override fun hashCode(): Int =
        (((isOn.hashCode() * 31 + defaultTime.hashCode()) * 31 + minTime.hashCode()) * 31 + maxTime.hashCode()) *
            31 + step.hashCode()

    override fun toString(): String =
        "FAdsBannerDynamicDelaysModel(isOn=" + isOn + ", defaultTime=" + defaultTime + ", minTime=" + minTime +
            ", maxTime=" + maxTime + ", step=" + step + ")"
}
