/*
 * Holds a placement name with a delay value as an immutable pair whose equality, hash and text
 * form cover both fields.
 */
package models

class FAdsDataModelsPlacementsFailToShow(
    private val placement: String,
    private val delay: Long
) {

    fun getDelay() = delay

    fun getPlacement() = placement

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Comparing javaClass also returns false for null, since other?.javaClass is then null.
        if (javaClass != other?.javaClass) return false

        other as FAdsDataModelsPlacementsFailToShow

        if (placement != other.placement) return false
        if (delay != other.delay) return false

        return true
    }

    override fun hashCode(): Int {
        var result = placement.hashCode()
        result = 31 * result + delay.hashCode()
        return result
    }

    override fun toString(): String {
        return "FAdsDataModelsPlacementsFailToShow(placement=$placement, delay=$delay)"
    }
}
