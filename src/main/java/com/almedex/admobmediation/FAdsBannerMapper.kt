/*
 * Turns the optional settings.blockBannerTouches.rects JSON into a list of blocked-zone holders
 * and hands that list to FAdsParams. parseBannerSettingsBlock is the only public entry point and
 * calls parseBlockBannerTouches. That function reads each rect's identity, networks and four
 * padding lines through the extract helpers, keeps only complete rects in a fresh list and
 * installs the list in one step. A missing settings block, or any exception while parsing,
 * installs null instead.
 */
package com.almedex.admobmediation

import com.almedex.admobmediation.FAdsUtils.dpToPx
import com.almedex.admobmediation.FAdsUtils.writeLogs
import android.content.Context
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

/**
 * Private constructor: only the companion functions are meant to be called.
 */
class FAdsBannerMapper private constructor() {

    companion object {

        /**
         * Adds a holder only when all six parts are non-null, so a rect missing its networks or
         * any padding line is silently dropped rather than failing the whole parse.
         */
        private fun addedFAdsBannerBlockedZonesHolderIntoList(identitySide: String?,
                                                              networksList: ArrayList<String>?,
                                                              horz1Line: FAdsBannerBlockedZonePadding?,
                                                              horz2Line: FAdsBannerBlockedZonePadding?,
                                                              vert1Line: FAdsBannerBlockedZonePadding?,
                                                              vert2Line: FAdsBannerBlockedZonePadding?,
                                                              blockedZonesList: CopyOnWriteArrayList<FAdsBannerBlockedZonesHolder>) {
            if (identitySide != null && networksList != null && horz1Line != null && horz2Line != null && vert1Line != null && vert2Line != null) {
                blockedZonesList.add(FAdsBannerBlockedZonesHolder(identitySide, networksList, horz1Line, horz2Line, vert1Line, vert2Line))
            }
        }

        /**
         * Returns null when the line key is absent or context is null; a present line lacking
         * padding or value throws instead, which aborts the whole parse.
         */
        private fun extractBannerBlockedTouchesPaddingLine(context: Context?, lineJSONObject: JSONObject, line: String) : FAdsBannerBlockedZonePadding? {
            if (lineJSONObject.has(line)) {
                val paddingLine = lineJSONObject.getJSONObject(line)
                val padding = paddingLine.getString("padding")
                // Fractional dp is truncated before conversion, e.g. 12.7 becomes 12.
                val value = paddingLine.getDouble("value").toInt()
                context?.let {
                    return FAdsBannerBlockedZonePadding(padding, dpToPx(it, value).toFloat())
                }
            }
            return null
        }

        /**
         * Copies the networks array as strings; returns null when the key is absent, which drops
         * the rect.
         */
        private fun extractListOfNetworks(rect: JSONObject) : ArrayList<String>? {
            if (rect.has("networks")) {
                val networksArray = rect.getJSONArray("networks")
                val tempArrayList = ArrayList<String>()
                for (j in 0 until networksArray.length()) {
                    tempArrayList.add(networksArray.getString(j))
                }
                return tempArrayList
            } else {
                return null
            }
        }

        private fun parseBlockBannerTouches(context: Context?, settings: JSONObject, fAdsParams: FAdsParams?) {
            // If blockBannerTouches is absent nothing is passed on, so whatever FAdsParams already
            // holds stays; if only rects is absent, an empty list is passed.
            if (settings.has("blockBannerTouches") ) {
                // Built separately and passed on only after every rect has parsed, so FAdsParams
                // never gets a half-filled list.
                val tempBlockedZonesList = CopyOnWriteArrayList<FAdsBannerBlockedZonesHolder>()
                val blockBannerTouches = settings.getJSONObject("blockBannerTouches")
                if (blockBannerTouches.has("rects")) {
                    val rects = blockBannerTouches.getJSONArray("rects")
                    for (i in 0 until rects.length()) {
                        val rect = rects.getJSONObject(i)
                        // getString throws when identity is missing, which ends the parse with a
                        // null list.
                        addedFAdsBannerBlockedZonesHolderIntoList(rect.getString("identity"),
                                extractListOfNetworks(rect),
                                extractBannerBlockedTouchesPaddingLine(context, rect, "horz1"),
                                extractBannerBlockedTouchesPaddingLine(context, rect, "horz2"),
                                extractBannerBlockedTouchesPaddingLine(context, rect, "vert1"),
                                extractBannerBlockedTouchesPaddingLine(context, rect, "vert2"),
                                tempBlockedZonesList)
                    }
                }
                setUpBlockedRectangleCoordinatesForBanner(fAdsParams, tempBlockedZonesList)
            }
        }

        /**
         * Does nothing when fAdsParams is null.
         */
        private fun setUpBlockedRectangleCoordinatesForBanner(fAdsParams: FAdsParams?, listOfRectangles: CopyOnWriteArrayList<FAdsBannerBlockedZonesHolder>?) {
            fAdsParams?.setUpListOfBlockedRectangleCoordinatesForBanner(listOfRectangles)
        }

        fun parseBannerSettingsBlock(context: Context?, fAdsParams: FAdsParams?, jsonObject: JSONObject?) {
            try {
                if (jsonObject != null && jsonObject.has("settings")) {
                    val settings = jsonObject.getJSONObject("settings")
                    parseBlockBannerTouches(context, settings, fAdsParams)
                } else {
                    //without settings there are no zone rectangles and networks to keep
                    setUpBlockedRectangleCoordinatesForBanner(fAdsParams, null)
                }
            } catch (e: Exception) {
                // Any failure replaces the earlier zones with null rather than keeping a partial
                // set.
                setUpBlockedRectangleCoordinatesForBanner(fAdsParams, null)
                writeLogs("error parsing parseBannerSettingsBlock: ${e.message}")
            }
        }
    }

}
