/*
 * Parses the banner section of a JSON configuration into FAdsParams: first the shared ads
 * settings, then the optional settings block. Errors from the shared part are not caught here and
 * reach the caller. Any failure in the settings block is caught, logged and replaced by the
 * parseBlockRects fallback with null settings.
 */
package config

import android.content.Context
import com.almedex.applovinmax.FAdsParams
import logging.FAdsLogger
import org.json.JSONException
import org.json.JSONObject

internal class BannerConfigParser {

    companion object {

        @Throws(JSONException::class)
        fun parseBannerConfig(context: Context?, adsParams: FAdsParams?, jsonObject: JSONObject?) {
            // Runs before the settings block, so an exception here skips that block entirely.
            AdsConfigParser.parseAdsConfig(adsParams, jsonObject)
            parseBannerSettingsBlock(jsonObject, context, adsParams)
        }

        private fun parseBannerSettingsBlock(
            jsonObject: JSONObject?,
            context: Context?,
            adsParams: FAdsParams?
        ) {
            try {
                val settingsJSON: JSONObject
                // A missing or null JSON object takes the same null-settings fallback as a parse
                // failure.
                if (jsonObject != null && jsonObject.has("settings")
                ) {
                    settingsJSON = jsonObject.getJSONObject("settings")
                    BannerSettingsParser.parseBlockBannerTouches(context, settingsJSON, adsParams)
                } else {
                    BannerSettingsParser.parseBlockRects(adsParams, null)
                }
            } catch (e: Exception) {
                BannerSettingsParser.parseBlockRects(adsParams, null)
                FAdsLogger.instance.log("error parsing parseBannerSettingsBlock: %s", e.localizedMessage)
            }
        }
    }
}
