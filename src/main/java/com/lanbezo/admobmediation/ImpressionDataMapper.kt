/*
 * Flattens one ImpressionDataAdmob into string pairs for impression reporting, with "AdMob" as
 * platform and the network name translated by AdapterNameMapper.
 */
package com.lanbezo.admobmediation

import c.AdapterNameMapper

internal class ImpressionDataMapper private constructor() {

    companion object {
        fun toMap(impressionData: ImpressionDataAdmob): HashMap<String, String> {
            val impressionMap = HashMap<String, String>()

            // Null string fields become ""; if a step throws, the keys set before it stay and the
            // partial map is still returned.
            try {
                impressionMap["ad_platform"] = "AdMob"
                impressionMap["ad_source"] = AdapterNameMapper.INSTANCE.getNetworkName(impressionData.networkName)
                impressionMap["ad_unit_name"] = impressionData.adUnitId ?: ""
                impressionMap["ad_format"] = impressionData.format.displayName
                impressionMap["value"] = impressionData.revenue ?: ""
                impressionMap["currency"] = impressionData.currency ?: ""
                impressionMap["precision"] = impressionData.precision ?: ""
            } catch (th: Throwable) {
                logIfDebug("imp list: Error, impression data: ${th.localizedMessage}")
            }

            return impressionMap
        }
    }
}
