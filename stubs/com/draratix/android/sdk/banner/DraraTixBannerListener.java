// Stand-in for the DraraTix ad SDK's DraraTixBannerListener (the network's SDK can't be had here).
package com.draratix.android.sdk.banner;

import com.draratix.android.sdk.core.DraraTixErrors;

public interface DraraTixBannerListener {
    void onAdLoaded(DraraTixBannerView ad);

    void onAdFailedToLoad(DraraTixBannerView ad, DraraTixErrors error);

    void onAdClicked(DraraTixBannerView ad);

    void onAdOpened(DraraTixBannerView ad);

    void onAdClosed(DraraTixBannerView ad);

    void onAdLeftApplication(DraraTixBannerView ad);
}
