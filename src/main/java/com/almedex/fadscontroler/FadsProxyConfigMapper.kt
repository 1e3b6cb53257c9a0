/*
 * Parses a JSON config string and finds its "adsab" block, then reads the version, the A/B group
 * name and a force flag from it. The getters fall back to defaults when the config is null or the
 * block or key is missing: version 3 and group "". Malformed JSON makes the JSONObject constructor
 * throw JSONException, which none of these methods catch.
 */
package com.almedex.fadscontroler

import androidx.annotation.VisibleForTesting
import org.json.JSONObject

internal class FadsProxyConfigMapper {
    companion object {

        /**
         * Returns 3 when the config is null, has no adsab block, or the block lacks "version".
         */
        fun getVersionFromConfig(config: String?) =
            getAdSabBlockFromConfig(config)?.let {
                if (it.has("version")) {
                    it.getInt("version")
                } else 3
            } ?: 3

        fun getAbGroupFromConfig(config: String?): String? = getAdSabBlockFromConfig(config)?.let {
            // The snake_case key wins: {"ab_group_name":"a","abGroupName":"b"} gives "a".
            if (it.has("ab_group_name")) it.getString("ab_group_name")
            else if (it.has("abGroupName")) it.getString("abGroupName")
            else ""
        } ?: ""

        fun isConfigMustBeChangedForced(config: String): Boolean {
            val jSon = getAdSabBlockFromConfig(config)
            // Only isForce equal to 1 counts; 0, any other number or a missing key gives false.
            return jSon != null && jSon.has("isForce") && jSon.getInt("isForce") == 1
        }

        @VisibleForTesting
        @Synchronized
        internal fun getAdSabBlockFromConfig(config: String?): JSONObject? {
            if (config != null) {
                val json = JSONObject(config)
                // A top-level "ads" object is searched if present, otherwise the root itself.
                val ads = if (json.has("ads")) json.getJSONObject("ads") else json
                return if (ads.has("android")) {
                    val adSabAndroid = ads.getJSONObject("android")
                    // android.adsab is preferred over a sibling adsab. For example,
                    // {"ads":{"android":{},"adsab":{"version":4}}} falls through to ads.adsab and
                    // yields version 4.
                    when {
                        adSabAndroid.has("adsab") -> adSabAndroid.getJSONObject("adsab")
                        ads.has("adsab") -> ads.getJSONObject("adsab")
                        else -> null
                    }
                } else if (ads.has("adsab")) ads.getJSONObject("adsab")
                else null
            }
            return null
        }

    }
}
