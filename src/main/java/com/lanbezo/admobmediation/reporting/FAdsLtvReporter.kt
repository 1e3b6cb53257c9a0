/*
 * Reports the LTV user value through the FAdsUserReporting base class, passing it the task runner,
 * storage, params and the "LTV" name. The overrides give the storage key names and take threshold
 * and step from fAdsParams.ltvThreshold and ltvStep, which FAdsReportingParams.applyParams fills.
 * When the threshold is enabled, sendEvent marks it achieved and passes an "ad_user_value" event
 * to the listener, if one is set.
 */
package com.lanbezo.admobmediation.reporting

import android.annotation.SuppressLint
import com.lanbezo.admobmediation.LogLevel
import com.lanbezo.admobmediation.FAdsParams
import com.lanbezo.admobmediation.FAdsSystemStorage
import com.lanbezo.admobmediation.FAdsTaskRunner
import com.lanbezo.admobmediation.FAdsUtils
import java.math.BigDecimal
import java.util.HashMap

@SuppressLint("VisibleForTests")
class FAdsLtvReporter(
    private val taskExecutor: FAdsTaskRunner,
    systemStorage: FAdsSystemStorage,
    private val fAdsParams: FAdsParams
) : FAdsUserReporting(taskExecutor, systemStorage, fAdsParams, "LTV") {

    override val decimalScale: Int
        get() = 9

    /**
     * These keys are separate from the "fads_ltv_2_" keys of FAdsLtv2Reporter, so LTV and LTV_2
     * values do not overwrite each other wherever the base class uses them.
     */
    override val thresholdAchievedKey: String
        get() = "fads_is_threshold_achieved"

    override val userValueKey: String
        get() = "fads_ltv_user_value"

    override val revenue: Double
        get() = currentRevenue

    override val lastSentThresholdKey: String
        get() = "fads_last_send_threshold_value"

    override val lastThresholdKey: String
        get() = "fads_last_threshold_value"

    override val threshold: Double
        get() = fAdsParams.ltvThreshold

    override val isSendEventEnabled: Boolean = true

    override val stepValue
        get() = fAdsParams.ltvStep

    override fun sendEvent(fAdsParams: FAdsParams, mapFromImpressionData: HashMap<String, String>) {
        if (!isThresholdEnabled) {
            FAdsUtils.logIfDebug("Calculating LTV, an event error, empty ltv params in the config!")
            return
        }
        val params2Event = HashMap<String, String>()
        params2Event.putAll(mapFromImpressionData.toMap())
        FAdsUtils.logIfDebug("Calculating LTV, try to sendEvent: $mapFromImpressionData")

        // The flag is set before the try, so a failure while building or sending the event does
        // not undo it.
        markThresholdAchieved()

        try {
            // For example a step of 0.05 becomes "0.05" and 1.0E-5 becomes "0.000010", since
            // toPlainString never uses exponent form.
            val value = BigDecimal.valueOf(stepValue).toPlainString()
            params2Event["step"] = value
            val threshold = BigDecimal.valueOf(this.threshold).toPlainString()
            params2Event["threshold"] = threshold

            FAdsUtils.putMediation(params2Event)

            listener?.FAdsEvent("ad_user_value", params2Event, LogLevel.DEFAULT.level)
        } catch (exception: Exception) {
            FAdsUtils.logIfDebug("tryThreadSafety error: " + exception.localizedMessage)
        } catch (exception: NoSuchMethodError) {
            FAdsUtils.logIfDebug("tryThreadSafety error: " + exception.localizedMessage)
        } catch (exception: NoSuchFieldError) {
            FAdsUtils.logIfDebug("tryThreadSafety error: " + exception.localizedMessage)
        } catch (exception: NoClassDefFoundError) {
            FAdsUtils.logIfDebug("tryThreadSafety error: " + exception.localizedMessage)
        }
    }
}
