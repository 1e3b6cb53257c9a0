/*
 * Turns the optional "manualDelays" section of a JSON config into a FAdsBannerManualDelaysModel,
 * stores it in FAdsParams, then passes the same section to BannerDelays.parseDynamicDelays. Each
 * field parser has its own fallback, so missing or rejected values become defaults. Per-network
 * entries keep null fields when values are missing or rejected. An exception that escapes replaces
 * the whole model with the default one and passes null to BannerDelays.
 */
package com.lanbezo.admobmediation.banner

import app.banner.BannerDelays
import com.lanbezo.admobmediation.FAdsParams
import com.lanbezo.admobmediation.FAdsUtils
import com.lanbezo.admobmediation.isNonNegativeSeconds
import com.lanbezo.admobmediation.isPositiveSeconds
import com.lanbezo.admobmediation.secondsToMillis
import org.json.JSONArray
import org.json.JSONObject

class FAdsBannerManualDelaysMapper private constructor() {
    companion object {
        fun parseAndApply(appStorage: FAdsParams?, config: JSONObject?) {
            try {
                // A null config or a missing key gives null here and so the default model; a value
                // that is not a JSON object throws into the catch.
                val manualDelaysJson = config?.takeIf { it.has("manualDelays") }
                    ?.getJSONObject("manualDelays")

                val appStorageModel = if (manualDelaysJson != null) {
                    val isOn = parseIsOn(manualDelaysJson)
                    val isDoubleViews = parseIsDoubleViews(manualDelaysJson)
                    val globalTimeForPrecache = parseTimeForPrecache(manualDelaysJson)
                    val globalTimeToShow = parseTimeToShow(manualDelaysJson)
                    val timeToShowByNetworks = parseTimeToShowByNetworks(manualDelaysJson)
                    FAdsBannerManualDelaysModel(
                        isOn,
                        isDoubleViews,
                        globalTimeForPrecache,
                        globalTimeToShow,
                        timeToShowByNetworks
                    )
                } else {
                    createDefaultModel()
                }
                applyModel(appStorage, appStorageModel)
                BannerDelays.parseDynamicDelays(appStorage, manualDelaysJson)
            } catch (e: Exception) {
                // Values already parsed are discarded; for example, a valid isOn is lost when
                // timeToShow holds a non-number.
                applyModel(appStorage, createDefaultModel())
                BannerDelays.parseDynamicDelays(appStorage, null)
                FAdsUtils.logIfDebug("FAdsBannerManualDelaysMapper, error in parsing: ${e.localizedMessage}")
            }
        }

        /**
         * Only the integer 1 turns the flag on; 0, 2 or a missing key give false, and a
         * non-numeric value throws to the caller's catch. parseIsDoubleViews follows the same
         * rule.
         */
        private fun parseIsOn(manualDelaysJson: JSONObject): Boolean {
            return manualDelaysJson.takeIf { it.has("isOn") }
                ?.getInt("isOn")
                ?.let { it == 1 }
                ?: false
        }

        private fun parseIsDoubleViews(manualDelaysJson: JSONObject): Boolean {
            return manualDelaysJson.takeIf { it.has("isDoubleViews") }
                ?.getInt("isDoubleViews")
                ?.let { it == 1 }
                ?: false
        }

        /**
         * Seconds arrive as a double; a missing key or a value that isNonNegativeSeconds rejects
         * gives 0, and any other value goes through secondsToMillis.
         */
        private fun parseTimeForPrecache(manualDelaysJson: JSONObject): Long {
            return manualDelaysJson.takeIf { it.has("timeForPrecache") }
                ?.getDouble("timeForPrecache")
                ?.takeIf { it.isNonNegativeSeconds() }
                ?.secondsToMillis()
                ?: 0L
        }

        /**
         * Unlike the precache time this needs isPositiveSeconds, and a missing or rejected value
         * falls back to 15000, the same value createDefaultModel uses.
         */
        private fun parseTimeToShow(manualDelaysJson: JSONObject): Long {
            return manualDelaysJson.takeIf { it.has("timeToShow") }
                ?.getDouble("timeToShow")
                ?.takeIf { it.isPositiveSeconds() }
                ?.secondsToMillis()
                ?: 15000L
        }

        private fun parseTimeToShowByNetworks(manualDelaysJson: JSONObject): List<FAdsBannerTimeToShowByNetworksModel>? {
            var timeToShowByNetworks: MutableList<FAdsBannerTimeToShowByNetworksModel>? = null
            // The list is assigned only after every entry parses, so one bad entry makes the whole
            // result null rather than partial; an absent key also gives null.
            try {
                if (manualDelaysJson.has("timeToShowByNetworks")) {
                    val parsedNetworks = mutableListOf<FAdsBannerTimeToShowByNetworksModel>()
                    val timeToShowByNetworksArray =
                        manualDelaysJson.getJSONArray("timeToShowByNetworks")
                    parseNetworkEntries(timeToShowByNetworksArray, parsedNetworks)
                    timeToShowByNetworks = parsedNetworks
                }
            } catch (e: Exception) {
                FAdsUtils.logIfDebug("FAdsBannerManualDelaysMapper, error in extractTimeForNetworks: ${e.localizedMessage}")
            }
            return timeToShowByNetworks
        }

        private fun parseNetworkEntries(
            timeToShowByNetworksArray: JSONArray,
            listOfFAdsBannerTimeToShowByNetworks: MutableList<FAdsBannerTimeToShowByNetworksModel>,
        ) {
            // Each element must be a JSON object, or getJSONObject throws and ends the loop for
            // the caller's catch.
            for (i in 0 until timeToShowByNetworksArray.length()) {
                val networkJson = timeToShowByNetworksArray.getJSONObject(i)
                // Missing or rejected fields stay null rather than taking the global values, so an
                // empty object still adds an entry with three nulls.
                val network = if (networkJson.has("network")) networkJson.getString("network") else null
                val timeForPrecache = if (networkJson.has("timeForPrecache")) {
                    networkJson.getDouble("timeForPrecache")
                        .takeIf { it.isNonNegativeSeconds() }
                        ?.secondsToMillis()
                } else null
                val timeToShow = if (networkJson.has("timeToShow")) {
                    networkJson.getDouble("timeToShow")
                        .takeIf { it.isPositiveSeconds() }
                        ?.secondsToMillis()
                } else null

                listOfFAdsBannerTimeToShowByNetworks.add(
                    FAdsBannerTimeToShowByNetworksModel(
                        network,
                        timeForPrecache,
                        timeToShow
                    )
                )
            }
        }

        private fun applyModel(appStorage: FAdsParams?, model: FAdsBannerManualDelaysModel) {
            appStorage?.setBannerAd(model)
        }

        /**
         * Equals what an empty manualDelays object parses to: off, no double views, precache 0,
         * show 15000 and no per-network list.
         */
        private fun createDefaultModel(): FAdsBannerManualDelaysModel {
            return FAdsBannerManualDelaysModel(false, false, 0L, 15000L, null)
        }
    }
}
