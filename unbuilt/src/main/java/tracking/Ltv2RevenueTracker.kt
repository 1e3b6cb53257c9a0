package tracking

import com.lanbezo.applovinmax.EventType
import com.lanbezo.applovinmax.FAdsParams
import com.lanbezo.applovinmax.KeyValueStore
import com.lanbezo.applovinmax.MediationUtils
import com.lanbezo.applovinmax.TaskScheduler
import java.math.BigDecimal
import java.util.HashMap

/**
 * Second LTV tracker with its own step, threshold and store keys, which it reports as
 * "ad_user_value_2".
 */
internal class Ltv2RevenueTracker(private val taskExecutor: TaskScheduler, systemStorage: KeyValueStore, private val params: FAdsParams) : RevenueThresholdTracker(taskExecutor, systemStorage, params, "LTV_2") {
    override val flagKey: String
        get() = "fads_ltv_2_is_threshold_achieved"

    override val revenueKey: String
        get() = "fads_ltv_2_user_value"

    override val stepValue: Double
        get() = params.ltv2Step()

    override val thresholdValue: Double
        get() = params.ltv2Threshold()

    override val enabled: Boolean = true

    /**
     * Read-only view of the base class's accumulated ltvUserValue.
     */
    val currentUserValue: Double
        get() = ltvUserValue

    override val thresholdKey: String
        get() = "fads_ltv_2_last_send_threshold_value"

    override val lastSavedKey: String
        get() = "fads_ltv_2_last_threshold_value"

    override val scale: Int
        get() = 9

    override fun reportImpression(params: FAdsParams, impressionData: HashMap<String, Any?>) {
        // When hasThreshold() is false, nothing is sent and only the config error is logged.
        if (hasThreshold()) {
            // Copying keeps the added "step", "threshold" and mediation entries out of the
            // caller's map.
            val impressionDataCopy = HashMap<String, Any?>().also {
                it.putAll(impressionData)
            }

            logging.FAdsLogger.writer.write(
                "Calculating LTV_2, try to sendEvent: %s ",
                impressionData
            )

            // The flag is set before sending, so it stays set if the send fails.
            this.setFlag()

            try {
                // toPlainString keeps plain decimals. For example, 0.0001 becomes "0.00010" rather
                // than "1.0E-4".
                impressionDataCopy["step"] = BigDecimal.valueOf(stepValue).toPlainString()
                impressionDataCopy["threshold"] = BigDecimal.valueOf(thresholdValue).toPlainString()

                MediationUtils.putMediation(impressionDataCopy)

                listener?.FAdsEvent(
                    "ad_user_value_2",
                    impressionDataCopy,
                    EventType.DEFAULT.value
                )
            } catch (e: Exception) {
                logging.FAdsLogger.writer.write("tryThreadSafety error: %s ", e.localizedMessage)
            } catch (e: NoSuchMethodError) {
                logging.FAdsLogger.writer.write("tryThreadSafety error: %s ", e.localizedMessage)
            } catch (e: NoSuchFieldError) {
                logging.FAdsLogger.writer.write("tryThreadSafety error: %s ", e.localizedMessage)
            } catch (e: NoClassDefFoundError) {
                logging.FAdsLogger.writer.write("tryThreadSafety error: %s ", e.localizedMessage)
            }
        } else {
            logging.FAdsLogger.writer.write("Calculating LTV_2, an event error, empty ltv_2 params in the config!")
        }
    }
}
