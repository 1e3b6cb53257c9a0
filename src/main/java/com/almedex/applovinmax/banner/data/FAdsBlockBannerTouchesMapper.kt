/*
 * Turns the "blockBannerTouches" object of the banner settings into a list of blocked zone holders
 * and stores it in FAdsParams. Each entry of "rects" needs an identity, a networks array and four
 * padding lines (horz1, horz2, vert1, vert2). Each padding value is converted from dp to px with
 * the context. An entry that lacks any of these is dropped without notice. JSON errors are not
 * caught here; they go up to FAdsBannerMapper, which resets the zones.
 */
package com.almedex.applovinmax.banner.data

import android.content.Context
import com.almedex.applovinmax.FAdsParams
import com.almedex.applovinmax.FadsApplovinNetwork
import com.almedex.applovinmax.banner.presentation.FAdsBannerBlockedZonePadding
import com.almedex.applovinmax.banner.presentation.FAdsBannerBlockedZonesHolder
import org.json.JSONException
import org.json.JSONObject
import java.util.ArrayList
import java.util.concurrent.CopyOnWriteArrayList

/** class parsing json for blocked banner touch zones */
internal class FAdsBlockBannerTouchesMapper private constructor() {

    companion object {

        /** function for parsing block banner touches */
        @Throws(JSONException::class, NullPointerException::class)
        fun parseBlockBannerTouches(
            context: Context?,
            bannerSettings: JSONObject,
            params: FAdsParams?
        ) {
            // Without "blockBannerTouches" nothing is written to params, so zones stored by an
            // earlier parse stay in place.
            if (bannerSettings.has("blockBannerTouches")) {
                // A copy-on-write list lets the stored zones be read while a later parse replaces
                // them.
                val listHolders = CopyOnWriteArrayList<FAdsBannerBlockedZonesHolder>()
                val blockBannerTouches = bannerSettings.getJSONObject("blockBannerTouches")
                // When "rects" is missing, an empty list is still stored, which clears any earlier
                // zones.
                if (blockBannerTouches.has("rects")) {
                    val rectsArray = blockBannerTouches.getJSONArray("rects")
                    for (index in 0 until rectsArray.length()) {
                        val jsonObjectFromRects = rectsArray.getJSONObject(index)
                        // getString throws JSONException when "identity" is absent, and that
                        // aborts parsing of all the rects.
                        val identity = jsonObjectFromRects.getString("identity")?: null
                        // The result is null only when "networks" is absent, and that drops this
                        // rect.
                        val networks = extractListOfNetworks(jsonObjectFromRects)
                        // Each padding line is an object holding a "padding" string and a numeric
                        // "value" in dp.
                        val horizontal1Padding = extractBannerBlockedTouchesPaddingLine(
                            context,
                            jsonObjectFromRects,
                            "horz1"
                        )
                        val horizontal2Padding = extractBannerBlockedTouchesPaddingLine(
                            context,
                            jsonObjectFromRects,
                            "horz2"
                        )
                        val vertical1Padding = extractBannerBlockedTouchesPaddingLine(
                            context,
                            jsonObjectFromRects,
                            "vert1"
                        )
                        val vertical2Padding = extractBannerBlockedTouchesPaddingLine(
                            context,
                            jsonObjectFromRects,
                            "vert2"
                        )
                        // Each rect is added only if all six pieces are non-null. Otherwise it is
                        // skipped and the loop moves on to the next rect.
                        addedFAdsBannerBlockedZonesHolderIntoList(
                            identity,
                            networks,
                            horizontal1Padding,
                            horizontal2Padding,
                            vertical1Padding,
                            vertical2Padding,
                            listHolders
                        )
                    }
                }
                // Stores only the rects that were complete, which may be none.
                setUpBlockedRectangleCoordinatesForBanner(params, listHolders)
            }
        }

        /** private function for adding FAdsBannerBlockedZonesHolder into CopyOnWriteArrayList when all values are present */
        private fun addedFAdsBannerBlockedZonesHolderIntoList(
            identity: String?,
            networks: ArrayList<String>?,
            horizontal1Padding: FAdsBannerBlockedZonePadding?,
            horizontal2Padding: FAdsBannerBlockedZonePadding?,
            vertical1Padding: FAdsBannerBlockedZonePadding?,
            vertical2Padding: FAdsBannerBlockedZonePadding?,
            listHolders: CopyOnWriteArrayList<FAdsBannerBlockedZonesHolder>
        ) {
            // An empty networks list is non-null, so a rect with "networks": [] is still kept.
            if (identity != null &&
                networks != null &&
                horizontal1Padding != null && horizontal2Padding != null &&
                vertical1Padding != null && vertical2Padding != null
            ) {
                listHolders.add(
                    FAdsBannerBlockedZonesHolder(
                        identity,
                        networks,
                        horizontal1Padding,
                        horizontal2Padding,
                        vertical1Padding,
                        vertical2Padding
                    )
                )
            }
        }

        /** private function for extracting FAdsBannerBlockedZonePadding from json */
        @Throws(JSONException::class, NullPointerException::class)
        private fun extractBannerBlockedTouchesPaddingLine(
            context: Context?,
            json: JSONObject,
            key: String
        ): FAdsBannerBlockedZonePadding? {
            var padding: FAdsBannerBlockedZonePadding? = null
            // A missing key yields null, and the caller then drops the rect.
            if (json.has(key)) {
                val horizontalJson = json.getJSONObject(key)
                val paddingText = horizontalJson.getString("padding")
                // The value is truncated before conversion. For example, 12.9 becomes 12 dp, which
                // is then passed to convertDpToPx.
                val value = horizontalJson.getDouble("value").toInt()
                // Without a context no padding can be built, so every rect is dropped and an empty
                // list is stored.
                padding = if (context != null) {
                    FAdsBannerBlockedZonePadding(
                        paddingText,
                        FadsApplovinNetwork.convertDpToPx(context, value).toFloat()
                    )
                } else {
                    null
                }
            }
            return padding
        }

        /** private function for extraction list of networks from json */
        @Throws(JSONException::class, NullPointerException::class)
        private fun extractListOfNetworks(json: JSONObject): ArrayList<String>? {
            var list: ArrayList<String>? = null
            if (json.has("networks")) {
                val array = json.getJSONArray("networks")
                // The list is created only when the key exists, so an absent key (null) and an
                // empty array (empty list) stay distinct.
                list = ArrayList()
                for (i in 0 until array.length()) {
                    list.add(array.getString(i))
                }
            }
            return list
        }

        /** function for set up block rectangles into params */
        fun setUpBlockedRectangleCoordinatesForBanner(
            params: FAdsParams?,
            blockedTouches: CopyOnWriteArrayList<FAdsBannerBlockedZonesHolder>?
        ) {
            // With null params nothing is stored.
            params?.setUpListOfBlockedRectangleCoordinatesForBanner(blockedTouches)
        }
    }
}
