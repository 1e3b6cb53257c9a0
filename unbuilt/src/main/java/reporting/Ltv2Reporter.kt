/*
 * Sends the ad_user_value_2 event through the ThresholdReporter flow, using bannerRequestEcpm as
 * step and rewardedWaterfallEcpm as threshold, which are the fields ReportingParamsParser fills
 * for LTV_2. When onThresholdReached runs with a threshold present, it marks the flag, copies the
 * impression data, adds step, threshold and a mediation tag, and hands the map to the listener.
 */
package reporting

import android.annotation.SuppressLint
import com.almedex.applovinmax.EventOption
import com.almedex.applovinmax.FAdsParams
import com.almedex.applovinmax.SystemStorage
import com.almedex.applovinmax.ThreadScheduler
import com.almedex.applovinmax.runSafely
import com.almedex.applovinmax.tryAddMediationTag
import java.math.BigDecimal
import java.util.HashMap
import logging.Logger

internal class Ltv2Reporter(
    taskExecutor: ThreadScheduler,
    systemStorage: SystemStorage,
    private val fAdsParams: FAdsParams
) : ThresholdReporter(taskExecutor,
        systemStorage,
        fAdsParams,
        "LTV_2") {

    override val thresholdKey: String
        get() = "fads_ltv_2_last_send_threshold_value"

    override val lastSavedKey: String
        get() = "fads_ltv_2_last_threshold_value"

    override val decimalPlaces: Int
        get() = 5

    override val flagKey: String
        get() = "fads_ltv_2_is_threshold_achieved"

    override val revenueKey: String
        get() = "fads_ltv_2_user_value"

    override val step: Double
        get() = fAdsParams.bannerRequestEcpm

    override val threshold: Double
        get() = fAdsParams.rewardedWaterfallEcpm

    /**
     * Unlike the LTV and Adjust reporters, this is constantly true, because thresholdAchieved is a
     * val set to true.
     */
    override val isRecursiveEnabled: Boolean
        get() = thresholdAchieved

    internal val achievedValue: Double
        get() = cachedRevenue

    private val thresholdAchieved = true

    @SuppressLint("VisibleForTests")
    override fun onThresholdReached(fAdsParams: FAdsParams, mapFromImpressionData: HashMap<String, String>) {
        if (hasThreshold()) {
            // Working on a copy keeps the added keys out of the caller's map.
            val paramsMap = HashMap<String, String>().apply { putAll(mapFromImpressionData) }
            Logger.Log.writeLog("Calculating LTV_2, try to sendEvent: %s ", mapFromImpressionData)
            markFlagSet()

            runSafely {
                // BigDecimal gives plain notation for small values: a step of 1.0E-4 is sent as
                // "0.00010".
                paramsMap["step"] = BigDecimal.valueOf(step).toString()
                paramsMap["threshold"] = BigDecimal.valueOf(threshold).toString()
                paramsMap.tryAddMediationTag()
                rootEventListener?.FAdsEvent("ad_user_value_2", paramsMap, EventOption.DEFAULT.value)
            }
        } else {
            Logger.Log.writeLog("Calculating LTV_2, an event error, empty ltv_2 params in the config!")
        }
    }
}
