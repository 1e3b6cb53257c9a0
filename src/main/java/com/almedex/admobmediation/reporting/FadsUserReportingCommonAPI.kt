/*
 * Declares the one call that takes in ad revenue together with impression parameters.
 */
package com.almedex.admobmediation.reporting

import java.util.HashMap

internal interface FadsUserReportingCommonAPI {
    fun storeRevenue(revenue: String?, user_param: HashMap<String, String>)
}
