/*
 * Declares the one call that takes an impression's revenue and its data.
 */
package com.almedex.applovinmax

import java.util.HashMap

interface FadsUserReportingCommonAPI {
    fun storeRevenue(formattedRevenue: String?, impressionData : HashMap<String,String>)
}
