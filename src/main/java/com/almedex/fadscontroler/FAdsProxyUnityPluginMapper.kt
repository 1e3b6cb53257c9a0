/*
 * Turns an event name, level and typed parameter map into one JSONObject for the Unity plugin
 * side. Each parameter with a non-null value becomes an entry holding its name, its type and a
 * value field picked by that type. The entries are collected in a JSONArray. If anything throws,
 * the object built so far is returned after logging, so callers may receive it without a
 * "parameters" key.
 */
package com.almedex.fadscontroler

import org.json.JSONArray
import org.json.JSONObject

class FAdsProxyUnityPluginMapper {
    companion object {

        /**
         * Synchronized on the companion object, so concurrent callers run one at a time.
         */
        @Synchronized
        fun createEventJsonData(name: String?, params: HashMap<String, TypedParams>?, lods: Int): JSONObject {
            val data = JSONObject()
            try {

                // A null name is written as an empty string, so "eventName" is always present.
                data.put(EVENT_NAME_EVENT_DATA, name ?: "")

                data.put(LEVEL_EVENT_DATA, lods)

                val jsArray = JSONArray()
                // Iterates a HashMap, so the order of entries in the array is not guaranteed to
                // match insertion order.
                params?.keys?.forEach {
                    val param = params[it]
                    // Parameters whose value is null are dropped completely. Failed conversions
                    // are different: they still produce an entry without a value field.
                    if (param?.value != null) {
                        val value = JSONObject()
                        value.put(TYPED_PARAMS_NAME_EVENT_DATA, it)
                        value.put(TYPED_PARAMS_TYPE_EVENT_DATA, param.type.value())
                        value.apply {
                            when (param.type) {
                                Type.STRING -> value.put(STRING_VALUE_EVENT_DATA, param.value)
                                // When a conversion returns null (or a double that is not finite),
                                // the entry still goes out with name and type but no value field.
                                // Other types never get a value field.
                                Type.DOUBLE -> param.convertToDouble()?.takeIf { it.toDouble().isFinite() }?.let {
                                    put(
                                        DOUBLE_VALUE_EVENT_DATA,
                                        it.toDouble()
                                    )
                                }
                                // A LONG whose conversion returns null gets no "longValue" key.
                                Type.LONG -> param.convertToLong()?.let {
                                    put(
                                        LONG_VALUE_EVENT_DATA,
                                        it.toLong()
                                    )
                                }
                                else -> {}
                            }
                        }
                        jsArray.put(value)
                    }
                }
                // The array is attached only after the loop completes, so an exception inside the
                // loop leaves out every parameter.
                data.put(PARAMS_EVENT_DATA, jsArray)
            } catch (ex: Throwable) {
                ex.localizedMessage
                FadsProxyLogs.writeLogs("FAdsProxyUnityPluginMapper, createEventJsonData ex: ${ex.localizedMessage}")
            }
            // The object is returned even after a failure; it holds whatever keys were set before
            // the throw.
            return data
        }
    }
}
