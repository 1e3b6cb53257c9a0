/*
 * Passes each revenue report first to an optional mediation listener as a Double, then to every
 * user-reporting sink given at construction, unchanged.
 */
package com.almedex.admobmediation.reporting

import com.almedex.admobmediation.FAdsAdmobMediationListener
import java.util.HashMap

class FAdsCompositeReporting(private vararg val fadsUserReporting: FAdsUserReporting) : FAdsRevenueReporting {

    private var listener: FAdsAdmobMediationListener? = null

    @Synchronized
    fun withListener(listener: FAdsAdmobMediationListener?): FAdsRevenueReporting {
        this.listener = listener
        return this
    }

    override fun report(formattedRevenue: String?, impressionData: HashMap<String, String>) {
        listener?.let {
            // Null or unparsable text, such as "n/a", is reported as 0.0.
            val revenue = formattedRevenue?.toDoubleOrNull() ?: 0.0
            it.FAdsOnUpdateLTVRevenue(revenue)
        }
        fadsUserReporting.forEach { it.reportImpression(formattedRevenue, impressionData) }
    }
}
