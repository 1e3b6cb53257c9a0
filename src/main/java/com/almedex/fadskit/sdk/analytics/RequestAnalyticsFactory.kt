/*
 * Builds one analytics request body, putting the mapped records under "items" and the supplied
 * configuration object under "id".
 */
package com.almedex.fadskit.sdk.analytics

import org.json.JSONObject

class RequestAnalyticsFactory private constructor() {

    companion object {

        @Synchronized
        fun createRequestAnalytics(
            models: List<AnalyticsDataModel>,
            creteRequestConfig: JSONObject
        ): JSONObject {
            val json = JSONObject()
            json.put("items", RequestAnalyticsMapper.modelToJsonObjects(models))
            json.put("id", creteRequestConfig)
            return json
        }
    }
}
