/*
 * Reads an optional "blockBannerTouches" object from a JSON settings object, turns each entry of
 * its "rects" array into a blocked-zone holder, and hands the resulting list to the params object.
 * Each entry needs an identity string, a networks array and four padding objects, and the paddings
 * are converted from dp to pixels with the given context. An entry that lacks networks or any
 * padding, or that is parsed without a context, is dropped without error. A missing identity or a
 * wrongly typed value throws JSONException out of parseSettings.
 */
package com.lanbezo.admobmediation.banner

import android.content.Context
import com.lanbezo.admobmediation.FAdsParams
import com.lanbezo.admobmediation.FAdsBannerBlockedZonePadding
import com.lanbezo.admobmediation.FAdsBannerBlockedZonesHolder
import com.lanbezo.admobmediation.FAdsUtils.dpToPx
import org.json.JSONException
import org.json.JSONObject
import java.util.ArrayList
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The private constructor leaves the companion functions as the only way to use this class.
 */
class BannerTouchBlockSettings private constructor() {

    companion object {
        @Throws(JSONException::class, NullPointerException::class)
        fun parseSettings(context: Context?, settings: JSONObject, fAdsParams: FAdsParams?) {
            // When the key is absent, applyBlockZones is not called, so nothing is passed to
            // fAdsParams.
            if (settings.has("blockBannerTouches")) {
                val bannerAdUnits = CopyOnWriteArrayList<FAdsBannerBlockedZonesHolder>()

                val blockBannerTouches = settings.getJSONObject("blockBannerTouches")
                // An object without "rects" still reaches applyBlockZones, which then receives an
                // empty list.
                if (blockBannerTouches.has("rects")) {
                    val rects = blockBannerTouches.getJSONArray("rects")
                    val rectsSize = rects.length()
                    for (i in 0 until rectsSize) {
                        val rectJson = rects.getJSONObject(i)
                        // The padding keys map by position: horz1 and horz2 fill the side
                        // paddings, and vert1 and vert2 fill the top paddings.
                        addBlockZone(
                            rectJson.getString("identity"),
                            parseNetworks(rectJson),
                            parsePadding(context, rectJson, "horz1"),
                            parsePadding(context, rectJson, "horz2"),
                            parsePadding(context, rectJson, "vert1"),
                            parsePadding(context, rectJson, "vert2"),
                            bannerAdUnits
                        )
                    }
                }

                applyBlockZones(fAdsParams, bannerAdUnits)
            }
        }

        /**
         * A null fAdsParams makes this call do nothing.
         */
        fun applyBlockZones(
            fAdsParams: FAdsParams?,
            bannerAdUnits: CopyOnWriteArrayList<FAdsBannerBlockedZonesHolder>?
        ) {
            fAdsParams?.setBannerAdUnits(bannerAdUnits)
        }

        private fun addBlockZone(
            identity: String?,
            networks: ArrayList<String>?,
            sidePadding1: FAdsBannerBlockedZonePadding?,
            sidePadding2: FAdsBannerBlockedZonePadding?,
            topPadding1: FAdsBannerBlockedZonePadding?,
            topPadding2: FAdsBannerBlockedZonePadding?,
            bannerAdUnits: CopyOnWriteArrayList<FAdsBannerBlockedZonesHolder>,
        ) {
            // All six values must be non-null, otherwise the entry is skipped silently, so a rect
            // missing one padding key contributes no zone.
            if (
                identity != null &&
                networks != null &&
                sidePadding1 != null &&
                sidePadding2 != null &&
                topPadding1 != null &&
                topPadding2 != null
            ) {
                bannerAdUnits.add(
                    FAdsBannerBlockedZonesHolder(
                        identity,
                        networks,
                        sidePadding1,
                        sidePadding2,
                        topPadding1,
                        topPadding2
                    )
                )
            }
        }

        @Throws(JSONException::class, NullPointerException::class)
        private fun parseNetworks(settings: JSONObject): ArrayList<String>? {
            // Returns null when the key is absent, which makes addBlockZone drop the rect, while
            // an empty array gives an empty list and the rect is kept.
            var networks: ArrayList<String>? = null
            if (settings.has("networks")) {
                val networksSection = settings.getJSONArray("networks")
                networks = ArrayList()
                val networksSectionSize = networksSection.length()
                for (j in 0 until networksSectionSize) {
                    networks.add(networksSection.getString(j))
                }
            }
            return networks
        }

        @Throws(JSONException::class, NullPointerException::class)
        private fun parsePadding(
            context: Context?,
            settings: JSONObject,
            key: String,
        ): FAdsBannerBlockedZonePadding? {
            // A missing key gives null, and addBlockZone then discards the whole rect.
            if (settings.has(key)) {
                val paddingSettings = settings.getJSONObject(key)
                // Once the key exists, both "padding" and "value" are required, and getString or
                // getDouble throws JSONException if either is missing.
                val padding = paddingSettings.getString("padding")
                val value = paddingSettings.getDouble("value")
                // The value is truncated by toInt before the conversion, so 12.7 dp is passed to
                // dpToPx as 12. Without a context the result is null.
                if (context != null) {
                    return FAdsBannerBlockedZonePadding(padding, dpToPx(context, value.toInt()).toFloat())
                }
            }
            return null
        }
    }
}
