/*
 * Builds a string map describing one ad impression. It holds fixed ad_platform and currency
 * entries plus source, unit name, format, value and precision, and each null argument is stored as
 * an empty string. If a Throwable occurs, the error is logged and the entries written so far are
 * returned.
 */
package com.almedex.applovinmax

import java.util.HashMap
import logging.FAdsLogger

internal class FAdsImpressionData {
    companion object {
        fun buildImpressionData(
            adSource: String?,
            adUnitName: String?,
            adFormat: String?,
            value: String?,
            precisionType: String?
        ): HashMap<String, String> {
            val eventsAppsFlyerParams = hashMapOf<String, String>()
            try {
                eventsAppsFlyerParams["ad_platform"] = "ApplovinMax"
                eventsAppsFlyerParams["ad_source"] = adSource ?: ""
                eventsAppsFlyerParams["ad_unit_name"] = adUnitName ?: ""
                eventsAppsFlyerParams["ad_format"] = adFormat ?: ""
                eventsAppsFlyerParams["value"] = value ?: ""
                eventsAppsFlyerParams["currency"] = "USD"
                eventsAppsFlyerParams["precision"] = precisionType ?: ""
            } catch (e: Throwable) {
                FAdsLogger.log("imp list: Error, impression data: %s ", e.localizedMessage)
            }
            return eventsAppsFlyerParams
        }
    }
}
