/*
 * Sends the ad_user_value event through the ThresholdReporter flow, using
 * interstitialWaterfallEcpm as step and bannerWaterfallEcpm as threshold, which are the fields
 * ReportingParamsParser fills for LTV. With a threshold present, onThresholdReached marks the flag
 * and then sends a copy of the impression data extended with step, threshold and a mediation tag;
 * otherwise it only logs.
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

internal class LtvReporter(
    taskExecutor: ThreadScheduler,
    systemStorage: SystemStorage,
    private val fAdsParams: FAdsParams
) : ThresholdReporter(taskExecutor,
        systemStorage,
        fAdsParams,
        "LTV") {

    override val thresholdKey: String
        get() = "fads_last_send_threshold_value"

    override val lastSavedKey: String
        get() = "fads_last_threshold_value"

    override val decimalPlaces: Int
        get() = 5

    override val flagKey: String
        get() = "fads_is_threshold_achieved"

    override val revenueKey: String
        get() = "fads_ltv_user_value"

    override val step: Double
        get() = fAdsParams.interstitialWaterfallEcpm

    override val threshold: Double
        get() = fAdsParams.bannerWaterfallEcpm

    /**
     * Stays false, because nothing in this class changes thresholdAchieved.
     */
    override val isRecursiveEnabled: Boolean
        get() = thresholdAchieved

    private var thresholdAchieved: Boolean = false

    @SuppressLint("VisibleForTests")
    override fun onThresholdReached(fAdsParams: FAdsParams, mapFromImpressionData: HashMap<String, String>) {
        if (hasThreshold()) {
            val paramsMap = HashMap<String, String>().apply { putAll(mapFromImpressionData) }
            Logger.Log.writeLog("Calculating LTV, try to sendEvent: %s ", mapFromImpressionData)
            // The flag is marked before the send, so it is already set whatever happens in the
            // block below.
            markFlagSet()

            runSafely {
                // Values go out as BigDecimal strings, so 0.05 becomes "0.05" and 1.0E-4 becomes
                // "0.00010".
                paramsMap["step"] = BigDecimal.valueOf(step).toString()
                paramsMap["threshold"] = BigDecimal.valueOf(threshold).toString()
                paramsMap.tryAddMediationTag()
                rootEventListener?.FAdsEvent("ad_user_value", paramsMap, EventOption.DEFAULT.value)
            }
        } else {
            Logger.Log.writeLog("Calculating LTV, an event error, empty ltv params in the config!")
        }
    }
}
