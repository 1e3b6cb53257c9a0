/*
 * Emits the ad_user_value event through the listener, using ltvStep and ltvThreshold from
 * FAdsParams. When sendEvent finds no threshold config, it logs and returns. Otherwise it works on
 * a copy of the impression map and calls saveFlagIfFirstEventSent. It then adds step and threshold
 * as strings, sets the mediation version through FAdsUtils and fires the event at the DEFAULT
 * level, logging rather than throwing any failure.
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

private const val KEY_EVENT = "ad_user_value"

internal class FadsUserLtvReporting constructor(
    private val taskExecutor: FadsTaskExecutor,
    systemStorage: FadsSystemStorage,
    private val fAdsParams: FAdsParams
) : FadsUserReporting(taskExecutor, systemStorage, fAdsParams, "LTV") {

    /**
     * Fixed at true, so every step is reported separately, the same as in the LTV_2 reporter.
     */
    private val isNeedSeparateEveryStepsInEvents = true

    /**
     * Call callback via FadsListener after threshold event happened
     * key: ad_user_value
     */
    @SuppressLint("VisibleForTests")
    override fun sendEvent(fAdsParams: FAdsParams, mapFromImpressionData: HashMap<String, String>) {
        if (!checkIfThresholdExists()) {
            LogManager.writeLogs("Calculating LTV, an event error, empty ltv params in the config!")
            return
        }
        val fAdsMap = hashMapOf<String, String>()
        // Copying first means the put calls below and setMediationVersionV3 only touch this local
        // map.
        fAdsMap.putAll(mapFromImpressionData)
        LogManager.writeLogs("Calculating LTV, try to sendEvent: %s ", mapFromImpressionData)
        saveFlagIfFirstEventSent()
        try {
            // For example, a step of 0.01 gives "0.01" and a threshold of 5.0 gives "5.0", and
            // each replaces any same-named key from the impression data.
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
     * These keys lack the ltv_2 and adjust prefixes used by the other reporters, so the three
     * reporters' stored values never share a key.
     */
    override val KEY_LAST_THRESHOLD_VALUE: String get() = "fads_last_threshold_value"
    override val KEY_THRESHOLD_ACHIEVED: String get() = "fads_is_threshold_achieved"
    override val KEY_LAST_SEND_THRESHOLD_VALUE: String get() = "fads_last_send_threshold_value"
    override val KEY_USER_VALUE_ON_DISK: String get() = "fads_ltv_user_value"
    override fun getLTV2UserValue(): Double = LTV2UserValueOnDisk
    override val step: Double get() = fAdsParams.ltvStep
    override val threshold: Double get() = fAdsParams.ltvThreshold
}
