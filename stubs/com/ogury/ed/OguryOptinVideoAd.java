// Stand-in for Ogury's opt-in (rewarded) video: as the interstitial (see OguryInterstitialAd), and a
// show also reports the reward (system properties ogury.reward.name, ogury.reward.value).
package com.ogury.ed;

import android.content.Context;

public class OguryOptinVideoAd extends OguryInterstitialAd {
    private OguryOptinVideoAdListener listener;

    public OguryOptinVideoAd(Context context, String adUnitId) {
        super(context, adUnitId);
    }

    public void setListener(OguryOptinVideoAdListener listener) {
        this.listener = listener;
        setAdListener(listener);
    }

    @Override
    void onDisplayed() {
        listener.onAdRewarded(new OguryReward(System.getProperty("ogury.reward.name", "reward"),
                System.getProperty("ogury.reward.value", "1")));
    }
}
