/*
 * Reads the "manualDelays" object from a banner JSON config and hands the result to FAdsParams.
 * parse is the entry point: when the key is present it calls the synchronized extract helpers,
 * builds an FAdsBannerManualDelaysModel with wfId "main", passes it to params and then sets the
 * auto-retries flag from the same object. Each helper falls back to a default or null when its key
 * is missing or its value is out of range. When the key is absent, or any step throws, params
 * instead gets the empty model and auto-retries set to false.
 */
package com.almedex.applovinmax.banner.data

import banner.FAdsBannerAdUnitRotation
import banner.FAdsBannerAdUnitRotationItem
import com.almedex.applovinmax.FAdsParams
import com.almedex.applovinmax.convertSecToMs
import com.almedex.applovinmax.isPositiveValue
import com.almedex.applovinmax.isPositiveValueOrZero
import com.almedex.applovinmax.logs.LogManager
import org.json.JSONArray
import org.json.JSONObject

private const val KEY_AD_MANUAL_DELAYS_TIME_FOR_PRE_CACHE = "timeForPrecache"

private const val KEY_AD_MANUAL_DELAYS_TIME_SHOW = "timeToShow"

private const val KEY_AD_MANUAL_DELAYS_IS_ON = "isOn"

private const val KEY_AD_MANUAL_DELAYS_IS_DOUBLE_VIEWS = "isDoubleViews"

private const val KEY_AD_MANUAL_DELAYS_NETWORKS = "timeToShowByNetworks"

private const val KEY_AD_MANUAL_DELAYS_NETWORK = "network"

private const val KEY_AD_DISABLE_AUTO_RETRIES = "isDisableAutoRetries"

private const val KEY_AD_TIME_TO_WAIT_RESPONSE = "timeToWaitResponse"

/**
 * Fallback times, returned directly in place of values converted with convertSecToMs.
 */
internal const val AD_BANNER_TIME_FOR_PRECACHE = 0L

internal const val AD_BANNER_TIME_TO_SHOW = 15000L

internal const val AD_BANNER_TIME_TO_SHOW_STUB = -1L

internal const val KEY_AD_MANUAL_DELAYS = "manualDelays"

/**
 * Lower bound for the global show time, compared with the raw config value before conversion; for
 * example a value of 4 fails and the result becomes 15000.
 */
internal const val AD_BANNER_TIME_TO_SHOW_MIN = 5

internal const val MS_IN_SEC = 1000L

