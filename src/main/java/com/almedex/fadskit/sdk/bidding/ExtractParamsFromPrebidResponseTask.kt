/*
 * Copies key-value pairs from the winning line item's bidding values into a shared parameter map
 * when those values contain an "adid" entry holding a JSON string.
 */
package com.almedex.fadskit.sdk.bidding

import com.almedex.fadskit.sdk.common.Json
import com.almedex.fadskit.sdk.models.LineItemNetworksModel

internal class ExtractParamsFromPrebidResponseTask(
    private val modelWithMaxPriceLineItem: LineItemNetworksModel,
    private val params: HashMap<String, String>
) : () -> Unit {
    override fun invoke() {
        if (modelWithMaxPriceLineItem.getBiddingDataModel()?.biddingValues?.containsKey(
                "adid"
            ) == true
        ) {
            val keywordsString = modelWithMaxPriceLineItem
                .getBiddingDataModel()
                ?.biddingValues
                ?.get("adid")
            val keywordsMap = Json.jsonStringToMap(keywordsString)
            // Keys already present in params are overwritten by the parsed values.
            params.putAll(keywordsMap)
        }
    }
}
