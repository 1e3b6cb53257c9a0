/*
 * Acts as a facade between config-handling code and three backends: SystemStorage for persistent
 * flags, ids and files, FadsKitCache for the in-memory config, expiry date and ad models, and
 * NetworkManager for building and sending config requests. Most methods delegate one-to-one. The
 * logic sits in initParams, which seeds missing ad models and feeds the parsed config to the
 * banner, interstitial and rewarded mappers, and in the reuse and logging checks, which merge
 * config values with cached or stored ones. fAdsKitSetURLs and fAdsKitSetPad should run before
 * createRequestConfigBuilder, because it reads what they store.
 */
package com.almedex.fadskit.sdk.config

import androidx.annotation.MainThread
import com.almedex.fadskit.sdk.common.getErrorForAnalyticsEvent
import com.almedex.fadskit.sdk.injection.MappersModule
import com.almedex.fadskit.sdk.logs.LogManager
import com.almedex.fadskit.sdk.logs.LogMessages
import com.almedex.fadskit.sdk.models.BannerModel
import com.almedex.fadskit.sdk.models.FadsSettings
import com.almedex.fadskit.sdk.models.InterstitialModel
import com.almedex.fadskit.sdk.models.RewardedModel
import com.almedex.fadskit.sdk.network.NetworkManager
import com.almedex.fadskit.sdk.network.Result
import com.almedex.fadskit.sdk.storage.FadsKitCache
import com.almedex.fadskit.sdk.storage.SystemStorage
import okhttp3.Request
import org.json.JSONObject
import java.util.Calendar

