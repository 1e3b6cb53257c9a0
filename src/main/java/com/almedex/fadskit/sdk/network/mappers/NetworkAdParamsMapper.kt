/*
 * Extracts the string params of one network entry from its "params" or "p" object. It returns an
 * empty map when neither key is present or reading fails.
 */
package com.almedex.fadskit.sdk.network.mappers

import com.almedex.fadskit.sdk.common.Json
import com.almedex.fadskit.sdk.logs.LogManager
import com.almedex.fadskit.sdk.logs.LogMessages
import org.json.JSONObject

class NetworkAdParamsMapper {

    @Synchronized
    fun parsingNetworkParams(jsonNetworkObject: JSONObject): Map<String, String> {
        var serverParams = mapOf<String, String>()
        try {
            val ans = hashMapOf<String, String>()
            if (jsonNetworkObject.has("params") or jsonNetworkObject.has(
                    "p"
                )
            ) {
                // "p" is used when "params" is missing or a JSON null.
                val jsonNetworkObjectParams =
                    if (jsonNetworkObject.isNull("params")) {
                        "p"
                    } else {
                        "params"
                    }
                val params = Json.toMap(jsonNetworkObject.getJSONObject(jsonNetworkObjectParams))
                ans.putAll(params)
            }
            // The result is assigned only after the whole copy succeeds, so an exception yields
            // the empty map, never a partial one.
            serverParams = ans
        } catch (e: Exception) {
            LogManager.log(LogMessages.NETWORK_AD_PARAMS_ERROR.text, e.localizedMessage)
        }
        return serverParams
    }
}
