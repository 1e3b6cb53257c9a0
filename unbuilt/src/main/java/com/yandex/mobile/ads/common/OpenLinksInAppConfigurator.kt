/*
 * Forwards the open-links-in-app flag to a rewarded or interstitial ad only when that ad
 * implements OpenLinksInAppProvider. Null ads and ads that do not implement it are silently left
 * unchanged.
 */
package com.yandex.mobile.ads.common

import com.yandex.mobile.ads.interstitial.InterstitialAd
import com.yandex.mobile.ads.rewarded.RewardedAd

internal class OpenLinksInAppConfigurator {

    fun configureOpenLinksInApp(rewardedAd: RewardedAd?, shouldOpenLinksInApp: Boolean) {
        (rewardedAd as? OpenLinksInAppProvider)?.setShouldOpenLinksInApp(shouldOpenLinksInApp)
    }

    fun configureOpenLinksInApp(interstitialAd: InterstitialAd?, shouldOpenLinksInApp: Boolean) {
        (interstitialAd as? OpenLinksInAppProvider)?.setShouldOpenLinksInApp(shouldOpenLinksInApp)
    }
}
