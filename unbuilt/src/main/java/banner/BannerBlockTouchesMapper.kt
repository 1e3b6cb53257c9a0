/*
 * Builds a list of BlockedRect areas from the blockBannerTouches section of banner settings and
 * hands it to BannerConfig. parseBlockTouches walks the rects array and reads, for each rect, an
 * identity, an optional networks list and four padding edges. addBlockRect keeps only the rects
 * where all of these are present. Paddings are converted from dp to pixels through
 * AppLovinSdkWrapper, so a null Context drops every rect. Malformed JSON raises from the getX
 * calls, since nothing here catches it.
 */
package banner

import android.content.Context
import blocking.BannerPadding
import blocking.BlockedRect
import com.lanbezo.applovinmax.AppLovinSdkWrapper
import com.lanbezo.applovinmax.BannerConfig
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

abstract class BannerBlockTouchesMapper {

    //region Companion
    /** @suppress */
    internal companion object {

        fun parseBlockTouches(
                context: Context?,
                bannerSettings: JSONObject,
                bannerConfig: BannerConfig?
        ) {
            // Without the key, setBlockedRects is not called at all; with the key but no rects
            // array, an empty list is still sent.
            if (bannerSettings.has("blockBannerTouches")) {
                val blockedRects = CopyOnWriteArrayList<BlockedRect>()

                val blockBannerTouchesJSONObject = bannerSettings.getJSONObject("blockBannerTouches")
                if (blockBannerTouchesJSONObject.has("rects")) {
                    val rectsJSONArray = blockBannerTouchesJSONObject.getJSONArray("rects")

                    val count = rectsJSONArray.length()
                    for (i in 0..count-1) {
                        val rectJSONObject = rectsJSONArray.getJSONObject(i)
                        val identity = rectJSONObject.getString("identity")

                        val networks = parseNetworks(rectJSONObject)

                        val horz1 = parseBannerPadding(context, rectJSONObject, "horz1")
                        val horz2 = parseBannerPadding(context, rectJSONObject, "horz2")

                        val vert1 = parseBannerPadding(context, rectJSONObject, "vert1")
                        val vert2 = parseBannerPadding(context, rectJSONObject, "vert2")

                        addBlockRect(identity, networks, horz1, horz2, vert1, vert2, blockedRects)
                    }
                }

                sendBlockTouches(bannerConfig, blockedRects)
            }
        }

        fun sendBlockTouches(
                bannerConfig: BannerConfig?, blockedRects: CopyOnWriteArrayList<BlockedRect>?
        ) {
            bannerConfig?.setBlockedRects(blockedRects)
        }

        fun parseBannerPadding(
                context: Context?, rectJSONObject: JSONObject, field: String
        ): BannerPadding? {
            if (rectJSONObject.has(field)) {
                val paddingJSONObject = rectJSONObject.getJSONObject(field)

                // Inside a present padding object, padding and value are required; getString and
                // getDouble throw if either is missing.
                val type = paddingJSONObject.getString("padding")

                val value = paddingJSONObject.getDouble("value")
                // The dp value is truncated, not rounded, before conversion: 12.9 becomes 12 dp. A
                // null context returns null for the whole padding, so addBlockRect later drops
                // that rect.
                val valueInt = value.toInt()
                val valueFinal = context?.let {
                    AppLovinSdkWrapper.ops.dp2px(it, valueInt)
                } ?: return null

                return BannerPadding(type, valueFinal)
            }
            return null
        }

        /**
         * Returns null when the networks key is absent and an empty list when the array is empty;
         * only the absent case makes addBlockRect skip the rect.
         */
        fun parseNetworks(paddingJSONObject: JSONObject): ArrayList<String>? {
            val networks: ArrayList<String>? = if (!paddingJSONObject.has("networks")) {
                null
            } else {
                val networksJSONArray = paddingJSONObject.getJSONArray("networks")
                val list = ArrayList<String>()

                val count = networksJSONArray.length()
                for (i in 0..count-1) {
                    list.add(networksJSONArray.getString(i))
                }

                list
            }

            if (networks == null) return null

            return networks
        }

        fun addBlockRect(
                identity: String?,
                networks: ArrayList<String>?,
                horz1: BannerPadding?,
                horz2: BannerPadding?,
                vert1: BannerPadding?,
                vert2: BannerPadding?,
                blockedRects: CopyOnWriteArrayList<BlockedRect>
        ) {
            // A rect is added only when identity, networks and all four paddings are non-null;
            // otherwise it is skipped without any log.
            if (identity != null && networks != null && horz1 != null && horz2 != null && vert1 != null && vert2 != null) {
                BlockedRect(
                    identity = identity,
                    networks = networks,
                    horz1 = horz1,
                    horz2 = horz2,
                    vert1 = vert1,
                    vert2 = vert2
                ).let { blockedRects.add(it) }
            }
        }
    }
    //endregion
}