class FadsKitConfigRepository(
    private val systemStorage: SystemStorage,
    private val cache: FadsKitCache,
    private val mappersModule: MappersModule,
    private val networkManager: NetworkManager
) : IFadsKitConfigRepository {

    override fun getUniqueID(): String = systemStorage.getUniqueID()

    override fun saveUUID(randomUUID: String) = systemStorage.saveUUID(randomUUID)

    override fun readConfig(): JSONObject? = cache.readConfig()

    override fun saveConfigInCache(params: JSONObject) = cache.setConfig(params)

    override fun saveInt(key: String, value: Int) = systemStorage.saveInt(key, value)

    override fun getInt(key: String): Int = systemStorage.getInt(key)

    override fun writeToFile(params: JSONObject): Boolean = systemStorage.writeToFile(params)

    /**
     * Reports only through callback: INIT_CONFIG_ERROR for an empty params object,
     * INIT_CONFIG_ADS_ERROR when the main-params mapper returns null, INIT_CONFIG_GLOBAL_ERROR
     * plus the exception text on any thrown exception, and otherwise Success(true) after all three
     * mappers ran.
     */
    override fun initParams(
        params: JSONObject,
        fadsSettings: FadsSettings?,
        bannerModel: BannerModel?,
        interstitialModel: InterstitialModel?,
        rewardedModel: RewardedModel?,
        callback: (Result<Boolean>) -> Unit
    ) {
        try {
            // A null argument means no model is known yet, so the cache builds a fresh one for the
            // getters below to hand to the mappers. These calls run before the empty check, so
            // even a rejected empty config leaves the cache seeded.
            if (bannerModel == null) cache.initializeCacheModelBannerModel()
            if (interstitialModel == null) cache.initializeCacheModelInterstitialModel()
            if (rewardedModel == null) cache.initializeCacheModelRewardedModel()
            if (params.length() != 0) {
                // Inside apply, this is the parsed ads object; each mapper also receives the same
                // callback before Success(true) is sent here.
                mappersModule.fadsMainParamsMapper.parsingADSValues(params, fadsSettings)?.apply {
                    mappersModule.bannerMapper.parsingBannerValues(this, cache.getBannerModel(), callback)
                    mappersModule.interstitialMapper.parsingInterstitialValues(this, cache.getInterstitialModel(), callback)
                    mappersModule.rewardedMapper.parsingRewardedValues(this, cache.getRewardedModel(), callback)
                    callback.invoke(Result.Success(true))
                } ?: callback.invoke(Result.ErrorMessage(LogMessages.INIT_CONFIG_ADS_ERROR.text))
            } else {
                callback.invoke(Result.ErrorMessage(LogMessages.INIT_CONFIG_ERROR.text))
            }
        } catch (e: Exception) {
            LogManager.log("${LogMessages.INIT_CONFIG_ERROR.text}\n${e.message}")
            callback.invoke(
                Result.ErrorMessage(LogMessages.INIT_CONFIG_GLOBAL_ERROR.text + e.message?.getErrorForAnalyticsEvent())
            )
        }
    }

    override fun isADSBlockExist(params: JSONObject): Boolean =
        mappersModule.fadsMainParamsMapper.isADSBlockExist(params)

    override fun makeNewRequest(request: Request, lambda: (Result<JSONObject>) -> Unit) =
        networkManager.makeNewRequest(request, lambda)

    override fun clearCache() = cache.clear()

    /**
     * Builds the config request only when a URL was set through fAdsKitSetURLs; an empty URL falls
     * back to createErrorRequest. The tablet flag comes from the stored isSetPad key written by
     * fAdsKitSetPad, not from the cache.
     */
    override fun createRequestConfigBuilder(uniqueID: String): Request? {
        return if (cache.getConfigModel().fadsUrlConfig.isNotEmpty()) {
            networkManager.createRequestConfigBuilder(
                cache.getConfigModel().fadsUrlConfig,
                uniqueID,
                wfId = cache.aAbGroupName(),
                appVersion = systemStorage.appVersion(),
                isTabletScreen = systemStorage.getBoolean("isSetPad")
            )
        } else {
            networkManager.createErrorRequest()
        }
    }

    /**
     * Returns 0 when the cache holds no config date; the annotation asks callers to stay on the
     * main thread.
     */
    @MainThread
    override fun getExpiredConfigTimeMillisec(): Long = cache.getConfigDate()?.timeInMillis ?: 0L
    override fun checkValueOnStorage(key: String): Boolean = systemStorage.getBoolean((key))

    // "cr" takes precedence over "can_reuse", which takes precedence over the cached settings.
    override fun checkIsAllowReuseConfig(config: JSONObject): Boolean {
        val defaultValue = getFadsSettings()?.canReuseConfig?.get() ?: false
        val resultCanReuse = if (mappersModule.fadsMainParamsMapper.checkKeyIfExist(config, "can_reuse")) {
            mappersModule.fadsMainParamsMapper.getValueByKeyIfExist(config, "can_reuse")?.let { it.toInt() == 1 }
                ?: defaultValue
        } else defaultValue
        return if (mappersModule.fadsMainParamsMapper.checkKeyIfExist(config, "cr")) {
            mappersModule.fadsMainParamsMapper.getValueByKeyIfExist(config, "cr")?.let { it.toInt() == 1 }
                ?: resultCanReuse
        } else resultCanReuse
    }

    override fun getInterstitialModel(): InterstitialModel? = cache.getInterstitialModel()
    override fun getBannerModel(): BannerModel? = cache.getBannerModel()
    override fun getRewardedModel(): RewardedModel? = cache.getRewardedModel()
    override fun getFadsSettings(): FadsSettings? = cache.getFadsSettings()
    override fun saveExpiredConfigDate(calendar: Calendar) = cache.setConfigDate(calendar)
    override fun readConfigFromStorage(): JSONObject? = systemStorage.getDefaultConfig()
    override fun checkIsKeyExist(key: String): Boolean = systemStorage.checkIsKeyExist(key)

    override fun fAdsKitSetGDPR(isGDPRisApply: Boolean, isGDPRisConsented: Boolean) {
        // Saved under fixed key strings; renaming a key leaves values saved earlier unreadable
        // under the new name.
        systemStorage.saveBoolean("fAdsKitSetGDPRisApply", isGDPRisApply)
        systemStorage.saveBoolean("fAdsKitSetGDPRisConsented", isGDPRisConsented)
        LogManager.log(LogMessages.GDPR_FLAGS_IS_GRANTED.text, isGDPRisApply, isGDPRisConsented)
    }

    override fun fAdsKitSetCCPA(isApply: Boolean, isOptOut: Boolean) {
        systemStorage.saveBoolean("isCCPAisApply", isApply)
        systemStorage.saveBoolean("isCCPAisOptOut", isOptOut)
        LogManager.log(LogMessages.CCPA_FLAGS_IS_GRANTED.text, isApply, isOptOut)
    }

    override fun fAdsKitSetURLs(urlConfig: String?) {
        // A null URL is stored as an empty string, which createRequestConfigBuilder treats as no
        // URL.
        cache.getConfigModel().fadsUrlConfig = urlConfig.orEmpty()
    }

    override fun fadsUrlStatistics(fadsUrlStatistics: String?) {
        cache.getConfigModel().fadsUrlStatistics = fadsUrlStatistics
    }

    override fun fAdsKitSetPad(tablet: Boolean) {
        // The flag goes to both the cache and persistent storage; createRequestConfigBuilder reads
        // the stored copy.
        cache.fAdsKitSetPad(tablet)
        systemStorage.saveBoolean("isSetPad", tablet)
    }

    override fun fAdsKitEnableLogs(enableLogs: Boolean) {
        systemStorage.saveBoolean("isLogEnabled", enableLogs)
        LogManager.log(LogMessages.LOGS_ENABLED.text, enableLogs)
    }

    override fun isLogEnabled(): Boolean {
        // Logging is on if either the config's logEnable or the stored isLogEnabled flag is true,
        // so config false with stored true gives true; neither source can switch off the other.
        val isLogFromConfig = getFadsSettings()?.logEnable?.get() ?: false
        return isLogFromConfig || systemStorage.getBoolean("isLogEnabled")
    }
}
