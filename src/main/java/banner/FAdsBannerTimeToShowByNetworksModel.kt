package banner

/**
 * Every field is nullable, so consumers must handle any of them being absent.
 */
data class FAdsBannerTimeToShowByNetwork(
    val network: String?,
    val timeForPrecache: Long?,
    val timeToShow: Long?
)
