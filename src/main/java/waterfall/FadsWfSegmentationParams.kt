/*
 * Immutable record pairing a keyword with day and impression from/to bounds; nothing here checks
 * the bounds.
 */
package waterfall

data class FadsWfSegmentationParams(
        val keyword: String,
        val dayFrom: Int,
        val dayTo: Int,
        val impFrom: Int,
        val impTo: Int
) {
    override fun toString(): String {
        return "FadsWfSegmentationParams(keyword=$keyword, dayFrom=$dayFrom, dayTo=$dayTo, impFrom=$impFrom, impTo=$impTo)"
    }
}
