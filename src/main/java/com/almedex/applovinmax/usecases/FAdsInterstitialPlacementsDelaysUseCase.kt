/*
 * Decides whether an interstitial must wait because too little time has passed since the last one
 * was shown. The delay comes either from the caller or from the last matching rule in a list of
 * from/to placement rules. A rule only has an effect when shouldUseInterstitialPlacementsDelays is
 * true.
 */
package com.almedex.applovinmax.usecases

import com.almedex.applovinmax.interstitital.models.FAdsInterstitialPlacementsDelaysModel

class FAdsInterstitialPlacementsDelaysUseCase {

    /**
     * Scans every rule, so the last matching rule wins. "any" matches every placement, including
     * null. Example: with rules [any→any: 30, menu→level: 60], a move from menu to level gets 60
     * and one from shop gets 30. When no rule matches, the passed-in delay is kept.
     */
    private fun getInterstitialByDelay(
        toPlacement: String?,
        fromPlacement: String?,
        delay: Long,
        placementsDelaysModel: List<FAdsInterstitialPlacementsDelaysModel>
    ): Long {
        var newDelay = delay
        for (model in placementsDelaysModel) {
            val fromPlacementDelay = model.from
            val toPlacementDelay = model.to
            if (((fromPlacementDelay == "any" || fromPlacementDelay == fromPlacement)
                        && (toPlacementDelay == "any" || toPlacementDelay == toPlacement))
            ) {
                newDelay = model.delay
            }
        }
        return newDelay
    }

    fun checkIsInterstitialPlacementBlockedByDelay(
        toPlacement: String?,
        fromPlacement: String?,
        timeNow: Long,
        lastShowInterstitialTime: Long,
        delay: Long,
        shouldUseInterstitialPlacementsDelays: Boolean,
        placementsDelaysModel: List<FAdsInterstitialPlacementsDelaysModel>?
    ): Boolean {
        // A null or empty rule list falls back to the caller's delay unchanged.
        return if (placementsDelaysModel == null || placementsDelaysModel.isEmpty()) {
            isBlockedByPlacement(timeNow, lastShowInterstitialTime, delay, shouldUseInterstitialPlacementsDelays)
        } else {
            isBlockedByPlacement(
                timeNow,
                lastShowInterstitialTime,
                getInterstitialByDelay(
                    toPlacement,
                    fromPlacement,
                    delay,
                    placementsDelaysModel ?: listOf()
                ), shouldUseInterstitialPlacementsDelays
            )
        }
    }

    private fun isBlockedByPlacement(
        now: Long,
        lastShowInterstitialTime: Long,
        delay: Long,
        shouldUseInterstitialPlacementsDelays: Boolean
    ): Boolean {
        // Blocked only while the elapsed time is below the delay. Example: now 10000, last 4000,
        // delay 8000 gives 6000 < 8000, which is blocked. A delay of 0 or less never blocks.
        return now - lastShowInterstitialTime < delay && shouldUseInterstitialPlacementsDelays
    }
}
