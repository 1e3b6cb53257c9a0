/*
 * Reads the "ads" block of a config response into a FadsSettings instance. parsingADSValues walks
 * the "settings" or "s" object and handles each setting under both a long and a short key. It
 * raises several delays and timeouts to minimum constants. Per-format waterfall values go to
 * parsingADParamsWaterFlows, and SDK initialization entries go to parsingSDK, which uses
 * NetworkAdParamsMapper for their params. Values are written straight into the caller's settings
 * object as they are read. checkKeyIfExist, getValueByKeyIfExist and isADSBlockExist are
 * standalone key lookups on the response.
 */
package com.almedex.fadskit.sdk.network.mappers

import com.almedex.fadskit.sdk.common.getSafeInt
import com.almedex.fadskit.sdk.common.parseDate
import com.almedex.fadskit.sdk.keys.KEY_BANNER_DELAY_LOAD_MIN_VALUE
import com.almedex.fadskit.sdk.keys.KEY_BANNER_DELAY_SHOW_MIN_VALUE
import com.almedex.fadskit.sdk.keys.KEY_BANNER_REQUEST_TIMEOUT_MIN_VALUE
import com.almedex.fadskit.sdk.keys.KEY_DELAY_NEXT_MIN_REQUEST
import com.almedex.fadskit.sdk.keys.KEY_INTERSTITIAL_REQUEST_TIMEOUT_MIN_VALUE
import com.almedex.fadskit.sdk.keys.KEY_REWARDED_REQUEST_TIMEOUT_MIN_VALUE
import com.almedex.fadskit.sdk.keys.KEY_WAIT_BIDS_DEFAULT
import com.almedex.fadskit.sdk.logs.LogManager
import com.almedex.fadskit.sdk.logs.LogMessages
import com.almedex.fadskit.sdk.models.BannerFads
import com.almedex.fadskit.sdk.models.FadsSettings
import com.almedex.fadskit.sdk.models.InitializeSdkModel
import com.almedex.fadskit.sdk.models.InterstitialFads
import com.almedex.fadskit.sdk.models.RewardedFads
import org.json.JSONArray
import org.json.JSONObject
import java.util.Date

/**
 * The injected NetworkAdParamsMapper turns each SDK entry's params into a string map inside
 * parsingSDK.
 */
class FadsSettingsMapper(private val networkAdParamsMapper: NetworkAdParamsMapper) {

    /**
     * Reads one ad format's waterfall settings: the retry delays from "delay_failed" or "df" and
     * the bid wait from "wait_bids" or "wb". Both are multiplied by 1000, so a delay of 1.5
     * becomes 1500.0. It returns the delay list and the wait value as a pair and is synchronized
     * on this mapper instance.
     */
    @Synchronized
    private fun parsingADParamsWaterFlows(jsonObjProperties: JSONObject): Pair<ArrayList<Float>, Float> {
        // Starting with an empty array makes the loop below add nothing when neither delay key is
        // present.
        var arrayLabelDelayValues = JSONArray()
        // When no wait key is present, this default constant is returned as is, without the
        // multiplication.
        var timeOutDelayValue = KEY_WAIT_BIDS_DEFAULT
        val delayValues = ArrayList<Float>()

        if (jsonObjProperties.has("delay_failed")) {
            arrayLabelDelayValues =
                jsonObjProperties.getJSONArray("delay_failed")
        }
        // The short key is read second and so overrides "delay_failed"; this order is repeated for
        // every long/short pair in this class.
        if (jsonObjProperties.has("df")) {
            arrayLabelDelayValues =
                jsonObjProperties.getJSONArray("df")
        }

        val arrayLabelDelayValuesLength = arrayLabelDelayValues.length()
        for (i in 0 until arrayLabelDelayValuesLength) {
            // getDouble throws on a non-numeric element, which aborts the rest of the parse in
            // parsingADSValues.
            delayValues.add((arrayLabelDelayValues.getDouble(i) * 1000).toFloat())
        }

        if (jsonObjProperties.has("wait_bids")) {
            timeOutDelayValue = (jsonObjProperties.getDouble("wait_bids") * 1000).toFloat()
        }

        if (jsonObjProperties.has("wb")) {
            timeOutDelayValue = (jsonObjProperties.getDouble("wb") * 1000).toFloat()
        }
        return Pair(delayValues, timeOutDelayValue)
    }

