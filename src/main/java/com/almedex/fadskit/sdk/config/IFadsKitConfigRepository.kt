/*
 * Declares the contract that FadsKitConfigRepository implements, so config-handling code reaches
 * storage, cache and network through one interface and can be given another implementation. It
 * mixes persistent storage operations, in-memory cache access, request building and sending, and
 * setters for privacy, URL, tablet and logging flags.
 */
package com.almedex.fadskit.sdk.config

import com.almedex.fadskit.sdk.models.BannerModel
import com.almedex.fadskit.sdk.models.FadsSettings
import com.almedex.fadskit.sdk.models.InterstitialModel
import com.almedex.fadskit.sdk.models.RewardedModel
import com.almedex.fadskit.sdk.network.Result
import okhttp3.Request
import org.json.JSONObject
import java.util.Calendar

interface IFadsKitConfigRepository {
    fun isADSBlockExist(params: JSONObject): Boolean
    /**
     * Results arrive through callback rather than a return value; the shown implementation sends
     * an error message for empty or unparsable params.
     */
    fun initParams(
        params: JSONObject,
        fadsSettings: FadsSettings?,
        bannerModel: BannerModel?,
        interstitialModel: InterstitialModel?,
        rewardedModel: RewardedModel?,
        callback: (Result<Boolean>) -> Unit
    )

    fun readConfig(): JSONObject?
    fun writeToFile(params: JSONObject): Boolean
    fun saveConfigInCache(params: JSONObject)
    fun clearCache()
    fun createRequestConfigBuilder(uniqueID: String): Request?
    fun makeNewRequest(request: Request, lambda: (Result<JSONObject>) -> Unit)
    fun getUniqueID(): String
    fun saveUUID(randomUUID: String)
    fun saveInt(key: String, value: Int)
    fun getInt(key: String): Int
    /**
     * Milliseconds of the stored config expiry date; the shown implementation returns 0 when none
     * is stored.
     */
    fun getExpiredConfigTimeMillisec(): Long
    fun checkValueOnStorage(key: String): Boolean
    fun checkIsAllowReuseConfig(config: JSONObject): Boolean
    fun getInterstitialModel(): InterstitialModel?
    fun getBannerModel(): BannerModel?
    fun getRewardedModel(): RewardedModel?
    fun getFadsSettings(): FadsSettings?
    fun saveExpiredConfigDate(calendar: Calendar)
    fun readConfigFromStorage(): JSONObject?
    fun checkIsKeyExist(key: String) : Boolean
    /**
     * The shown implementation persists both flags to storage and logs them.
     */
    fun fAdsKitSetGDPR(isGDPRisApply: Boolean, isGDPRisConsented: Boolean)
    fun fAdsKitSetCCPA(isApply: Boolean, isOptOut: Boolean)
    fun fAdsKitSetURLs(urlConfig: String?)
    fun fadsUrlStatistics(fadsUrlStatistics: String?)
    fun fAdsKitSetPad(tablet: Boolean)
    fun fAdsKitEnableLogs(enableLogs: Boolean)
    fun isLogEnabled(): Boolean
}
