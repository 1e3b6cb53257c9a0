// Stand-in for Smaato's rewarded ad (the Smaato SDK can't be had here): a show reports started, the
// reward, then closed; shown once.
package com.smaato.sdk.rewarded;

import com.smaato.sdk.core.SmaatoSdk;

public class RewardedInterstitialAd {
    private final String adSpaceId;
    private final EventListener listener;
    private boolean available = true;

    RewardedInterstitialAd(String adSpaceId, EventListener listener) {
        this.adSpaceId = adSpaceId;
        this.listener = listener;
    }

    public boolean isAvailableForPresentation() { return available; }

    public String getCreativeId() { return adSpaceId + "-creative"; }

    public void showAd() {
        available = false;
        SmaatoSdk.MAIN.post(() -> {
            listener.onAdStarted(this);
            listener.onAdReward(this);
            listener.onAdClosed(this);
        });
    }
}
