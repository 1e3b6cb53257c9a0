/*
 * Reads an optional "dynamicDelays" JSON object into a DynamicDelaysModel and hands it to the
 * given FAdsParams. parseDynamicDelays is the entry point: it reads each timing field through
 * readClampedDelay, builds the model and calls applyDelays. The params get null instead of a model
 * when the object is missing or empty, or when parsing throws.
 */
package app.banner

import com.lanbezo.admobmediation.FAdsParams
import com.lanbezo.admobmediation.FAdsUtils
import org.json.JSONObject

class BannerDelays {

    companion object DynamicDelaysMapper {


        // A present value is clamped to 1..150, a missing one falls back to the given default
        fun readClampedDelay(key: String, json: JSONObject, fallback: Double): Double =
            if (json.has(key)) (json.optDouble(key).takeUnless { it.isNaN() } ?: fallback).coerceIn(1.0, 150.0) else fallback

        /**
         * Does nothing when the params are null; otherwise it forwards the model, or null, to
         * setHeaderBidding.
         */
        fun applyDelays(v4float: FAdsParams?, delays: DynamicDelaysModel?) {
            v4float?.apply {
                setHeaderBidding(delays)
            }
        }

        fun parseDynamicDelays(v4float: FAdsParams?, json: JSONObject?) {
            try {
                val dynamicDelaysJson = json
                    ?.optJSONObject("dynamicDelays")
                    ?.takeIf { it.length() > 0 }

                if (dynamicDelaysJson != null) {
                    // Only exactly 1 turns the feature on; 0, a missing key or any other number
                    // such as 2 leaves it off.
                    val isOn = dynamicDelaysJson.optInt("isOn", 0)
                    // For example, a defaultTime of 400 becomes 150, a missing minTime becomes 5.0
                    // and a non-numeric step becomes 2.5.
                    val defaultTime = readClampedDelay("defaultTime", dynamicDelaysJson, 15.0)
                    val minTime = readClampedDelay("minTime", dynamicDelaysJson, 5.0)
                    val maxTime = readClampedDelay("maxTime", dynamicDelaysJson, 60.0)
                    val step = readClampedDelay("step", dynamicDelaysJson, 2.5)

                    val delays = DynamicDelaysModel(
                        isOn = isOn == 1,
                        defaultTime = defaultTime,
                        minTime = minTime,
                        maxTime = maxTime,
                        step = step
                    )
                    applyDelays(v4float, delays)
                } else {
                    applyDelays(v4float, null)
                }
            } catch (e: Exception) {
                // Any exception clears the delays with null before the message goes to logIfDebug.
                applyDelays( v4float, null)
                FAdsUtils.logIfDebug("FAdsBannerDynamicDelaysMapper, error in parsing: ${e.localizedMessage}")
            }
        }
    }
}
