/*
 * Mutable BidMachine settings: a source id plus per-format enable and test flags, all empty or
 * false by default.
 */
package com.almedex.admobmediation

class FadsBidMachineParams {
    var sourceId = ""
    @get:JvmName("getIsInterstitialEnable")
    var isInterstitialEnable = false
    @get:JvmName("getIsRewardedEnable")
    var isRewardedEnable = false
    @get:JvmName("getIsBannerEnable")
    var isBannerEnable = false
    @get:JvmName("getIsTestMode")
    var isTestMode = false
}
