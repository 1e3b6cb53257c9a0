// Stand-in for Smaato's rewarded loader (the Smaato SDK can't be had here): a load answers on a
// later main-looper turn, failing before SmaatoSdk has a publisher id.
package com.smaato.sdk.rewarded;

import com.smaato.sdk.core.SmaatoSdk;
import com.smaato.sdk.core.repository.AdRequestParams;

public class RewardedInterstitial {
    public static void loadAd(String adSpaceId, EventListener listener, AdRequestParams params) {
        SmaatoSdk.MAIN.post(() -> {
            if (SmaatoSdk.isInitialized()) {
                listener.onAdLoaded(new RewardedInterstitialAd(adSpaceId, listener));
            } else {
                listener.onAdFailedToLoad(new RewardedRequestError());
            }
        });
    }
}
