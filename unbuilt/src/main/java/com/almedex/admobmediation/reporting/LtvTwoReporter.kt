/*
 * Follows the same flow as the LTV reporter but for a second, independent revenue track tagged
 * "LTV_2", which sends "ad_user_value_2". Every storage key carries the ltv_2 prefix, so this
 * track's stored revenue and threshold state stay apart from the first track's. Step and threshold
 * come from the ltv2 fields of FAdsParams on each access. sendEvent merges the impression data
 * with step, threshold and the mediation tag in a fresh map and passes it to the listener.
 */
package com.almedex.admobmediation.reporting

import android.annotation.SuppressLint
import com.almedex.admobmediation.FAdsHelpers
import com.almedex.admobmediation.FAdsParams
import com.almedex.admobmediation.FAdsUtils
import com.almedex.admobmediation.LogLevel2
import com.almedex.admobmediation.SystemStorage
import com.almedex.admobmediation.TaskExecutor
import java.math.BigDecimal

internal class LtvTwoReporter(
    private val taskExecutor: TaskExecutor,
    systemStorage: SystemStorage,
    private val fAdsParams: FAdsParams
) : BaseReporter(taskExecutor, systemStorage, fAdsParams, "LTV_2") {

    private val enabled: Boolean = true

    override val revenueKey: String
        get() = "fads_ltv_2_user_value"

    override val lastSendThresholdKey: String
        get() = "fads_ltv_2_last_send_threshold_value"

    override fun getUserRevenue(): Double {
        return storedRevenue
    }

    @SuppressLint("VisibleForTests")
    override fun sendEvent(fAdsParams: FAdsParams, mapFromImpressionData: HashMap<String, String>) {
        if (isReportingEnabled) {
            val map = hashMapOf<String, String>()
            // Copying into a new map leaves the caller's impression data unchanged.
            map.putAll(mapFromImpressionData)
            FAdsUtils.logDebug("Calculating LTV_2, try to sendEvent: $mapFromImpressionData")
            ensureStored()
            FAdsHelpers.runSafely {
                // Sent as plain decimal text rather than in Double's exponent form.
                val stepStr = BigDecimal.valueOf(step).toString()
                map.put("step", stepStr)
                val thresholdStr = BigDecimal.valueOf(threshold).toString()
                map.put("threshold", thresholdStr)
                FAdsUtils.addMediationTag(map)
                listener?.FAdsEvent("ad_user_value_2", map, LogLevel2.DEFAULT.level)
            }
        } else {
            FAdsUtils.logDebug("Calculating LTV_2, an event error, empty ltv_2 params in the config!")
        }
    }

    override val lastThresholdKey: String
        get() = "fads_ltv_2_last_threshold_value"
    override val roundingScale: Int
        get() = 5

    /**
     * Always true, since enabled is a constant true.
     */
    override val isStepEnabled: Boolean = enabled
    override val step: Double
        get() = fAdsParams.ltv2Step

    override val thresholdAchievedKey: String
        get() = "fads_ltv_2_is_threshold_achieved"

    override val threshold: Double
        get() = fAdsParams.ltv2Threshold
}
