// Stand-in for Google Mobile Ads' MediationBannerAdCallback: a loaded banner's events, to the SDK.
package com.google.android.gms.ads.mediation;

public interface MediationBannerAdCallback {
    void reportAdClicked();

    void onAdOpened();

    void onAdClosed();

    void onAdLeftApplication();
}
