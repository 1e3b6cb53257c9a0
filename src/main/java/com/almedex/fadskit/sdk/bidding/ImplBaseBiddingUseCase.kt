/*
 * Applies bidding results to mediation line items and keeps their bid analytics and Prebid
 * parameters in step. Amazon, Facebook and Prebid results are applied to a shared deque of line
 * items. Fail and timeout times are stamped on items whose bid request started but never produced
 * a cached bid, and an analytics event is saved for each stamp. Bid tokens are gathered from
 * adapters for each network listed under a line item's server param "n", and
 * setUpCustomBidderTokens later turns them into a JSON object. For a winning Prebid line item, its
 * "adid" bidding value is expanded into line item params.
 */
package com.almedex.fadskit.sdk.bidding

import com.almedex.fadskit.sdk.ads.BaseFadsNetworksConfigParser
import com.almedex.fadskit.sdk.ads.FadsMediationNetworkFullNames
import com.almedex.fadskit.sdk.analytics.IAnalyticsUseCase
import com.almedex.fadskit.sdk.common.Json
import com.almedex.fadskit.sdk.common.clearAddAll
import com.almedex.fadskit.sdk.common.isJSONArray
import com.almedex.fadskit.sdk.common.jsonObjectOrNull
import com.almedex.fadskit.sdk.common.toJSONArray
import com.almedex.fadskit.sdk.common.trySafety
import com.almedex.fadskit.sdk.common.system.DateTimeManager
import com.almedex.fadskit.sdk.initialization.IFadsInitializationSDKUseCase
import com.almedex.fadskit.sdk.logs.LogManager
import com.almedex.fadskit.sdk.logs.LogMessages
import com.almedex.fadskit.sdk.models.BiddingDataModel
import com.almedex.fadskit.sdk.models.LineItemNetworksModel
import com.almedex.fadskit.sdk.models.NetworksDataNames
import com.almedex.fadskit.sdk.storage.FadsKitRepository
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONObject

