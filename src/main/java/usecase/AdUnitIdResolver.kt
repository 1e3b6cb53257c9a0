/*
 * Maps a rotation step to a banner ad unit ID. It falls back to the default for a negative step,
 * no active units, or a unit that asks for the default or has no ID.
 */
package usecase

import banner.FAdsBannerAdUnitRotation

object AdUnitIdResolver {

    // Steps are summed up in order; the last unit whose accumulated step is reached wins.
    fun resolveAdUnitId(
        params: FAdsBannerAdUnitRotation?,
        step: Int,
        defaultAdUnitId: String,
    ): String {
        if (step < 0) return defaultAdUnitId
        val adUnits = params?.activeAdUnits.orEmpty()
        if (adUnits.isEmpty()) return defaultAdUnitId
        var accumulated = 0
        var resolvedAdUnitId = defaultAdUnitId
        for (unit in adUnits) {
            accumulated += unit.step
            // With unit steps 2 and 3: step 0 keeps the default, steps 2–4 get the first unit, and
            // step 5 or more gets the second.
            if (step < accumulated) break
            if (unit.useDefaultAdUnit) {
                resolvedAdUnitId = defaultAdUnitId
                continue
            }
            resolvedAdUnitId = unit.adUnit ?: defaultAdUnitId
        }
        return resolvedAdUnitId
    }
}
