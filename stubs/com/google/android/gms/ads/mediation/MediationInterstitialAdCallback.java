// Stand-in for Google Mobile Ads' MediationInterstitialAdCallback: a loaded interstitial's events, to
// the SDK.
package com.google.android.gms.ads.mediation;

import com.google.android.gms.ads.AdError;

public interface MediationInterstitialAdCallback {
    void onAdOpened();

    void onAdClosed();

    void onAdFailedToShow(AdError error);
}
