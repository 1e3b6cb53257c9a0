package tracking

import com.lanbezo.applovinmax.EventType
import com.lanbezo.applovinmax.FAdsParams
import com.lanbezo.applovinmax.KeyValueStore
import com.lanbezo.applovinmax.MediationUtils
import com.lanbezo.applovinmax.TaskScheduler
import java.math.BigDecimal
import java.util.HashMap

/**
 * LTV tracker, always enabled. It reports the whole impression map as the "ad_user_value" event.
 */
internal class LtvRevenueTracker(private val taskExecutor: TaskScheduler, systemStorage: KeyValueStore, private val params: FAdsParams) : RevenueThresholdTracker(taskExecutor, systemStorage, params, "LTV") {
    override val flagKey: String
        get() = "fads_is_threshold_achieved"

    override val revenueKey: String
        get() = "fads_ltv_user_value"

    override val stepValue: Double
        get() = params.getRequestCount()

    override val thresholdValue: Double
        get() = params.getNativeLoaded()

    override val enabled: Boolean = true

    override val thresholdKey: String
        get() = "fads_last_send_threshold_value"

    override val lastSavedKey: String
        get() = "fads_last_threshold_value"

    override val scale: Int
        get() = 9

    override fun reportImpression(params: FAdsParams, impressionData: HashMap<String, Any?>) {
        // When hasThreshold() is false, nothing is sent and only the config error is logged.
        if (hasThreshold()) {
            // Extra keys go into this copy, so the caller's map never gains "step" or "threshold".
            val impressionDataCopy = HashMap<String, Any?>().also {
                it.putAll(impressionData)
            }

            logging.FAdsLogger.writer.write(
                "Calculating LTV, try to sendEvent: %s ",
                impressionData
            )

            // The flag is set before the send is tried, so a failure below still leaves it set.
            this.setFlag()

            try {
                // toPlainString avoids exponent form. For example, 0.0001 is sent as "0.00010"
                // rather than "1.0E-4".
                impressionDataCopy["step"] = BigDecimal.valueOf(stepValue).toPlainString()
                impressionDataCopy["threshold"] = BigDecimal.valueOf(thresholdValue).toPlainString()

                MediationUtils.putMediation(impressionDataCopy)

                listener?.FAdsEvent(
                    "ad_user_value",
                    impressionDataCopy,
                    EventType.DEFAULT.value
                )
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
            logging.FAdsLogger.writer.write("Calculating LTV, an event error, empty ltv params in the config!")
        }
    }
}
