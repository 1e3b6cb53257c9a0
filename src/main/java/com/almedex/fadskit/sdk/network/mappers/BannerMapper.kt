/*
 * Copies the banner section of a parsed config into a BannerModel. It reads the object under
 * "banner", or "wb" when that is missing, and hands its network list to NetworksModelMapper. The
 * model's line items are replaced with the result, and the waterfall id is then set. The callback
 * is called only when parsing throws, with Result.Success(false); a successful parse just logs the
 * model.
 */
package com.almedex.fadskit.sdk.network.mappers

import com.almedex.fadskit.sdk.common.clearAddAll
import com.almedex.fadskit.sdk.logs.LogManager
import com.almedex.fadskit.sdk.logs.LogMessages
import com.almedex.fadskit.sdk.models.BannerModel
import com.almedex.fadskit.sdk.network.Result
import org.json.JSONObject

class BannerMapper(private val networksModelMapper: NetworksModelMapper) {

    fun parsingBannerValues(
        json: JSONObject,
        bannerModel: BannerModel?,
        callback: (result: Result<Boolean>) -> Unit
    ) {
        // A null model skips everything, including the callback.
        bannerModel?.let {
            try {
                if (json.has("banner") or json.has("wb")) {
                    val jsonOBjProperties = json.optJSONObject("banner")
                        ?: json.optJSONObject("wb")

                    // The line items are left untouched when neither network key is present.
                    if (jsonOBjProperties.has("networks") or jsonOBjProperties.has("ns")) {
                        // isNull is true both for a missing key and for a JSON null, so "ns" is
                        // used unless "networks" holds a value.
                        val jsonLabelNetWork =
                            if (!jsonOBjProperties.isNull("networks")) {
                                "networks"
                            } else {
                                "ns"
                            }
                        bannerModel.networkModelLineItems.clearAddAll(
                            networksModelMapper.parsingNetworksValue(
                                jsonLabelNetWork,
                                jsonOBjProperties
                            )
                        )
                    }
                    if (jsonOBjProperties.has("waterfallid")) {
                        bannerModel.waterFallId.set(jsonOBjProperties.getLong("waterfallid"))
                    }
                    // "wid" is read after "waterfallid", so it wins when both are present.
                    if (jsonOBjProperties.has("wid")) {
                        bannerModel.waterFallId.set(jsonOBjProperties.getLong("wid"))
                    }

                }
                LogManager.log(LogMessages.PARSING_CONFIG_BANNER_OK.text, bannerModel.toString())
            } catch (e: Exception) {
                LogManager.log(
                    LogMessages.PARSING_CONFIG_BANNER_ERROR.text,
                    e.localizedMessage.orEmpty()
                )
                callback.invoke(Result.Success(false))
            }
        }
    }
}
