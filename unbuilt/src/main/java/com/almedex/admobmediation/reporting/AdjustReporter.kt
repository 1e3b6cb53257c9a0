/*
 * Forwards ad impression revenue to the listener's Adjust reporting callback, as one
 * FAdsUserReporting variant that supplies Adjust key strings, a rounding scale of 5, and step and
 * threshold values taken from FAdsParams. sendEvent checks isReportingEnabled, calls ensureStored,
 * then sends only while the DayCounter day count is at most 8.
 */
package com.almedex.admobmediation.reporting

import com.almedex.admobmediation.FAdsParams
import com.almedex.admobmediation.SystemStorage
import com.almedex.admobmediation.TaskExecutor
import com.almedex.admobmediation.logDebug
import com.almedex.admobmediation.runSafely
import com.almedex.admobmediation.usecases.DayCounter

internal class AdjustReporter(
    taskExecutor: TaskExecutor,
    systemStorage: SystemStorage,
    private val fAdsCountDaysFromInstallUseCase: DayCounter,
    private val fAdsParams: FAdsParams
) : FAdsUserReporting(taskExecutor, systemStorage, fAdsParams, "Adjust") {

    /**
     * Compared inclusively, so day 8 still reports and day 9 does not.
     */
    private val maxDays: Long
        get() {
            return 8L
        }

    /**
     * Always false, so isStepEnabled returns false whatever getStep holds.
     */
    private val stepEnabled: Boolean
        get() {
            return false
        }

    override fun getRevenueKey() = "fads_adjust_user_value"

    override fun getLastThresholdKey() = "fads_adjust_last_threshold_value"

    override fun getLastSendThresholdKey() = "fads_adjust_last_send_threshold_value"

    override fun getRoundingScale() = 5

    override fun getThresholdAchievedKey() = "fads_adjust_is_threshold_achieved"

    override fun getUserRevenue() = getDoubleRevenueFromCache()

    override fun sendEvent(
        fAdsParams: FAdsParams,
        mapFromImpressionData: HashMap<String, String>
    ) {
        if (isReportingEnabled()) {
            logDebug(
                "Calculating Adjust, try to sendEvent on client: Revenue: ${mapFromImpressionData["value"]}, Network: AdMob, AdUnit: adunit, Placement: placement"
            )
            // Runs before the day check, so it happens even on days when nothing is sent.
            ensureStored()
            if (isWithinDaysLimit(fAdsCountDaysFromInstallUseCase.getDays())) {
                // Works on a copy, so the caller's impression map is not changed here.
                val map = HashMap<String, String>()
                map.putAll(mapFromImpressionData)
                runSafely {
                    map["value"]?.let {
                        // Network, ad unit and placement are fixed literals, not read from the
                        // impression data.
                        getListener()?.FAdsAdjustReporting(it.toDouble(), "AdMob", "adunit", "placement")
                    }
                }
            } else {
                logDebug("Calculating Adjust. More then 8 days have passed since the first launch")
            }
        } else {
            logDebug("Calculating Adjust, an event error, empty adjust params in the config!")
        }
    }

    private fun isWithinDaysLimit(
        currentDays: Int
    ): Boolean {
        return currentDays <= maxDays
    }

    override fun isStepEnabled() = stepEnabled

    override fun getStep() = fAdsParams.delayInterstitial

    override fun getThreshold() = fAdsParams.delayRewarded
}
