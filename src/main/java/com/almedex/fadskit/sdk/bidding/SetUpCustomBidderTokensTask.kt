/*
 * Builds a JSON object of bid tokens from the line item's token map and hands it back through a
 * shared reference.
 */
package com.almedex.fadskit.sdk.bidding

import com.almedex.fadskit.sdk.models.LineItemNetworksModel
import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal class SetUpCustomBidderTokensTask(
    private val modelLineItem: LineItemNetworksModel,
    private val customBidTokens: Ref.ObjectRef<JSONObject>
) : () -> Unit {
    override fun invoke() {
        if (modelLineItem.customBidTokensForPrebidSdk.isNotEmpty()) {
            // Only replaced when tokens exist; with an empty map the reference keeps its previous
            // value. Example: {"netA":"tok"} becomes {"netA":{"bid_token":"tok"}}.
            customBidTokens.element = JSONObject()
            for ((key, value) in modelLineItem.customBidTokensForPrebidSdk) {
                val bidToken = JSONObject().put("bid_token", value)
                customBidTokens.element?.put(key, bidToken)
            }
        }
    }
}