    /**
     * Appends one InitializeSdkModel per element of the array under arrayLabel. The network name
     * comes from "network" or "n", and the server params come from NetworkAdParamsMapper. Existing
     * entries in initializeSDKs are not cleared, so calling this for both "initialize_sdks" and
     * "is" keeps the entries of both.
     */
    @Synchronized
    private fun parsingSDK(params: FadsSettings, jsonObj: JSONObject, arrayLabel: String) {
        // getJSONArray and getJSONObject throw when the value is not an array or an element is not
        // an object; the exception reaches the caller.
        val jsonArray = jsonObj.getJSONArray(arrayLabel)
        val count = jsonArray.length()
        for (i in 0 until count) {
            val initializeModel = InitializeSdkModel()
            val jsonObjProperties = jsonArray.getJSONObject(i)
            if (jsonObjProperties.has("network")) {
                initializeModel.lineItemNetworksModel.network = jsonObjProperties.getString("network")
            }
            if (jsonObjProperties.has("n")) {
                initializeModel.lineItemNetworksModel.network = jsonObjProperties.getString("n")
            }
            initializeModel.lineItemNetworksModel.addNewServerLineItemParams(
                networkAdParamsMapper.parsingNetworkParams(
                    jsonObjProperties
                )
            )
            params.initializeSDKs.add(initializeModel)
        }
    }

    /**
     * Provides checker, if key exist in response
     * @param jsonObject - full network config
     * @param key - tag
     *
     */
    fun checkKeyIfExist(jsonObject: JSONObject, key: String): Boolean {
        return jsonObject.has(key)
    }

    /**
     * Provides getter, if key exist in response
     * @param jsonObject - full network config
     * @param key - tag
     *
     */
    fun getValueByKeyIfExist(jsonObject: JSONObject, key: String): Int? {
        // runCatching turns a missing key, or a value JSONObject cannot read as an int, into null
        // instead of throwing.
        return jsonObject.runCatching {
            getInt(key)
        }.getOrNull()
    }

    /**
     * Only the missing case is logged.
     */
    fun isADSBlockExist(jsonObject: JSONObject): Boolean {
        return if (jsonObject.has("ads")) {
            true
        } else {
            LogManager.log("parsingADSValues isADSBlockExist false ")
            false
        }
    }

