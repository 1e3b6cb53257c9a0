/*
 * Reads one numeric delay from a JSON object and converts it to milliseconds, logging and
 * absorbing any error instead of throwing.
 */
package com.almedex.applovinmax.delaywfinitialization

import android.annotation.SuppressLint
import com.almedex.applovinmax.logs.LogManager
import org.json.JSONObject

private const val KEY_WF_DELAY_INIT = "delayStartAfterInitialization"
private const val KEY_MS_UNIT = 1000

internal class FAdsWFDelayInitializationMapper private constructor() {
    companion object {
        // The delay is configured in seconds and returned in milliseconds; 0 on any failure.
        @SuppressLint("VisibleForTests")
        fun parsingData(jsonObject: JSONObject): Long {
            val delay: Long? = try {
                // A missing key gives 0. A present value is read as a double, so 1.5 becomes 1500
                // ms, and 0.0004 truncates to 0 through toLong.
                if (jsonObject.has(KEY_WF_DELAY_INIT))
                    (jsonObject.getDouble(KEY_WF_DELAY_INIT) * KEY_MS_UNIT).toLong()
                else 0L
            } catch (e: Exception) {
                LogManager.writeLogs("trySafetyOrReturnNull error: %s ", e.localizedMessage)
                null
            } catch (e: NoSuchMethodError) {
                LogManager.writeLogs("trySafetyOrReturnNull error: %s ", e.localizedMessage)
                null
            } catch (e: NoSuchFieldError) {
                LogManager.writeLogs("trySafetyOrReturnNull error: %s ", e.localizedMessage)
                null
            } catch (e: NoClassDefFoundError) {
                LogManager.writeLogs("trySafetyOrReturnNull error: %s ", e.localizedMessage)
                null
            } catch (e: AssertionError) {
                LogManager.writeLogs("trySafetyOrReturnNull error: %s", e.localizedMessage)
                null
            }
            return delay ?: 0L
        }
    }
}
