/*
 * Declares the contract for building analytics event payloads and recording waterfall timing for
 * banner, interstitial and rewarded ads. The builders are grouped by lifecycle stage: request,
 * impression, cache, failure, failure to show, show, click, timeout and reward. Each builder
 * returns a HashMap of string keys to string values that a caller can pass, with an event name and
 * a service number, to sendFadsEvent. Separate setters record start, end and failure times in
 * milliseconds for each waterfall. saveAnalyticsEvent records an event of a given type against a
 * waterfall, with an optional line item.
 */
package com.almedex.fadskit.sdk.analytics

import com.almedex.fadskit.sdk.models.LineItemNetworksModel
import java.util.HashMap

interface IAnalyticsUseCase {
    //REQUESTS
    fun fadsEventBannerRequestData(): HashMap<String, String>
    fun fadsEventInterRequestData(): HashMap<String, String>
    fun fadsEventRewardRequestData(): HashMap<String, String>

    //IMPRESSION
    fun fadsEventBannerImpressionData(
            modelLineItem: LineItemNetworksModel,
            placement: String?
    ): HashMap<String, String>

    fun fadsEventInterImpressionData(
            modelLineItem: LineItemNetworksModel,
            placement: String?
    ): HashMap<String, String>

    fun fadsEventRewardedImpressionData(
            modelLineItem: LineItemNetworksModel,
            placement: String?
    ): HashMap<String, String>

    //CACHED
    fun fadsEventBannerCachedData(modelLineItem: LineItemNetworksModel): HashMap<String, String>
    fun fadsEventInterCachedData(modelLineItem: LineItemNetworksModel): HashMap<String, String>
    fun fadsEventRewardedCachedData(modelLineItem: LineItemNetworksModel): HashMap<String, String>

    //FAILED
    fun fadsEventBannerFailedData(): HashMap<String, String>
    fun fadsEventInterFailedData(): HashMap<String, String>
    fun fadsEventRewardedFailedData(): HashMap<String, String>

    //FAILED TO SHOW
    fun fadsEventInterFailedToShow(
            modelLineItem: LineItemNetworksModel,
            placement: String?
    ): HashMap<String, String>

    fun fadsEventRewardedFailedToShow(
            modelLineItem: LineItemNetworksModel,
            placement: String?
    ): HashMap<String, String>

    //SHOWS
    fun fadsEventRewardedShowData(
            modelLineItem: LineItemNetworksModel,
            placement: String?
    ): HashMap<String, String>

    fun fadsEventLoadedInterShowData(
            modelLineItem: LineItemNetworksModel,
            placement: String?
    ): HashMap<String, String>

    //CLICKS
    fun fadsEventBannerClickData(
            modelLineItem: LineItemNetworksModel,
            placement: String?
    ): HashMap<String, String>

    fun fadsEventInterClickData(
            modelLineItem: LineItemNetworksModel,
            placement: String?
    ): HashMap<String, String>

    fun fadsEventRewardedClickedData(
            modelLineItem: LineItemNetworksModel,
            placement: String?
    ): HashMap<String, String>

    /**
     * Builds the payload for the rewarded should-reward event from the line item and a placement
     * that may be null, the same inputs the impression and click builders take.
     */
    fun fadsEventRewardedShouldReward(
            modelLineItem: LineItemNetworksModel,
            placement: String?
    ): HashMap<String, String>

    // TIMEOUT
    fun fadsEventRewardedRequestTimeOut(
            modelLineItem: LineItemNetworksModel?,
            indexOfEventRequestTimeOut: Int
    ): HashMap<String, String>

    /**
     * The line item is nullable in all three timeout builders, unlike the impression builders, so
     * a timeout payload can be built when no line item is at hand; the Int index is passed
     * alongside it.
     */
    fun fadsEventInterRequestTimeOut(
            modelLineItem: LineItemNetworksModel?,
            indexOfEventRequestTimeOut: Int
    ): HashMap<String, String>

    fun fadsEventBannerRequestTimeOut(
            modelLineItem: LineItemNetworksModel?,
            indexOfEventRequestTimeOut: Int
    ): HashMap<String, String>

    /**
     * Takes a key, an optional line item and an error text, so an error can be reported even
     * without a line item.
     */
    fun fadsEventApAssertError(
            key: String,
            modelLineItem: LineItemNetworksModel?,
            error: String
    ): HashMap<String, String>

    fun fadsEventExpiredAdvertising(
            key: String,
            lineItemNetworksModel: LineItemNetworksModel,
            placement: String?
    ): HashMap<String, String>

    fun createFadsEventMissClickParams(key: String): HashMap<String, String>
    fun fadsAdInitializationParams(state: String): HashMap<String, String>

    /**
     * Identifies the skipped cached ad by a network id and an optional creative id instead of a
     * full line item.
     */
    fun fadsEventSkipCachedAd(
            key: String,
            idNetwork: Int,
            creativeId: String?
    ): HashMap<String, String>

    fun saveMissClickEventsData(params: HashMap<String, HashMap<Int, Long>>)
    /**
     * The start and end setters come in one pair per ad format and each takes a time in
     * milliseconds, while setUpWaterFallFailed selects its waterfall by key instead.
     */
    fun setUpStartRequestTimeWaterFallBanner(timeInMillis: Long)
    fun setUpStartRequestTimeWaterFallInter(timeInMillis: Long)
    fun setUpStartRequestTimeWaterFallReward(timeInMillis: Long)
    fun setUpEndTimeWaterFallBanner(timeInMillis: Long)
    fun setUpEndTimeWaterFallInter(timeInMillis: Long)
    fun setUpEndTimeWaterFallReward(timeInMillis: Long)
    fun setUpWaterFallFailed(key: String, timeInMillis: Long)

    // COUNTER
    fun saveAnalyticsEvent(
            waterfall: String,
            eventType: String,
            modelLineItem: LineItemNetworksModel?
    )

    /**
     * Has the same signature as FadsKitEventsManager.sendFadsEvent, which hands the event to the
     * delegate on the UI thread and then logs it.
     */
    fun sendFadsEvent(event: String, values: HashMap<String, String>, service: Int)
    fun sentAllRecordWithStatusInProgress()
}
