/*
 * Keeps the revenue-threshold state for Adjust and makes one revenue call per qualifying
 * impression. It supplies the FAdsUserReporting base class with Adjust storage keys, step,
 * threshold and scale. reportImpression only logs when hasThreshold() is false. Otherwise it logs,
 * calls setFlag(), and then passes the parsed "value" entry to the listener's FAdsAdjustReporting
 * with fixed network, ad unit and placement strings.
 */
package tracking

import com.lanbezo.applovinmax.FAdsParams
import com.lanbezo.applovinmax.KeyValueStore
import com.lanbezo.applovinmax.TaskScheduler
import revenue.FAdsUserReporting
import java.util.HashMap

internal class AdjustRevenueTracker(taskExecutor: TaskScheduler, systemStorage: KeyValueStore, private val params: FAdsParams) : FAdsUserReporting(taskExecutor, systemStorage, params, "Adjust") {
    /**
     * None of the four storage keys here matches a key of the LTV or LTV_2 trackers, so the three
     * trackers can use one KeyValueStore without overwriting each other's values.
     */
    override fun getFlagKey() = "fads_adjust_is_threshold_achieved"

    override fun getRevenueKey() = "fads_adjust_user_value"

    override fun getStepValue() = params.adjustStep

    override fun getThresholdValue() = params.adjustThreshold

    /**
     * Always false, so Adjust reports once at the whole stored revenue, not once a step.
     */
    override fun isEnabled() = false

    override fun getThresholdKey() = "fads_adjust_last_send_threshold_value"

    override fun getLastSavedKey() = "fads_adjust_last_threshold_value"

    override fun getScale() = 9

    override fun reportImpression(params: FAdsParams, impressionData: HashMap<String, String>) {
        if (hasThreshold()) {
            // The ad unit and placement in this log and in the call below are fixed text, not read
            // from impressionData. A missing "value" logs as an empty string.
            logging.Logger.printLog(
                "Calculating Adjust, try to sendEvent on client: %s %s %s %s %s ",
                "Revenue:  ",
                impressionData["value"] ?: "",
                "Network: MAX, ",
                "AdUnit: adunit, ",
                "Placement: placement"
            )
            // setFlag() runs before the try, so it still runs when parsing or the listener call
            // below throws.
            this.setFlag()

            val impressionDataCopy = HashMap<String, String>()
            impressionDataCopy.putAll(impressionData)

            try {
                // A non-numeric string throws NumberFormatException, and the Exception catch logs
                // it. A missing value or a null listener sends nothing.
                val revenue = impressionDataCopy["value"]
                if (revenue != null) {
                    this.listener?.FAdsAdjustReporting(
                        revenue.toDouble(),
                        "MAX",
                        "adunit",
                        "placement"
                    )
                }
            } catch (e: Exception) {
                logging.Logger.printLog("tryThreadSafety error: %s ",e.localizedMessage)
            } catch (e: NoSuchMethodError) {
                logging.Logger.printLog("tryThreadSafety error: %s ",e.localizedMessage)
            } catch (e: NoSuchFieldError) {
                logging.Logger.printLog("tryThreadSafety error: %s ",e.localizedMessage)
            } catch (e: NoClassDefFoundError) {
                logging.Logger.printLog("tryThreadSafety error: %s ",e.localizedMessage)
            }
        } else {
            logging.Logger.printLog("Calculating Adjust, an event error, empty adjust params in the config!")
        }
    }
}
