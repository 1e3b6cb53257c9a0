package waterfall

/**
 * What one rewarded waterfall tells the cascade or extra waterfall that drives it (the lanbezo V3
 * engine's RewardedAdManager reports its load failure, close, failed show and failed play here).
 */
interface WaterfallLoadCallback {
    fun onAdLoadFailed()
    fun onAdHidden()
    fun onAdClosed()
    fun onAdFailedToShow()
}
