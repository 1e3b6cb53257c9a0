/*
 * Reports the user's accumulated ad revenue as an "ad_user_value" event under the "LTV" tag,
 * supplying BaseReporter with its storage keys, step, threshold and rounding scale. Step and
 * threshold are read from FAdsParams on each access, so a changed config is picked up without
 * rebuilding the reporter. sendEvent copies the impression map, adds step, threshold and the
 * mediation tag, and hands the result to the listener.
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

internal class LtvReporter(
    private val taskExecutor: TaskExecutor,
    systemStorage: SystemStorage,
    private val fAdsParams: FAdsParams
) : BaseReporter(taskExecutor, systemStorage, fAdsParams, "LTV") {

    private var achieved =  false

    override val revenueKey: String
        get() = "fads_ltv_user_value"

    override val lastSendThresholdKey: String
        get() = "fads_last_send_threshold_value"

    override fun getUserRevenue(): Double {
        return storedRevenue
    }

    @SuppressLint("VisibleForTests")
    override fun sendEvent(fAdsParams: FAdsParams, mapFromImpressionData: HashMap<String, String>) {
        // When reporting is off, only a debug line is written and no event goes out.
        if (isReportingEnabled) {
            val map = hashMapOf<String, String>()
            map.putAll(mapFromImpressionData)
            FAdsUtils.logDebug("Calculating LTV, try to sendEvent: $mapFromImpressionData")
            ensureStored()
            FAdsHelpers.runSafely {
                // BigDecimal avoids Double's exponent form, so a step of 1.0E-5 is sent as
                // "0.000010".
                val stepStr = BigDecimal.valueOf(step).toString()
                map.put("step", stepStr)
                val thresholdStr = BigDecimal.valueOf(threshold).toString()
                map.put("threshold", thresholdStr)
                FAdsUtils.addMediationTag(map)
                listener?.FAdsEvent("ad_user_value", map, LogLevel2.DEFAULT.level)
            }
        } else {
            FAdsUtils.logDebug("Calculating LTV, an event error, empty ltv params in the config!")
        }
    }

    override val lastThresholdKey: String
        get() = "fads_last_threshold_value"
    override val roundingScale: Int
        get() = 5

    /**
     * This is read once during construction, so it keeps achieved's initial false even if achieved
     * changes later.
     */
    override val isStepEnabled: Boolean = achieved
    override val step: Double
        get() = fAdsParams.ltvStep

    override val thresholdAchievedKey: String
        get() = "fads_is_threshold_achieved"

    override val threshold: Double
        get() = fAdsParams.ltvThreshold
}
