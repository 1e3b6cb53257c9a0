package banner

import java.util.concurrent.CopyOnWriteArrayList
import waterfall.BannerWaterfall

/**
 * The extra waterfall's banners, which the banner events list in their waterfall keys. Empty
 * while no extra waterfall runs.
 */
class BannerRegistry {
    companion object {
        val banners = CopyOnWriteArrayList<BannerWaterfall>()
    }
}
