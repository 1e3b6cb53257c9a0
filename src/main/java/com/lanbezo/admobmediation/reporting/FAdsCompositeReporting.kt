/*
 * Fans one revenue report out to several FAdsUserReporting accumulators after first passing the
 * parsed amount (0.0 when null or not numeric) to the listener's LTV callback.
 */
package com.lanbezo.admobmediation.reporting

import com.lanbezo.admobmediation.FAdsAdmobMediationListener

internal class FAdsCompositeReporting(vararg fadsUserReporting: FAdsUserReporting) : FAdsRevenueReporting {

    private val reporters = fadsUserReporting
    private var listener: FAdsAdmobMediationListener? = null

    @Synchronized
    fun setListener(listener: FAdsAdmobMediationListener?): FAdsRevenueReporting {
        this.listener = listener
        return this
    }

    override fun onReport(revenueValue: String?, impressionData: HashMap<String, String>) {
        // Update client for LTV callback
        listener?.FAdsOnUpdateLTVRevenue(revenueValue?.toDoubleOrNull() ?: 0.0)

        // Reporters run in constructor order on the same map instance, and dispatchRevenue writes
        // its "value" key, so a later reporter can receive an earlier one's value.
        reporters.forEach { reporter ->
            reporter.handleRevenueEvent(revenueValue, impressionData)
        }
    }
}
