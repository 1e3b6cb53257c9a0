/*
 * Fans each impression out to a fixed set of FAdsUserReporting instances, first passing the parsed
 * revenue to an optional listener set through withListener.
 */
package com.almedex.admobmediation.reporting

import com.almedex.admobmediation.FAdsAdmobMediationListener

internal class FAdsImpressionReporterGroup(
    private vararg val fadsUserReporting: FAdsUserReporting
) : FAdsImpressionReporter {

    private var listener: FAdsAdmobMediationListener? = null

    @Synchronized
    fun withListener(listener: FAdsAdmobMediationListener?): FAdsImpressionReporter {
        this.listener = listener
        return this
    }

    override fun reportImpression(
        revenue: String?,
        impressionData: HashMap<String, String>
    ) {
        this.listener?.let {
            // A null or unparseable revenue becomes 0.0: "abc" gives 0.0, "0.12" gives 0.12.
            val ltvRevenue = revenue?.toDoubleOrNull() ?: 0.0
            it.FAdsOnUpdateLTVRevenue(ltvRevenue)
        }
        // Each reporter gets the raw revenue string, in constructor order, whether or not a
        // listener is set.
        fadsUserReporting.forEach { it.reportImpressionData(revenue, impressionData) }
    }
}
