/*
 * Reads the "adsab" section from a JSON config string and extracts the group name, version and
 * force flag from it. Each getter parses the whole string again through parseAdsAbConfig.
 */
package com.lanbezo.fadscontroler

import org.json.JSONObject

class FadsProxyConfigMapper {
    companion object {
        fun getAbGroupName(conf: String?): String {
            val adsab = parseAdsAbConfig(conf)
            return if (adsab?.has("ab_group_name") == true) {
                adsab.getString("ab_group_name")
            } else if (adsab?.has("abGroupName") == true) {
                adsab.getString("abGroupName")
            } else ""
        }

        @Synchronized
        fun parseAdsAbConfig(conf: String?): JSONObject? {
            return conf?.let { strConf ->
                var obj = JSONObject(strConf)
                if (obj.has("ads")) {
                    obj = obj.getJSONObject("ads")
                }
                if (obj.has("android")) {
                    val objAndroid = obj.getJSONObject("android")
                    if (objAndroid.has("adsab")) {
                        return objAndroid.getJSONObject("adsab")
                    }
                }
                if (obj.has("adsab")) {
                    obj.getJSONObject("adsab")
                } else null
            }
        }

        fun getVersion(conf: String?): Int {
            val adsab = parseAdsAbConfig(conf)
            // The version defaults to 3 when neither the section nor the key is found.
            return if (adsab?.has("version") == true) {
                adsab.getInt("version")
            } else 3
        }

        fun isForced(config: String): Boolean {
            val adsab = parseAdsAbConfig(config)
            return if (adsab?.has("isForce") == true) {
                adsab.getInt("isForce") == 1
            } else false
        }
    }
}
