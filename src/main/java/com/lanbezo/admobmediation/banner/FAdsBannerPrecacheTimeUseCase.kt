package com.lanbezo.admobmediation.banner

/** Times a precached banner's request and show from the config's manual delays. */
interface FAdsBannerPrecacheTimeUseCase {
    fun getTimeForRequest(keyFromMediation: String?): Long
    fun clampRequestTime(timeToShow: Long, defaultTime: Long, keyFromMediation: String?): Long
    fun getTimeToShow(keyFromMediation: String?): Long
    fun findBannerConfig(key: String?): FAdsBannerTimeToShowByNetworksModel?
}
