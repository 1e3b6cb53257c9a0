/*
 * Tracks LTV_2 revenue against its own step and threshold and sends an "ad_user_value_2" event for
 * a qualifying impression. It gives the base class its LTV_2 keys and config values, and
 * currentUserValue exposes the stored revenue. When hasThreshold() holds, reportImpression copies
 * the map, logs it and calls setFlag(). It then adds step, threshold and mediation entries and
 * sends the event at default priority.
 */
package tracking

import com.lanbezo.applovinmax.FAdsConfigUtils
import com.lanbezo.applovinmax.FAdsEventPriority
import com.lanbezo.applovinmax.FAdsParams
import com.lanbezo.applovinmax.KeyValueStore
import com.lanbezo.applovinmax.TaskScheduler
import java.math.BigDecimal
import revenue.FAdsUserReporting
import java.util.HashMap

internal class Ltv2RevenueTracker(taskExecutor: TaskScheduler, systemStorage: KeyValueStore, private val params: FAdsParams) : FAdsUserReporting(taskExecutor, systemStorage, params, "LTV_2") {
    override fun getFlagKey() = "fads_ltv_2_is_threshold_achieved"

    override fun getRevenueKey() = "fads_ltv_2_user_value"

    override fun getStepValue() = params.ltv2Step

    override fun getThresholdValue() = params.ltv2Threshold

    override fun isEnabled() = true

    /**
     * Read-only view of the base class's accumulated revenue.
     */
    val currentUserValue: Double
        get() = getStoredRevenue()

    /**
     * These keys and the flag and revenue keys above all carry the "ltv_2" part, which keeps them
     * apart from the plain LTV tracker's keys.
     */
    override fun getThresholdKey() = "fads_ltv_2_last_send_threshold_value"

    override fun getLastSavedKey() = "fads_ltv_2_last_threshold_value"

    override fun getScale() = 9

    override fun reportImpression(params: FAdsParams, impressionData: HashMap<String, String>) {
        if (hasThreshold()) {
            // The copy receives step, threshold and mediation entries, so the caller's map stays
            // as it was passed in.
            val impressionDataCopy = HashMap<String, String>().also {
                it.putAll(impressionData)
            }

            logging.Logger.printLog(
                "Calculating LTV_2, try to sendEvent: %s ",
                impressionData
            )

            // The flag is set before the try block, so a failure while building or sending the
            // event does not stop it from being set.
            this.setFlag()

            try {
                // BigDecimal.valueOf goes through Double.toString and toPlainString drops exponent
                // form. For example, a step of 1.0E-4 becomes "0.00010" and 0.05 stays "0.05".
                impressionDataCopy["step"] = BigDecimal.valueOf(getStepValue()).toPlainString()
                impressionDataCopy["threshold"] = BigDecimal.valueOf(getThresholdValue()).toPlainString()

                FAdsConfigUtils.putMediation(impressionDataCopy)

                listener?.FAdsEvent(
                    "ad_user_value_2",
                    impressionDataCopy,
                    FAdsEventPriority.DEFAULT.value
                )
            } catch (e: Exception) {
                logging.Logger.printLog("tryThreadSafety error: %s ", e.localizedMessage)
            } catch (e: NoSuchMethodError) {
                logging.Logger.printLog("tryThreadSafety error: %s ", e.localizedMessage)
            } catch (e: NoSuchFieldError) {
                logging.Logger.printLog("tryThreadSafety error: %s ", e.localizedMessage)
            } catch (e: NoClassDefFoundError) {
                logging.Logger.printLog("tryThreadSafety error: %s ", e.localizedMessage)
            }
        } else {
            logging.Logger.printLog("Calculating LTV_2, an event error, empty ltv_2 params in the config!")
        }
    }
}
