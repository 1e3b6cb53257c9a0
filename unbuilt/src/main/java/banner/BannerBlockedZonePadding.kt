/*
 * Pairs a padding side name with its size, printed under a fixed label.
 */
package banner

internal data class BannerBlockedZonePadding(
    val paddingSide: String,
    val padding: Float
) {
    override fun toString(): String =
        "FAdsBannerBlockedZonePadding(paddingSide=$paddingSide, padding=$padding)"
}
