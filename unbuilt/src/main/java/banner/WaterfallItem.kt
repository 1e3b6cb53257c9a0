/*
 * Pairs a waterfall entry id with its non-null ad unit.
 */
package banner

internal data class WaterfallItem(
    val id: String, 
    val adUnit: String
)
