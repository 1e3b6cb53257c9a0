/*
 * Reads the optional dynamicDelays object from banner settings, builds a DynamicDelaysModel with
 * defaults for missing fields, and passes it to the banner config. A missing or empty object
 * passes null instead of a model. Any exception while parsing also passes null, and the message is
 * then logged.
 */
package banner

import app.banner.DynamicDelaysModel
import com.lanbezo.applovinmax.FAdsParams
import logging.Logger
import org.json.JSONObject

abstract class FAdsBannerDynamicDelaysMapper {

    internal companion object {

        fun parseDynamicDelays(bannerConfig: FAdsParams?, bannerSettings: JSONObject?) {
            try {
                // takeIf turns an empty object into null, so {} is handled the same as an absent
                // key and no model is built.
                val bannerDynamicDelaysJSONObject =
                    bannerSettings?.optJSONObject("dynamicDelays")?.takeIf {
                        it.length() > 0 // Check if the JSONObject is not empty
                    }

                val fadsbannerdynamicdelays =
                    bannerDynamicDelaysJSONObject?.let {
                        // isOn is true only when the value reads as 1; a missing key reads as 0.
                        val isOn = it.optInt("isOn", 0)
                        val defaultTime = readDelay("defaultTime", it, 15.0)
                        val minTime = readDelay("minTime", it, 5.0)
                        val maxTime = readDelay("maxTime", it, 60.0)
                        val step = readDelay("step", it, 2.5)

                        DynamicDelaysModel(
                            isOn = isOn == 1,
                            defaultTime = defaultTime,
                            minTime = minTime,
                            maxTime = maxTime,
                            step = step
                        )
                    }

                applySettings(bannerConfig, fadsbannerdynamicdelays)
            } catch (ex: Exception) {
                // On failure the config is still given a value, null, before the error is logged.
                applySettings(bannerConfig, null)
                Logger.printLog(
                        "FAdsBannerDynamicDelaysMapper, error in parsing: %s",
                        ex.localizedMessage
                    )
            }
        }

        fun applySettings(bannerConfig: FAdsParams?, dynamicDelays: DynamicDelaysModel?) {
            bannerConfig?.setDynamicDelays(dynamicDelays)
        }

        /**
         * An absent field returns the default unclamped; a present field that does not parse as a
         * number falls back to the default, then is clamped to 1..150. Example: maxTime 200 gives
         * 150, minTime 0.5 gives 1.0, step "abc" gives 2.5.
         */
        fun readDelay(
            field: String,
            bannerDynamicDelaysJSONObject: JSONObject,
            default: Double
        ): Double {
            var delay = default
            if (bannerDynamicDelaysJSONObject.has(field)) {
                delay = bannerDynamicDelaysJSONObject.optDouble(field).takeUnless { it.isNaN() } ?: default
                // Clamp to the allowed range
                delay = delay.coerceIn(1.0, 150.0)
            }
            return delay
        }
    }
}
