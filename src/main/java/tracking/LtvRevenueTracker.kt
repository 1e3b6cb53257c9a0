/*
 * Tracks LTV revenue and sends an "ad_user_value" event once hasThreshold() holds. It follows the
 * same steps as the LTV_2 tracker but uses ltvStep, ltvThreshold and storage keys without a
 * numeric suffix. With no threshold reached it only logs an error line and sends nothing.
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

internal class LtvRevenueTracker(taskExecutor: TaskScheduler, systemStorage: KeyValueStore, private val params: FAdsParams) : FAdsUserReporting(taskExecutor, systemStorage, params, "LTV") {
    /**
     * Unlike the other trackers' keys, these carry no tracker name except the revenue key, yet all
     * still differ from them.
     */
    override fun getFlagKey() = "fads_is_threshold_achieved"

    override fun getRevenueKey() = "fads_ltv_user_value"

    override fun getStepValue() = params.ltvStep

    override fun getThresholdValue() = params.ltvThreshold

    override fun isEnabled() = true

    override fun getThresholdKey() = "fads_last_send_threshold_value"

    override fun getLastSavedKey() = "fads_last_threshold_value"

    override fun getScale() = 9

    override fun reportImpression(params: FAdsParams, impressionData: HashMap<String, String>) {
        if (hasThreshold()) {
            // The copy is the map that gets the added entries, so impressionData itself is never
            // changed.
            val impressionDataCopy = HashMap<String, String>().also {
                it.putAll(impressionData)
            }

            logging.Logger.printLog(
                "Calculating LTV, try to sendEvent: %s ",
                impressionData
            )

            // setFlag() comes before the try, so it is called even if the event never goes out.
            this.setFlag()

            try {
                // The plain string keeps small doubles readable in the event. For example, a
                // threshold of 1.0E-5 is stored as "0.000010".
                impressionDataCopy["step"] = BigDecimal.valueOf(getStepValue()).toPlainString()
                impressionDataCopy["threshold"] = BigDecimal.valueOf(getThresholdValue()).toPlainString()

                FAdsConfigUtils.putMediation(impressionDataCopy)

                // A null listener skips the send without any log, although the flag has already
                // been set.
                listener?.FAdsEvent(
                    "ad_user_value",
                    impressionDataCopy,
                    FAdsEventPriority.DEFAULT.value
                )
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
            logging.Logger.printLog("Calculating LTV, an event error, empty ltv params in the config!")
        }
    }
}
