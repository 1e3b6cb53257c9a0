/*
 * Passes each impression to an optional lifetime-revenue listener and to every
 * RevenueThresholdTracker given to the constructor, in that order.
 */
package revenue

import com.almedex.applovinmax.FAdsApplovinMaxListener

class ImpressionRevenueDispatcher(private vararg val fadsUserReporting: RevenueThresholdTracker) : ImpressionRevenueListener {

    private var listener: FAdsApplovinMaxListener? = null

    @Synchronized
    fun setListener(listener: FAdsApplovinMaxListener?): ImpressionRevenueListener = apply {
        this.listener = listener
    }

    override fun onImpression(value: String?, impressionData: HashMap<String, String>) {
        // A null or non-numeric value reaches the listener as 0.0, while each tracker still gets
        // the raw string and the same map instance.
        listener?.FAdsOnUpdateLTVRevenue(value?.toDoubleOrNull() ?:0.0)
        fadsUserReporting.forEach {
            it.track(value, impressionData)
        }
    }
}
