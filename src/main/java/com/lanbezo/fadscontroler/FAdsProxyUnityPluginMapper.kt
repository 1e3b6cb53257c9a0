/*
 * Serializes an event name, a level and typed parameters into one JSON object for the Unity side,
 * with eventName, level and a parameters array. Each array entry carries name and type, plus one
 * of stringValue, doubleValue or longValue, chosen by the parameter's Type.
 */
package com.lanbezo.fadscontroler

import com.almedex.fadscontroler.Type

import org.json.JSONArray
import org.json.JSONObject

// note: helper class for Unity
class FAdsProxyUnityPluginMapper {
    companion object {
        @Synchronized
        fun createEventJsonData(
            eventName: String?,
            params: HashMap<String, TypedParams>?,
            level: Int
        ): JSONObject {
            // Any exception is caught and logged, and the object is returned as built so far, so
            // it can lack "parameters" if a failure happens mid-loop.
            val jsonResult = JSONObject()
            try {
                val eventNameRes = eventName ?: ""
                jsonResult.put("eventName", eventNameRes)
                jsonResult.put("level", level)
                val jsonArrayParams = JSONArray()
                // Null params give an empty "parameters" array, and entries whose value is null
                // are skipped entirely.
                params?.forEach { param ->
                    if ((param.value != null) && (param.value.value != null)) {
                        val jsonParamVal = JSONObject()
                        jsonParamVal.put("name", param.key)
                        jsonParamVal.put("type", param.value.type.value())
                        when (param.value.type) {
                            Type.STRING -> jsonParamVal.put("stringValue", param.value.value)
                            // A DOUBLE or LONG whose text does not parse (or a double that is not
                            // finite) is still added, with name and type but no value field.
                            Type.DOUBLE -> param.value.asDouble()?.takeIf { it.isFinite() }?.let {
                                jsonParamVal.put("doubleValue", it)
                            }
                            // Only whole numbers pass: "42" gives longValue 42, while "4.2" fails
                            // toLong and leaves the entry without a value field.
                            Type.LONG -> param.value.asLong()?.let {
                                jsonParamVal.put("longValue", it)
                            }
                        }
                        jsonArrayParams.put(jsonParamVal)
                    }
                }
                jsonResult.put("parameters", jsonArrayParams)
            } catch (ex: Throwable) {
                ex.localizedMessage
                FadsProxyLogs.writeLog("FAdsProxyUnityPluginMapper, createEventJsonData ex: ${ex.localizedMessage}")
            }
            return jsonResult
        }
    }
}
