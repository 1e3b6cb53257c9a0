/*
 * Reads an optional start delay given in seconds from a JSON config and returns it in
 * milliseconds.
 */
package config

import logging.Logger
import org.json.JSONObject

abstract class DelayConfig {
    companion object {
        /**
         * A missing key gives 0, 1.5 gives 1500, and 0.0004 truncates to 0. A value that getDouble
         * cannot read as a number throws, which is caught here and also yields 0.
         */
        fun parseDelayMillis(jsonObject: JSONObject): Long {
            // Any failure while parsing is logged and treated as no delay.
            val value: Long? = try {
                if (jsonObject.has("delayStartAfterInitialization")) {
                    val delayStart = jsonObject.getDouble("delayStartAfterInitialization")
                    (delayStart * 1000).toLong()
                } else {
                    0L
                }
            } catch (e: Exception) {
                Logger.log("trySafetyOrReturnNull error: %s ", e.localizedMessage)
                null
            } catch (e: NoSuchMethodError) {
                Logger.log("trySafetyOrReturnNull error: %s ", e.localizedMessage)
                null
            } catch (e: NoSuchFieldError) {
                Logger.log("trySafetyOrReturnNull error: %s ", e.localizedMessage)
                null
            } catch (e: NoClassDefFoundError) {
                Logger.log("trySafetyOrReturnNull error: %s ", e.localizedMessage)
                null
            } catch (e: AssertionError) {
                Logger.log("trySafetyOrReturnNull error: %s", e.localizedMessage)
                null
            }
            // The Int literal 0 is widened to Long for the null case.
            return value ?: 0
        }
    }
}
