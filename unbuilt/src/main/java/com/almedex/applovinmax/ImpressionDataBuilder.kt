/*
 * Builds the string map that describes one ad impression, with a fixed platform name and USD as
 * the currency.
 */
package com.almedex.applovinmax

import java.util.HashMap

internal class ImpressionDataBuilder {
    companion object {
        internal fun buildImpressionData(
            adNetwork: String?,
            adUnitName: String?,
            adFormat: String?,
            revenue: String?,
            precision: String?
        ): HashMap<String, String> {
            // Each null argument is stored as an empty string, so all seven keys are always
            // present. If a put throws, the error is logged and the partly filled map is still
            // returned.
            val impressionParams = HashMap<String, String>()
            try {
                impressionParams["ad_platform"] = "ApplovinMax"
                impressionParams["ad_source"] = adNetwork ?: ""
                impressionParams["ad_unit_name"] = adUnitName ?: ""
                impressionParams["ad_format"] = adFormat ?: ""
                impressionParams["value"] = revenue ?: ""
                impressionParams["currency"] = "USD"
                impressionParams["precision"] = precision ?: ""
            } catch (throwable: Throwable) {
                LogUtils.Logger.writeLog("imp list: Error, impression data: %s ", throwable.localizedMessage)
            }
            return impressionParams
        }
    }
}
