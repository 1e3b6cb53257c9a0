package revenue

import com.lanbezo.applovinmax.FAdsApplovinMaxListener

internal class FAdsUserReportingGroup (vararg fadsUserReporting: FAdsUserReporting) : FAdsRevenueReporter {

    private val userReportings = fadsUserReporting

    private var listener: FAdsApplovinMaxListener? = null

    @Synchronized
    fun setListener(listener: FAdsApplovinMaxListener?): FAdsRevenueReporter {
        this.listener = listener
        return this
    }

    override fun reportRevenue(
        revenue: String?,
        impressionData: HashMap<String, Any?>
    ) {
        // The listener receives the raw event revenue on the caller's thread, with 0.0 when it
        // cannot be parsed. All reporters then share the same impressionData map.
        listener?.FAdsOnUpdateLTVRevenue(revenue?.toDoubleOrNull() ?: 0.0)
        userReportings.forEach { reporting ->
            reporting.dispatchEvent(revenue, impressionData)
        }
    }
}
