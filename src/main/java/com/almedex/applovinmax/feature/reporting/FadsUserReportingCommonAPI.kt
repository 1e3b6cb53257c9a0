/*
 * Entry point that takes an impression's revenue string and data map.
 */
package com.almedex.applovinmax.feature.reporting

import java.util.HashMap

interface FadsUserReportingCommonAPI {

    fun storeRevenue(revenue: String?, impressionData: HashMap<String, String>)

}
