package waterfall

/**
 * A banner of the extra or cascade waterfall, as the banner events' waterfall keys name it.
 */
interface BannerWaterfall {
    val creativeId: String?
    val version: String?
    val networkName: String
    val ecpm: Double
}
