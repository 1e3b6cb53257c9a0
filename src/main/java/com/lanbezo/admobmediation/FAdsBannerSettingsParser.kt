/*
 * Reads banner settings from a JSON object. Manual delays are mapped first. Then an optional
 * "settings" child supplies two day counts and the touch-block settings. When that child is
 * missing, or any step throws, block zones are applied with null instead.
 */
package com.lanbezo.admobmediation

import android.content.Context
import com.lanbezo.admobmediation.banner.FAdsBannerManualDelaysMapper
import com.lanbezo.admobmediation.banner.BannerTouchBlockSettings
import org.json.JSONException
import org.json.JSONObject

class FAdsBannerSettingsParser private constructor() {

    companion object Parser {

        fun parse(context: Context?, fAdsCommonSettingsModel: FAdsParams?, jsonObject: JSONObject?) {
            FAdsBannerManualDelaysMapper.parseAndApply(fAdsCommonSettingsModel, jsonObject)
            parseSettings(jsonObject, context, fAdsCommonSettingsModel)
        }

        @Throws(JSONException::class)
        private fun readLong(json: JSONObject, key: String): Long? {
            // Returns null for an absent key so the caller skips its setter; a present value that
            // is not numeric makes getLong throw JSONException.
            if (!json.has(key)) return null
            return json.getLong(key)
        }

        private fun parseSettings(jsonObject: JSONObject?, context: Context?, admobSettingsModel: FAdsParams?) {
            try {
                // A null input, or one without a "settings" key, yields null and takes the else
                // branch.
                val fadsSettingsObject = jsonObject?.takeIf { it.has("settings") }?.getJSONObject("settings")

                if (fadsSettingsObject != null) {

                    readLong(fadsSettingsObject, "cachedEventDays")?.let {
                        admobSettingsModel?.setLastShowTime(it)
                    }

                    readLong(fadsSettingsObject, "requestEventDays")?.let {
                        admobSettingsModel?.setLastLoadTime(it)
                    }

                    BannerTouchBlockSettings.parseSettings(context, fadsSettingsObject, admobSettingsModel)
                } else {
                    BannerTouchBlockSettings.applyBlockZones(admobSettingsModel, null)
                }

            } catch (e: Exception) {
                // A JSONException from readLong or an error in the block parse lands here, so
                // applyBlockZones is still called with null before logging.
                BannerTouchBlockSettings.applyBlockZones(admobSettingsModel, null)
                logIfDebug("error parsing parseBannerSettingsBlock: ${e.localizedMessage}")
            }
        }
    }
}
