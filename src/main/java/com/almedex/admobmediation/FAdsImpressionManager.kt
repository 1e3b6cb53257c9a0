/*
 * Turns an ImpressionDataAdmob into a flat string map of revenue parameters through one static
 * call; the class cannot be instantiated. Null optional fields become empty strings, and
 * ad_platform is always AdMob.
 */
package com.almedex.admobmediation

import com.almedex.admobmediation.FAdsUtils.writeLogs
import com.almedex.admobmediation.mappers.NetworkParamValueMapper

internal class FAdsImpressionManager {

    companion object {

        fun fetchMapFromImpressionData(impressionData: ImpressionDataAdmob): HashMap<String, String> {
            val result = HashMap<String, String>()
            // On any throw the error is logged, not rethrown, so the caller gets only the keys put
            // before the failing step.
            try {
                with(impressionData) {
                    with(result) {
                        put("ad_platform", "AdMob")
                        put("ad_source", NetworkParamValueMapper.remapNetworkParamValue(networkName))
                        put("ad_unit_name", adUnitId ?: "")
                        put("ad_format", format.displayName)
                        put("value", revenue ?: "")
                        put("currency", currency ?: "")
                        put("precision", precision ?: "")
                    }
                }
            } catch (e: Throwable) {
                writeLogs("imp list: Error, impression data: ${e.localizedMessage}")
            }
            return result
        }
    }

    private constructor()
}
