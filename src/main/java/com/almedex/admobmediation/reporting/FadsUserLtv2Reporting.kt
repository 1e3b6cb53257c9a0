/*
 * Reports ad impression data as the "ad_user_value_2" analytics event, using the ltv_2 step and
 * threshold from FAdsParams. The shared FadsUserReporting base owns the listener and stored state;
 * this subclass supplies its own ltv_2 storage keys and builds the event in sendEvent. Unlike the
 * Adjust reporter, it has no limit on days since install.
 */
package com.almedex.admobmediation.reporting

import android.annotation.SuppressLint
import com.almedex.admobmediation.EventLevel
import com.almedex.admobmediation.FAdsParams
import com.almedex.admobmediation.FAdsUtils
import com.almedex.admobmediation.FadsSystemStorage
import com.almedex.admobmediation.FadsTaskExecutor

private const val KEY_EVENT = "ad_user_value_2"

class FadsUserLtv2Reporting constructor(
    private val taskExecutor: FadsTaskExecutor,
    systemStorage: FadsSystemStorage,
    private val fAdsParams: FAdsParams
) : FadsUserReporting(taskExecutor, systemStorage, fAdsParams, "LTV_2") {
    /**
     * Returned through isNeedSeparateEveryStepsInEvents(); it is true here and false in the Adjust
     * reporter.
     */
    private val isNeedSeparateEveryStepsInEvents = true
    override val LTV2UserValue: Double get() = LTV2UserValueOnDisk
    override val step: Double get() = fAdsParams.ltv2Step
    override val threshold: Double get() = fAdsParams.ltv2Threshold

    override val KEY_THRESHOLD_ACHIEVED: String get() = "fads_ltv_2_is_threshold_achieved"
    override val KEY_LENGTH: Int get() = 5
    override val KEY_LAST_THRESHOLD_VALUE: String get() = "fads_ltv_2_last_threshold_value"
    override val KEY_LAST_SEND_THRESHOLD_VALUE: String get() = "fads_ltv_2_last_send_threshold_value"
    override val KEY_USER_VALUE_ON_DISK: String get() = "fads_ltv_2_user_value"
    override fun isNeedSeparateEveryStepsInEvents(): Boolean = isNeedSeparateEveryStepsInEvents

    @SuppressLint("VisibleForTests")
    override fun sendEvent(fAdsParams: FAdsParams, mapFromImpressionData: HashMap<String, String>) {
        if (checkIfThresholdExists()) {
            // The copy keeps the step, threshold and version entries added below out of the
            // caller's map; the log line prints the original map without them.
            val map = hashMapOf<String, String>().apply {
                putAll(mapFromImpressionData)
            }
            FAdsUtils.writeLogs("Calculating LTV_2, try to sendEvent: $mapFromImpressionData")
            saveFlagIfFirstEventSent()
            try {
                // Double.toBigDecimal goes through the Double's string form, so a step of 0.05 is
                // written as "0.05"; a NaN or infinite value throws NumberFormatException, which
                // is caught below, and no event is sent.
                map["step"] = step.toBigDecimal().toString()
                map["threshold"] = threshold.toBigDecimal().toString()
                FAdsUtils.setMediationVersionV4(map)
                fAdsListener?.FAdsEvent(KEY_EVENT, map, EventLevel.DEFAULT.level())
            } catch (e: Exception) {
                FAdsUtils.writeLogs("tryThreadSafety error: ${e.localizedMessage}")
            } catch (e: NoSuchMethodError) {
                FAdsUtils.writeLogs("tryThreadSafety error: ${e.localizedMessage}")
            } catch (e: NoSuchFieldError) {
                FAdsUtils.writeLogs("tryThreadSafety error: ${e.localizedMessage}")
            } catch (e: NoClassDefFoundError) {
                FAdsUtils.writeLogs("tryThreadSafety error: ${e.localizedMessage}")
            }
        } else FAdsUtils.writeLogs("Calculating LTV_2, an event error, empty ltv_2 params in the config!")
    }
}
