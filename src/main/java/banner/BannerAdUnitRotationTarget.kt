/*
 * Result of one rotation step: use the default ad unit, or the named adUnit.
 */
package banner

data class BannerAdUnitRotationTarget(
        val step: Int,
        val useDefaultAdUnit: Boolean,
        val adUnit: String?
)
