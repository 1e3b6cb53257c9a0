/*
 * Defines the data-access contract that the analytics code works through. It exposes ad settings,
 * per-format models, request ids and waterfall timing values that are both written and read back.
 * Analytics records are inserted, updated by sum and count, selected or counted for sending, and
 * handed to sentToServer, which reports back through a callback. Miss-click timestamps and a few
 * simple preference values are also stored and read here.
 */
package com.almedex.fadskit.sdk.analytics

import com.almedex.fadskit.sdk.api.FAdsKitListener
import com.almedex.fadskit.sdk.models.BannerModel
import com.almedex.fadskit.sdk.models.FadsSettings
import com.almedex.fadskit.sdk.models.InterstitialModel
import com.almedex.fadskit.sdk.models.LineItemNetworksModel
import com.almedex.fadskit.sdk.models.RewardedModel
import com.almedex.fadskit.sdk.network.Result
import org.json.JSONObject
import java.util.Date

interface AnalyticsRepository {
    fun getFadsSettings(): FadsSettings?
    fun getInternetConnectionName(): String
    /**
     * Counterpart of saveDeltaBetwenDate, whose parameter is named second.
     */
    fun getDeltaBetwenDate(): Long
    fun getFadsKitSetUserIdFromClient(): String?
    fun getBannerMaxNetworksModel(): LineItemNetworksModel?
    fun getInterstitialMaxNetworksModel(): LineItemNetworksModel?
    fun getRewardedMaxNetworksModel(): LineItemNetworksModel?
    fun getBannerUserRequestId(): String
    fun getInterstitialUserRequestId(): String
    fun getRewardedUserRequestId(): String
    fun getBannerModel(): BannerModel?
    fun getInterstitialModel(): InterstitialModel?
    fun getRewardedModel(): RewardedModel?
    fun getAbTestGroupName(): String?
    fun getUniqueID(): String
    /**
     * Nullable, so callers must handle the case where no server date is available.
     */
    fun getServerDate(): Date?
    fun getRequestTimeWaterFallBanner(): Long
    fun getEndTimeWaterFallBanner(): Long
    fun getRequestTimeWaterFallInter(): Long
    fun getEndTimeWaterFallInter(): Long
    fun getRequestTimeWaterFallReward(): Long
    fun getEndTimeWaterFallReward(): Long
    fun fadsKitDelegate(): FAdsKitListener?

    fun statLimitCount(): Int

    fun statMinLimitCount(): Int

    /**
     * Each setUp method takes a time in milliseconds; the Failed ones pair with the
     * readSetUpWaterFallFailed methods.
     */
    fun setUpEndTimeWaterFallBanner(timeInMillis: Long)

    fun setUpEndTimeWaterFallInter(timeInMillis: Long)

    fun setUpEndTimeWaterFallReward(timeInMillis: Long)

    fun setUpWaterFallFailedBanner(timeInMillis: Long)

    fun setUpWaterFallFailedInter(timeInMillis: Long)

    fun setUpWaterFallFailedReward(timeInMillis: Long)

    fun setUpStartRequestTimeWaterFallBanner(timeInMillis: Long)

    fun setUpStartRequestTimeWaterFallInter(timeInMillis: Long)

    fun setUpStartRequestTimeWaterFallReward(timeInMillis: Long)

    // region Analytics

    fun insert(
        waterfall: String,
        eventType: String,
        sum: Double,
        date: Date,
        sendStatus: Int,
        oid: Int,
        count: Int,
        network: String,
        revenue: String
    ): Long

    fun update(models: List<AnalyticsDataModel>)

    fun deleteAllSendRecords()

    /**
     * Returns an Int and receives statLimitCount alongside the matching keys waterfall, oid and
     * type.
     */
    fun updateFieldsSumAndCount(
        sum: Double,
        date: Date,
        waterfall: String,
        oid: Int,
        type: String,
        statLimitCount: Int
    ): Int

    /**
     * Takes the min limit, which pairs with statMinLimitCount(). The size query below takes
     * statLimitCount instead.
     */
    fun getAnalyticsEntitiesForSend(statMinLimitCount: Int, date: Date): List<AnalyticsDataModel>

    /**
     * Kotlin forbids overrides from redeclaring defaults, so any call made through this interface
     * without an argument passes 1.
     */
    fun getAllRecordWithStatusInProgress(sendingStatus: Int = 1): List<AnalyticsDataModel>

    fun getSizeAnalyticsEntitiesForSend(statLimitCount: Int, date: Date): Int

    /**
     * The outcome arrives only through the lambda, as a Result wrapping a JSONObject, not as a
     * return value.
     */
    fun sentToServer(models: List<AnalyticsDataModel>, lambda: (Result<JSONObject>) -> Unit)

    fun saveDeltaBetwenDate(second: Long)

    // endregion

    // region Miss click events
    fun saveMissClickEventsData(params: HashMap<String, HashMap<Int, Long>>)

    /**
     * Keyed by the same string used in saveMissClickEventsData and removeEventTime. The return
     * type is non-null.
     */
    fun readMissClickEventsData(key: String): HashMap<Int, Long>

    fun removeEventTime(key: String)

    // endregion

    // region Simple Prefs
    fun readAdvertisingIdClient(): String

    /**
     * Reads back the value stored by setUpWaterFallFailedBanner; the Inter and Reward readers
     * below mirror their setters the same way.
     */
    fun readSetUpWaterFallFailedBanner(): Long

    fun readSetUpWaterFallFailedInter(): Long

    fun readSetUpWaterFallFailedReward(): Long

    fun readBannerTag(): String?

    fun readInterstitialTag(): String?

    fun readRewardedTag(): String?

    // endregion
}
