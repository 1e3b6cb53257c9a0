/*
 * Sends an Adjust revenue report through the shared ThresholdReporter flow. It reads step and
 * threshold from the FAdsParams fields that ReportingParamsParser fills for ADJUST
 * (rewardedRequestEcpm and interstitialRequestEcpm). When onThresholdReached runs with a threshold
 * present, it marks the flag and passes the impression's value to the listener, but only within
 * the first 8 days after install.
 */
package reporting

import com.almedex.applovinmax.FAdsParams
import com.almedex.applovinmax.SystemStorage
import com.almedex.applovinmax.ThreadScheduler
import com.almedex.applovinmax.runSafely
import java.util.HashMap
import logging.Logger
import usecase.CountDaysFromInstallUseCase

internal class AdjustReporter(
        taskExecutor: ThreadScheduler,
        systemStorage: SystemStorage,
        private val fAdsCountDaysFromInstallUseCase: CountDaysFromInstallUseCase,
        private val fAdsParams: FAdsParams
) : ThresholdReporter(taskExecutor,
        systemStorage,
        fAdsParams,
        "Adjust") {

    private val maxDays: Long
        get() = 8L

    override val thresholdKey: String
        get() = "fads_adjust_last_send_threshold_value"

    override val lastSavedKey: String
        get() = "fads_adjust_last_threshold_value"

    override val decimalPlaces: Int
        get() = 5

    override val flagKey: String
        get() = "fads_adjust_is_threshold_achieved"

    override val revenueKey: String
        get() = "fads_adjust_user_value"

    override val step: Double
        get() = fAdsParams.rewardedRequestEcpm

    override val threshold: Double
        get() = fAdsParams.interstitialRequestEcpm

    /**
     * Always false here, since nothing in this class assigns thresholdAchieved.
     */
    override val isRecursiveEnabled: Boolean
        get() = thresholdAchieved

    private var thresholdAchieved: Boolean = false

    /**
     * Day 8 itself still counts: 8 returns true and 9 returns false.
     */
    private fun isWithinDays(daysPassed: Int): Boolean {
        // daysPassed is the number of days passed since the first launch
        return daysPassed <= maxDays
    }

    override fun onThresholdReached(fAdsParams: FAdsParams, mapFromImpressionData: HashMap<String, String>) {
        if (hasThreshold()) {
            Logger.Log.writeLog("Calculating Adjust, try to sendEvent on client: %s %s %s %s %s ", "Revenue:  ", mapFromImpressionData["value"] ?: "", "Network: MAX, ", "AdUnit: adunit, ", "Placement: placement")
            // The flag is marked before the day check, so it is set even when the report is
            // skipped after day 8.
            markFlagSet()

            if (isWithinDays(fAdsCountDaysFromInstallUseCase.count)) {
                val paramsMap = HashMap<String, String>().apply { putAll(mapFromImpressionData) }
                runSafely {
                    // A missing "value" skips the call. The listener gets fixed network, ad unit
                    // and placement strings.
                    paramsMap["value"]?.let {
                        rootEventListener?.FAdsAdjustReporting(it.toDouble(), "MAX", "adunit", "placement")
                    }
                }
            } else {
                Logger.Log.writeLog("Calculating Adjust. %s ", "More then 8 days have passed since the first launch")
            }
        } else {
            Logger.Log.writeLog("Calculating Adjust, an event error, empty adjust params in the config!")
        }
    }
}
