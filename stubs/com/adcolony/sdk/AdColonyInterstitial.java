// Stand-in for AdColony's full-screen ad (the AdColony SDK can't be had here): a show reports
// opened, the reward (system properties adcolony.rewardName, adcolony.rewardAmount), then closed.
package com.adcolony.sdk;

public class AdColonyInterstitial {
    private AdColonyInterstitialListener listener;

    AdColonyInterstitial(AdColonyInterstitialListener listener) {
        this.listener = listener;
    }

    public boolean isExpired() { return listener == null; }

    public boolean show() {
        AdColonyInterstitialListener shown = listener;
        if (shown == null) {
            return false;
        }
        listener = null;
        AdColony.MAIN.post(() -> {
            shown.onOpened(this);
            if (AdColony.rewardListener != null) {
                AdColony.rewardListener.onReward(new AdColonyReward(System.getProperty("adcolony.rewardName", "coins"),
                        Integer.parseInt(System.getProperty("adcolony.rewardAmount", "1"))));
            }
            shown.onClosed(this);
        });
        return true;
    }

    public boolean destroy() {
        listener = null;
        return true;
    }
}
