package com.almedex.fadskit.sdk.common

import org.json.JSONArray
import org.json.JSONObject

/**
 * Flat JSON object text to and from a map of strings.
 */
internal object Json {
    /** A null text gives an empty map; text that is not a JSON object throws. */
    fun jsonStringToMap(json: String?): Map<String, String> {
        if (json == null) return emptyMap()
        return toMap(JSONObject(json))
    }

    fun toMap(jsonObject: JSONObject): Map<String, String> =
        jsonObject.keys().asSequence().associateWith { jsonObject.getString(it) }

    fun mapToJsonString(map: Map<String, String>): String = JSONObject(map).toString()

    /** JSON array text to its items as strings; text that is not a JSON array throws. */
    @JvmStatic
    fun jsonArrayToStringArray(json: String): Array<String> {
        val array = JSONArray(json)
        return Array(array.length()) { array.getString(it) }
    }
}
