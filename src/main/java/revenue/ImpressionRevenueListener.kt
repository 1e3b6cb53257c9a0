/*
 * Callback contract that receives each impression's revenue string and its attribute map.
 */
package revenue

interface ImpressionRevenueListener {

    fun onImpression(value: String?, impressionData: HashMap<String, String>)
}
