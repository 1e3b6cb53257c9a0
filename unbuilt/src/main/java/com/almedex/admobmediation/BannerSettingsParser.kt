/*
 * Reads "settings.blockBannerTouches.rects" from a JSON object into BlockTouchRect entries and
 * passes the list to a BannerSettingsListener. parseBannerSettings is the only public entry point.
 * It descends into "settings". parseBlockBannerTouches then walks each rect, parsePadding converts
 * four padding entries to pixels through a Context, and addTouchRect keeps a rect only when every
 * part parsed. The listener gets null when the settings block is missing or parsing throws, and a
 * list, possibly empty, when rects were read. It is not called at all when "settings" exists but
 * has no "blockBannerTouches".
 */
package com.almedex.admobmediation

import android.content.Context
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

/**
 * The private constructor leaves the companion object as the only way to reach the parser.
 */
internal class BannerSettingsParser private constructor() {
    companion object BannerParser {
        /**
         * A null listener makes this a no-op, and a null list tells the listener that no usable
         * settings exist.
         */
        private fun notifyListener(
            listener: BannerSettingsListener?,
            blockBannerTouches: CopyOnWriteArrayList<BlockTouchRect>?
        ) {
            listener?.setBlockTouches(blockBannerTouches)
        }

        /**
         * Returns null when "networks" is absent, so addTouchRect drops the rect. An empty JSON
         * array gives an empty list, and that rect is kept.
         */
        private fun parseNetworks(blockBannerTouch: JSONObject): ArrayList<String>? {
            var result: ArrayList<String>? = null
            if (blockBannerTouch.has("networks")) {
                val jsonArray = blockBannerTouch.getJSONArray("networks")
                result = ArrayList()
                for (i in 0 until jsonArray.length()) {
                    result.add(jsonArray.getString(i))
                }
            }
            return result
        }

        private fun addTouchRect(
            identity: String?,
            networks: ArrayList<String>?,
            horz1: BannerPadding?,
            horz2: BannerPadding?,
            vert1: BannerPadding?,
            vert2: BannerPadding?,
            rects: CopyOnWriteArrayList<BlockTouchRect>
        ) {
            // A missing part drops only this rect. The others still reach the listener.
            if (identity != null && networks != null && horz1 != null && horz2 != null && vert1 != null && vert2 != null) {
                rects.add(
                    BlockTouchRect(
                        identity,
                        networks,
                        horz1,
                        horz2,
                        vert1,
                        vert2
                    )
                )

            }
        }

        private fun parseBlockBannerTouches(
            context: Context?,
            settings: JSONObject,
            listener: BannerSettingsListener?
        ) {
            if (settings.has("blockBannerTouches")) {
                // A new list is built on each call, and this same instance is later handed to the
                // listener.
                val rects = CopyOnWriteArrayList<BlockTouchRect>()
                val blockBannerTouches = settings.getJSONObject("blockBannerTouches")

                if (blockBannerTouches.has("rects")) {
                    val blockBannerTouchesArray = blockBannerTouches.getJSONArray("rects")
                    for (i in 0 until blockBannerTouchesArray.length()) {
                        val blockBannerTouch = blockBannerTouchesArray.getJSONObject(i)
                        // A missing "identity" or a non-object array element throws here. The
                        // exception reaches parseBannerSettings, which discards every rect,
                        // whereas a missing padding or network list skips only this entry.
                        addTouchRect(
                            identity = blockBannerTouch.getString("identity"),
                            networks = parseNetworks(blockBannerTouch),
                            horz1 = parsePadding(
                                context,
                                blockBannerTouch,
                                "horz1"
                            ),
                            horz2 = parsePadding(
                                context,
                                blockBannerTouch,
                                "horz2"
                            ),
                            vert1 = parsePadding(
                                context,
                                blockBannerTouch,
                                "vert1"
                            ),
                            vert2 = parsePadding(
                                context,
                                blockBannerTouch,
                                "vert2"
                            ),
                            rects
                        )
                    }
                }
                // Runs even when "rects" is absent, so the listener then receives an empty list.
                notifyListener(listener, rects)
            }
        }

        /**
         * With a null context every padding comes back null, so each rect is dropped and the
         * listener ends up with an empty list.
         */
        private fun parsePadding(
            context: Context?,
            blockBannerTouch: JSONObject,
            identity: String
        ): BannerPadding? {
            // An absent padding key yields null. A present key without "padding" or "value" throws
            // instead.
            if (blockBannerTouch.has(identity)) {
                val jsonObject = blockBannerTouch.getJSONObject(identity)
                val padding = jsonObject.getString("padding")
                // The double is truncated toward zero before conversion, so 12.9 becomes 12 dp.
                val value = jsonObject.getDouble("value").toInt()
                // Without a context the value cannot be converted to pixels
                if (context != null) {
                    return BannerPadding(padding, FadsUtils.dpToPx(context, value))
                }
            }
            return null
        }

        /**
         * Exceptions raised while parsing are caught here and turned into a null notification.
         */
        fun parseBannerSettings(
            context: Context?,
            listener: BannerSettingsListener?,
            mainSettings: JSONObject?
        ) {
            try {
                // A null mainSettings, or one without "settings", sends null to the listener.
                if (mainSettings != null && mainSettings.has("settings")) {
                    val settingsBlock = mainSettings.getJSONObject("settings")
                    parseBlockBannerTouches(context, settingsBlock, listener)
                } else {
                    notifyListener(listener, null)
                }
            } catch (jsonException: Exception) {
                // Rects collected before the failure are dropped, and the listener gets null
                // instead.
                notifyListener(listener, null)
                FadsUtils.logDebug("error parsing parseBannerSettingsBlock: ${jsonException.message}")
            }
        }
    }
}
