/*
 * Wraps a list of rotation items and derives the targets they produce on every read. Equality,
 * hash and text form depend on the items alone.
 */
package banner

class FAdsBannerAdUnitRotation(
    val items: List<FAdsBannerAdUnitRotationItem>
) {

    /**
     * Builds the whole target list on each call, so the cost grows with the number of items.
     */
    fun hasActiveAdUnits(): Boolean = activeAdUnits.isNotEmpty()

    val activeAdUnits: List<BannerAdUnitRotationTarget>
        get() {
            val targets = ArrayList<BannerAdUnitRotationTarget>()
            // Items whose createTarget returns null are skipped, so the result may be shorter than
            // items.
            items.forEach { item ->
                item.createTarget()?.let { targets.add(it) }
            }
            return targets
        }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is FAdsBannerAdUnitRotation) return false

        if (items != other.items) return false

        return true
    }

    override fun hashCode(): Int {
        return items.hashCode()
    }

    override fun toString(): String {
        return "FAdsBannerAdUnitRotation(items=$items)"
    }
}
