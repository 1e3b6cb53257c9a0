/*
 * Sends each impression as an "ad_user_value" event at IMPORTANT level, with the configured step
 * and threshold added. Unlike the Adjust reporter, it applies no day window: the only condition is
 * that the config holds threshold values.
 */
package com.almedex.applovinmax

import java.math.BigDecimal

private const val KEY_EVENT = "ad_user_value"

class FadsUserLtvReporting(
    private val taskExecutor: FadsTaskExecutor,
    systemStorage: FadsSystemStorage,
    private val fAdsParams: FAdsParams
) : FadsUserReporting(
    taskExecutor,
    systemStorage,
    fAdsParams,
    "LTV"
) {

    override val KEY_LAST_THRESHOLD_VALUE get() = "fads_last_threshold_value"

    override val KEY_LAST_SEND_THRESHOLD_VALUE get() = "fads_last_send_threshold_value"

    override val KEY_USER_VALUE_ON_DISK get() = "fads_ltv_user_value"

    override val KEY_THRESHOLD_ACHIEVED get() = "fads_is_threshold_achieved"

    override val step: Double get() = fAdsParams.ltvStep

    override val threshold: Double get() = fAdsParams.ltvThreshold

    override val KEY_LENGTH get() = 5

    override fun sendEvent(fAdsParams: FAdsParams, mapFromImpressionData: HashMap<String, String>) {
        if (checkIfThresholdExists()) {
            FAdsUtils.writeLogs("Calculating LTV, try to sendEvent: $mapFromImpressionData")
            saveFlagIfFirstEventSent()
            taskExecutor.runOnUiThread {
                trySafety {
                    // Copying into a new map leaves the caller's map unchanged; any impression
                    // entry named "step" or "threshold" is overwritten below.
                    val bundle = HashMap<String, String>()
                    bundle.putAll(mapFromImpressionData)
                    // BigDecimal.valueOf starts from the double's shortest decimal form, so a step
                    // of 0.01 is sent as "0.01", not as its long binary expansion.
                    bundle["step"] = BigDecimal.valueOf(step).toString()
                    bundle["threshold"] = BigDecimal.valueOf(threshold).toString()
                    fAdsListener?.FAdsEvent(KEY_EVENT, bundle, EventLevel.IMPORTANT.level())
                }
            }
        } else {
            FAdsUtils.writeLogs("Calculating LTV, an event error, empty ltv params in the config!")
        }
    }
}
