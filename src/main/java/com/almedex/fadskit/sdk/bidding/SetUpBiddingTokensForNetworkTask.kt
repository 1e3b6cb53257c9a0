/*
 * Walks a JSON array of network entries and, for each entry with an "n" name that the use case
 * maps to an adapter, stores that adapter's non-empty bid token in the shared map under the
 * network name.
 */
package com.almedex.fadskit.sdk.bidding

import org.json.JSONArray

internal class SetUpBiddingTokensForNetworkTask(
    private val jsonArray: JSONArray,
    private val useCase: ImplBaseBiddingUseCase,
    private val customBidTokensForPrebidSdk: MutableMap<String, String>
) : () -> Unit {
    override fun invoke() {
        val length = jsonArray.length()
        for (i in 0 until length) {
            // Entries without "n" are skipped; an element that is not a JSON object makes
            // getJSONObject throw.
            if (jsonArray.getJSONObject(i)
                    .has("n")
            ) { //checking for network is present in JSONObject.
                val networkName = jsonArray.getJSONObject(i).getString("n")
                val networkAdapterName = useCase.getNetworkName(networkName)
                if (networkAdapterName != null) {
                    val bidToken =
                        useCase.getBidTokenFromAdapter(networkAdapterName) //bidtoken by name.
                    if (bidToken != null && bidToken.length > 0) {
                        // When two entries share a network name, the later token replaces the
                        // earlier one.
                        customBidTokensForPrebidSdk[networkName] = bidToken
                    }
                }
            }
        }
    }
}
