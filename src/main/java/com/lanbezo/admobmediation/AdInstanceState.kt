package com.lanbezo.admobmediation

/**
 * BidMachine's settings from the config: which formats bid through it, the seller id and its test
 * mode. BidMachineAdapter fills it.
 */
class AdInstanceState {
    @JvmField var isBannerBidMachine: Boolean = false
    @JvmField var isInterstitialBidMachine: Boolean = false
    @JvmField var isRewardedBidMachine: Boolean = false
    @JvmField var sellerId: String? = null
    @JvmField var isTestMode: Boolean = false
}