internal class ImplBaseBiddingUseCase(
    private val analyticsUseCase: IAnalyticsUseCase,
    private val amazonBiddingUseCase: AmazonBiddingUseCase,
    private val facebookBiddingUseCase: FacebookBiddingUseCase,
    private val prebidBiddingUseCase: PrebidBiddingUseCase,
    private val fadsInitializationSdkUseCase: IFadsInitializationSDKUseCase,
    private val dateTimeManager: DateTimeManager,
    private val fadsKitRepository: FadsKitRepository
): BaseBiddingUseCase {

    /**
     * Starts at 0. readBiddingNetworksSize returns this same instance, so callers see later
     * setUpBiddingNetworksSize writes through it.
     */
    private val biddingNetworksSize = AtomicInteger()

    /**
     * Applies the Amazon, Facebook and Prebid bidding results to the line items,
     * each independently of the others' failures.
     */
    @Synchronized
    override fun setUpForNetworksBiddingPrice(
        type: String,
        networkModelLineItems: LinkedBlockingDeque<LineItemNetworksModel>,
        biddingDataModel: BiddingDataModel?
    ) {
        try {
            amazonBiddingUseCase.setUpAmazonBiddingResult(type, biddingDataModel, networkModelLineItems)
        } catch (e: Exception) {
            // The exception is only logged, so the method still returns normally to its caller.
            LogManager.log(LogMessages.SET_UP_BIDDING_PRICE_ERROR.text, e.localizedMessage)
        }
        try {
            facebookBiddingUseCase.setUpFacebookBiddingResult(type, biddingDataModel, networkModelLineItems)
        } catch (e: Exception) {
            LogManager.log(LogMessages.SET_UP_BIDDING_PRICE_ERROR.text, e.localizedMessage)
        }

        try {
            prebidBiddingUseCase.setUpPrebidBiddingResult(type, biddingDataModel, networkModelLineItems)
        } catch (e: Exception) {
            LogManager.log(LogMessages.SET_UP_BIDDING_PRICE_ERROR.text, e.localizedMessage)
        }
    }


    /**
     * Example: params "n" = [{"n":"ab"},{"x":1}] looks only at the first entry. If "ab" maps to an
     * adapter configuration name and that adapter returns token "t", the item's map receives
     * {"ab":"t"}. Keys stay the short network keys, not the adapter names.
     */
    override fun setUpBiddingTokensForNetwork(modelLineItem: LineItemNetworksModel) {
        if (modelLineItem.readServerLineItemParams().contains("n")) {

            val marketNetworksJsonArrayString = modelLineItem.readServerLineItemParams()["n"]
            if (marketNetworksJsonArrayString?.isNotEmpty() == true) {
                // Tokens are gathered in a local map and handed to the line item's map only once,
                // at the end.
                val customBidTokensForPrebidSdk: MutableMap<String, String> = Collections.synchronizedMap(HashMap())
                val jsonArray = marketNetworksJsonArrayString.toJSONArray()

                // When the string does not parse as an array, the loop is skipped, but the empty
                // local map is still passed to clearAddAll below.
                jsonArray?.let { safeMarketNetworksArray ->
                    trySafety {
                        for (index in 0 until safeMarketNetworksArray.length()) {
                            // getJSONObject throws for an element that is not an object, which
                            // ends this loop inside trySafety.
                            if (safeMarketNetworksArray.getJSONObject(index).has("n")) {
                                //get short network name
                                val networkKey = safeMarketNetworksArray.getJSONObject(index)
                                    .getString("n")

                                val networkName = getNetworkName(networkKey)
                                if (networkName != null) {
                                    //get bid token from prebid adapter modules
                                    val bidToken = getBidTokenFromAdapter(networkName)

                                    // A null or empty token leaves that network without an entry.
                                    if (bidToken?.isNotEmpty() == true) {
                                        //put key and value
                                        customBidTokensForPrebidSdk.put(networkKey, bidToken)
                                    }
                                }
                            }
                        }
                    }
                }
                modelLineItem.customBidTokensForPrebidSdk.clearAddAll(customBidTokensForPrebidSdk)
            }
        }
    }

    /**
     * Get optional adapter configuration name by short network key
     */
    fun getNetworkName(networkKey: String): String? {
        // Null when the parser has no entry for the key or the entry has no configuration name.
        // The trailing let returns its value unchanged.
        return BaseFadsNetworksConfigParser.getAdapterConfigClassNameByNetworkType(networkKey)
            ?.adapterConfigurationName?.let {
                it
            }
    }

    /**
     * Get optional bid token from adapter
     */
    fun getBidTokenFromAdapter(networkName: String): String? {
        return fadsInitializationSdkUseCase.getBidTokenFromAdapter(
            fadsKitRepository.getObjectActivity(),
            networkName
        )

    }

    @Synchronized
    override fun setUpCachedTimeRequestBidFail(
        type: String,
        networkModelLineItems: LinkedBlockingDeque<LineItemNetworksModel>
    ) {
        // One timestamp is read before the loop, so every item stamped in this call gets the same
        // value.
        val timeInMillis = dateTimeManager.getTimeInMillis()
        for (model in networkModelLineItems) {
            // Example: start=1000, cached=0, timeout=0 stamps the fail time and saves "bid_fail".
            // An item that already cached a bid or timed out is left as it is.
            if (model.getAnalytics().startTimeRequestBidInMillis.get() != 0L &&
                model.getAnalytics().cachedTimeRequestBidInMillis.get() == 0L &&
                model.getAnalytics().cachedTimeRequestBidTimeOutInMillis.get() == 0L
            ) {
                model.getAnalytics().cachedTimeRequestBidFailInMillis.set(timeInMillis)
                analyticsUseCase.saveAnalyticsEvent(type, "bid_fail", model)
            }
        }
        // Logs the whole deque, even when no item was stamped.
        LogManager.log(LogMessages.SET_UP_CACHED_TIME_REQUEST_BIDDING_FAIL.text, type, networkModelLineItems)
    }

    @Synchronized
    override fun setUpCachedTimeRequestBidTimeOut(
        type: String,
        networkModelLineItems: LinkedBlockingDeque<LineItemNetworksModel>
    ) {
        try {
            val timeInMillis = dateTimeManager.getTimeInMillis()
            for (model in networkModelLineItems) {
                // This also requires no fail stamp, so an item already reported as "bid_fail" is
                // not reported again as a timeout.
                if (model.getAnalytics().startTimeRequestBidInMillis.get() != 0L &&
                    model.getAnalytics().cachedTimeRequestBidInMillis.get() == 0L &&
                    model.getAnalytics().cachedTimeRequestBidTimeOutInMillis.get() == 0L &&
                    model.getAnalytics().cachedTimeRequestBidFailInMillis.get() == 0L
                ) {
                    model.getAnalytics().cachedTimeRequestBidTimeOutInMillis.set(timeInMillis)
                    analyticsUseCase.saveAnalyticsEvent(type, "bid_timeout", model)
                }
            }
        } catch (e: Exception) {
            // The try wraps the whole loop, so items stamped before an exception keep their
            // stamps.
            LogManager.log(LogMessages.SET_UP_CACHED_TIME_OUT_REQUEST_BIDDING_FAIL.text, e.localizedMessage)
        }
    }

    override fun checkIsBiddingModelNotFound(index: Int, networkModelLineItems: LinkedBlockingDeque<LineItemNetworksModel>, isBiddingModelFound: AtomicBoolean): Boolean {
        // Example: with 3 items, index 2 and flag false gives true, while index 1 gives false.
        // With an empty deque the size minus one is -1, so any non-negative index gives false.
        return index == networkModelLineItems.size - 1 && !isBiddingModelFound.get()
    }

    override fun createLineItemParamsFromBiddingModel(
        modelWithMaxPriceLineItem: LineItemNetworksModel?,
        dataModel: NetworksDataNames?
    ): MutableMap<String, String> {
        return try {
            val llParams: MutableMap<String, String> = ConcurrentHashMap()
            val network = modelWithMaxPriceLineItem?.network
            // A null model or network, or one that is not Prebid, yields an empty map.
            if (network?.startsWith(FadsMediationNetworkFullNames.PREBID_NETWORK.text) == true) {
                //create json model
                val jsonLineItemParamsModel = createJsonObjectFromLineItemParams(modelWithMaxPriceLineItem)

                //extract value from key
                if (jsonLineItemParamsModel?.has("n") == true) {
                    val value = extractFromLineItemParams(jsonLineItemParamsModel)
                    // get("n").toString() gives JSON text when "n" holds an array, and that text
                    // is parsed again here.
                    if (value.isJSONArray()) {
                        val marketNetworksArray = value.toJSONArray()
                        if (marketNetworksArray != null) {
                            for (j in 0 until marketNetworksArray.length()) {
                                val modelContainsPrebidNetwork =
                                    checkIfModelContainsPrebidNetwork(extractShortNetworkNameFromLineItem(j, marketNetworksArray), dataModel)
                                // A match means this entry's short key equals the requested
                                // network's name. Each match merges the same winning model's
                                // "adid" params.
                                if (modelContainsPrebidNetwork) {
                                    val extractedLineItemParams = extractParamsFromPrebidResponse(modelWithMaxPriceLineItem)
                                    if (extractedLineItemParams.isNotEmpty()) {
                                        // ConcurrentHashMap rejects null keys and values. Such an
                                        // entry would throw here and end in the catch below.
                                        llParams.putAll(extractedLineItemParams)
                                    }
                                }
                            }
                        }
                    }
                }
            }
            llParams
        } catch (e: Exception) {
            LogManager.log(LogMessages.CREATE_LL_PARAMS_FROM_BID_MODEL_ERROR.text, e.localizedMessage)
            // Any exception discards entries collected so far and returns a fresh empty map.
            mutableMapOf()
        }
    }

    override fun readBiddingNetworksSize(): AtomicInteger {
        return biddingNetworksSize
    }

    override fun setUpBiddingNetworksSize(value: Int) {
        biddingNetworksSize.set(value)
    }

    override fun setUpCustomBidderTokens(modelLineItem: LineItemNetworksModel): JSONObject? {
        var jsonObject: JSONObject? = null
        trySafety {
            // The result is null when no tokens were collected. Otherwise {"ab":"t"} becomes
            // {"ab":{"bid_token":"t"}}.
            if (modelLineItem.customBidTokensForPrebidSdk.isNotEmpty()) {
                jsonObject = JSONObject()
                modelLineItem.customBidTokensForPrebidSdk.forEach { (k, v) ->
                    val extModelJson = JSONObject()
                    extModelJson.put("bid_token", v)
                    jsonObject?.put(k, extModelJson)
                }

            }
        }
        return jsonObject
    }

    private fun extractShortNetworkNameFromLineItem(j: Int, marketNetworksArray: JSONArray): String {
        // getString throws when the entry lacks "n", and createLineItemParamsFromBiddingModel
        // turns that into an empty result.
        return marketNetworksArray.getJSONObject(j).getString("n")
    }

    private fun checkIfModelContainsPrebidNetwork(shortNameNetwork: String?, dataModel: NetworksDataNames?): Boolean {
        // With a null dataModel the name is compared with null, so a name read from the array
        // never matches.
        return shortNameNetwork == dataModel?.networkName
    }

    private fun extractParamsFromPrebidResponse(modelWithMaxPriceLineItem: LineItemNetworksModel): Map<String, String> {
        val extractedLineItemParams: MutableMap<String, String> = HashMap()
        trySafety {
            // The "adid" value is treated as JSON text and converted to a string map. If it is
            // absent, nothing is added.
            if (modelWithMaxPriceLineItem.getBiddingDataModel()?.biddingValues?.containsKey("adid") == true) {
                val adIdValueFromMapWithKey =
                    modelWithMaxPriceLineItem.getBiddingDataModel()?.biddingValues?.get("adid")
                val mappedParams = Json.jsonStringToMap(adIdValueFromMapWithKey)
                extractedLineItemParams.putAll(mappedParams)
            }
        }
        return extractedLineItemParams
    }

    private fun extractFromLineItemParams(jsonLineItemParamsModel: JSONObject): String {
        // Callers check has("n") first, because get throws for a missing key.
        return jsonLineItemParamsModel.get("n").toString()
    }

    private fun createJsonObjectFromLineItemParams(modelWithMaxPriceLineItem: LineItemNetworksModel): JSONObject? {
        val jsonParams =
            Json.mapToJsonString(modelWithMaxPriceLineItem.readServerLineItemParams())
        // The server params are serialised through Json.mapToJsonString so that "n" can be read as
        // a JSON field. A null result makes the caller's has check fail, so no params are
        // produced.
        return jsonParams.jsonObjectOrNull()
    }

}
