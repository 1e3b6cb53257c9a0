/*
 * Emits the ad_user_value_2 event through the listener, using the ltv2 step and threshold from
 * FAdsParams. sendEvent returns early if no threshold config exists. Otherwise it copies the
 * impression data, so the caller's map is not changed, and calls saveFlagIfFirstEventSent. It then
 * adds step and threshold as decimal strings, applies FAdsUtils.setMediationVersionV3 to the copy
 * and fires the event at the DEFAULT level.
 */
package com.almedex.applovinmax.feature.reporting

import android.annotation.SuppressLint
import com.almedex.applovinmax.EventLevel
import com.almedex.applovinmax.FAdsParams
import com.almedex.applovinmax.FAdsUtils
import com.almedex.applovinmax.FadsSystemStorage
import com.almedex.applovinmax.FadsTaskExecutor
import com.almedex.applovinmax.logs.LogManager
import java.math.BigDecimal

private const val KEY_EVENT = "ad_user_value_2"

internal class FadsUserLtv2Reporting constructor(
    private val taskExecutor: FadsTaskExecutor,
    systemStorage: FadsSystemStorage,
    private val fAdsParams: FAdsParams
) : FadsUserReporting(taskExecutor, systemStorage, fAdsParams, "LTV_2") {

    /**
     * Always true, which tells the base logic that this reporter, unlike the Adjust one, wants
     * every step as its own event.
     */
    private val isNeedSeparateEveryStepsInEvents = true

    /**
     * Call callback via FadsListener after threshold event happened
     * key: ad_user_value_2
     */
    @SuppressLint("VisibleForTests")
    override fun sendEvent(fAdsParams: FAdsParams, mapFromImpressionData: HashMap<String, String>) {
        if (!checkIfThresholdExists()) {
            LogManager.writeLogs("Calculating LTV_2, an event error, empty ltv_2 params in the config!")
            return
        }
        val fAdsMap = hashMapOf<String, String>()
        fAdsMap.putAll(mapFromImpressionData)
        LogManager.writeLogs("Calculating LTV_2, try to sendEvent: %s ", mapFromImpressionData)
        // Called before the listener send, so it runs even if building or sending the event later
        // throws.
        saveFlagIfFirstEventSent()
        try {
            // BigDecimal.valueOf goes through Double.toString, so a step of 0.5 becomes "0.5" and
            // a threshold of 10.0 becomes "10.0"; any "step" or "threshold" keys already in the
            // impression data are overwritten.
            fAdsMap["step"] = BigDecimal.valueOf(step).toString()
            fAdsMap["threshold"] = BigDecimal.valueOf(threshold).toString()
            FAdsUtils.setMediationVersionV3(fAdsMap)
            fAdsListener?.FAdsEvent(KEY_EVENT, fAdsMap, EventLevel.DEFAULT.level())
        } catch (e: Exception) {
            LogManager.writeLogs("tryThreadSafety error: %s ", e.localizedMessage)
        } catch (e: NoSuchMethodError) {
            LogManager.writeLogs("tryThreadSafety error: %s ", e.localizedMessage)
        } catch (e: NoSuchFieldError) {
            LogManager.writeLogs("tryThreadSafety error: %s ", e.localizedMessage)
        } catch (e: NoClassDefFoundError) {
            LogManager.writeLogs("tryThreadSafety error: %s ", e.localizedMessage)
        }
    }

    override fun isNeedSeparateEveryStepsInEvents(): Boolean {
        return isNeedSeparateEveryStepsInEvents
    }

    override val KEY_LENGTH: Int get() = 5
    /**
     * The fads_ltv_2_ prefix keeps these keys apart from the LTV reporter's fads_ keys and the
     * Adjust reporter's keys.
     */
    override val KEY_LAST_THRESHOLD_VALUE: String get() = "fads_ltv_2_last_threshold_value"
    override val KEY_THRESHOLD_ACHIEVED: String get() = "fads_ltv_2_is_threshold_achieved"
    override val KEY_LAST_SEND_THRESHOLD_VALUE: String get() = "fads_ltv_2_last_send_threshold_value"
    override val KEY_USER_VALUE_ON_DISK: String get() = "fads_ltv_2_user_value"
    override fun getLTV2UserValue(): Double = LTV2UserValueOnDisk
    override val step: Double get() = fAdsParams.ltv2Step
    override val threshold: Double get() = fAdsParams.ltv2Threshold
}
