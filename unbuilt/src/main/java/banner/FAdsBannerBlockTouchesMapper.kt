/*
 * Turns the "blockBannerTouches" section of banner settings JSON into a list of FAdsBlockTouchRect
 * and hands it to FAdsSettings. parseBlockBannerTouches walks each rect entry, reads its networks
 * and four paddings, and uses addBlockRect to keep only complete rects. The resulting list then
 * goes to applyBlockRects.
 */
package banner

import android.content.Context
import com.almedex.applovinmax.FAdsSettings
import com.almedex.applovinmax.FAdsScreenUtils
import org.json.JSONArray
import org.json.JSONObject
import touches.FAdsBannerPadding
import touches.FAdsBlockTouchRect
import java.util.concurrent.CopyOnWriteArrayList

internal class FAdsBannerBlockTouchesMapper {
    companion object {
        /**
         * Parse block banner touches settings json into runtime [FAdsBlockTouchRect]
         */
        fun parseBlockBannerTouches(context: Context?, bannerSettings: JSONObject, settings: FAdsSettings?) {
            // With no section, nothing is applied and settings stay as they were.
            if (bannerSettings.has("blockBannerTouches").not()) return

            // A fresh list per call. If "rects" is absent it stays empty and an empty list is
            // still applied.
            val updatedRects: CopyOnWriteArrayList<FAdsBlockTouchRect> = CopyOnWriteArrayList()

            val blockBannerTouchesJSONObject: JSONObject = bannerSettings.getJSONObject("blockBannerTouches")
            if (blockBannerTouchesJSONObject.has("rects")) {
                val rectsJSONArray: JSONArray = blockBannerTouchesJSONObject.getJSONArray("rects")
                val rectsSize = rectsJSONArray.length()
                for (i in 0 until rectsSize) {
                    val rectJSONObject: JSONObject = rectsJSONArray.getJSONObject(i)
                    // getString throws JSONException if "identity" is missing, which aborts the
                    // whole parse before anything is applied.
                    val identity = rectJSONObject.getString("identity")
                    val networks: ArrayList<String>? = parseNetworks(rectJSONObject)
                    val horz1: FAdsBannerPadding? = parseBannerPadding(context, rectJSONObject, "horz1")
                    val horz2: FAdsBannerPadding? = parseBannerPadding(context, rectJSONObject, "horz2")
                    val vert1: FAdsBannerPadding? = parseBannerPadding(context, rectJSONObject, "vert1")
                    val vert2: FAdsBannerPadding? = parseBannerPadding(context, rectJSONObject, "vert2")
                    addBlockRect(identity, networks, horz1, horz2, vert1, vert2, updatedRects)
                }
            }
            applyBlockRects(settings, updatedRects)
        }

        /**
         * Add [FAdsBlockTouchRect] into applicable possible rects
         */
        private fun addBlockRect(
            identity: String?,
            networks: ArrayList<String>?,
            horz1: FAdsBannerPadding?,
            horz2: FAdsBannerPadding?,
            vert1: FAdsBannerPadding?,
            vert2: FAdsBannerPadding?,
            updatedRects: CopyOnWriteArrayList<FAdsBlockTouchRect>
        ) {
            // A rect with any absent part is silently dropped. For example, a null context makes
            // every padding null, so every rect is dropped.
            if (identity == null || networks == null || horz1 == null || horz2 == null || vert1 == null || vert2 == null) return
            val model = FAdsBlockTouchRect(identity, networks, horz1, horz2, vert1, vert2)
            updatedRects.add(model)
        }

        /**
         * Parse networks
         */
        private fun parseNetworks(rectJSONObject: JSONObject): ArrayList<String>? {
            // Returns null only when the key is absent. An empty array yields an empty list, and
            // that rect is kept.
            var networks: ArrayList<String>? = null
            if (rectJSONObject.has("networks")) {
                val networksJSONArray: JSONArray = rectJSONObject.getJSONArray("networks")
                networks = ArrayList()
                val networksSize = networksJSONArray.length()
                for (k in 0 until networksSize) {
                    val network: String = networksJSONArray.getString(k)
                    networks.add(network)
                }
            }
            return networks
        }

        /**
         * Parse [FAdsBannerPadding] by json key
         */
        private fun parseBannerPadding(context: Context?, rectJSONObject: JSONObject, pathInRectJSONObject: String): FAdsBannerPadding? {
            if (rectJSONObject.has(pathInRectJSONObject).not()) return null
            val itemJSONObject: JSONObject = rectJSONObject.getJSONObject(pathInRectJSONObject)
            // Both keys are read before the context check, so a malformed entry throws even when
            // context is null.
            val padding: String = itemJSONObject.getString("padding")
            // toInt truncates toward zero. For example, 12.7 becomes 12 dp before conversion to
            // pixels.
            val value: Int = itemJSONObject.getDouble("value").toInt()
            if (context == null) return null
            return FAdsBannerPadding(padding, FAdsScreenUtils.dpToPx(context, value))
        }


        /**
         * Apply updated [updatedRects] into the [settings]
         */
        fun applyBlockRects(settings: FAdsSettings?, updatedRects: CopyOnWriteArrayList<FAdsBlockTouchRect>?) {
            // A null settings makes this a no-op. The list, possibly empty or null, is passed as
            // is.
            settings?.setBannerCallbacks(updatedRects)
        }
    }
}
