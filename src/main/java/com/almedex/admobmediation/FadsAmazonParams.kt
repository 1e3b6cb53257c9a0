/*
 * Mutable holder for Amazon ad settings: an app key, per-format slot UUIDs, and test and video
 * flags. Properties are publicly readable but change only through the setter methods; strings
 * start empty.
 */
package com.almedex.admobmediation

class FadsAmazonParams {
    var isTestMode = false
        private set

    var amazonAppKey = ""
        private set

    var amazonBannerSlotUUIDKey = ""
        private set

    var amazonInterSlotUUIDKey = ""
        private set

    var amazonRewardedSlotUUIDKey = ""
        private set

    var isVideo = false
        private set

    /**
     * Only this setter is synchronized, on the instance; the others write without a lock.
     */
    @Synchronized
    fun setAppKey(amazonAppKey: String) {
        this.amazonAppKey = amazonAppKey
    }

    fun setTestMode(testMode: Boolean) {
        isTestMode = testMode
    }

    fun setBannerSlotUUID(bannerSlotUUIDKey: String) {
        amazonBannerSlotUUIDKey = bannerSlotUUIDKey
    }

    fun setInterSlotUUID(interSlotUUIDKey: String) {
        amazonInterSlotUUIDKey = interSlotUUIDKey
    }

    fun setRewardedSlotUUID(rewardedSlotUUIDKey: String) {
        amazonRewardedSlotUUIDKey = rewardedSlotUUIDKey
    }

    fun setVideo(video: Boolean) {
        isVideo = video
    }

}
