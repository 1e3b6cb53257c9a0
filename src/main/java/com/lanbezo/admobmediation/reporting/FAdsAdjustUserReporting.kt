/*
 * Adjust-specific settings and delivery for the shared revenue accumulator in FAdsUserReporting.
 * It supplies the storage keys that keep Adjust's running total, last dispatched total, next
 * trigger threshold and achieved flag apart from other reporters. It takes threshold and step from
 * FAdsParams and rounds to 9 decimal places. The base class calls sendEvent with the amount it
 * placed under "value" in the parameter map, and this class forwards that amount to the listener's
 * FAdsAdjustReporting callback.
 */
package com.lanbezo.admobmediation.reporting

import com.lanbezo.admobmediation.FAdsUtils
import com.lanbezo.admobmediation.FAdsParams
import com.lanbezo.admobmediation.FAdsSystemStorage
import com.lanbezo.admobmediation.FAdsTaskRunner

internal class FAdsAdjustUserReporting(
    private val taskExecutor: FAdsTaskRunner,
    private val systemStorage: FAdsSystemStorage,
    private val fAdsParams: FAdsParams
) : FAdsUserReporting(taskExecutor, systemStorage, fAdsParams, "Adjust") {

    /**
     * Starts false and is read only through isSendEventEnabled; while false, reportThresholdRange
     * makes one dispatch with the whole total instead of one per step.
     */
    private var sendEventEnabled: Boolean = false

    override val thresholdAchievedKey: String
        get() {
            return "fads_adjust_is_threshold_achieved"
        }

    override val lastSentThresholdKey: String
        get() {
            return "fads_adjust_last_send_threshold_value"
        }

    override val lastThresholdKey: String
        get() {
            return "fads_adjust_last_threshold_value"
        }

    override val userValueKey: String
        get() {
            return "fads_adjust_user_value"
        }

    override val threshold: Double
        get() {
            return fAdsParams.getAdjustThreshold()
        }

    override val stepValue: Double
        get() {
            return fAdsParams.getAdjustStep()
        }

    override val isSendEventEnabled: Boolean
        get() {
            return sendEventEnabled
        }

    override val decimalScale: Int
        get() {
            return 9
        }

    override val revenue: Double
        get() {
            return currentRevenue
        }

    override fun sendEvent(fAdsParams: FAdsParams, mapFromImpressionData: HashMap<String, String>) {
        if (isThresholdEnabled) {
            // Setting the achieved flag after the base class has computed the delta makes the
            // first dispatch carry the full total and later ones only the change since the
            // previous dispatch.
            FAdsUtils.logIfDebug("Calculating Adjust, try to sendEvent on client: Revenue: ${mapFromImpressionData["value"].toString()}, Network: AdMob, AdUnit: adunit, Placement: placement")

            // Mark threshold achieved
            markThresholdAchieved()

            // Event params
            val finalParams = HashMap<String, String>()
            finalParams.putAll(mapFromImpressionData)

            // Send event
            try {
                finalParams["value"]?.let {
                    listener?.FAdsAdjustReporting(
                        it.toDouble(),
                        "AdMob",
                        "adunit",
                        "placement"
                    )
                }
            } catch (ex: Exception) {
                FAdsUtils.logIfDebug("tryThreadSafety error: ${ex.localizedMessage}")
            } catch (ex: NoSuchMethodError) {
                // NoSuchMethodError, NoSuchFieldError and NoClassDefFoundError are Errors rather
                // than Exceptions, so each needs its own catch to be logged here.
                FAdsUtils.logIfDebug("tryThreadSafety error: ${ex.localizedMessage}")
            } catch (ex: NoSuchFieldError) {
                FAdsUtils.logIfDebug("tryThreadSafety error: ${ex.localizedMessage}")
            } catch (ex: NoClassDefFoundError) {
                FAdsUtils.logIfDebug("tryThreadSafety error: ${ex.localizedMessage}")
            }

        } else {
            // Reached when the configured threshold is zero or negative, including the -1 disabled
            // marker, so no callback is made.
            FAdsUtils.logIfDebug("Calculating Adjust, an event error, empty adjust params in the config!")
        }
    }
}
