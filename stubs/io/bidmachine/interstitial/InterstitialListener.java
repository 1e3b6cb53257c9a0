// Stand-in for BidMachine's interstitial listener.
package io.bidmachine.interstitial;

import io.bidmachine.utils.BMError;

public interface InterstitialListener {
    void onAdLoaded(InterstitialAd ad);
    void onAdLoadFailed(InterstitialAd ad, BMError error);
    void onAdImpression(InterstitialAd ad);
    void onAdClosed(InterstitialAd ad, boolean finished);
    void onAdExpired(InterstitialAd ad);
    void onAdShowFailed(InterstitialAd ad, BMError error);
    void onAdClicked(InterstitialAd ad);

    default void onAdShown(InterstitialAd ad) {
    }
}
