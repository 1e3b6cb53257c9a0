/*
 * Reads banner touch-block rectangles from a JSON config and hands them to a listener.
 * parseBannerSettings walks "settings", then "blockBannerTouches", then the "rects" array. Each
 * rect becomes a touch block with an identity, a network list and four paddings converted from dp
 * to px. Complete blocks are collected into one list, which goes to the listener after the loop. A
 * missing "settings" or any thrown error sends null instead, while "settings" without
 * "blockBannerTouches" calls the listener not at all.
 */
package com.almedex.admobmediation

import android.content.Context
import org.json.JSONException
import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArrayList

internal class FAdsV4BannerSettings private constructor() {

    companion object BannerSettingsReader {

        /**
         * Returns null when the key is absent or the context is null. Otherwise the unit comes
         * from "padding" and the amount from "value". A missing field throws, which ends the whole
         * parse.
         */
        @Suppress("MaxLineLength")
        @Throws(JSONException::class, NullPointerException::class)
        private fun parsePadding(context: Context?, json: JSONObject, key: String): FAdsV4Padding? {
            var result: FAdsV4Padding? = null
            if (json.has(key)) {
                val padObj = json.getJSONObject(key)
                val unit = padObj.getString("padding")
                // The value is truncated before conversion: 12.9 becomes 12 dp, which dpToPx then
                // turns into pixels.
                var value = padObj.getDouble("value").toInt()
                // without a context the padding can't be converted to px, so nothing is returned
                if (context != null) {
                    value = FAdsV4Utils.dpToPx(context, value)
                    result = FAdsV4Padding(unit, value)
                }
            }
            return result
        }

        /**
         * A missing key gives null, which later drops the rect; an empty array gives an empty
         * list, which is kept.
         */
        @Throws(JSONException::class, NullPointerException::class)
        private fun parseNetworks(json: JSONObject): ArrayList<String>? {
            if (!json.has("networks")) return null
            val nets = json.getJSONArray("networks")
            val list = ArrayList<String>()
            for (i in 0 until nets.length()) {
                list.add(nets.getString(i))
            }
            return list
        }

        /**
         * json is reassigned as the walk descends, first to the blockBannerTouches object and then
         * to each rect. The !! throws on null, but the caller passes only a settings object it has
         * just read.
         */
        @Suppress("NAME_SHADOWING")
        @Throws(JSONException::class, NullPointerException::class)
        private fun parseBlockBannerTouches(
            context: Context?,
            json: JSONObject?,
            block: FAdsV4BannerSettingsListener?
        ) {
            var json = json
            if (json!!.has("blockBannerTouches")) {
                val list = CopyOnWriteArrayList<FAdsV4TouchBlock?>()
                json = json.getJSONObject("blockBannerTouches")
                if (json.has("rects")) {
                    val rects = json.getJSONArray("rects")
                    // размеры прямоугольников
                    for (i in 0 until rects.length()) {
                        json = rects.getJSONObject(i)
                        // A rect without "identity" throws, so the caller reports null and every
                        // rect read so far is lost.
                        val name = json.getString("identity")
                        // список сетей
                        val networks = parseNetworks(json)
                        val hPad1 =
                            parsePadding(context, json, "horz1")
                        val hPad2 =
                            parsePadding(context, json, "horz2")
                        val vPad1 =
                            parsePadding(context, json, "vert1")
                        val vPad2 =
                            parsePadding(context, json, "vert2")
                        addTouchBlock(
                            name,
                            networks,
                            hPad1,
                            hPad2,
                            vPad1,
                            vPad2,
                            list
                        )
                    }
                }
                notifyBlocks(block, list)
            }
        }

        private fun notifyBlocks(
            block: FAdsV4BannerSettingsListener?,
            list: CopyOnWriteArrayList<FAdsV4TouchBlock?>?
        ) {
            if (block != null) {
                block.onBannerTouchBlocks(list)
            }
        }

        /**
         * Any null part drops the rect silently. With a null context every padding is null, so
         * every rect is dropped and the listener gets an empty list.
         */
        private fun addTouchBlock(
            name: String?,
            networks: ArrayList<String>?,
            hPad1: FAdsV4Padding?,
            hPad2: FAdsV4Padding?,
            vPad1: FAdsV4Padding?,
            vPad2: FAdsV4Padding?,
            list: CopyOnWriteArrayList<FAdsV4TouchBlock?>
        ) {
            if (name == null ||
                networks == null ||
                hPad1 == null ||
                hPad2 == null ||
                vPad1 == null ||
                vPad2 == null
            ) {
                return
            }

            val item =
                FAdsV4TouchBlock(
                    name,
                    networks,
                    hPad1,
                    hPad2,
                    vPad1,
                    vPad2
                )
            list.add(item)
        }

        fun parseBannerSettings(
            context: Context?,
            block: FAdsV4BannerSettingsListener?,
            json: JSONObject?
        ) {
            try {
                if (json != null && json.has("settings")) {
                    val settings = json.getJSONObject("settings")
                    parseBlockBannerTouches(context, settings, block)
                } else {
                    notifyBlocks(block, null)
                }
            } catch (e: Exception) {
                // If the listener itself throws, it is called a second time, with null.
                notifyBlocks(block, null)
                FAdsV4Utils.logDebug("error parsing parseBannerSettingsBlock: " + e.message)
            }
        }
    }
}
