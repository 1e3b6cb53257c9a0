/*
 * Immutable value pairing a float padding with a string naming its side.
 */
package banner

import androidx.annotation.VisibleForTesting

@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal data class FAdsBannerBlockedZonePadding(
    val paddingSide: String,
    val padding: Float,
)
