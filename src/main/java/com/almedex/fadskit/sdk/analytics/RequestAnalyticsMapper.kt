/*
 * Serializes stored analytics records into a JSON array. Each AnalyticsDataModel becomes one
 * JSONObject with ten fixed keys, and its date is formatted through convertDateToString with the
 * yyyy-MM-dd pattern.
 */
package com.almedex.fadskit.sdk.analytics

import com.almedex.fadskit.sdk.common.convertDateToString
import org.json.JSONArray
import org.json.JSONObject

private const val KEY_ANALYTICS_COUNT = "count"
private const val KEY_ANALYTICS_SUM = "sum"
private const val KEY_ANALYTICS_SDATE = "sdate"
private const val KEY_ANALYTICS_RECID = "recid"
private const val KEY_ANALYTICS_NETWORK = "network"
private const val KEY_ANALYTICS_OID = "oid"
private const val KEY_ANALYTICS_WATERFALL = "waterfall"
private const val KEY_ANALYTICS_TYPE = "type"
private const val KEY_ANALYTICS_APPVER = "appver"
private const val KEY_ANALYTICS_REVENUE = "revenue"
/**
 * This is the receiver of convertDateToString in modelToJsonObjects, and the pattern has no time
 * fields.
 */
private const val KEY_ANALYTICS_DATE_FORMAT = "yyyy-MM-dd"

object RequestAnalyticsMapper {
    @Synchronized
    @Throws(Exception::class)
    fun modelToJsonObjects(models: List<AnalyticsDataModel>): JSONArray {
        val jsonArray = JSONArray()

        for (model in models) {
            val jsonObject = JSONObject()
            jsonObject.put(KEY_ANALYTICS_COUNT, model.count)
            jsonObject.put(KEY_ANALYTICS_SUM, model.sum)
            jsonObject.put(KEY_ANALYTICS_SDATE, KEY_ANALYTICS_DATE_FORMAT.convertDateToString(model.date))
            jsonObject.put(KEY_ANALYTICS_RECID, model.recid)
            jsonObject.put(KEY_ANALYTICS_NETWORK, model.network)
            jsonObject.put(KEY_ANALYTICS_OID, model.oid)
            jsonObject.put(KEY_ANALYTICS_WATERFALL, model.waterfall)
            jsonObject.put(KEY_ANALYTICS_TYPE, model.type)
            jsonObject.put(KEY_ANALYTICS_APPVER, model.appVer)
            jsonObject.put(KEY_ANALYTICS_REVENUE, model.revenue)
            // Objects are appended in list order, so array index i matches models[i].
            jsonArray.put(jsonObject)
        }
        return jsonArray
    }
}
