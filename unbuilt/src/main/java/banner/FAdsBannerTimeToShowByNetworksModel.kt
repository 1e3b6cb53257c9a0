/*
 * Pairs a network name with its own precache and show times, all nullable.
 */
package banner

internal data class FAdsBannerTimeToShowByNetworksModel(
    val network: String?,
    val timeForPrecache: Long?,
    val timeToShow: Long?
)
