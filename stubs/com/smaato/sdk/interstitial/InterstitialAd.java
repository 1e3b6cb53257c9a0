// Stand-in for Smaato's interstitial ad (the Smaato SDK can't be had here): a show reports opened,
// the impression, then closed; shown once.
package com.smaato.sdk.interstitial;

import android.app.Activity;

import com.smaato.sdk.core.SmaatoSdk;

public class InterstitialAd {
    private final String adSpaceId;
    private final EventListener listener;
    private boolean available = true;

    InterstitialAd(String adSpaceId, EventListener listener) {
        this.adSpaceId = adSpaceId;
        this.listener = listener;
    }

    public boolean isAvailableForPresentation() { return available; }

    public String getCreativeId() { return adSpaceId + "-creative"; }

    public void showAd(Activity activity) {
        available = false;
        SmaatoSdk.MAIN.post(() -> {
            listener.onAdOpened(this);
            listener.onAdImpression(this);
            listener.onAdClosed(this);
        });
    }
}
