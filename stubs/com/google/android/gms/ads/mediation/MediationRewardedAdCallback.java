// Stand-in for Google Mobile Ads' MediationRewardedAdCallback: a loaded rewarded ad's events, to the
// SDK.
package com.google.android.gms.ads.mediation;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.rewarded.RewardItem;

public interface MediationRewardedAdCallback {
    void onAdOpened();

    void onVideoStart();

    void reportAdImpression();

    void onUserEarnedReward(RewardItem reward);

    void onVideoComplete();

    void onAdClosed();

    void onAdFailedToShow(AdError error);
}
