/*
 * Turns a JSON array of network line items into LineItemNetworksModel objects. Each field may come
 * under a long key or a short key. The short key is read second, so it wins when both are present.
 * Revenue goes through MoneyManager, delay values go through a minimum check, and per-network ad
 * params are built by the injected NetworkAdParamsMapper. Any exception ends the loop and is
 * logged, and the items built so far are returned.
 */
package com.almedex.fadskit.sdk.network.mappers

import com.almedex.fadskit.sdk.common.MoneyManager
import com.almedex.fadskit.sdk.keys.KEY_NETWORK_DELAY_EXPIRED_DEFAULT
import com.almedex.fadskit.sdk.keys.KEY_NETWORK_DELAY_EXPIRED_MIN
import com.almedex.fadskit.sdk.logs.LogManager
import com.almedex.fadskit.sdk.logs.LogMessages
import com.almedex.fadskit.sdk.models.LineItemNetworksModel
import org.json.JSONArray
import org.json.JSONObject

class NetworksModelMapper(private val networkAdParamsMapper: NetworkAdParamsMapper) {

    /**
     * Reads the value as text and parses it as a double. Text that is not a number becomes 0.0,
     * and any result below KEY_NETWORK_DELAY_EXPIRED_MIN is replaced by
     * KEY_NETWORK_DELAY_EXPIRED_DEFAULT. Callers check has(key) first, since the indexed get
     * throws on a missing key.
     */
    private fun getDelayExpiredValue(key: String, jsonNetworkObject: JSONObject): Double {
        val value = jsonNetworkObject[key].toString().toDoubleOrNull() ?: 0.0
        return if (value >= KEY_NETWORK_DELAY_EXPIRED_MIN) value else KEY_NETWORK_DELAY_EXPIRED_DEFAULT
    }

    /**
     * Calls on the same mapper instance run one at a time.
     */
    @Synchronized
    fun parsingNetworksValue(key: String, jsonParentObject: JSONObject): List<LineItemNetworksModel> {
        val networksArrayList: MutableList<LineItemNetworksModel> = arrayListOf()
        try {
            // Throws when the key is missing or is not an array; the catch then returns an empty
            // list.
            val jsonArray: JSONArray = jsonParentObject.getJSONArray(key)
            for (j in 0 until jsonArray.length()) {
                val associatedAdUnitNetworkItem = LineItemNetworksModel()
                val jsonObject: JSONObject = jsonArray.getJSONObject(j)
                if (jsonObject.has("network") or jsonObject.has("n")) {
                    associatedAdUnitNetworkItem.network = (
                        jsonObject.optString("network").ifEmpty {
                            jsonObject.optString("n")
                        }
                        )
                }
                if (jsonObject.has("liid") or jsonObject.has("liid")) {
                    associatedAdUnitNetworkItem.liid.set(jsonObject.getInt("liid"))
                }
                if (jsonObject.has("liid")) {
                    associatedAdUnitNetworkItem.liid.set(jsonObject.getInt("liid"))
                }
                if (jsonObject.has("revenue")) {
                    associatedAdUnitNetworkItem.revenue = MoneyManager.formatRevenueFromEcmpForUnit(jsonObject.getDouble("revenue")).toDouble()
                }
                if (jsonObject.has("r")) {
                    associatedAdUnitNetworkItem.revenue = MoneyManager.formatRevenueFromEcmpForUnit(jsonObject.getDouble("r")).toDouble()
                }
                if (jsonObject.has("order_revenue")) {
                    associatedAdUnitNetworkItem.orderRevenue = jsonObject.getDouble("order_revenue")
                }
                if (jsonObject.has("or")) {
                    associatedAdUnitNetworkItem.orderRevenue = jsonObject.getDouble("or")
                }
                if (jsonObject.has("use_bidding")) {
                    // Only the integer 1 means true; any other integer sets false.
                    associatedAdUnitNetworkItem.useBidding.set(jsonObject.getInt("use_bidding") == 1)
                }
                if (jsonObject.has("ub")) {
                    associatedAdUnitNetworkItem.useBidding.set(jsonObject.getInt("ub") == 1)
                }
                if (jsonObject.has("delay_expired")) {
                    associatedAdUnitNetworkItem.delayExpired = getDelayExpiredValue("delay_expired", jsonObject)
                }
                if (jsonObject.has("de")) {
                    associatedAdUnitNetworkItem.delayExpired = getDelayExpiredValue("de", jsonObject)
                }
                associatedAdUnitNetworkItem.clearServerLineItemParams()
                associatedAdUnitNetworkItem.addNewServerLineItemParams(networkAdParamsMapper.parsingNetworkParams(jsonObject))
                networksArrayList.add(associatedAdUnitNetworkItem)
            }
        } catch (e: Exception) {
            // An error in one entry stops the loop, but entries added before it are still
            // returned.
            LogManager.log(LogMessages.PARSING_CONFIG_NETWORKS_MODEL_ERROR.text, e.localizedMessage ?: "")
        }
        return networksArrayList
    }
}
