/*
 * Reads the start delay from a JSON config and returns it in milliseconds, or 0 when the key is
 * missing or reading it throws.
 */
package delay

import android.annotation.SuppressLint
import logging.Logger
import org.json.JSONObject

internal class StartDelayParser {

    internal companion object parser {

        @SuppressLint("VisibleForTests")
        fun parseDelayMillis(jsonObject: JSONObject): Long {
            // the config holds seconds, the result is in milliseconds
            val delay: Long? = try {
                if (jsonObject.has("delayStartAfterInitialization")) {
                    (jsonObject.getDouble("delayStartAfterInitialization") * 1000).toLong()
                } else {
                    0L
                }
            } catch (e: Exception) {
                // Each failure, such as a non-numeric value, is logged and becomes null, which the
                // return below turns into 0.
                Logger.Log.writeLog("trySafetyOrReturnNull error: %s ", e.localizedMessage)
                null
            } catch (e: NoSuchMethodError) {
                Logger.Log.writeLog("trySafetyOrReturnNull error: %s ", e.localizedMessage)
                null
            } catch (e: NoSuchFieldError) {
                Logger.Log.writeLog("trySafetyOrReturnNull error: %s ", e.localizedMessage)
                null
            } catch (e: NoClassDefFoundError) {
                Logger.Log.writeLog("trySafetyOrReturnNull error: %s ", e.localizedMessage)
                null
            } catch (e: AssertionError) {
                Logger.Log.writeLog("trySafetyOrReturnNull error: %s", e.localizedMessage)
                null
            }
            return delay ?: 0L
        }
    }
}
