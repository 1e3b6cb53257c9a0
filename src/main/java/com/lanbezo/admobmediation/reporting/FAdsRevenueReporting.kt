package com.lanbezo.admobmediation.reporting

/** Receives each paid event's revenue and impression data; FAdsCompositeReporting hands it on. */
interface FAdsRevenueReporting {
    fun onReport(revenueValue: String?, impressionData: HashMap<String, String>)
}
