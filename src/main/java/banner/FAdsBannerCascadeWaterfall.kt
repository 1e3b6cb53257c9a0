package banner

/**
 * One waterfall of the banner cascade: its id in the config ("main" for the banner ad unit) and
 * its ad unit.
 */
data class FAdsBannerCascadeWaterfall(val id: String, val adUnit: String)
