// Stand-in for Meta Audience Network's interstitial listener.
package com.facebook.ads;

/**
 * InterstitialAd's report calls only the displayed and dismissed callbacks of this interface.
 */
public interface InterstitialAdExtendedListener extends AdListener {
    void onInterstitialDisplayed(Ad ad);

    void onInterstitialDismissed(Ad ad);

    void onInterstitialActivityDestroyed();

    void onRewardedAdCompleted();

    void onRewardedAdServerSucceeded();

    void onRewardedAdServerFailed();
}
