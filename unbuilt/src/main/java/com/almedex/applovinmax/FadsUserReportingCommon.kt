/*
 * Forwards each revenue report to every FadsUserReporting passed in, in order; all share one
 * impressionData map, and each writes its own "value" into it.
 */
package com.almedex.applovinmax

class FadsUserReportingCommon(private vararg val fadsUserReporting: FadsUserReporting) : FadsUserReportingCommonAPI {

    override fun storeRevenue(
        formattedRevenue: String?,
        impressionData: java.util.HashMap<String, String>
    ) {
        fadsUserReporting.forEach {
            it.storeRevenue(formattedRevenue, impressionData)
        }
    }
}
