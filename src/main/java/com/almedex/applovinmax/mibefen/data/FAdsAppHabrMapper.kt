/*
 * Parses the remote "habr" JSON object into an FAdsMibeFenDataModel and stores it on FAdsParams,
 * or stores null to switch the feature off. map stores null and returns early when the object is
 * missing, the key is blank or isOn is not 1. Any exception during parsing also ends in null.
 * Helpers turn JSON arrays into a list or a set and accept a format's mode only when it is 1 or 2.
 */
package com.almedex.applovinmax.mibefen.data

import com.almedex.applovinmax.FAdsParams
import com.almedex.applovinmax.mibefen.KEY_TAG
import com.almedex.applovinmax.logs.LogManager
import org.json.JSONArray
import org.json.JSONObject

private const val FEATURE_NAME = "habr"
private const val FEATURE_KEY = "key"
private const val FEATURE_IS_ON = "isOn"
private const val FEATURE_RETRY = "retry"
private const val FEATURE_MODE = "mode"
private const val FEATURE_TYPE_BANNER = "banner"
private const val FEATURE_TYPE_INTERSTITIAL = "interstitial"
private const val FEATURE_TYPE_REWARDED = "rewarded"
/**
 * Marks an absent mode key, which is then rejected like any unsupported value.
 */
private const val FEATURE_FALLBACK_VALUE = -1
/**
 * The only mode values kept for a format, and the ones the wrapper checks for.
 */
const val FEATURE_MODE_BLOCK_ALL = 1
const val FEATURE_MODE_OBSERVE_ALL = 2
private const val DBG = "dbg"
private const val DBG_IS_BLOCK_ALL = "isBlckAll"
private const val DBG_BLOCK_BY_NET = "blckByNet"
private const val DBG_INT_TIME_LIMIT = "intTimeLim"
private const val DBG_RWD_TIME_LIMIT = "rwdTimeLim"
private const val DBG_MUTE = "mute"
private const val DBG_CREATIVE_ID = "cretId"

/**
 * The private constructor prevents instances, so map is reached only through the companion.
 */
internal class FAdsAppHabrMapper private constructor() {

    companion object {
        fun map(json: JSONObject?, params: FAdsParams?) {
            try {
                val habrFeatureObject = json?.optJSONObject(FEATURE_NAME)
                if (habrFeatureObject == null) {
                    params?.setUpFAdsMibeFenDataModel(null)
                    return
                }

                val habrKey = habrFeatureObject.optString(FEATURE_KEY)
                // isOn is true only for the integer 1, and a missing key reads as 0.
                val isOn = habrFeatureObject.optInt(FEATURE_IS_ON) == 1

                val canParse = (habrKey.isNotBlank() && isOn)
                if (canParse.not()) {
                    params?.setUpFAdsMibeFenDataModel(null)
                    return
                }

                val isBlockAll = habrFeatureObject.optInt(DBG_IS_BLOCK_ALL) == 1
                val isDebugMode = habrFeatureObject.optInt(DBG) == 1
                // A missing retry, debug, block-all or mute key reads as 0, so each flag ends up
                // off.
                val retry = habrFeatureObject.optInt(FEATURE_RETRY)
                val dbgBlockByNetworksArray = habrFeatureObject.optJSONArray(DBG_BLOCK_BY_NET)
                val blockByNetworks = dbgBlockByNetworksArray?.toStringList() ?: emptyList()
                // Missing time limits fall back to KEY_APP_HARBR_FALLBACK_VALUE, not to the -1
                // used for modes.
                val interstitialTimeLimit = habrFeatureObject.optInt(DBG_INT_TIME_LIMIT, KEY_APP_HARBR_FALLBACK_VALUE)
                val rewardedTimeLimit = habrFeatureObject.optInt(DBG_RWD_TIME_LIMIT, KEY_APP_HARBR_FALLBACK_VALUE)
                val isMute = habrFeatureObject.optInt(DBG_MUTE) == 1
                val creativeIds = extractCreativeIds(habrFeatureObject)
                val bannerModeType = extractModeType(FEATURE_TYPE_BANNER, habrFeatureObject)
                val interstitialModeType = extractModeType(FEATURE_TYPE_INTERSTITIAL, habrFeatureObject)
                val rewardedModeType = extractModeType(FEATURE_TYPE_REWARDED, habrFeatureObject)
                val featureModel = FAdsMibeFenDataModel(isOn = isOn,
                        key = habrKey,
                        isDebugMode = isDebugMode,
                        bannerModeType = bannerModeType,
                        interstitialModeType = interstitialModeType,
                        rewardedModeType = rewardedModeType,
                        blockByNetwork = blockByNetworks,
                        interstitialTimeLimit = interstitialTimeLimit,
                        rewardedTimeLimit = rewardedTimeLimit,
                        mute = isMute,
                        creativeIds = creativeIds,
                        isBlockAll = isBlockAll,
                        retry = retry)

                // Reached only with a non-blank key and isOn set, so a stored model always has
                // isOn true.
                params?.setUpFAdsMibeFenDataModel(featureModel)
            } catch (exception: Exception) {
                LogManager.writeLogs("$KEY_TAG - Error parsing data: ${exception.localizedMessage}")
                params?.setUpFAdsMibeFenDataModel(null)
            }
        }

        private fun extractCreativeIds(habrFeatureObject: JSONObject): HashSet<String> {
            // A missing array gives an empty set, and repeated ids collapse into one entry.
            return habrFeatureObject.optJSONArray(DBG_CREATIVE_ID)?.let {
                val creativeIds = HashSet<String>()
                for (index in 0 until it.length()) {
                    val creativeId = it.optString(index, "")
                    creativeIds.add(creativeId)
                }
                creativeIds
            } ?: HashSet()
        }

        /**
         * A format's mode is kept only when its key holds an object whose mode is 1 or 2. For
         * example, {"banner":{"mode":2}} gives 2. {"banner":{"mode":3}} gives null, {"banner":{}}
         * hits the -1 fallback and gives null, and a banner value that is not an object also gives
         * null.
         */
        private fun extractModeType(typeName: String, habrFeatureObject: JSONObject): Int? {
            val isTypePresented = habrFeatureObject.has(typeName)
            if (isTypePresented) {
                return habrFeatureObject.optJSONObject(typeName)?.let {
                    val mode = it.optInt(FEATURE_MODE, FEATURE_FALLBACK_VALUE)
                    if (mode.isNotSupportedStrategy()) null else mode
                }
            }
            return null
        }

        private fun Int.isNotSupportedStrategy(): Boolean {
            return when (this) {
                FEATURE_FALLBACK_VALUE -> {
                    true
                }
                FEATURE_MODE_BLOCK_ALL, FEATURE_MODE_OBSERVE_ALL -> {
                    false
                }
                else -> {
                    true
                }
            }
        }

        /**
         * Entries keep their order and duplicates, unlike the creative id set.
         */
        private fun JSONArray.toStringList(): List<String> {
            return (0 until this.length()).map {
                this.optString(it, "")
            }
        }
    }
}
