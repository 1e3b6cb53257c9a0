/*
 * Reports ad revenue to Adjust through the listener callback, but only while the user is within
 * eight days of install. sendEvent stops early if no threshold config exists, logs the attempt and
 * calls saveFlagIfFirstEventSent. It then compares the install-day count with MAX_DAY_ALLOWED and
 * forwards the impression's value as a Double, together with fixed network, ad unit and placement
 * labels. The storage keys, step and threshold it overrides are supplied to the FadsUserReporting
 * base, and step and threshold are read from FAdsParams on every access.
 */
package com.almedex.applovinmax.feature.reporting

import com.almedex.applovinmax.FAdsParams
import com.almedex.applovinmax.FadsSystemStorage
import com.almedex.applovinmax.FadsTaskExecutor
import com.almedex.applovinmax.logs.LogManager
import com.almedex.applovinmax.usecases.FAdsCountDaysFromInstallUseCase

/**
 * Inclusive upper bound on days since install: a day count of 8 still sends, 9 does not.
 */
private const val MAX_DAY_ALLOWED = 8L
const val ADJUST_REPORTING_NETWORK = "MAX"
const val ADJUST_REPORTING_ADUNIT = "adunit"
const val ADJUST_REPORTING_PLACEMENT = "placement"

internal class FadsUserAdjustReporting constructor(
    private val taskExecutor: FadsTaskExecutor,
    systemStorage: FadsSystemStorage,
    private val fAdsCountDaysFromInstallUseCase: FAdsCountDaysFromInstallUseCase,
    private val fAdsParams: FAdsParams
) : FadsUserReporting(taskExecutor, systemStorage, fAdsParams, "Adjust") {

    /**
     * Never reassigned, so this reporter always answers false, unlike the two LTV reporters, which
     * answer true.
     */
    private var isNeedSeparateEveryStepsInEvents = false

    private fun checkNeedSendEvent(daysFromFirstLaunch: Int) =
        daysFromFirstLaunch <= getMaxTimeAllowed()

    override fun isNeedSeparateEveryStepsInEvents(): Boolean {
        return isNeedSeparateEveryStepsInEvents
    }

    /**
     * Call callback via FadsListener after threshold event happened
     */
    override fun sendEvent(fAdsParams: FAdsParams, mapFromImpressionData: HashMap<String, String>) {
        if (!checkIfThresholdExists()) {
            LogManager.writeLogs("Calculating Adjust, an event error, empty adjust params in the config!")
            return
        }
        // Five %s placeholders match the five arguments; a missing "value" is logged as an empty
        // string.
        LogManager.writeLogs(
            "Calculating Adjust, try to sendEvent on client: %s %s %s %s %s ",
            "Revenue:  ",
            mapFromImpressionData["value"] ?: "",
            "Network: $ADJUST_REPORTING_NETWORK, ",
            "AdUnit: $ADJUST_REPORTING_ADUNIT, ",
            "Placement: $ADJUST_REPORTING_PLACEMENT"
        )
        // Runs before the day check, so it happens even when the event is then dropped for being
        // too late.
        saveFlagIfFirstEventSent()
        if (checkNeedSendEvent(fAdsCountDaysFromInstallUseCase.days)) {
            val fAdsMap = hashMapOf<String, String>()
            fAdsMap.putAll(mapFromImpressionData)
            try {
                fAdsMap["value"]?.let { value ->
                    fAdsListener?.FAdsAdjustReporting(
                        value.toDouble(),
                        ADJUST_REPORTING_NETWORK,
                        ADJUST_REPORTING_ADUNIT,
                        ADJUST_REPORTING_PLACEMENT
                    )
                }
            } catch (e: Exception) {
                LogManager.writeLogs("tryThreadSafety error: %s ", e.localizedMessage)
            } catch (e: NoSuchMethodError) {
                LogManager.writeLogs("tryThreadSafety error: %s ", e.localizedMessage)
            } catch (e: NoSuchFieldError) {
                LogManager.writeLogs("tryThreadSafety error: %s ", e.localizedMessage)
            } catch (e: NoClassDefFoundError) {
                LogManager.writeLogs("tryThreadSafety error: %s ", e.localizedMessage)
            }
        } else LogManager.writeLogs("Calculating Adjust. %s ", "More then 8 days have passed since the first launch")
    }

    override val KEY_LENGTH: Int get() = 5
    /**
     * The fads_adjust_ prefix keeps these key strings distinct from those of the LTV and LTV_2
     * reporters.
     */
    override val KEY_LAST_THRESHOLD_VALUE: String get() = "fads_adjust_last_threshold_value"
    override val KEY_THRESHOLD_ACHIEVED: String get() = "fads_adjust_is_threshold_achieved"
    override val KEY_LAST_SEND_THRESHOLD_VALUE: String get() = "fads_adjust_last_send_threshold_value"
    override val KEY_USER_VALUE_ON_DISK: String get() = "fads_adjust_user_value"
    override fun getLTV2UserValue(): Double = LTV2UserValueOnDisk
    override val step: Double get() = fAdsParams.adjustStep
    override val threshold: Double get() = fAdsParams.adjustThreshold
    private fun getMaxTimeAllowed(): Long = MAX_DAY_ALLOWED
}
