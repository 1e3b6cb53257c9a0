/*
 * Decides whether an interstitial request still falls inside a delay window since the last one.
 * The window length can be overridden per pair of network name and ad unit.
 */
package usecase

import com.almedex.applovinmax.interstitital.models.FAdsInterstitialPlacementsDelaysModel

internal class FAdsDelayWindowChecker {
    /**
     * An empty override list uses windowMs directly. A null list is treated as empty by
     * findMatchingDelay, which then also returns windowMs.
     */
    fun isWithinWindowWithOverrides(
        adUnitId: String?,
        networkName: String?,
        now: Long,
        last: Long,
        windowMs: Long,
        useWindow: Boolean,
        overrides: List<FAdsInterstitialPlacementsDelaysModel>?
    ): Boolean =
        if (overrides?.isEmpty() == true) {
            now.isWithinWindow(last, windowMs, useWindow)
        } else {
            now.isWithinWindow(last, findMatchingDelay(adUnitId, networkName, windowMs, overrides ?: emptyList()), useWindow)
        }

    // the last override matching both ends wins; "any" matches every value
    private fun findMatchingDelay(adUnitId: String?, networkName: String?, windowMs: Long, overrides: List<FAdsInterstitialPlacementsDelaysModel>): Long {
        // Starting from windowMs keeps the default when no override matches; "from" is compared to
        // networkName and "to" to adUnitId.
        var delay = windowMs
        for (it in overrides) {
            val from = it.from
            val to = it.to
            val isMatchFrom = from == "any" || from == networkName
            val isMatchTo = to == "any" || to == adUnitId

            if (isMatchFrom && isMatchTo) {
                delay = it.delay
            }
        }
        return delay
    }

    /**
     * Example: now=5000, last=3000 and window=3000 give 2000 < 3000, so true. A false useWindow
     * always gives false.
     */
    private fun Long.isWithinWindow(last: Long, windowMs: Long, useWindow: Boolean): Boolean =
        (this - last) < windowMs && useWindow
}
