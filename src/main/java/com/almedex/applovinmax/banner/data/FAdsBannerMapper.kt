/*
 * Parses the banner section of the ad JSON into FAdsParams in two steps: first the manual-delay
 * block, then the optional settings block. The settings step passes the settings object to the
 * touch-zone mapper and the click-treatment parser. If settings are missing, or parsing them
 * throws, it resets both instead, so each always receives some value.
 */
package com.almedex.applovinmax.banner.data

import android.content.Context
import com.almedex.applovinmax.FAdsParams
import com.almedex.applovinmax.logs.LogManager
import org.json.JSONException
import org.json.JSONObject

/** class parsing json for banner ads (manual delays, blocking , other)*/
internal class FAdsBannerMapper private constructor() {

    /**
     * parseBanner runs the manual-delay parse before the settings parse. That first call sits
     * outside any try, so a JSONException from it reaches the caller and the settings step is
     * skipped.
     */
    companion object {

        /** function for parsing full settings block */
        @Throws(JSONException::class)
        fun parseBanner(
            context: Context?,
            params: FAdsParams?,
            jsonRaw: JSONObject?
        ) {
            /** manual delay block*/
            FAdsBannerManualDelaysMapper.parse(params, jsonRaw)
            /** settings block*/
            parseSettingsBlock(jsonRaw, context, params)
        }

        /** private function for parsing settings block */
        private fun parseSettingsBlock(
            jsonBanner: JSONObject?,
            context: Context?,
            params: FAdsParams?
        ) {
            try {
                // A null banner object and a banner without "settings" both take the else branch.
                if (jsonBanner != null && jsonBanner.has("settings")) {
                    val bannerSettings = jsonBanner.getJSONObject("settings")
                    FAdsBlockBannerTouchesMapper.parseBlockBannerTouches(
                        context,
                        bannerSettings,
                        params
                    )
                    FAdsBannerClickTreatment.parse(bannerSettings, params)
                } else {
                    // Passing null clears any blocked zones stored by an earlier parse, and a null
                    // settings object gives click treatment its fallback values.
                    FAdsBlockBannerTouchesMapper.setUpBlockedRectangleCoordinatesForBanner(
                        params,
                        null
                    )
                    FAdsBannerClickTreatment.parse(null, params)
                }
            } catch (e: Exception) {
                // Any exception resets both parts, including one thrown after the touch zones were
                // already stored. The exception is logged and not rethrown, so a malformed
                // settings block never stops banner parsing.
                FAdsBlockBannerTouchesMapper.setUpBlockedRectangleCoordinatesForBanner(params, null)
                FAdsBannerClickTreatment.parse(null, params)
                LogManager.writeLogs(
                    "error parsing parseBannerSettingsBlock: %s",
                    e.localizedMessage
                )
            }
        }
    }
}
