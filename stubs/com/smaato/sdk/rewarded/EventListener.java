// Stand-in for Smaato's rewarded events (the Smaato SDK can't be had here).
package com.smaato.sdk.rewarded;

public interface EventListener {
    void onAdLoaded(RewardedInterstitialAd ad);
    void onAdFailedToLoad(RewardedRequestError error);
    void onAdError(RewardedInterstitialAd ad, RewardedError error);
    void onAdStarted(RewardedInterstitialAd ad);
    void onAdReward(RewardedInterstitialAd ad);
    void onAdClosed(RewardedInterstitialAd ad);
    void onAdClicked(RewardedInterstitialAd ad);
    void onAdTTLExpired(RewardedInterstitialAd ad);
}