    /**
     * Fills fadsSettings from the "ads" block and returns that block. It returns null when
     * fadsSettings is null, the block is missing or parsing throws. Settings are written field by
     * field, so a failure midway leaves the fields set before it in place.
     */
    fun parsingADSValues(jsonObject: JSONObject, fadsSettings: FadsSettings?): JSONObject? {
        if (fadsSettings == null) return null
        try {
            val jsonOBjAds = if (jsonObject.has("ads")) {
                jsonObject.getJSONObject("ads")
            } else {
                LogManager.log("parsingADSValues is empty")
                null
            }
            // Without an "ads" object nothing below runs, and null is returned.
            jsonOBjAds?.let { jsonOBjAds1 ->
                val jsonOBjSettings =
                    if (jsonOBjAds1.has("settings")) {
                        jsonOBjAds1.getJSONObject("settings")
                    } else if (jsonOBjAds1.has("s")) {
                        jsonOBjAds1.getJSONObject("s")
                    } else {
                        // A missing settings object still lets the server date be read and the ads
                        // object be returned.
                        LogManager.log("parsingADSValues is empty %s", jsonObject)
                        null
                    }
                if(jsonOBjAds1.has("server_date")){
                    val serverDateString = jsonOBjAds1.getString("server_date")
                    // A date string that parseDate cannot read with this pattern falls back to the
                    // current time rather than leaving the previous value.
                    val serverDate = "yyyy-MM-dd HH:mm:ss".parseDate(serverDateString)
                    fadsSettings.serverDate = serverDate ?: Date()
                }
                if(jsonOBjAds1.has("sd")){
                    val serverDateString = jsonOBjAds1.getString("sd")
                    val serverDate = "yyyy-MM-dd HH:mm:ss".parseDate(serverDateString)
                    fadsSettings.serverDate = serverDate ?: Date()
                }
                jsonOBjSettings?.let { jsonOBj ->
                    if (jsonOBj.has("can_reuse")) {
                        // Only the value 1 counts as true; 0, 2 or any other number stores false.
                        fadsSettings.canReuseConfig.set(jsonOBj.getInt("can_reuse") == 1)
                    }
                    if (jsonOBj.has("cr")) {
                        fadsSettings.canReuseConfig.set(jsonOBj.getInt("cr") == 1)
                    }
                    if (jsonOBj.has("missclick_maxwait")) {
                        fadsSettings.missclickMaxwait =
                            jsonOBj.getDouble("missclick_maxwait").toFloat()
                    }
                    if (jsonOBj.has("mmw")) {
                        fadsSettings.missclickMaxwait =
                            jsonOBj.getDouble("mmw").toFloat()
                    }
                    if (jsonOBj.has("log_enable")) {
                        fadsSettings.logEnable.set(jsonOBj.getInt("log_enable") == 1)
                    }
                    if (jsonOBj.has("le")) {
                        fadsSettings.logEnable.set(jsonOBj.getInt("le") == 1)
                    }
                    // A delay or timeout below its minimum constant is raised to that minimum. For
                    // example, a banner_delay_load one below KEY_BANNER_DELAY_LOAD_MIN_VALUE is
                    // stored as that minimum, while equal or larger values are kept.
                    if (jsonOBj.has("banner_delay_load")) {
                        val delay = jsonOBj.getInt("banner_delay_load")
                        if (delay < KEY_BANNER_DELAY_LOAD_MIN_VALUE) {
                            fadsSettings.bannerDelayLoad.set(KEY_BANNER_DELAY_LOAD_MIN_VALUE)
                        } else {
                            fadsSettings.bannerDelayLoad.set(delay)
                        }
                    }
                    if (jsonOBj.has("bdl")) {
                        val delay = jsonOBj.getInt("bdl")
                        if (delay < KEY_BANNER_DELAY_LOAD_MIN_VALUE) {
                            fadsSettings.bannerDelayLoad.set(KEY_BANNER_DELAY_LOAD_MIN_VALUE)
                        } else {
                            fadsSettings.bannerDelayLoad.set(delay)
                        }
                    }
                    if (jsonOBj.has("banner_delay_show")) {
                        val delay = jsonOBj.getInt("banner_delay_show")
                        if (delay < KEY_BANNER_DELAY_SHOW_MIN_VALUE) {
                            fadsSettings.bannerDelayShow.set(KEY_BANNER_DELAY_SHOW_MIN_VALUE)
                        } else {
                            fadsSettings.bannerDelayShow.set(delay)
                        }
                    }
                    if (jsonOBj.has("bds")) {
                        val delay = jsonOBj.getInt("bds")
                        if (delay < KEY_BANNER_DELAY_SHOW_MIN_VALUE) {
                            fadsSettings.bannerDelayShow.set(KEY_BANNER_DELAY_SHOW_MIN_VALUE)
                        } else {
                            fadsSettings.bannerDelayShow.set(delay)
                        }
                    }
                    if (jsonOBj.has("banner_request_timeout")) {
                        val timeout =
                            jsonOBj.getInt("banner_request_timeout")
                        if (timeout < KEY_BANNER_REQUEST_TIMEOUT_MIN_VALUE) {
                            fadsSettings.bannerRequestTimeOut.set(KEY_BANNER_REQUEST_TIMEOUT_MIN_VALUE)
                        } else {
                            fadsSettings.bannerRequestTimeOut.set(timeout)
                        }
                    }
                    if (jsonOBj.has("brt")) {
                        val timeout =
                            jsonOBj.getInt("brt")
                        if (timeout < KEY_BANNER_REQUEST_TIMEOUT_MIN_VALUE) {
                            fadsSettings.bannerRequestTimeOut.set(KEY_BANNER_REQUEST_TIMEOUT_MIN_VALUE)
                        } else {
                            fadsSettings.bannerRequestTimeOut.set(timeout)
                        }
                    }
                    // The interstitial and rewarded timeouts are read as doubles and assigned
                    // directly, while the banner values above are ints set through their holders.
                    if (jsonOBj.has("interstitial_request_timeout")) {
                        val timeout =
                            jsonOBj.getDouble("interstitial_request_timeout")
                        fadsSettings.interstitialRequestTimeOut = if (timeout < KEY_INTERSTITIAL_REQUEST_TIMEOUT_MIN_VALUE) KEY_INTERSTITIAL_REQUEST_TIMEOUT_MIN_VALUE else timeout
                    }
                    if (jsonOBj.has("irt")) {
                        val timeout =
                            jsonOBj.getDouble("irt")
                        fadsSettings.interstitialRequestTimeOut = if (timeout < KEY_INTERSTITIAL_REQUEST_TIMEOUT_MIN_VALUE) KEY_INTERSTITIAL_REQUEST_TIMEOUT_MIN_VALUE else timeout
                    }
                    if (jsonOBj.has("rewarded_request_timeout")) {
                        val timeout = jsonOBj.getDouble("rewarded_request_timeout")
                        fadsSettings.rewardedRequestTimeOut = if (timeout < KEY_REWARDED_REQUEST_TIMEOUT_MIN_VALUE) KEY_REWARDED_REQUEST_TIMEOUT_MIN_VALUE else timeout
                    }
                    if (jsonOBj.has("rrt")) {
                        val interval =
                            jsonOBj.getDouble("rrt")
                        fadsSettings.rewardedRequestTimeOut = if (interval < KEY_REWARDED_REQUEST_TIMEOUT_MIN_VALUE) KEY_REWARDED_REQUEST_TIMEOUT_MIN_VALUE else interval
                    }
                    // The stat limits are stored without any lower bound.
                    if (jsonOBj.has("stat_limit_count")) {
                        fadsSettings.statLimitCount.set(jsonOBj.getInt("stat_limit_count"))
                    }
                    if (jsonOBj.has("slc")) {
                        fadsSettings.statLimitCount.set(jsonOBj.getInt("slc"))
                    }
                    if (jsonOBj.has("stat_min_limit_count")) {
                        fadsSettings.statMinLimitCount.set(jsonOBj.getInt("stat_min_limit_count"))
                    }
                    if (jsonOBj.has("smlc")) {
                        fadsSettings.statMinLimitCount.set(jsonOBj.getInt("smlc"))
                    }
                    // parsingSDK appends, so both label forms contribute entries when they are
                    // present together.
                    if (jsonOBj.has("initialize_sdks")) {
                        parsingSDK(
                            fadsSettings,
                            jsonOBj,
                            "initialize_sdks"
                        )
                    }
                    if (jsonOBj.has("is")) {
                        parsingSDK(
                            fadsSettings,
                            jsonOBj,
                            "is"
                        )
                    }
                    // takeIf keeps the value only when it is at least KEY_DELAY_NEXT_MIN_REQUEST;
                    // anything smaller is replaced by the minimum.
                    if (jsonOBj.has("delay_next_request")) {
                        fadsSettings.delayNextRequest.set(
                            jsonOBj.getLong(
                                "delay_next_request"
                            ).takeIf { it >= KEY_DELAY_NEXT_MIN_REQUEST } ?: KEY_DELAY_NEXT_MIN_REQUEST
                        )
                    }
                    if (jsonOBj.has("dnr")) {
                        fadsSettings.delayNextRequest.set(
                            jsonOBj.getLong(
                                "dnr"
                            ).takeIf { it >= KEY_DELAY_NEXT_MIN_REQUEST } ?: KEY_DELAY_NEXT_MIN_REQUEST
                        )
                    }
                    // optJSONObject returns null when "banner" is not an object, which lets "b" be
                    // used instead. Each format gets a new settings object built from
                    // parsingADParamsWaterFlows.
                    if (jsonOBj.has("banner") or jsonOBj.has("b")) {
                        val jsonOBjProperties =
                            jsonOBj.optJSONObject("banner")
                                ?: jsonOBj.optJSONObject("b")
                        val expValues = parsingADParamsWaterFlows(jsonOBjProperties)
                        fadsSettings.bannerFads = BannerFads(expValues.first, expValues.second)
                    }

                    if (jsonOBj.has("interstitial") or jsonOBj.has("i")) {
                        val jsonOBjProperties =
                            jsonOBj.optJSONObject("interstitial")
                                ?: jsonOBj.optJSONObject("i")
                        val expValues = parsingADParamsWaterFlows(jsonOBjProperties)
                        fadsSettings.interstitialFads =
                            InterstitialFads(expValues.first, expValues.second)
                    }
                    if (jsonOBj.has("rewarded") or jsonOBj.has("r")) {
                        val jsonOBjProperties =
                            jsonOBj.optJSONObject("rewarded")
                                ?: jsonOBj.optJSONObject("r")
                        val expValues = parsingADParamsWaterFlows(jsonOBjProperties)
                        fadsSettings.rewardedFads = RewardedFads(expValues.first, expValues.second)
                    }
                    // Here the short key is tried first and the long key only when getSafeInt
                    // returns null, so "hw_ac" still takes precedence.
                    var value: Number? = jsonOBj.getSafeInt("hw_ac")
                    if(value == null){
                        value = jsonOBj.getSafeInt("hw_acceleration")
                    }

                    // Acceleration is enabled only for the value 1; an absent value leaves the
                    // flag unchanged.
                    value?.toInt()?.let {
                        fadsSettings.isAccelerationEnabled.set(it == 1)
                    }
                    if(jsonOBj.has("delay_interstitial_interstitial")){
                        // has() is already checked, so the fallback 30.0 applies only when the
                        // value cannot be read as a number; it is then stored instead of failing.
                        fadsSettings.delayInterstitialInterstitial = jsonOBj.optDouble("delay_interstitial_interstitial",30.0).toFloat()
                    }
                    if(jsonOBj.has("dii")){
                        fadsSettings.delayInterstitialInterstitial = jsonOBj.optDouble("dii",30.0).toFloat()
                    }
                    if(jsonOBj.has("delay_rewarded_interstitial")){
                        // Same rule as the interstitial delay, with a fallback of 5.0.
                        fadsSettings.delayRewardedInterstitial = jsonOBj.optDouble("delay_rewarded_interstitial",5.0).toFloat()
                    }
                    if(jsonOBj.has("dri")){
                        fadsSettings.delayRewardedInterstitial = jsonOBj.optDouble("dri",5.0).toFloat()
                    }
                }
            }
            // The ads object is returned even when it has no settings block.
            return jsonOBjAds
        } catch (e: Exception) {
            // Any JSON error is logged, and the method falls through to return null.
            LogManager.log(LogMessages.PARSING_ADS_VALUES_ERROR.text, e.localizedMessage)
        }
        return null
    }
}
