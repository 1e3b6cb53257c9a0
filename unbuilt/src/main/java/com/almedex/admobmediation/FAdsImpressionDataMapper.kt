/*
 * Turns an ImpressionData2 into a string map of platform, network, ad unit, format, revenue,
 * currency and precision, writing missing values as empty strings.
 */
package com.almedex.admobmediation

import com.almedex.admobmediation.mappers.NetworkMapper

internal class FAdsImpressionDataMapper private constructor() {

    companion object {
        fun toImpressionMap(impressionData: ImpressionData2): HashMap<String, String> =
            hashMapOf<String, String>().apply {
                // A failure partway keeps the keys already put and still returns the map.
                try {
                    // The platform is fixed to AdMob for every impression.
                    put("ad_platform", "AdMob")
                    put("ad_source", NetworkMapper.mapNetwork(impressionData.networkNameOrNull))
                    put("ad_unit_name", impressionData.adUnitIdOrNull ?: "")
                    put("ad_format", impressionData.getFormatOrNull().formatName())
                    put("value", impressionData.revenueOrNull ?: "")
                    put("currency", impressionData.currencyOrNull ?: "")
                    put("precision", impressionData.precision ?: "")
                } catch (e: Throwable) {
                    FAdsLogger.logDebug("imp list: Error, impression data: ${e.localizedMessage}")
                }
            }
    }
}
