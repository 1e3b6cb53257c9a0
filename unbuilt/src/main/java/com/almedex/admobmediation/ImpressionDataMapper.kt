/*
 * Converts an ImpressionData into a string map for reporting, with a fixed platform value and
 * empty strings in place of null fields.
 */
package com.almedex.admobmediation

import adsource.AdSourceResolver

internal class ImpressionDataMapper private constructor() {

    companion object {
        fun toMap(impressionData: ImpressionData): HashMap<String, String> {
            val map = HashMap<String, String>()
            // Any failure, for example from resolveAdSource, is only logged, and the map is
            // returned with just the entries set before the failing step.
            try {
                map["ad_platform"] = "AdMob"
                map["ad_source"] =
                    AdSourceResolver.resolveAdSource(impressionData.adSource)
                map["ad_unit_name"] = impressionData.adUnitName ?: ""
                map["ad_format"] = impressionData.adFormat.formatName
                map["value"] = impressionData.value ?: ""
                map["currency"] = impressionData.currency ?: ""
                map["precision"] = impressionData.precision ?: ""
            } catch (t: Throwable) {
                logDebug("imp list: Error, impression data: ${t.localizedMessage}")
            }
            return map
        }
    }
}
