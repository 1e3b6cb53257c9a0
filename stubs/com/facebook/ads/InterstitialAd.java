// Stand-in for Meta Audience Network's interstitial (see FullScreenAd): a show reports displayed,
// the impression, then dismissed.
package com.facebook.ads;

import android.content.Context;

/**
 * Reports displayed, impression and dismissed in one main-looper turn, so the ad closes without
 * any user action.
 */
public class InterstitialAd extends FullScreenAd {
    public static class InterstitialAdLoadConfigBuilder extends AdLoadConfigBuilder<InterstitialAdLoadConfigBuilder> {
    }

    public InterstitialAd(Context context, String placementId) {
        super(context, placementId);
    }

    public InterstitialAdLoadConfigBuilder buildLoadAdConfig() {
        return new InterstitialAdLoadConfigBuilder();
    }

    public void loadAd(InterstitialAdLoadConfigBuilder config) {
        load(config);
    }

    @Override
    void report() {
        InterstitialAdExtendedListener interstitialListener = (InterstitialAdExtendedListener) listener;
        interstitialListener.onInterstitialDisplayed(this);
        interstitialListener.onLoggingImpression(this);
        interstitialListener.onInterstitialDismissed(this);
    }
}
