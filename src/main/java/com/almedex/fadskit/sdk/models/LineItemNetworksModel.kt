/*
 * Holds one ad network line item's prices, bidding state and key-value parameters for use across
 * threads. Scalar fields are volatile or atomic, and the two parameter maps are synchronized maps.
 * The class's methods also lock the instance itself. Callers merge entries into the server and
 * local maps with the addNew calls, clear them between uses, and read the live maps back. Equality
 * ignores the maps, the analytics and the bidding data.
 */
package com.almedex.fadskit.sdk.models

import com.almedex.fadskit.sdk.keys.KEY_ADS_BIDDING_PRICE_DEFAULT
import com.almedex.fadskit.sdk.keys.KEY_ADS_LIID_DEFAULT
import com.almedex.fadskit.sdk.keys.KEY_ADS_REVENUE_DEFAULT
import com.almedex.fadskit.sdk.keys.KEY_ADS_REVENUE_ORDER_DEFAULT
import com.almedex.fadskit.sdk.keys.KEY_ADS_USE_BIDDING_DEFAULT
import com.almedex.fadskit.sdk.keys.KEY_NETWORK_DELAY_EXPIRED_DEFAULT
import java.util.Collections
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Server and local params are kept apart so each can be cleared or refilled without touching the
 * other; customBidTokensForPrebidSdk is public and has no synchronized accessors.
 */
class LineItemNetworksModel(
    @Volatile var network: String = "",
    val liid: AtomicInteger = AtomicInteger(KEY_ADS_LIID_DEFAULT),
    @Volatile var revenue: Double = KEY_ADS_REVENUE_DEFAULT,
    @Volatile var orderRevenue: Double = KEY_ADS_REVENUE_ORDER_DEFAULT,
    val useBidding: AtomicBoolean = AtomicBoolean(KEY_ADS_USE_BIDDING_DEFAULT),
    @Volatile var biddingPrice: Double = KEY_ADS_BIDDING_PRICE_DEFAULT,
    @Volatile var delayExpired: Double = KEY_NETWORK_DELAY_EXPIRED_DEFAULT,
    private val serverLineItemParams: MutableMap<String, String> =
        Collections.synchronizedMap(hashMapOf<String, String>()),
    private val localLineItemParams: MutableMap<String, String> =
        Collections.synchronizedMap(hashMapOf<String, String>()),
    private val analyticsDomainModel: AnalyticsDomainModel = AnalyticsDomainModel(),
    private var biddingDataModel: BiddingDataModel? = null,
    var realRevenueFromNetwork: String? = null,
    var creativeIdFromNetwork: String? = null,
    val customBidTokensForPrebidSdk: MutableMap<String, String> = Collections.synchronizedMap(hashMapOf<String, String>()),
    ) {

    @Synchronized
    fun clearServerLineItemParams() {
        serverLineItemParams.clear()
    }

    @Synchronized
    fun addNewServerLineItemParams(params: Map<String, String>) {
        // putAll overwrites values for keys already present and keeps every other entry, so
        // repeated calls merge; clear first to replace the whole set.
        serverLineItemParams.putAll(params)
    }

    @Synchronized
    fun clearLocalLineItemParams() {
        localLineItemParams.clear()
    }

    @Synchronized
    fun addNewLocalLineItemParams(params: Map<String, String>) {
        localLineItemParams.putAll(params)
    }

    /**
     * Returns the live map, not a snapshot, so writes through it change this model; iterating it
     * needs a lock on the map itself, because the instance lock is released on return.
     */
    @Synchronized
    fun readServerLineItemParams() = serverLineItemParams

    @Synchronized
    fun readLocalLineItemParams() = localLineItemParams

    @Synchronized
    fun removeModelFromServerLineItemParams(key: String) {
        serverLineItemParams.remove(key)
    }

    @Synchronized
    fun getAnalytics() = analyticsDomainModel

    @Synchronized
    fun clearAnalyticsDomainModel() {
        // Resets timings in place rather than replacing the object, so anyone already holding
        // getAnalytics() sees the reset.
        analyticsDomainModel.resetAllTimings()
    }

    @Synchronized
    fun getBiddingDataModel() = biddingDataModel

    @Synchronized
    fun setUpBiddingDataModel(bidModel: BiddingDataModel?) {
        biddingDataModel = bidModel
    }

    @Synchronized
    fun setUpRealRevenueFromNetwork(revenueFromNetwork: String?) {
        realRevenueFromNetwork = revenueFromNetwork
    }

    @Synchronized
    fun setUpCreativeIdFromNetwork(creativeId: String?) {
        creativeIdFromNetwork = creativeId
    }

    // Only the analytics model is copied; all other members are shared with the copy.
    @Synchronized
    fun deepCopy(): LineItemNetworksModel =
        LineItemNetworksModel(
            network, liid, revenue, orderRevenue, useBidding, biddingPrice, delayExpired,
            serverLineItemParams, localLineItemParams, analyticsDomainModel.copy(),
            biddingDataModel, realRevenueFromNetwork, creativeIdFromNetwork, customBidTokensForPrebidSdk
        )

    /**
     * Prints liid and useBidding as their current values; biddingDataModel and
     * customBidTokensForPrebidSdk are left out.
     */
    override fun toString(): String {
        return "LineItemNetworksModel(\n network=$network, \n" +
                " liid=${liid.get()}, \n" +
                " revenue=$revenue, \n" +
                " orderRevenue=$orderRevenue, \n" +
                " useBidding=$useBidding, \n" +
                " biddingPrice=$biddingPrice, \n" +
                " delayExpired=$delayExpired,  \n" +
                " realRevenueFromNetwork=$realRevenueFromNetwork,  \n" +
                " creativeIdFromNetwork=$creativeIdFromNetwork, \n" +
                " serverLineItemParams=$serverLineItemParams, \n" +
                " localLineItemParams=$localLineItemParams, \n" +
                " analyticsDomainModel=$analyticsDomainModel)"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Needs an exact class match, so null or any other type returns false here.
        if (javaClass != other?.javaClass) return false

        other as LineItemNetworksModel

        if (network != other.network) return false
        // Compares the current atomic values, since separate instances may hold different
        // AtomicInteger objects.
        if (liid.get() != other.liid.get()) return false
        if (revenue != other.revenue) return false
        if (orderRevenue != other.orderRevenue) return false
        // useBidding, delayExpired, the maps, analytics and bidding data are not compared, so
        // models that differ only there are equal.
        if (biddingPrice != other.biddingPrice) return false
        if (realRevenueFromNetwork != other.realRevenueFromNetwork) return false
        if (creativeIdFromNetwork != other.creativeIdFromNetwork) return false

        return true
    }

    // biddingPrice is left out: a bid sets it while the model keys BiddingKitCache's maps.
    override fun hashCode(): Int {
        // Standard 31-multiplier fold: network "a" (hash 97) and liid 3 give 31*97+3 = 3010 before
        // the revenue step.
        var result = network.hashCode()
        result = 31 * result + liid.get()
        result = 31 * result + revenue.hashCode()
        result = 31 * result + orderRevenue.hashCode()
        // Null strings contribute 0, which matches equals treating two nulls as equal.
        result = 31 * result + (realRevenueFromNetwork?.hashCode() ?: 0)
        result = 31 * result + (creativeIdFromNetwork?.hashCode() ?: 0)
        return result
    }
}
