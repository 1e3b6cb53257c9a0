/*
 * Reports the LTV_2 user value through the FAdsUserReporting base class, which gets the task
 * runner, storage, params and the "LTV_2" name. The overrides supply storage key names and read
 * threshold and step from fAdsParams, which FAdsReportingParams.applyParams fills. When the
 * threshold is enabled, sendEvent marks it achieved and passes an "ad_user_value_2" event to the
 * listener, if one is set.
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
class FAdsLtv2Reporter(
    private val taskExecutor: FAdsTaskRunner,
    systemStorage: FAdsSystemStorage,
    private val fAdsParams: FAdsParams
) : FAdsUserReporting(taskExecutor, systemStorage, fAdsParams, "LTV_2") {

    override val decimalScale: Int
        get() = 9

    /**
     * These key strings differ from those FAdsLtvReporter returns, so the two reporters keep
     * separate values wherever the base class uses the keys.
     */
    override val thresholdAchievedKey: String
        get() = "fads_ltv_2_is_threshold_achieved"

    override val userValueKey: String
        get() = "fads_ltv_2_user_value"

    override val revenue: Double
        get() = currentRevenue

    override val lastSentThresholdKey: String
        get() = "fads_ltv_2_last_send_threshold_value"

    override val lastThresholdKey: String
        get() = "fads_ltv_2_last_threshold_value"

    override val threshold: Double
        get() = fAdsParams.ltv2Threshold

    override val isSendEventEnabled: Boolean = true

    override val stepValue
        get() = fAdsParams.ltv2Step

    override fun sendEvent(fAdsParams: FAdsParams, mapFromImpressionData: HashMap<String, String>) {
        if (!isThresholdEnabled) {
            FAdsUtils.logIfDebug("Calculating LTV_2, an event error, empty ltv_2 params in the config!")
            return
        }
        val params2Event = HashMap<String, String>()
        params2Event.putAll(mapFromImpressionData.toMap())
        FAdsUtils.logIfDebug("Calculating LTV_2, try to sendEvent: $mapFromImpressionData")

        // This call comes before the try, so the threshold stays marked achieved even if building
        // or sending the event below throws.
        markThresholdAchieved()

        try {
            // BigDecimal.valueOf goes through Double.toString and toPlainString drops exponent
            // form, so a step of 1.0E-5 is sent as "0.000010" and 0.05 as "0.05".
            val value = BigDecimal.valueOf(stepValue).toPlainString()
            params2Event["step"] = value
            val threshold = BigDecimal.valueOf(this.threshold).toPlainString()
            params2Event["threshold"] = threshold

            FAdsUtils.putMediation(params2Event)

            listener?.FAdsEvent("ad_user_value_2", params2Event, LogLevel.DEFAULT.level)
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
