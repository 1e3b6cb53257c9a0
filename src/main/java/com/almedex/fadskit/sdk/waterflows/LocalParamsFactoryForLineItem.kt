/*
 * Builds parameter maps for banner, interstitial and rewarded line items. Each builder adds the
 * bidding data model when one is given. Line-item keys (liid, cached bid time, client user id,
 * bidding tokens) are added only when a line item model is present. Null inputs leave their keys
 * out, and each builder can return an empty map. Each builder also passes the line item's local
 * params to addNewServerLineItemParams when they are non-empty.
 */
package com.almedex.fadskit.sdk.waterflows

import com.almedex.fadskit.sdk.banner.FadsBannerSize
import com.almedex.fadskit.sdk.logs.LogManager
import com.almedex.fadskit.sdk.logs.LogMessages
import com.almedex.fadskit.sdk.models.BannerModel
import com.almedex.fadskit.sdk.models.BiddingDataModel
import com.almedex.fadskit.sdk.models.LineItemNetworksModel
import org.json.JSONObject

class LocalParamsFactoryForLineItem {
    /**
     * Fallback size used only when createBannerLocalParams gets a null BannerModel; while this is
     * also null, no size keys are written.
     */
    private var fadsBannerSize: FadsBannerSize? = null

    fun createBannerLocalParams(
        fadsKitUserIdFromClient: String?,
        lineItemNetworksModel: LineItemNetworksModel?,
        biddingDataModel: BiddingDataModel?,
        biddingTokens: JSONObject?,
        bannerModel: BannerModel?,
    ): Map<String, Any> {
        val result = hashMapOf<String, Any>()
        // A BannerModel's own size wins. For example, with a model present, a size stored earlier
        // by setUpBannerSize is ignored for this call.
        if (bannerModel == null) {
            fadsBannerSize?.let {
                result["ad_width"] =
                    it.bannerWidth
                result["ad_height"] =
                    it.bannerHeight
                LogManager.log(
                    LogMessages.BANNER_SET_UP_SIZE_TO_ADAPTERS.text,
                    it
                )
            }
        } else {
            result["ad_width"] =
                bannerModel.fadsBannerSize.bannerWidth
            result["ad_height"] =
                bannerModel.fadsBannerSize.bannerHeight
            LogManager.log(
                LogMessages.BANNER_SET_UP_SIZE_TO_ADAPTERS.text,
                bannerModel.fadsBannerSize
            )
        }
        // Added whether or not a line item model exists.
        biddingDataModel?.let {
            result["bid_data_model"] =
                it
        }
        // The user id and tokens sit inside this block, so a null line item with a non-null user
        // id yields no user_id_client key.
        lineItemNetworksModel?.let {
            result["bid_cashed_time"] =
                it.getAnalytics().cachedTimeRequestBidInMillis.get()
            // Stores the value from liid.get(), while the interstitial and rewarded builders store
            // liid.toString().
            result["liid_network"] =
                it.liid.get()
            fadsKitUserIdFromClient?.let{ id ->
                result["user_id_client"] =
                    id
            }
            biddingTokens?.let{ biddingsList ->
                result["custom_bid_sdk"] =
                    biddingsList
            }
            // When the local params are non-empty they are passed to addNewServerLineItemParams,
            // which acts on the model, not on the returned map.
            if (it.readLocalLineItemParams().isNotEmpty()) {
                it.addNewServerLineItemParams(it.readLocalLineItemParams())
            }
        }
        return result
    }

    fun createInterstitialLocalParams(
        fadsKitUserIdFromClient: String?,
        isTablet: Boolean,
        biddingTokens: JSONObject?,
        biddingDataModel: BiddingDataModel?,
        lineItemNetworksModel: LineItemNetworksModel?,
    ): Map<String, Any> {
        val result = mutableMapOf<String, Any>()
        biddingDataModel?.let {
            result["bid_data_model"] = it
        }
        lineItemNetworksModel?.let {
            // Written as 1 or 0, and only when a line item model is present.
            result["isSetPad"] = if (isTablet) 1 else 0
            result["liid_network"] =
                it.liid.toString()
            result["bid_cashed_time"] =
                it.getAnalytics().cachedTimeRequestBidInMillis.get()
            fadsKitUserIdFromClient?.let { id ->
                result["user_id_client"] =
                    id
            }
            biddingTokens?.let { biddingList ->
                result["custom_bid_sdk"] =
                    biddingList
            }
            if (it.readLocalLineItemParams().isNotEmpty()) {
                it.addNewServerLineItemParams(it.readLocalLineItemParams())
            }
        }
        return result
    }

    fun createRewardedLocalParams(
        fadsKitUserIdFromClient: String?,
        biddingTokens: JSONObject?,
        biddingDataModel: BiddingDataModel?,
        modelWithMaxPriceLineItem: LineItemNetworksModel?,
    ): Map<String, Any> {
        val result = hashMapOf<String, Any>()
        biddingDataModel?.let {
            result["bid_data_model"] =
                it
        }
        // Same key set as the interstitial builder except for isSetPad.
        modelWithMaxPriceLineItem?.let {
            result["liid_network"] =
                it.liid.toString()
            result["bid_cashed_time"] =
                it.getAnalytics().cachedTimeRequestBidInMillis.get()
            fadsKitUserIdFromClient?.let { id ->
                result["user_id_client"] = id
            }
            biddingTokens?.let{ biddingList ->
                result["custom_bid_sdk"] = biddingList
            }
            if (it.readLocalLineItemParams().isNotEmpty()) {
                it.addNewServerLineItemParams(it.readLocalLineItemParams())
            }
        }
        return result
    }

    /**
     * Writes the fallback banner size while holding this instance's monitor.
     */
    @Synchronized
    fun setUpBannerSize(fadsBannerSize: FadsBannerSize?) {
        this.fadsBannerSize = fadsBannerSize
    }
}
