/*
 * Fans each impression's revenue out to every wrapped reporter: the optional listener hears it
 * first, then each reporter gets its own map copy, since reporters write a "value" entry into it.
 */
package com.almedex.applovinmax.feature.reporting

import com.almedex.applovinmax.FAdsApplovinMaxListener

import java.util.HashMap

internal class FadsUserReportingCommon(private vararg val fadsUserReporting: FadsUserReporting) : FadsUserReportingCommonAPI {

    @Volatile
    private var fAdsListener: FAdsApplovinMaxListener? = null

    /**
     * Pass the FAdsListener here.
     */
    @Synchronized
    fun setUpListener(fAdsListener: FAdsApplovinMaxListener?): FadsUserReportingCommonAPI {
        this.fAdsListener = fAdsListener
        return this
    }

    /**
     * Pass the revenue value after impression occurred.
     */
    override fun storeRevenue(revenue: String?, impressionData: HashMap<String, String>) {
        // Null or unparsable revenue reaches the listener as 0.0.
        fAdsListener?.FAdsOnUpdateLTVRevenue(revenue?.toDoubleOrNull() ?: 0.0)
        fadsUserReporting.forEach {
            it.storeRevenue(revenue, HashMap(impressionData))
        }
    }

}
