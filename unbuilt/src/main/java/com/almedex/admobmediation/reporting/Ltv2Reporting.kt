/*
 * Sends the "ad_user_value_2" event for the second LTV tracker, built on LtvBase under the name
 * "LTV_2". Its step and threshold come from the LTV_2 getters of FAdsParams, which
 * ReportingConfigParser fills from "ltv_reporting_2". sendImpressionData copies the impression
 * map, adds both values as plain decimal strings plus the mediation tag, and passes the result to
 * the listener.
 */
package com.almedex.admobmediation.reporting

import android.annotation.SuppressLint
import com.almedex.admobmediation.FAdsEventKind
import com.almedex.admobmediation.FAdsParams
import com.almedex.admobmediation.FAdsSystemStorage
import com.almedex.admobmediation.FAdsTaskExecutor
import com.almedex.admobmediation.FAdsUtils
import java.math.BigDecimal

/**
 * Класс для расчета LTV_2 репортинга
 */
class Ltv2Reporting(
    private val taskExecutor: FAdsTaskExecutor,
    systemStorage: FAdsSystemStorage,
    private val fAdsParams: FAdsParams
) : LtvBase(taskExecutor, systemStorage, fAdsParams, "LTV_2") {

    override val enabled: Boolean = true

    override fun getStepSize(): Double {
        return fAdsParams.getLtv2Step()
    }

    override fun getThresholdValue(): Double {
        return fAdsParams.getLtv2Threshold()
    }

    override fun getRevenueKey(): String = "fads_ltv_2_user_value"

    override fun getLastSendingKey(): String = "fads_ltv_2_last_send_threshold_value"

    override fun getLastThresholdKey(): String = "fads_ltv_2_last_threshold_value"

    override fun getParams(): String = "fads_ltv_2_is_threshold_achieved"
    override fun getRewardedUseCase(): Int {
        return 5
    }

    override fun getRevenueCap(): Double = getNetworkStatus()

    @SuppressLint("VisibleForTests")
    override fun sendImpressionData(fAdsParams: FAdsParams, mapFromImpressionData: HashMap<String, String>) {
        if (onAppBackgrounded()) {
            // Copy into a new map so that the step, threshold and tag keys go into the copy rather
            // than into the caller's map.
            val mutableParams = HashMap<String, String>()
            mutableParams.putAll(mapFromImpressionData)
            FAdsUtils.logDebug("Calculating LTV_2, try to sendEvent: $mapFromImpressionData")
            // Called before the try block, so it runs even when building or sending the event
            // fails below.
            markStoredFlag()
            try {
                // BigDecimal.valueOf goes through Double.toString and its toString avoids exponent
                // form for small values, so a step of 0.0001 becomes "0.00010" instead of
                // "1.0E-4".
                val step = BigDecimal.valueOf(getStepSize()).toString()
                mutableParams["step"] = step
                val threshold = BigDecimal.valueOf(getThresholdValue()).toString()
                mutableParams["threshold"] = threshold
                FAdsUtils.addMediationTag(mutableParams)
                getListener()?.FAdsEvent("ad_user_value_2", mutableParams, FAdsEventKind.DEFAULT.value)
            } catch (error: Exception) {
                FAdsUtils.logDebug("tryThreadSafety error: ${error.localizedMessage}")
            } catch (error: NoSuchMethodError) {
                FAdsUtils.logDebug("tryThreadSafety error: ${error.localizedMessage}")
            } catch (error: NoSuchFieldError) {
                FAdsUtils.logDebug("tryThreadSafety error: ${error.localizedMessage}")
            } catch (error: NoClassDefFoundError) {
                FAdsUtils.logDebug("tryThreadSafety error: ${error.localizedMessage}")
            }
        } else {
            FAdsUtils.logDebug("Calculating LTV_2, an event error, empty ltv_2 params in the config!")
        }
    }
}
