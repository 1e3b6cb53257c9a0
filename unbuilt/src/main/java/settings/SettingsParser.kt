/*
 * Applies config JSON to `MaxAdsParams`. `RootSettingsMapper` runs first on the whole object, and
 * then the "settings" block is handled. In that block, the event-day counts are set only when
 * present, and then the banner and settings-block mappers run. When the block is absent or parsing
 * throws, `applySettings` and `SettingsBlockMapper` are called with null instead.
 */
package settings

import android.content.Context
import com.lanbezo.applovinmax.MaxAdsParams
import logging.Logger
import org.json.JSONObject

internal abstract class SettingsParser {
    companion object {
        private fun JSONObject.getLongOrNull(key: String): Long? {
            return if (has(key)) {
                // `getLong` throws when the value is not numeric. The caller's catch block then
                // handles it.
                getLong(key)
            } else {
                null
            }
        }

        fun parseSettings(
            context: Context?,
            adsParams: MaxAdsParams?,
            paramsJSONObject: JSONObject?
        ) {
            // This call sits outside the try block below.
            RootSettingsMapper.map(adsParams, paramsJSONObject)
            parseBannerSettingsBlock(paramsJSONObject, context, adsParams)
        }

        private fun parseBannerSettingsBlock(
            jsonObject: JSONObject?,
            context: Context?,
            adsParams: MaxAdsParams?
        ) {
            try {
                if (jsonObject != null && jsonObject.has("settings")) {
                    val settings = jsonObject.getJSONObject("settings")

                    // A setter is called only when its key exists, so an absent key leaves that
                    // setting untouched.
                    settings.getLongOrNull("cachedEventDays")?.let {
                        adsParams?.setCachedEventDays(it)
                    }
                    settings.getLongOrNull("requestEventDays")?.let {
                        adsParams?.setRequestEventDays(it)
                    }

                    BannerSettingsMapper.parse(context, settings, adsParams)
                    SettingsBlockMapper.map(settings, adsParams)
                } else {
                    BannerSettingsMapper.applySettings(adsParams, null)
                    SettingsBlockMapper.map(null, adsParams)
                }
            } catch (e: Exception) {
                // An exception can come after some setters have already run. For example,
                // `cachedEventDays` may already be applied when a later step fails, and then the
                // mappers are called again with null.
                BannerSettingsMapper.applySettings(adsParams, null)
                SettingsBlockMapper.map(null, adsParams)

                Logger.write("error parsing parseBannerSettingsBlock: %s", e.localizedMessage)
            }
        }
    }
}
