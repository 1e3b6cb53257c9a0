/*
 * Holds Amazon ad settings: an app key, slot identifiers for banner, interstitial and rewarded
 * ads, and video and test-mode switches. All strings start empty, and the slot identifiers can
 * only be changed through the setter methods.
 */
package com.almedex.applovinmax

class FadsAmazonParams {
    private var amazonAppKey: String = ""
    var amazonBannerSlotUidKey: String = ""
        private set
    var amazonInterSlotUidKey: String = ""
        private set
    var amazonRewardedSlotUidKey: String = ""
        private set
    var isVideo: Boolean = false
    var isTestMode: Boolean = false

    fun getAmazonAppKey(): String {
        return amazonAppKey
    }

    @Synchronized
    fun setAppKey(key: String) {
        amazonAppKey = key
    }

    fun setBannerSlotUid(key: String) {
        amazonBannerSlotUidKey = key
    }

    fun setInterSlotUid(key: String) {
        amazonInterSlotUidKey = key
    }

    fun setRewardedSlotUid(key: String) {
        amazonRewardedSlotUidKey = key
    }
}
