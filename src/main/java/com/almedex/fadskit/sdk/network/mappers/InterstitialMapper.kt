/*
 * Copies the interstitial section of a parsed config into an InterstitialModel. It takes the
 * object under "interstitial", or "wi" when that is missing. It always replaces the model's line
 * items with what NetworksModelMapper parses from its network list, then sets the waterfall id.
 * The callback runs only when parsing throws, with Result.Success(false); a null model makes the
 * call do nothing.
 */
package com.almedex.fadskit.sdk.network.mappers

import com.almedex.fadskit.sdk.common.clearAddAll
import com.almedex.fadskit.sdk.logs.LogManager
import com.almedex.fadskit.sdk.logs.LogMessages
import com.almedex.fadskit.sdk.models.InterstitialModel
import com.almedex.fadskit.sdk.network.Result
import org.json.JSONObject

class InterstitialMapper(private val networksModelMapper: NetworksModelMapper) {

    fun parsingInterstitialValues(
        json: JSONObject,
        interstitialModel: InterstitialModel?,
        callback: (result: Result<Boolean>) -> Unit
    ) {
        interstitialModel?.let {
            try {
                if (json.has("interstitial") or json.has("wi")) {

                    val jsonOBjProperties =
                        json.optJSONObject("interstitial")
                            ?: json.optJSONObject("wi")
                    // Unlike the banner mapper, there is no presence check: when "networks" is
                    // absent or a JSON null, the "ns" label is passed on whether or not that key
                    // exists.
                    val jsonLabelNetWork =
                        if (jsonOBjProperties.isNull("networks")) {
                            "ns"
                        } else {
                            "networks"
                        }
                    interstitialModel.networkModelLineItems.clearAddAll(
                        networksModelMapper.parsingNetworksValue(
                            jsonLabelNetWork,
                            jsonOBjProperties
                        )
                    )

                    if (jsonOBjProperties.has("waterfallid")) {
                        interstitialModel.waterFallId.set(jsonOBjProperties.getLong("waterfallid"))
                    }
                    // "wid" overrides "waterfallid" when both are present.
                    if (jsonOBjProperties.has("wid")) {
                        interstitialModel.waterFallId.set(jsonOBjProperties.getLong("wid"))
                    }
                    LogManager.log(LogMessages.PARSING_CONFIG_INTERSTITIAL_OK.text)
                }
                LogManager.log(LogMessages.PARSING_CONFIG_INTERSTITIAL_OK.text)
            } catch (e: Exception) {
                LogManager.log(LogMessages.PARSING_CONFIG_INTERSTITIAL_ERROR.text + "\n " + e.localizedMessage)
                callback.invoke(Result.Success(false))
            }
        }
    }
}
