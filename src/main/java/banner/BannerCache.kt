package banner

import java.util.concurrent.CopyOnWriteArrayList
import waterfall.BannerWaterfall

/**
 * The cascade floor's banners, which the banner events list in their waterfall keys. Empty while
 * no cascade runs.
 */
object BannerCache {
    val cachedItems = CopyOnWriteArrayList<BannerWaterfall>()
}
