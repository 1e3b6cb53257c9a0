/*
 * Validates one raw rotation entry and turns it into a BannerAdUnitRotationTarget, or null when
 * the entry is unusable.
 */
package banner

data class FAdsBannerAdUnitRotationItem(
        val step: Int,
        val adUnit: String?,
        val isDefault: Int?
) {

    fun createTarget(): BannerAdUnitRotationTarget? {
        if (step <= 0) return null

        // Only isDefault equal to 1 selects the default; null or any other value needs a non-blank
        // adUnit, e.g. step 2, isDefault 0, adUnit " " gives null.
        return if (isDefault == 1) {
            BannerAdUnitRotationTarget(
                    step = step,
                    useDefaultAdUnit = true,
                    adUnit = null
            )
        } else {
            if (adUnit.isNullOrBlank()) {
                null
            } else {
                BannerAdUnitRotationTarget(
                        step = step,
                        useDefaultAdUnit = false,
                        adUnit = adUnit
                )
            }
        }
    }
}
