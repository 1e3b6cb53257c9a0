/*
 * Fills an existing RewardedModel from the "rewarded" section of a config JSON, or from its short
 * form "wr". The network line items are replaced through NetworksModelMapper, and the waterfall id
 * is set, with "wid" winning over "waterfallid". Nothing happens when the model is null.
 */
package com.almedex.fadskit.sdk.network.mappers

import com.almedex.fadskit.sdk.common.clearAddAll
import com.almedex.fadskit.sdk.logs.LogManager
import com.almedex.fadskit.sdk.logs.LogMessages
import com.almedex.fadskit.sdk.models.RewardedModel
import com.almedex.fadskit.sdk.network.Result
import org.json.JSONObject

class RewardedMapper(
    private val networksModelMapper: NetworksModelMapper
) {
    fun parsingRewardedValues(jsonObject: JSONObject, rewardedModel: RewardedModel?, callback: (Result<Boolean>) -> Unit) {
        rewardedModel ?: return
        try {
            if (jsonObject.has("rewarded") or jsonObject.has("wr")) {
                val rewardedJson: JSONObject? = jsonObject.optJSONObject("rewarded") ?: jsonObject.optJSONObject("wr")
                // isNull is true both for a missing "networks" and for a JSON-null one, so either
                // case switches to "ns".
                val networksKey = if (rewardedJson?.isNull("networks") == false) "networks" else "ns"
                rewardedModel.networkModelLineItems.clearAddAll(networksModelMapper.parsingNetworksValue(networksKey, rewardedJson!!))
                if (rewardedJson.has("waterfallid")) {
                    rewardedModel.waterFallId.set(rewardedJson.getLong("waterfallid"))
                }
                if (rewardedJson.has("wid")) {
                    rewardedModel.waterFallId.set(rewardedJson.getLong("wid"))
                }
            }
            LogManager.log(LogMessages.PARSING_CONFIG_REWARDED_OK.text)
        } catch (e: Exception) {
            LogManager.log(LogMessages.PARSING_CONFIG_REWARDED_ERROR.text + e.localizedMessage)
            // The callback is invoked only here, with Success(false); a successful parse only
            // logs.
            callback(Result.Success(false))
        }
    }
}
