/*
 * Forwards ad impression revenue to an Adjust reporting callback, but only during the first days
 * after install. It plugs its own storage keys, plus the step and threshold from FAdsParams, into
 * the shared FadsUserReporting base, which calls sendEvent with the impression map. sendEvent
 * first checks that a threshold is configured, then checks the install-day count. Last, it hands
 * the parsed "value" to the listener with fixed network, ad unit and placement labels.
 */
package com.almedex.admobmediation.reporting

import com.almedex.admobmediation.FAdsParams
import com.almedex.admobmediation.FAdsUtils
import com.almedex.admobmediation.FadsSystemStorage
import com.almedex.admobmediation.FadsTaskExecutor
import com.almedex.admobmediation.usecases.FAdsCountDaysFromInstallUseCase

/**
 * Fixed labels passed on every Adjust callback; they are not read from the impression data.
 */
const val ADJUST_REPORTING_NETWORK = "AdMob"
const val ADJUST_REPORTING_ADUNIT = "adunit"
const val ADJUST_REPORTING_PLACEMENT = "placement"

/**
 * The cut-off is inclusive: day 8 still reports and day 9 does not; it is also quoted in the skip
 * log.
 */
private const val MAX_DAY_ALLOWED: Long = 8

class FadsUserAdjustReporting constructor(
    private val taskExecutor: FadsTaskExecutor,
    private val systemStorage: FadsSystemStorage,
    private val fAdsCountDaysFromInstallUseCase: FAdsCountDaysFromInstallUseCase,
    private val fAdsParams: FAdsParams
) : FadsUserReporting(taskExecutor, systemStorage, fAdsParams, "Adjust") {
    /**
     * Returned to the base class through isNeedSeparateEveryStepsInEvents(); it is false here,
     * unlike both LTV reporters.
     */
    private val isNeedSeparateEveryStepsInEvents = false

    private fun checkNeedSendEvent(daysFromInstall: Int): Boolean = daysFromInstall <= getMaxTimeAllowed()

    /**
     * Keys carry an adjust prefix, so this reporter's stored state stays apart from the LTV
     * reporters'.
     */
    override val KEY_THRESHOLD_ACHIEVED: String get() = "fads_adjust_is_threshold_achieved"
    override val KEY_LENGTH: Int get() = 5
    override val KEY_LAST_THRESHOLD_VALUE: String get() = "fads_adjust_last_threshold_value"
    override val KEY_LAST_SEND_THRESHOLD_VALUE: String get() = "fads_adjust_last_send_threshold_value"
    override val KEY_USER_VALUE_ON_DISK: String get() = "fads_adjust_user_value"
    override fun isNeedSeparateEveryStepsInEvents(): Boolean = isNeedSeparateEveryStepsInEvents
    override val LTV2UserValue: Double get() = LTV2UserValueOnDisk
    override val step: Double get() = fAdsParams.adjustStep
    override val threshold: Double get() = fAdsParams.adjustThreshold

    override fun sendEvent(fAdsParams: FAdsParams, mapFromImpressionData: HashMap<String, String>) {
        if (checkIfThresholdExists()) {
            FAdsUtils.writeLogs("Calculating Adjust, try to sendEvent on client: Revenue: ${mapFromImpressionData["value"]}, Network: $ADJUST_REPORTING_NETWORK, AdUnit: $ADJUST_REPORTING_ADUNIT, Placement: $ADJUST_REPORTING_PLACEMENT")
            // Runs before the day check, so it happens even when the event is then skipped because
            // too many days have passed.
            saveFlagIfFirstEventSent()
            if (checkNeedSendEvent(fAdsCountDaysFromInstallUseCase.getDays())) {
                val map = hashMapOf<String, String>().apply {
                    putAll(mapFromImpressionData)
                }
                try {
                    map["value"]?.let {
                        fAdsListener?.FAdsAdjustReporting(it.toDouble(), ADJUST_REPORTING_NETWORK, ADJUST_REPORTING_ADUNIT, ADJUST_REPORTING_PLACEMENT)
                    }
                } catch (e: Exception) {
                    FAdsUtils.writeLogs("tryThreadSafety error: ${e.localizedMessage}")
                } catch (e: NoSuchMethodError) {
                    FAdsUtils.writeLogs("tryThreadSafety error: ${e.localizedMessage}")
                } catch (e: NoSuchFieldError) {
                    FAdsUtils.writeLogs("tryThreadSafety error: ${e.localizedMessage}")
                } catch (e: NoClassDefFoundError) {
                    FAdsUtils.writeLogs("tryThreadSafety error: ${e.localizedMessage}")
                }
            } else FAdsUtils.writeLogs("Calculating Adjust. More then $MAX_DAY_ALLOWED days have passed since the first launch")
        } else FAdsUtils.writeLogs("Calculating Adjust, an event error, empty adjust params in the config!")
    }

    private fun getMaxTimeAllowed(): Long = MAX_DAY_ALLOWED
}
