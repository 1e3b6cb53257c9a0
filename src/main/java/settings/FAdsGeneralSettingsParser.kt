package settings

import com.lanbezo.applovinmax.FAdsParams
import org.json.JSONObject

/**
 * The general flags of the ads "settings" block that the config loader leaves to it: the custom ad
 * impression event, on unless the block says 0, and the days the banner cached and request events
 * are sent for.
 */
object FAdsGeneralSettingsParser {
    fun parse(settings: JSONObject?, params: FAdsParams) {
        params.setIsCustomAdImpressionEnabled((settings?.optInt("isCustomAdImpressionEnabled", 1) ?: 1) == 1)
        params.cachedEventDays = settings?.takeIf { it.has("cachedEventDays") }?.getLong("cachedEventDays")
        params.requestEventDays = settings?.takeIf { it.has("requestEventDays") }?.getLong("requestEventDays")
    }
}
