/*
 * Sends the "ad_user_value" event for the first LTV tracker, built on LtvBase under the name
 * "LTV". Its step and threshold come from the LTV getters of FAdsParams, which
 * ReportingConfigParser fills from "ltv_reporting". It matches Ltv2Reporting except for these
 * getters, the key strings and the event name, so a change to sendImpressionData has to be made in
 * both classes to keep them alike.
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
 * Класс для расчета LTV репортинга
 */
class LtvReporting(
    private val taskExecutor: FAdsTaskExecutor,
    systemStorage: FAdsSystemStorage,
    private val fAdsParams: FAdsParams
) : LtvBase(taskExecutor, systemStorage, fAdsParams, "LTV") {

    /**
     * Always true here; the setLtvEnabled flag that ReportingConfigParser sets on FAdsParams is
     * not read in this class.
     */
    override val enabled: Boolean = true

    override fun getStepSize(): Double {
        return fAdsParams.getLtvStep()
    }

    override fun getThresholdValue(): Double {
        return fAdsParams.getLtvThreshold()
    }

    /**
     * These four key strings are the only names that separate this tracker from Ltv2Reporting,
     * whose keys insert "ltv_2"; reusing one of them would make the two trackers share it.
     */
    override fun getRevenueKey(): String = "fads_ltv_user_value"

    override fun getLastSendingKey(): String = "fads_last_send_threshold_value"

    override fun getLastThresholdKey(): String = "fads_last_threshold_value"

    override fun getParams(): String = "fads_is_threshold_achieved"
    override fun getRewardedUseCase(): Int {
        return 5
    }

    override fun getRevenueCap(): Double = getNetworkStatus()

    @SuppressLint("VisibleForTests")
    override fun sendImpressionData(fAdsParams: FAdsParams, mapFromImpressionData: HashMap<String, String>) {
        // If onAppBackgrounded() returns false, nothing is sent and only a debug line is written.
        if (onAppBackgrounded()) {
            val mutableParams = HashMap<String, String>()
            mutableParams.putAll(mapFromImpressionData)
            FAdsUtils.logDebug("Calculating LTV, try to sendEvent: $mapFromImpressionData")
            markStoredFlag()
            try {
                val step = BigDecimal.valueOf(getStepSize()).toString()
                mutableParams["step"] = step
                val threshold = BigDecimal.valueOf(getThresholdValue()).toString()
                mutableParams["threshold"] = threshold
                FAdsUtils.addMediationTag(mutableParams)
                // A null listener means no event is sent and nothing is logged.
                getListener()?.FAdsEvent("ad_user_value", mutableParams, FAdsEventKind.DEFAULT.value)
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
            FAdsUtils.logDebug("Calculating LTV, an event error, empty ltv params in the config!")
        }
    }

}
