package precache

import banner.BannerController

/**
 * What a cascade floor hears from its DoubleBannerController while IS_BANNER_CASCADE_FLOOR is on:
 * a loaded banner, the end of a precache delay, and a restart after a failure that was scheduled
 * or, with restarts not allowed, skipped.
 */
interface CascadeListener {
    fun onBannerReady(banner: BannerController)
    fun onPrecacheFinished()
    fun onRestartScheduled()
    fun onRestartSkipped()
}