internal class FAdsBannerManualDelaysMapper private constructor() {
    companion object {

        /**
         * Fallback model with the feature off, default precache and show times, multiplier 1.0 and
         * no per-network list or wait time.
         */
        private fun createEmptyFAdsBannerManualDelaysModel() = FAdsBannerManualDelaysModel(
            wfId = "main",
            isOn = false,
            isDoubleViews = false,
            globalTimeForPrecache = AD_BANNER_TIME_FOR_PRECACHE,
            globalTimeToShow = AD_BANNER_TIME_TO_SHOW,
            revenueTimeMultiplier = 1.0,
            listOfFAdsBannerTimeToShowByNetworks = null,
            timeToWaitResponse = null
        )

        /**
         * Does nothing when params is null. Otherwise the flag is true only when the key is
         * present and its int value is 1; a null object or a missing key sets it to false.
         */
        private fun setUpIsDisableAutoRetries(params: FAdsParams?, extractedBannerJSONObject: JSONObject?) {
            params?.run {
                extractedBannerJSONObject
                    ?.takeIf { it.has(KEY_AD_DISABLE_AUTO_RETRIES) }
                    ?.run {
                        setUIsDisableAutoRetries(getInt(KEY_AD_DISABLE_AUTO_RETRIES) == 1)
                    } ?: setUIsDisableAutoRetries(false)
            }
        }

        /**
         * Forwards the model to params, skipping the call when params is null.
         */
        private fun setUpFAdsBannerManualDelaysModel(
            params: FAdsParams?,
            model: FAdsBannerManualDelaysModel
        ) {
            params?.run {
                setUpFAdsBannerManualDelaysModel(model)
            }
        }

        fun parse(params: FAdsParams?, extractedBannerJSONObject: JSONObject?) {
            try {
                extractedBannerJSONObject?.takeIf {
                    it.has(KEY_AD_MANUAL_DELAYS)
                }?.run {
                    // getJSONObject throws if the value is not an object, and the catch below then
                    // installs the empty model.
                    val objectForDelays = getJSONObject(KEY_AD_MANUAL_DELAYS)
                    val isOn = extractIsFeatureOn(objectForDelays)
                    val isDoubleViews = extractIsEnabledDoubleViews(objectForDelays)
                    val timeForPrecache = extractGlobalTimeFoPrecacheBanner(objectForDelays)
                    val timeToShow = extractGlobalTimeToShowBanner(objectForDelays)
                    setUpFAdsBannerManualDelaysModel(
                        params,
                        FAdsBannerManualDelaysModel(
                            wfId = "main",
                            isOn = isOn,
                            isDoubleViews = isDoubleViews,
                            globalTimeForPrecache = timeForPrecache,
                            globalTimeToShow = timeToShow,
                            revenueTimeMultiplier = FAdsBannerExtraMapper.bannerExtraRevenueTimeMultiplier(
                                objectForDelays
                            ),
                            listOfFAdsBannerTimeToShowByNetworks = extractTimeForNetworks(objectForDelays),
                            timeToWaitResponse = extractTimeToWaitResponse(objectForDelays),
                            bannerAdUnitRotation = parseAdUnitRotation(objectForDelays)
                        )
                    )
                    // Runs after the model is already set, so if getInt throws here, the catch
                    // replaces that model with the empty one.
                    setUpIsDisableAutoRetries(params, objectForDelays)
                } ?: run {
                    setUpIsDisableAutoRetries(params, null)
                    setUpFAdsBannerManualDelaysModel(
                        params, createEmptyFAdsBannerManualDelaysModel()
                    )
                }
            } catch (e: Exception) {
                // Any exception from parsing ends here with the same defaults as a missing key,
                // and the message is logged.
                setUpIsDisableAutoRetries(params, null)
                setUpFAdsBannerManualDelaysModel(
                    params, createEmptyFAdsBannerManualDelaysModel()
                )
                LogManager.writeLogs(
                    "FAdsBannerManualDelaysMapper, error in parsing: %s",
                    e.localizedMessage
                )
            }
        }

        /**
         * Multiplies the value by MS_IN_SEC and truncates: 2.5 becomes 2500 and 0.0009 becomes 0.
         * A missing key gives null, and a non-numeric value is logged and also gives null.
         */
        @Synchronized
        fun extractTimeToWaitResponse(jsonObject: JSONObject): Long? {
            return try {
                jsonObject
                    .takeIf { it.has(KEY_AD_TIME_TO_WAIT_RESPONSE) }
                    ?.run {
                        (getDouble(KEY_AD_TIME_TO_WAIT_RESPONSE) * MS_IN_SEC).toLong()
                    }
            } catch (e: Exception) {
                LogManager.writeLogs(
                    "FAdsBannerManualDelaysMapper error in extractTimeToWaitResponse: %s ",
                    e.localizedMessage
                )
                null
            }
        }

        @Synchronized
        fun parseAdUnitRotation(mainObjectBanner: JSONObject): FAdsBannerAdUnitRotation? {
            // optJSONArray gives null both when the key is missing and when its value is not an
            // array, so either case means no rotation; an empty array gives a rotation with an
            // empty list.
            val adUnitRotationArray: JSONArray = mainObjectBanner.optJSONArray("adUnitRotation") ?: return null
            val adUnitRotationItems = buildList<FAdsBannerAdUnitRotationItem>(adUnitRotationArray.length()) {
                for (index in 0 until adUnitRotationArray.length()) {
                    // Entries that are not objects are skipped without failing the whole list.
                    val item = adUnitRotationArray.optJSONObject(index) ?: continue
                    // optInt returns 0 for a missing step, so such items are dropped below.
                    val step = item.optInt("step")
                    val adUnitId: String? = if (item.has("adUnit")) item.optString("adUnit") else null
                    val isDefault: Int? = if (item.has("isDefault")) item.optInt("isDefault") else null
                    // An item needs a positive step and either the default flag or an ad unit
                    if (step > 0 && ((isDefault == 1) || !adUnitId.isNullOrBlank())) {
                        add(FAdsBannerAdUnitRotationItem(step, adUnitId, isDefault))
                    }
                }
            }
            // Items keep their order from the array; nothing here sorts them or checks for
            // duplicate steps.
            return FAdsBannerAdUnitRotation(adUnitRotationItems)
        }

        @Synchronized
        fun extractIsFeatureOn(extractedBannerJSONObject: JSONObject): Boolean {
            // True only when the key is present and its int value equals 1; a value of 2 gives
            // false. A non-numeric value makes getInt throw to the caller.
            return extractedBannerJSONObject.run {
                has(KEY_AD_MANUAL_DELAYS_IS_ON) && getInt(KEY_AD_MANUAL_DELAYS_IS_ON) == 1
            }
        }

        @Synchronized
        fun extractIsEnabledDoubleViews(extractedBannerJSONObject: JSONObject): Boolean {
            return extractedBannerJSONObject.run {
                has(KEY_AD_MANUAL_DELAYS_IS_DOUBLE_VIEWS) &&
                        getInt(KEY_AD_MANUAL_DELAYS_IS_DOUBLE_VIEWS) == 1
            }
        }

        @Synchronized
        fun extractGlobalTimeFoPrecacheBanner(extractedBannerJSONObject: JSONObject): Long {
            return extractedBannerJSONObject.run {
                // Zero passes, so 0 keeps precaching immediate; a negative or missing value
                // returns the 0 default. getDouble throws to the caller on a non-numeric value.
                takeIf {
                    has(KEY_AD_MANUAL_DELAYS_TIME_FOR_PRE_CACHE) &&
                            getDouble(KEY_AD_MANUAL_DELAYS_TIME_FOR_PRE_CACHE)
                                .isPositiveValueOrZero()
                }?.run {
                    getDouble(KEY_AD_MANUAL_DELAYS_TIME_FOR_PRE_CACHE).convertSecToMs()
                } ?: AD_BANNER_TIME_FOR_PRECACHE
            }
        }

        @Synchronized
        fun extractGlobalTimeToShowBanner(extractedBannerJSONObject: JSONObject): Long {
            return extractedBannerJSONObject.run {
                // Values below AD_BANNER_TIME_TO_SHOW_MIN, zero or negative fall back to 15000;
                // for example 3 falls back, while 10 is converted.
                takeIf {
                    has(KEY_AD_MANUAL_DELAYS_TIME_SHOW) &&
                            getDouble(KEY_AD_MANUAL_DELAYS_TIME_SHOW).isPositiveValue() &&
                            getDouble(KEY_AD_MANUAL_DELAYS_TIME_SHOW) >= AD_BANNER_TIME_TO_SHOW_MIN
                }?.run {
                    getDouble(KEY_AD_MANUAL_DELAYS_TIME_SHOW).convertSecToMs()
                } ?: AD_BANNER_TIME_TO_SHOW
            }
        }

        @Synchronized
        fun extractTimeForNetworks(jsonObject: JSONObject): List<FAdsBannerTimeToShowByNetworksModel>? {
            return try {
                jsonObject
                    .takeIf { it.has(KEY_AD_MANUAL_DELAYS_NETWORKS) }
                    ?.run {
                        val listOfITems =
                            arrayListOf<FAdsBannerTimeToShowByNetworksModel>()
                        addItemsIntoListOfFAdsBannerTimeToShowModel(
                            getJSONArray(
                                KEY_AD_MANUAL_DELAYS_NETWORKS
                            ), listOfITems
                        )
                        listOfITems
                    }
            } catch (e: Exception) {
                LogManager.writeLogs(
                    "FAdsBannerManualDelaysMapper error in extractTimeForNetworks: %s ",
                    e.localizedMessage
                )
                null
            }
        }

        private fun addItemsIntoListOfFAdsBannerTimeToShowModel(
            array: JSONArray,
            list: ArrayList<FAdsBannerTimeToShowByNetworksModel>
        ) {
            // Each array entry yields exactly one item; getJSONObject throws on a non-object
            // entry, which extractTimeForNetworks catches.
            for (i in 0 until array.length()) {
                array.getJSONObject(i).apply {
                    val network = if (has(KEY_AD_MANUAL_DELAYS_NETWORK)) {
                        getString(KEY_AD_MANUAL_DELAYS_NETWORK)
                    } else null
                    val timeForPrecacheBasicVal = if (has(KEY_AD_MANUAL_DELAYS_TIME_FOR_PRE_CACHE)) {
                        getDouble(KEY_AD_MANUAL_DELAYS_TIME_FOR_PRE_CACHE)
                    } else 0.0
                    // A negative or missing precache value becomes null here, not the global
                    // default; zero is kept.
                    val timeForPrecache =
                        if (has(KEY_AD_MANUAL_DELAYS_TIME_FOR_PRE_CACHE) &&
                            timeForPrecacheBasicVal.isPositiveValueOrZero()
                        ) {
                            timeForPrecacheBasicVal.convertSecToMs()
                        } else null
                    // There is no minimum check here, unlike the global show time, so any positive
                    // value is kept and zero or negative becomes null.
                    val timeToShow = if (has(KEY_AD_MANUAL_DELAYS_TIME_SHOW)) {
                        getDouble(KEY_AD_MANUAL_DELAYS_TIME_SHOW).takeIf {
                            it.isPositiveValue()
                        }
                    } else null
                    // The let is not null-safe, so the item is added even when the show time is
                    // null; for example {"network":"x","timeToShow":0} adds an item with null
                    // precache and null show time.
                    timeToShow?.convertSecToMs().let {
                        list.add(
                            FAdsBannerTimeToShowByNetworksModel(
                                network,
                                timeForPrecache,
                                it
                            )
                        )
                    }
                }
            }
        }
    }
}
