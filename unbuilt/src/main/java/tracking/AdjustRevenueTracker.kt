package tracking

import com.lanbezo.applovinmax.FAdsParams
import com.lanbezo.applovinmax.KeyValueStore
import com.lanbezo.applovinmax.TaskScheduler
import java.util.HashMap

/**
 * Adjust variant of the threshold tracker. Its store keys differ from the LTV trackers' keys, so
 * saved values never collide, and renaming a key leaves earlier stored values unread.
 */
internal class AdjustRevenueTracker(private val taskExecutor: TaskScheduler, systemStorage: KeyValueStore, private val params: FAdsParams) : RevenueThresholdTracker(taskExecutor, systemStorage, params, "Adjust") {
    override val flagKey: String
        get() = "fads_adjust_is_threshold_achieved"

    override val revenueKey: String
        get() = "fads_adjust_user_value"

    override val stepValue: Double
        get() = params.adjustStep()

    override val thresholdValue: Double
        get() = params.adjustThreshold()

    /**
     * Starts false and is never set in this class.
     */
    override var enabled: Boolean = false
        get() = field

    override val thresholdKey: String
        get() = "fads_adjust_last_send_threshold_value"

    override val lastSavedKey: String
        get() = "fads_adjust_last_threshold_value"

    override val scale: Int
        get() = 9

    override fun reportImpression(params: FAdsParams, impressionData: HashMap<String, Any?>) {
        // When hasThreshold() is false, nothing is sent and only the config error is logged.
        if (hasThreshold()) {
            logging.FAdsLogger.writer.write(
                "Calculating Adjust, try to sendEvent on client: %s %s %s %s %s ",
                "Revenue:  ",
                impressionData["value"] ?: "",
                "Network: MAX, ",
                "AdUnit: adunit, ",
                "Placement: placement"
            )
            // The flag is set before the send is tried, so it stays set even if the send below
            // fails.
            this.setFlag()

            val impressionDataCopy = HashMap<String, Any?>()
            impressionDataCopy.putAll(impressionData)

            try {
                // A non-String "value" throws ClassCastException and a non-numeric string throws
                // NumberFormatException, and the Exception catch logs both. A missing value or a
                // null listener sends nothing.
                val revenue = impressionDataCopy["value"] as String?
                if (revenue != null) {
                    this.listener?.FAdsAdjustReporting(
                        revenue.toDouble(),
                        "MAX",
                        "adunit",
                        "placement"
                    )
                }
            } catch (e: Exception) {
                logging.FAdsLogger.writer.write("tryThreadSafety error: %s ",e.localizedMessage)
            } catch (e: NoSuchMethodError) {
                logging.FAdsLogger.writer.write("tryThreadSafety error: %s ",e.localizedMessage)
            } catch (e: NoSuchFieldError) {
                logging.FAdsLogger.writer.write("tryThreadSafety error: %s ",e.localizedMessage)
            } catch (e: NoClassDefFoundError) {
                logging.FAdsLogger.writer.write("tryThreadSafety error: %s ",e.localizedMessage)
            }
        } else {
            logging.FAdsLogger.writer.write("Calculating Adjust, an event error, empty adjust params in the config!")
        }
    }
}
