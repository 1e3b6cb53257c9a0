/*
 * Sends each ad impression's data as the "ad_user_value" event for the base LTV track, configured
 * by ltvStep and ltvThreshold from FAdsParams. FadsUserReporting drives the flow and persists
 * state under the keys given here, then calls sendEvent. sendEvent checks that a threshold exists,
 * copies the impression map, adds step, threshold and mediation version, and passes the map to the
 * listener.
 */
package com.almedex.admobmediation.reporting

import android.annotation.SuppressLint
import com.almedex.admobmediation.EventLevel
import com.almedex.admobmediation.FAdsParams
import com.almedex.admobmediation.FAdsUtils
import com.almedex.admobmediation.FadsSystemStorage
import com.almedex.admobmediation.FadsTaskExecutor

private const val KEY_EVENT = "ad_user_value"

class FadsUserLtvReporting constructor(
    private val taskExecutor: FadsTaskExecutor,
    systemStorage: FadsSystemStorage,
    private val fAdsParams: FAdsParams
) : FadsUserReporting(taskExecutor, systemStorage, fAdsParams, "LTV") {

    private val isNeedSeparateEveryStepsInEvents = true

    /**
     * These keys have no ltv_2 or adjust prefix, so each reporter keeps separate stored values.
     */
    override val KEY_THRESHOLD_ACHIEVED: String get() = "fads_is_threshold_achieved"
    override val KEY_LENGTH: Int get() = 5
    override val KEY_LAST_THRESHOLD_VALUE: String get() = "fads_last_threshold_value"
    override val KEY_LAST_SEND_THRESHOLD_VALUE: String get() = "fads_last_send_threshold_value"
    override val KEY_USER_VALUE_ON_DISK: String get() = "fads_ltv_user_value"
    override fun isNeedSeparateEveryStepsInEvents(): Boolean = isNeedSeparateEveryStepsInEvents
    override val LTV2UserValue: Double get() = LTV2UserValueOnDisk
    override val step: Double get() = fAdsParams.ltvStep
    override val threshold: Double get() = fAdsParams.ltvThreshold

    @SuppressLint("VisibleForTests")
    override fun sendEvent(fAdsParams: FAdsParams, mapFromImpressionData: HashMap<String, String>) {
        if (checkIfThresholdExists()) {
            // The copy keeps the added entries out of mapFromImpressionData, which is also the map
            // that gets logged.
            val map = hashMapOf<String, String>().apply {
                putAll(mapFromImpressionData)
            }
            FAdsUtils.writeLogs("Calculating LTV, try to sendEvent: $mapFromImpressionData")
            saveFlagIfFirstEventSent()
            try {
                // A threshold of 1.5 becomes "1.5"; NaN or infinity makes toBigDecimal throw,
                // which the Exception branch logs before any event is sent.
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
        } else FAdsUtils.writeLogs("Calculating LTV, an event error, empty ltv params in the config!")
    }
}
