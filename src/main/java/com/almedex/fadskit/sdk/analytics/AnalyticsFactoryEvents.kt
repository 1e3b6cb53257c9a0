/*
 * Builds the string-to-string parameter maps that go with the SDK's ad analytics events: requests,
 * caching, impressions, clicks, show failures, load failures, timeouts, expiry, load time and SDK
 * initialization. Each builder that returns a map creates a new HashMap and copies fields of a
 * LineItemNetworksModel and the caller's ids into fixed key names, so no state is kept between
 * calls. Revenue for each line-item event comes from AnalyticsRevenueManager.getRealRevenue. Most
 * builders are @Synchronized on the companion object, so they run one at a time. Optional texts
 * follow two rules: a null placement or tag becomes an empty string, while a null creative id
 * leaves its key out.
 */
package com.almedex.fadskit.sdk.analytics

import com.almedex.fadskit.sdk.models.LineItemNetworksModel

/**
 * The private constructor means no instance of this class can be made, so the companion object is
 * the only way in.
 */
class AnalyticsFactoryEvents private constructor() {

    companion object {
        /**
         * Request maps carry only waterfall_id, user_request_id and connection. waterfallId is
         * written as decimal text, so 42 becomes "42".
         */
        @Synchronized
        fun fadsEventBannerRequestData(
            waterfallId: Int,
            userRequestId: String,
            internetConnectionName: String
        ): HashMap<String, String> {
            val data = HashMap<String, String>()
            data["waterfall_id"] = waterfallId.toString()
            data["user_request_id"] = userRequestId
            data["connection"] = internetConnectionName
            return data
        }

        /**
         * Cached maps hold network, liid, revenue, user_request_id, connection, and creative_id
         * only when the caller passes one. Unlike the click and impression maps, they have no
         * placement or tag.
         */
        @Synchronized
        fun fadsEventBannerCachedData(
            modelLineItem: LineItemNetworksModel,
            userRequestId: String,
            creativeId: String?,
            internetConnectionName: String
        ): HashMap<String, String> {
            val data = HashMap<String, String>()
            data["network"] = modelLineItem.network
            data["liid"] = modelLineItem.liid.toString()
            data["revenue"] = AnalyticsRevenueManager.getRealRevenue(modelLineItem)
            data["user_request_id"] = userRequestId
            if (creativeId != null) data["creative_id"] = creativeId
            data["connection"] = internetConnectionName
            return data
        }

        /**
         * Click maps add placement and tag to the cached keys. A null placement or tag is still
         * written, as an empty string, but a null creativeId leaves creative_id out. For example,
         * placement=null and creativeId=null give placement="" and no creative_id entry.
         */
        @Synchronized
        fun fadsEventBannerClickData(
            modelLineItem: LineItemNetworksModel,
            placement: String?,
            userRequestId: String,
            creativeId: String?,
            tag: String?,
            internetConnectionName: String
        ): HashMap<String, String> {
            val data = HashMap<String, String>()
            data["network"] = modelLineItem.network
            data["liid"] = modelLineItem.liid.toString()
            data["revenue"] = AnalyticsRevenueManager.getRealRevenue(modelLineItem)
            data["user_request_id"] = userRequestId
            data["placement"] = placement ?: ""
            data["tag"] = tag ?: ""
            if (creativeId != null) data["creative_id"] = creativeId
            data["connection"] = internetConnectionName
            return data
        }

        /**
         * Unlike the other impression builders, this one takes no creativeId argument. It reads
         * creativeIdFromNetwork from the line item, so the value is whatever the line item holds
         * when the map is built.
         */
        @Synchronized
        fun fadsEventBannerImpressionData(
            modelLineItem: LineItemNetworksModel,
            placement: String?,
            userRequestId: String,
            tag: String?,
            internetConnectionName: String
        ): HashMap<String, String> {
            val data = HashMap<String, String>()
            data["network"] = modelLineItem.network
            data["liid"] = modelLineItem.liid.toString()
            data["revenue"] = AnalyticsRevenueManager.getRealRevenue(modelLineItem)
            data["user_request_id"] = userRequestId
            data["placement"] = placement ?: ""
            data["tag"] = tag ?: ""
            val creativeId = modelLineItem.creativeIdFromNetwork
            if (creativeId != null) data["creative_id"] = creativeId
            data["connection"] = internetConnectionName
            return data
        }

        /**
         * Holds the same three keys as the request map, but the waterfall id comes last in the
         * argument list, not first, so positional callers must keep that order apart from the
         * request builder's.
         */
        @Synchronized
        fun fadsEventBannerFailedData(
            userRequestId: String,
            internetConnectionName: String,
            waterFallId: Int
        ): HashMap<String, String> {
            val data = HashMap<String, String>()
            data["user_request_id"] = userRequestId
            data["waterfall_id"] = waterFallId.toString()
            data["connection"] = internetConnectionName
            return data
        }

        /**
         * Miss-click maps have no connection, placement or tag. time is written as the given Long,
         * with no unit conversion.
         */
        @Synchronized
        fun fadsEventBannerMissClickData(
            modelLineItem: LineItemNetworksModel,
            time: Long,
            userRequestId: String
        ): HashMap<String, String> {
            val data = HashMap<String, String>()
            data["network"] = modelLineItem.network
            data["liid"] = modelLineItem.liid.toString()
            data["revenue"] = AnalyticsRevenueManager.getRealRevenue(modelLineItem)
            data["user_request_id"] = userRequestId
            data["time"] = time.toString()
            return data
        }

        /**
         * Same keys and argument order as the banner failure builder: user_request_id,
         * waterfall_id and connection, with the waterfall id passed last.
         */
        @Synchronized
        fun fadsEventInterFailedData(
            userRequestId: String,
            internetConnectionName: String,
            waterFallId: Int
        ): HashMap<String, String> {
            val data = HashMap<String, String>()
            data["user_request_id"] = userRequestId
            data["waterfall_id"] = waterFallId.toString()
            data["connection"] = internetConnectionName
            return data
        }

        /**
         * Failed-to-show maps hold the full click key set. creative_id is put before tag here,
         * which makes no difference to the result, since a HashMap does not keep insertion order.
         */
        @Synchronized
        fun fadsEventInterFailedToShow(
            modelLineItem: LineItemNetworksModel,
            userRequestId: String,
            placement: String?,
            creativeId: String?,
            tag: String?,
            internetConnectionName: String
        ): HashMap<String, String> {
            val data = HashMap<String, String>()
            data["network"] = modelLineItem.network
            data["liid"] = modelLineItem.liid.toString()
            data["revenue"] = AnalyticsRevenueManager.getRealRevenue(modelLineItem)
            data["user_request_id"] = userRequestId
            data["placement"] = placement ?: ""
            if (creativeId != null) data["creative_id"] = creativeId
            data["tag"] = tag ?: ""
            data["connection"] = internetConnectionName
            return data
        }

        /**
         * Same keys and null rules as the banner click builder.
         */
        @Synchronized
        fun fadsEventInterClickData(
            modelLineItem: LineItemNetworksModel,
            placement: String?,
            userRequestId: String,
            creativeId: String?,
            tag: String?,
            internetConnectionName: String
        ): HashMap<String, String> {
            val data = HashMap<String, String>()
            data["network"] = modelLineItem.network
            data["liid"] = modelLineItem.liid.toString()
            data["revenue"] = AnalyticsRevenueManager.getRealRevenue(modelLineItem)
            data["user_request_id"] = userRequestId
            data["placement"] = placement ?: ""
            data["tag"] = tag ?: ""
            if (creativeId != null) data["creative_id"] = creativeId
            data["connection"] = internetConnectionName
            return data
        }

        /**
         * Interstitial impressions take creativeId from the caller, not from the line item as the
         * banner impression builder does.
         */
        @Synchronized
        fun fadsEventInterImpressionData(
            modelLineItem: LineItemNetworksModel,
            placement: String?,
            userRequestId: String,
            creativeId: String?,
            tag: String?,
            internetConnectionName: String
        ): HashMap<String, String> {
            val data = HashMap<String, String>()
            data["network"] = modelLineItem.network
            data["liid"] = modelLineItem.liid.toString()
            data["revenue"] = AnalyticsRevenueManager.getRealRevenue(modelLineItem)
            data["user_request_id"] = userRequestId
            data["placement"] = placement ?: ""
            if (creativeId != null) data["creative_id"] = creativeId
            data["tag"] = tag ?: ""
            data["connection"] = internetConnectionName
            return data
        }

        /**
         * Same three keys and argument order as the banner request builder, with the waterfall id
         * first.
         */
        @Synchronized
        fun fadsEventInterRequestData(
            waterfallId: Int,
            userRequestId: String,
            internetConnectionName: String
        ): HashMap<String, String> {
            val data = HashMap<String, String>()
            data["waterfall_id"] = waterfallId.toString()
            data["user_request_id"] = userRequestId
            data["connection"] = internetConnectionName
            return data
        }

        /**
         * Accepts a null line item. In that case network becomes "unknown", liid becomes "0", and
         * getRealRevenue is called with null as well. numorder holds indexOfEventRequestTimeOut as
         * decimal text, so 3 gives "3".
         */
        @Synchronized
        fun fadsEventNetworkRequestTimeOut(
            modelLineItem: LineItemNetworksModel?,
            userRequestId: String,
            internetConnectionName: String,
            indexOfEventRequestTimeOut: Int
        ): HashMap<String, String> {
            val data = HashMap<String, String>()
            val network = modelLineItem?.network ?: "unknown"
            data["network"] = network
            val liid = modelLineItem?.liid?.toString() ?: "0"
            data["liid"] = liid
            // The possibly null line item goes to getRealRevenue as it is, so the revenue text for
            // a missing line item is decided there.
            data["revenue"] = AnalyticsRevenueManager.getRealRevenue(modelLineItem)
            data["user_request_id"] = userRequestId
            data["numorder"] = indexOfEventRequestTimeOut.toString()
            data["connection"] = internetConnectionName
            return data
        }

        /**
         * Same keys and creative_id rule as the banner cached builder.
         */
        @Synchronized
        fun fadsEventInterCachedData(
            modelLineItem: LineItemNetworksModel,
            userRequestId: String,
            creativeId: String?,
            internetConnectionName: String
        ): HashMap<String, String> {
            val data = HashMap<String, String>()
            data["network"] = modelLineItem.network
            data["liid"] = modelLineItem.liid.toString()
            data["revenue"] = AnalyticsRevenueManager.getRealRevenue(modelLineItem)
            data["user_request_id"] = userRequestId
            if (creativeId != null) data["creative_id"] = creativeId
            data["connection"] = internetConnectionName
            return data
        }

        /**
         * Show maps carry the same keys as the interstitial impression map: network, liid,
         * revenue, user_request_id, placement, tag, connection, and creative_id when present.
         */
        @Synchronized
        fun fadsEventLoadedInterShowData(
            modelLineItem: LineItemNetworksModel,
            userRequestId: String,
            placement: String?,
            creativeId: String?,
            tag: String?,
            internetConnectionName: String
        ): HashMap<String, String> {
            val data = HashMap<String, String>()
            data["network"] = modelLineItem.network
            data["liid"] = modelLineItem.liid.toString()
            data["revenue"] = AnalyticsRevenueManager.getRealRevenue(modelLineItem)
            data["user_request_id"] = userRequestId
            data["placement"] = placement ?: ""
            if (creativeId != null) data["creative_id"] = creativeId
            data["tag"] = tag ?: ""
            data["connection"] = internetConnectionName
            return data
        }

        /**
         * Reports, in whole seconds, how long the ad stayed cached before this show attempt,
         * measured from the line item's cached request time.
         */
        fun fadsEventInterSkipDelayShowData(
            modelLineItem: LineItemNetworksModel,
            currentTime: Long
        ): HashMap<String, String> {
            val data = HashMap<String, String>()
            // Subtracts the cached request timestamp from currentTime and divides by 1000 with
            // Long division, which drops the remainder. For example, currentTime 10500 and a
            // cached time of 4200 give 6300 ms and time "6". Adding the result to "" only turns
            // the Long into text.
            data["time"] =
                "" + (currentTime - modelLineItem.getAnalytics().cachedTimeRequestInMillis.get()) / 1000
            return data
        }

        /**
         * Same three keys and argument order as the other request builders.
         */
        @Synchronized
        fun fadsEventRewardRequestData(
            waterfallId: Int,
            userRequestId: String,
            internetConnectionName: String
        ): HashMap<String, String> {
            val data = HashMap<String, String>()
            data["waterfall_id"] = waterfallId.toString()
            data["user_request_id"] = userRequestId
            data["connection"] = internetConnectionName
            return data
        }

        /**
         * Same keys and creative_id rule as the other cached builders.
         */
        @Synchronized
        fun fadsEventRewardedCachedData(
            modelLineItem: LineItemNetworksModel,
            userRequestId: String,
            creativeId: String?,
            internetConnectionName: String
        ): HashMap<String, String> {
            val data = HashMap<String, String>()
            data["network"] = modelLineItem.network
            data["liid"] = modelLineItem.liid.toString()
            data["revenue"] = AnalyticsRevenueManager.getRealRevenue(modelLineItem)
            data["user_request_id"] = userRequestId
            if (creativeId != null) data["creative_id"] = creativeId
            data["connection"] = internetConnectionName
            return data
        }

        /**
         * Same keys and null rules as the other click builders, with placement before creativeId
         * in the argument list.
         */
        @Synchronized
        fun fadsEventRewardedClickedData(
            modelLineItem: LineItemNetworksModel,
            userRequestId: String,
            placement: String?,
            creativeId: String?,
            tag: String?,
            internetConnectionName: String
        ): HashMap<String, String> {
            val data = HashMap<String, String>()
            data["network"] = modelLineItem.network
            data["liid"] = modelLineItem.liid.toString()
            data["revenue"] = AnalyticsRevenueManager.getRealRevenue(modelLineItem)
            data["user_request_id"] = userRequestId
            data["placement"] = placement ?: ""
            if (creativeId != null) data["creative_id"] = creativeId
            data["tag"] = tag ?: ""
            data["connection"] = internetConnectionName
            return data
        }

        /**
         * Same keys as the other failure builders, with the waterfall id passed last.
         */
        @Synchronized
        fun fadsEventRewardedFailedData(
            userRequestId: String,
            internetConnectionName: String,
            waterFallId: Int
        ): HashMap<String, String> {
            val data = HashMap<String, String>()
            data["user_request_id"] = userRequestId
            data["waterfall_id"] = waterFallId.toString()
            data["connection"] = internetConnectionName
            return data
        }

        /**
         * Same key set as the interstitial failed-to-show builder.
         */
        @Synchronized
        fun fadsEventRewardedFailedToShow(
            modelLineItem: LineItemNetworksModel,
            userRequestId: String,
            placement: String?,
            creativeId: String?,
            tag: String?,
            internetConnectionName: String
        ): HashMap<String, String> {
            val data = HashMap<String, String>()
            data["network"] = modelLineItem.network
            data["liid"] = modelLineItem.liid.toString()
            data["revenue"] = AnalyticsRevenueManager.getRealRevenue(modelLineItem)
            data["user_request_id"] = userRequestId
            data["placement"] = placement ?: ""
            if (creativeId != null) data["creative_id"] = creativeId
            data["tag"] = tag ?: ""
            data["connection"] = internetConnectionName
            return data
        }

        /**
         * Takes creativeId from the caller, like the interstitial impression builder.
         */
        @Synchronized
        fun fadsEventRewardedImpressionData(
            modelLineItem: LineItemNetworksModel,
            placement: String?,
            userRequestId: String,
            creativeId: String?,
            tag: String?,
            internetConnectionName: String
        ): HashMap<String, String> {
            val data = HashMap<String, String>()
            data["network"] = modelLineItem.network
            data["liid"] = modelLineItem.liid.toString()
            data["revenue"] = AnalyticsRevenueManager.getRealRevenue(modelLineItem)
            data["user_request_id"] = userRequestId
            data["placement"] = placement ?: ""
            if (creativeId != null) data["creative_id"] = creativeId
            data["tag"] = tag ?: ""
            data["connection"] = internetConnectionName
            return data
        }

        /**
         * Gives the same output as the network timeout builder, including "unknown" and "0" for a
         * null line item. Here, though, indexOfEventRequestTimeOut comes before
         * internetConnectionName in the argument list, the reverse of that builder.
         */
        @Synchronized
        fun fadsEventRewardedRequestTimeOut(
            modelLineItem: LineItemNetworksModel?,
            userRequestId: String,
            indexOfEventRequestTimeOut: Int,
            internetConnectionName: String
        ): HashMap<String, String> {
            val data = HashMap<String, String>()
            val network = modelLineItem?.network ?: "unknown"
            data["network"] = network
            val liid = modelLineItem?.liid?.toString() ?: "0"
            data["liid"] = liid
            data["revenue"] = AnalyticsRevenueManager.getRealRevenue(modelLineItem)
            data["user_request_id"] = userRequestId
            data["numorder"] = indexOfEventRequestTimeOut.toString()
            data["connection"] = internetConnectionName
            return data
        }


        /**
         * Expired-ad maps have no connection key. tag and placement become empty when null, and
         * creative_id is dropped when null.
         */
        @Synchronized
        fun fadsEventExpiredAdvertising(
            modelLineItem: LineItemNetworksModel,
            userRequestId: String,
            placement: String?,
            tag: String?,
            creativeId: String?
        ): HashMap<String, String> {
            val data = HashMap<String, String>()
            data["network"] = modelLineItem.network
            data["liid"] = modelLineItem.liid.toString()
            data["revenue"] = AnalyticsRevenueManager.getRealRevenue(modelLineItem)
            data["user_request_id"] = userRequestId
            data["tag"] = tag ?: ""
            data["placement"] = placement ?: ""
            if (creativeId != null) data["creative_id"] = creativeId
            return data
        }

        /**
         * Builds the initialization parameters. mediation and sdk_version are fixed literals, so
         * they change only when this code is edited. A null AB group name or client user id is
         * sent as an empty string, while state and connection are required.
         */
        fun fadsAdInitializationParams(
            abGroupName: String?,
            state: String ,
            udGuid: String,
            clientUserId: String?,
            internetConnectionName: String,
        ): HashMap<String, String> {
            val data = HashMap<String, String>()
            data["mediation"] = "v2"
            data["ab_group_name"] = abGroupName ?: ""
            data["state"] = state
            // The key is spelled udgid while the argument is udGuid. Receivers read the key
            // exactly as written here.
            data["udgid"] = udGuid
            data["user_id"] = clientUserId ?: ""
            data["connection"] = internetConnectionName
            data["sdk_version"] = "1.8.9"
            return data
        }


        /**
         * Closing maps carry only the network name, with no ids or revenue.
         */
        fun fadsEventInterClosedData(modelLineItem: LineItemNetworksModel): HashMap<String, String> {
            val data = HashMap<String, String>()
            data["network"] = modelLineItem.network
            return data
        }

        /**
         * Load-time maps write timeForRequest to time_1s exactly as passed, with no conversion,
         * and write success as "1" or "0".
         */
        fun fadsEventLoadedTimeData(
            modelLineItem: LineItemNetworksModel,
            timeForRequest: Long,
            reason: String,
            success: Boolean,
        ): HashMap<String, String> {
            val data = HashMap<String, String>()
            data["time_1s"] = "" + timeForRequest
            data["success"] = if (success) "1" else "0"
            data["network"] = modelLineItem.network

            // An empty reason leaves the reason key out instead of sending an empty value.
            if (reason.isNotEmpty()) {
                data["reason"] = reason
            }
            // lineitem holds the text form of readServerLineItemParams(), so its format is
            // whatever that object's toString produces.
            data["lineitem"] =
                modelLineItem.readServerLineItemParams().toString()
            return data
        }

        /**
         * Skip maps use the click key set plus connection, with creative_id only when one is
         * given.
         */
        @Synchronized
        fun fadsEventSkipCachedAd(
            userRequestId: String,
            placement: String?,
            tag: String?,
            creativeId: String?,
            modelLineItem: LineItemNetworksModel,
            internetConnectionName: String,
        ): HashMap<String, String> {
            val data = HashMap<String, String>()
            // liid is read through get() before toString() here, while the other builders call
            // toString() on liid directly.
            data["liid"] = modelLineItem.liid.get().toString()
            data["network"] = modelLineItem.network
            data["revenue"] =
                AnalyticsRevenueManager.getRealRevenue(modelLineItem)
            data["user_request_id"] = userRequestId
            data["placement"] = placement ?: ""
            data["tag"] = tag ?: ""
            if (creativeId != null) data["creative_id"] = creativeId
            data["connection"] = internetConnectionName
            return data
        }

        /**
         * Assertion-error maps accept a null line item and always write error, network, id and
         * liid.
         */
        @Synchronized
        fun fadsEventApAssertError(
            key: String,
            modelLineItem: LineItemNetworksModel?,
            error: String
        ): HashMap<String, String> {
            val data: HashMap<String, String> = HashMap<String, String>()
            data["error"] = error
            // With a null line item, the ?. operator yields null, and Kotlin's toString on a
            // nullable value gives the text "null". So network and liid become "null" here, unlike
            // the timeout builders, which write "unknown" and "0".
            data["network"] = modelLineItem?.network.toString()
            data["id"] = key
            data["liid"] = modelLineItem?.liid.toString()
            return data
        }


        fun fadsEventBannerDummyClick(modelLineItem: LineItemNetworksModel) {
            val data = HashMap<String, String>()
            data.put("mode", "")
            data.put("network", modelLineItem.network)
            data.put("liid", modelLineItem.liid.toString())
            data.put(
                "revenue",
                AnalyticsRevenueManager.getRealRevenue(modelLineItem)
            )
            data.put("user_request_id", "")
        }

        fun fadsEventBannerViewClick(modelLineItem: LineItemNetworksModel) {
            val data = HashMap<String, String>()
            data.put("network", modelLineItem.network)
            data.put("liid", modelLineItem.liid.toString())
            data.put(
                "revenue",
                AnalyticsRevenueManager.getRealRevenue(modelLineItem)
            )
            data.put("user_request_id", "")
        }
    }
}
