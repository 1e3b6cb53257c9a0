package revenue

import com.almedex.applovinmax.feature.reporting.FadsUserReportingCommonAPI
import com.lanbezo.applovinmax.FAdsApplovinMaxListener

internal class FAdsUserReportingGroup (vararg fadsUserReporting: FAdsUserReporting) : ImpressionRevenueListener,
    FadsUserReportingCommonAPI {

    private val userReportings = fadsUserReporting

    private var listener: FAdsApplovinMaxListener? = null

    @Synchronized
    fun setListener(listener: FAdsApplovinMaxListener?): FAdsUserReportingGroup {
        this.listener = listener
        return this
    }

    override fun onImpression(
        revenue: String?,
        impressionData: HashMap<String, String>
    ) {
        // The listener receives the raw event revenue on the caller's thread, with 0.0 when it
        // cannot be parsed. Each reporter gets its own copy of impressionData: they run at once
        // on the scheduler's threads, and each writes its own "value" into the map.
        listener?.FAdsOnUpdateLTVRevenue(revenue?.toDoubleOrNull() ?: 0.0)
        userReportings.forEach { reporting ->
            reporting.dispatchEvent(revenue, HashMap(impressionData))
        }
    }

    // The banners hand each impression's revenue on by this name.
    override fun storeRevenue(revenue: String?, impressionData: HashMap<String, String>) =
        onImpression(revenue, impressionData)
}
