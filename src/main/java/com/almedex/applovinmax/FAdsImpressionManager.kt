/*
 * Packs impression data into a string map with fixed ad_platform and currency values; null inputs
 * become empty strings.
 */
package com.almedex.applovinmax

import com.almedex.applovinmax.logs.LogManager

class FAdsImpressionManager private constructor() {

    companion object {
        fun fetchMapFromImpressionData(
            adSource: String?,
            adUnit: String?,
            adFormat: String?,
            revenueValue: String?,
            revenuePrecisionValue: String?
        ): HashMap<String, String> {
            val map = HashMap<String, String>()
            // If a put throws, the error is logged and the map is returned with only the keys
            // added so far.
            try {
                map.put("ad_platform","ApplovinMax")
                map.put("ad_source",adSource.toEmptyStringIfNull())
                map.put("ad_unit_name",adUnit.toEmptyStringIfNull())
                map.put("ad_format",adFormat.toEmptyStringIfNull())
                map.put("value",revenueValue.toEmptyStringIfNull())
                map.put("currency","USD")
                map.put("precision",revenuePrecisionValue.toEmptyStringIfNull())
            } catch (t: Throwable) {
                LogManager.writeLogs("imp list: Error, impression data: %s ", t.localizedMessage)
            }
            return map
        }
    }
}
