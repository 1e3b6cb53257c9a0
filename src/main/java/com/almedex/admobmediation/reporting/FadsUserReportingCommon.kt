/*
 * Sends one revenue report out to several reporters. The listener is told first, with the revenue
 * as a Double; then each reporter gets its own copy of the impression map. setUpListener returns
 * this so the call can be chained.
 */
package com.almedex.admobmediation.reporting

import com.almedex.admobmediation.FAdsAdmobMediationListener

import java.util.HashMap

internal class FadsUserReportingCommon(
    private vararg val fadsUserReporting: FadsUserReporting
) : FadsUserReportingCommonAPI {

    private var fAdsListener: FAdsAdmobMediationListener? = null

    @Synchronized
    fun setUpListener(fAdsListener: FAdsAdmobMediationListener?): FadsUserReportingCommonAPI {
        this.fAdsListener = fAdsListener
        return this
    }

    override fun storeRevenue(revenue: String?, impressionData: HashMap<String, String>) {
        // A null or non-numeric revenue reaches the listener as 0.0; the reporters still get the
        // raw string.
        fAdsListener?.FAdsOnUpdateLTVRevenue((revenue ?: "0.0").toDoubleOrNull() ?: 0.0)
        // Every reporter receives its own copy of the map and writes its "value" key into it.
        fadsUserReporting.forEach { reporting ->
            reporting.storeRevenue(revenue, HashMap(impressionData))
        }
    }
}
