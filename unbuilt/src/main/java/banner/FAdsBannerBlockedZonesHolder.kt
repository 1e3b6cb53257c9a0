/*
 * Groups a side identifier and a list of network names with two horizontal and two vertical zone
 * lines; as a data class it compares by all six values.
 */
package banner

data class FAdsBannerBlockedZonesHolder(
    val identitySide: String,
    val networksList: ArrayList<String>,
    val horz1Line: FAdsBannerZoneLine,
    val horz2Line: FAdsBannerZoneLine,
    val vert1Line: FAdsBannerZoneLine,
    val vert2Line: FAdsBannerZoneLine
)
