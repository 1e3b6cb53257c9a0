/*
 * Pulls the ad unit ids for selective initialization out of a JSON config string. The block named
 * by the A/B group is used when the config has one, otherwise the "ads" block. Inside that block,
 * a "settings" object must have isSelectiveInitEnabled equal to 1 before the banner, interstitial
 * and rewarded ids are collected. A parse error or a missing block gives null rather than an
 * exception.
 */
package com.almedex.fadscontroler

import android.util.Log

import androidx.annotation.VisibleForTesting

import org.json.JSONObject

/**
 *
 *  Support process for V3
 *
 */

internal class FadsProxyV3Features private constructor() {

    companion object {

        /**
         * Reads the ad units for selective init from the group block of the config,
         * falling back to the "ads" block.
         */
        @VisibleForTesting
        fun getSelectiveAdUnits(abName: String?, config: String?): List<String>? {
            return try {
                config?.let {
                    val rawJson = JSONObject(it)
                    // getJSONObject throws when the chosen key is missing, which lands in the
                    // catch and yields null.
                    val keyAdUnits = if (abName != null && rawJson.has(abName)) abName else "ads"
                    rawJson.getJSONObject(keyAdUnits).extractSettingsBlock()
                }
            } catch (ex: Throwable) {
                Log.e("Proxy_android", "getSelectiveAdUnits error: ${ex.localizedMessage}")
                null
            }
        }

        /**
         * Extraction block
         */
        private fun JSONObject.extractSettingsBlock(): ArrayList<String>? {

            var adUnitsList: ArrayList<String>? = null
            if (this.has("settings")) {
                val settingsJsonObject = this.getJSONObject("settings")
                if (settingsJsonObject.has("isSelectiveInitEnabled")) {
                    val result = settingsJsonObject.getInt("isSelectiveInitEnabled")
                    // Null means selective init is off or not configured, while an enabled flag
                    // with no ids gives an empty list. A group block with settings
                    // {isSelectiveInitEnabled:1}, bannerAdUnit "b1" and rewardedAdUnit "" yields
                    // ["b1"].
                    if (result == 1) {
                        adUnitsList = arrayListOf()
                        // The ids are read from the group block next to "settings", not from
                        // inside it.
                        extractAdUnit("bannerAdUnit", adUnitsList, this@extractSettingsBlock)
                        extractAdUnit("interstitialAdUnit", adUnitsList, this@extractSettingsBlock)
                        extractAdUnit("rewardedAdUnit", adUnitsList, this@extractSettingsBlock)
                    }
                }
            }
            return adUnitsList
        }

        private fun extractAdUnit(
            adUnitType: String,
            list: ArrayList<String>,
            settingsBlock: JSONObject
        ) {
            if (settingsBlock.has(adUnitType)) {
                with(settingsBlock.getString(adUnitType)) {
                    if (this.isNotEmpty()) {
                        list.add(this)
                    }
                }

            }
        }
    }
}
