/*
 * Mutable configuration holding the app key, separate interstitial, banner and reward keys, and
 * debug and test-mode flags. Each value keeps its initial default until its setter runs, and the
 * getters return whatever was last set.
 */
package com.almedex.admobmediation

class MediationConfig {
    private var appKey = ""

    private var debug = false

    private var testMode = false

    private var interstitialKey = ""

    private var bannerKey = ""

    private var rewardKey = ""

    fun isTestMode() = testMode

    fun setTestMode(mode: Boolean) {
        testMode = mode
    }

    /**
     * Locks on this instance while writing the key. No other accessor in this class takes that
     * lock.
     */
    @Synchronized
    fun setAppKey(key: String) {
        appKey = key
    }

    fun setInterstitialKey(key: String) {
        interstitialKey = key
    }

    fun setBannerKey(key: String) {
        bannerKey = key
    }

    fun setRewardKey(key: String) {
        rewardKey = key
    }

    fun getAppKey() = appKey

    fun setDebug(newState: Boolean) {
        this.debug = newState
    }

    fun isDebug(): Boolean {
        return debug
    }

    fun getInterstitialKey(): String {
        return interstitialKey
    }

    fun getBannerKey(): String {
        return bannerKey
    }

    fun getRewardKey(): String {
        return rewardKey
    }
}
