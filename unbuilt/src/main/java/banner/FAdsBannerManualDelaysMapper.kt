/*
 * Turns the manualDelays JSON block into a manual delays model on the settings, together with the
 * auto-retries flag and the extra settings. parseManualDelays runs the extract helpers on the same
 * block, then applies the model, the auto-retries flag and the extra settings in that order. A
 * missing block or any thrown exception instead applies a default model, a false auto-retries flag
 * and null extra settings. Helpers marked synchronized lock on the companion object.
 */
package banner

import com.lanbezo.applovinmax.FAdsSettings
import com.lanbezo.applovinmax.isNonBlank
import com.lanbezo.applovinmax.isNonNegative
import com.lanbezo.applovinmax.isPositive
import com.lanbezo.applovinmax.secondsToMillis
import logging.FAdsLogger
import org.json.JSONArray
import org.json.JSONObject

internal abstract class FAdsBannerManualDelaysMapper  {
    companion object mapper {
        @Synchronized
        fun extractTimeForPrecache(extractedBannerJSONObject: JSONObject): Long {
            val timeForPrecacheSeconds = if (extractedBannerJSONObject.has("timeForPrecache")) {
                val seconds = extractedBannerJSONObject.getDouble("timeForPrecache")
                if (seconds.isNonNegative()) secondsToMillis(seconds) else 0L
            } else {
                0L
            }
            // Despite its name, the value returned is the secondsToMillis result or 0, not
            // seconds.
            return timeForPrecacheSeconds
        }

        @Synchronized
        fun extractTimeToShow(extractedBannerJSONObject: JSONObject): Long {
            // Values under 5 seconds fall back to the 15 second default
            val timeToShowSeconds = if (extractedBannerJSONObject.has("timeToShow")) {
                val seconds = extractedBannerJSONObject.getDouble("timeToShow")
                // For example, 4.5 or 0 falls back to 15000, while 5 or more goes through
                // secondsToMillis.
                if (seconds.isPositive() && seconds >= 5) {
                    secondsToMillis(seconds)
                } else {
                    15000L
                }
            } else {
                15000L
            }

            return timeToShowSeconds
        }

        @Synchronized
        fun extractIsDoubleViews(extractedBannerJSONObject: JSONObject): Boolean {
            val isDoubleViews = if (extractedBannerJSONObject.has("isDoubleViews")) {
                // Only a value equal to 1 turns the flag on; getInt throws when the value cannot
                // be coerced to an int.
                extractedBannerJSONObject.getInt("isDoubleViews") == 1
            } else {
                false
            }
            return isDoubleViews
        }

        @Synchronized
        fun extractIsOn(extractedBannerJSONObject: JSONObject): Boolean {
            // Same rule as the double-views flag: only 1 means on.
            val isOn = if (extractedBannerJSONObject.has("isOn")) {
                extractedBannerJSONObject.getInt("isOn") == 1
            } else {
                false
            }

            return isOn
        }

        @Synchronized
        fun extractTimeToShowByNetworks(jsonObject: JSONObject): List<FAdsBannerTimeToShowByNetwork>? {
            // Null means the key was absent or parsing failed; an empty list means the array was
            // present but empty. Entries parsed before a failing entry are discarded, because the
            // list is only assigned after parseTimeToShowByNetworks returns.
            var timeToShowListNetworksModels: ArrayList<FAdsBannerTimeToShowByNetwork>? = null
            try {
                if (jsonObject.has("timeToShowByNetworks")) {
                    val networkModels = ArrayList<FAdsBannerTimeToShowByNetwork>()
                    val modelJSONArray = jsonObject.getJSONArray("timeToShowByNetworks")
                    parseTimeToShowByNetworks(modelJSONArray, networkModels)
                    timeToShowListNetworksModels = networkModels
                }
            } catch (e: Exception) {
                FAdsLogger.writer.write("FAdsBannerManualDelaysMapper error in extractTimeForNetworks: %s ", e.localizedMessage)
            }
            return timeToShowListNetworksModels
        }

        @Synchronized
        fun extractTimeToWaitResponse(jsonObject: JSONObject): Long? {
            var extractedTimeToWaitResponse: Long? = null
            try {
                if (jsonObject.has("timeToWaitResponse")) {
                    // Seconds to milliseconds
                    extractedTimeToWaitResponse = (jsonObject.getDouble("timeToWaitResponse") * 1000).toLong()
                }

            } catch (e: Exception) {
                FAdsLogger.writer.write("FAdsBannerManualDelaysMapper error in extractTimeToWaitResponse: %s ", e.localizedMessage)
            }

            return extractedTimeToWaitResponse
        }

        fun parseManualDelays(settings: FAdsSettings?, rootObject: JSONObject?) {
            try {
                // A null rootObject or absent key applies the defaults and returns without
                // logging.
                val isInvalid = rootObject == null || !rootObject.has("manualDelays")
                if (isInvalid) {
                    applyAutoRetries(settings, null)
                    applyModel(settings, createDefaultModel())
                    FAdsBannerExtraSettingsMapper.applyExtraSettings(settings,null)
                    return
                }
                // A manualDelays value that is not an object throws here and takes the catch path.
                val mainObjectBanner = rootObject!!.getJSONObject("manualDelays")
                val isOn = extractIsOn(mainObjectBanner)
                val isDoubleViews = extractIsDoubleViews(mainObjectBanner)
                val timeForPrecacheSeconds = extractTimeForPrecache(mainObjectBanner)
                val timeToShowSeconds = extractTimeToShow(mainObjectBanner)
                val revenueTimeMultiplier = FAdsBannerRevenueMultiplierMapper.extractRevenueTimeMultiplier(mainObjectBanner)
                val timeToShowListNetworksModels = extractTimeToShowByNetworks(mainObjectBanner)
                val timeToWaitResponse = extractTimeToWaitResponse(mainObjectBanner)
                val adUnitRotation = parseAdUnitRotation(mainObjectBanner)
                val model = FAdsBannerManualDelaysModel(
                    wfId = "main",
                    isOn = isOn,
                    isDoubleViews = isDoubleViews,
                    globalTimeForPrecache = timeForPrecacheSeconds,
                    globalTimeToShow = timeToShowSeconds,
                    revenueTimeMultiplier = revenueTimeMultiplier,
                    timeToShowByNetworks = timeToShowListNetworksModels,
                    timeToWaitResponse = timeToWaitResponse,
                    bannerAdUnitRotation = adUnitRotation
                )
                // The model is stored before the auto-retries flag and extra settings, so if
                // either later call throws, the catch replaces the stored model with the default.
                applyModel(settings, model)
                applyAutoRetries(settings, mainObjectBanner)
                FAdsBannerExtraSettingsMapper.applyExtraSettings(settings, mainObjectBanner)

            } catch (e: Exception) {
                // Mirrors the missing-block path and also logs the error message.
                applyAutoRetries(settings, null)
                applyModel(settings, createDefaultModel())
                FAdsBannerExtraSettingsMapper.applyExtraSettings(settings,null)
                FAdsLogger.writer.write("FAdsBannerManualDelaysMapper, error in parsing: %s", e.localizedMessage)
            }
        }
        fun applyAutoRetries(settings: FAdsSettings?, mainObjectBanner: JSONObject?) {
            if (settings == null) return
            // Only isDisableAutoRetries equal to 1 disables retries; a null block or absent key
            // gives false, which is still stored.
            val isDisableAutoRetries = mainObjectBanner?.takeIf { it.has("isDisableAutoRetries") }?.let { it.getInt(("isDisableAutoRetries")) == 1 } ?: false
            settings.setDisableAutoRetries(isDisableAutoRetries)
        }


        /**
         * Uses the same precache and show-time values the extractors give for absent keys, plus a
         * multiplier of 1.0 and no per-network list, wait time or rotation.
         */
        fun createDefaultModel(): FAdsBannerManualDelaysModel {
            return FAdsBannerManualDelaysModel(
                wfId = "main",
                isOn = false,
                isDoubleViews = false,
                globalTimeForPrecache = 0L,
                globalTimeToShow = 15000L,
                revenueTimeMultiplier = 1.0,
                timeToShowByNetworks = null,
                timeToWaitResponse = null
            )
        }

        fun applyModel(settings: FAdsSettings?, model: FAdsBannerManualDelaysModel) {
            settings?.setBannerManualDelaysModel(model)
        }

        /**
         * Appends one model per array entry, in order, with null network or times where keys are
         * absent or values are rejected. An entry without a network key is still added.
         * getJSONObject throws on a non-object entry, which ends the loop.
         */
        fun parseTimeToShowByNetworks(modelJSONArray: JSONArray, timeToShowListNetworksModels: ArrayList<FAdsBannerTimeToShowByNetwork>) {
            for (i in 0 until modelJSONArray.length()) {
                val timeToShowNetworkModel = modelJSONArray.getJSONObject(i)
                val network = if (timeToShowNetworkModel.has("network"))
                    timeToShowNetworkModel.getString("network")
                else null
                val timeForPrecache = if (timeToShowNetworkModel.has("timeForPrecache")) {
                    val time = timeToShowNetworkModel.getDouble("timeForPrecache")
                    if (time.isNonNegative()) secondsToMillis(time) else null
                } else {
                    null
                }
                // Unlike the global timeToShow, there is no 5 second minimum and no 15000 default
                // here; a rejected value stays null.
                val timeToShow: Long? = if (timeToShowNetworkModel.has("timeToShow")) {
                    val time = timeToShowNetworkModel.getDouble("timeToShow")
                    if (time.isPositive()) secondsToMillis(time)
                    else null
                } else {
                    null
                }
                val networkModel = FAdsBannerTimeToShowByNetwork(network = network, timeForPrecache = timeForPrecache, timeToShow = timeToShow)
                timeToShowListNetworksModels.add(networkModel)
            }
        }
        @Synchronized
        fun parseAdUnitRotation(mainObjectBanner: JSONObject): FAdsBannerAdUnitRotation? {
            // Null when the key is absent or not an array; an empty array instead gives a rotation
            // with no items.
            val adUnitRotationArray: JSONArray? = mainObjectBanner.optJSONArray("adUnitRotation")
            if (adUnitRotationArray == null) {
                return null
            }
            val adUnitRotationItems = buildList<FAdsBannerAdUnitRotationItem>(adUnitRotationArray.length()) {
                for (index in 0 until adUnitRotationArray.length()) {
                    val item = adUnitRotationArray.optJSONObject(index)
                    if (item == null) {
                        continue
                    }
                    // A missing or non-numeric step reads as 0, which fails validation.
                    val step = item.optInt("step")
                    val adUnitId: String? = if (item.has("adUnit")) item.optString("adUnit") else null
                    val isDefault: Int? = if (item.has("isDefault")) item.optInt("isDefault") else null
                    // An item needs a positive step and either the default flag or an ad unit
                    val isValidRotationItem = step > 0 && ((isDefault == 1) || adUnitId.isNonBlank())
                    // For example, {step: 2, isDefault: 1} is kept without an ad unit, while
                    // {step: 0, adUnit: X} is dropped.
                    if (isValidRotationItem) {
                        // isDefault is stored as read, so values other than 1 or null can pass
                        // when an ad unit is present.
                        add(FAdsBannerAdUnitRotationItem(step, adUnitId, isDefault))
                    }
                }
            }
            return FAdsBannerAdUnitRotation(adUnitRotationItems)
        }
    }
}
