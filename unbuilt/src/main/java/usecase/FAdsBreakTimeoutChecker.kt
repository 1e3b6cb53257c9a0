/*
 * Decides whether to block because count minus minTimeout is still below a timeout. An empty
 * config list uses minTimeoutOffset directly. A null or non-empty list takes the timeout of the
 * last matching config, falling back to minTimeoutOffset.
 */
package usecase

import model.FAdsBreakConfig

internal class FAdsBreakTimeoutChecker {

    fun shouldBlock(placement: String?, adUnit: String?, count: Long, minTimeout: Long, minTimeoutOffset: Long, isEnabled: Boolean, configs: List<FAdsBreakConfig>?): Boolean = when {
        configs != null && configs.isEmpty() -> isWithinWindow(count, minTimeout, minTimeoutOffset, isEnabled)
        else -> isWithinWindow(count, minTimeout, findMatchingValue(placement, adUnit, minTimeoutOffset, configs ?: emptyList()), isEnabled)
    }

    private fun isWithinWindow(now: Long, previous: Long, timeout: Long, isEnabled: Boolean): Boolean = (now - previous < timeout && isEnabled)

    /**
     * fold keeps the last match, and "any" matches every value. Example: with [any/any 30,
     * banner/any 60] and adUnit banner, the result is 60.
     */
    private fun findMatchingValue(minTimeout: String?, cfgType: String?, defaultValue: Long, configs: List<FAdsBreakConfig>): Long = configs.fold(defaultValue) { acc, elem ->
        if ((elem.adUnit == "any" || elem.adUnit == cfgType) && (elem.placement == "any" || elem.placement == minTimeout)) {
            return@fold elem.timeout
        }
        acc
    }
}
