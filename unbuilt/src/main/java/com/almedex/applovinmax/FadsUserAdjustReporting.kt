/*
 * Decides whether each ad impression's revenue is passed on to the listener's Adjust callback, and
 * supplies the base class with Adjust's own storage keys, step and threshold from FAdsParams. An
 * event goes out only when the config holds threshold values and the install timestamp stored
 * under "install_app_ts" lies within the last eight days. Delivery happens on the UI thread,
 * wrapped in trySafety, with fixed network, ad unit and placement labels.
 */
package com.almedex.applovinmax

import java.util.concurrent.TimeUnit

const val ADJUST_REPORTING_NETWORK = "MAX"

const val ADJUST_REPORTING_ADUNIT = "adunit"

const val ADJUST_REPORTING_PLACEMENT = "placement"

/**
 * Length of the reporting window in days: 8 days is 691,200,000 ms.
 */
private const val MAX_DAY_ALLOWED: Long = 8

class FadsUserAdjustReporting(
    private val taskExecutor: FadsTaskExecutor,
    private val systemStorage: FadsSystemStorage,
    private val fAdsParams: FAdsParams
) : FadsUserReporting(
    taskExecutor,
    systemStorage,
    fAdsParams,
    "Adjust"
) {

    // Events are only sent within MAX_DAY_ALLOWED days after the install timestamp.
    private fun checkNeedSendEvent(fadsSystemStorage: FadsSystemStorage): Boolean {
        val installTs = fadsSystemStorage.getLong("install_app_ts")
        val now = System.currentTimeMillis()
        // Both bounds matter: a timestamp three days old gives 259,200,000 ms and passes, while a
        // timestamp later than now fails the second test.
        return (now - installTs) <= maxTimeAllowed && now > installTs
    }

    private val maxTimeAllowed: Long get() = TimeUnit.DAYS.toMillis(MAX_DAY_ALLOWED)

    /**
     * These key strings differ from the LTV reporter's, so the two reporters keep separate saved
     * values under the same storage.
     */
    override val KEY_LAST_THRESHOLD_VALUE: String get() = "fads_adjust_last_threshold_value"

    override val KEY_LAST_SEND_THRESHOLD_VALUE: String get() = "fads_adjust_last_send_threshold_value"

    override val KEY_USER_VALUE_ON_DISK: String get() = "fads_adjust_user_value"

    override val KEY_THRESHOLD_ACHIEVED: String get() = "fads_adjust_is_threshold_achieved"

    override val step: Double get() = fAdsParams.adjustStep

    override val threshold: Double get() = fAdsParams.adjustThreshold

    override val KEY_LENGTH: Int get() = 5

    override fun sendEvent(fAdsParams: FAdsParams, mapFromImpressionData: HashMap<String, String>) {
        if (checkIfThresholdExists()) {
            FAdsUtils.writeLogs("Calculating Adjust, try to sendEvent on client: Revenue: ${mapFromImpressionData["value"]}, Network: $ADJUST_REPORTING_NETWORK, AdUnit: $ADJUST_REPORTING_ADUNIT, Placement: $ADJUST_REPORTING_PLACEMENT")
            // This runs before the day-window check, so the flag is saved even when the event is
            // then dropped as too late.
            saveFlagIfFirstEventSent()
            if (checkNeedSendEvent(systemStorage)) {
                taskExecutor.runOnUiThread {
                    trySafety {
                        mapFromImpressionData["value"]?.let {
                            fAdsListener?.FAdsAdjustReporting(
                                it.toDouble(),
                                ADJUST_REPORTING_NETWORK,
                                ADJUST_REPORTING_ADUNIT,
                                ADJUST_REPORTING_PLACEMENT
                            )
                        }
                    }
                }
            } else {
                FAdsUtils.writeLogs("Calculating Adjust. More then $MAX_DAY_ALLOWED days have passed since the first launch")
            }
        } else {
            FAdsUtils.writeLogs("Calculating Adjust, an event error, empty adjust params in the config!")
        }
    }
}
