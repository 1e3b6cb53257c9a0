/*
 * Turns the "admobPreloading" object of the config JSON into an `FAdsAdMobPreloading` holding an
 * on/off switch and a count. It returns null when the JSON or that object is absent.
 */
package c

import com.lanbezo.admobmediation.FAdsUtils
import com.lanbezo.admobmediation.interstitial.FAdsAdMobPreloading
import org.json.JSONObject

internal object PreloadingConfigReader {
    fun readPreloading(
        paramsJSON: JSONObject?,
        key: String
    ): FAdsAdMobPreloading? {
        val preloadingJSONObject = paramsJSON?.optJSONObject("admobPreloading")

        if (paramsJSON == null || preloadingJSONObject == null) {
            FAdsUtils.logIfDebug("[$key AdMobPreloading] ${key.lowercase()} jsonObject null: ${paramsJSON == null} && preloadingJSONObject null: ${preloadingJSONObject == null}")
            return null
        }

        // Only exactly 1 turns preloading on. A missing or non-numeric value counts as 0.
        val isEnabled = preloadingJSONObject.optInt("isOn", 0) == 1
        val countDefault = 2
        val rawCount = preloadingJSONObject.optInt("count", countDefault)
        // A count outside 0..10 falls back to 2, so 15 becomes 2 while 0 is kept.
        val isValidCount = rawCount in 0..10
        val finalCount = if (isValidCount) rawCount else countDefault

        return FAdsAdMobPreloading(isEnabled, finalCount)
    }
}
