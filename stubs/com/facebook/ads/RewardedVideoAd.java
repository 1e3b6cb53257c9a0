// Stand-in for Meta Audience Network's rewarded video (see FullScreenAd): a show reports the
// impression, the completed video, then closed.
package com.facebook.ads;

import android.content.Context;

public class RewardedVideoAd extends FullScreenAd {
    public static class RewardedVideoAdLoadConfigBuilder extends AdLoadConfigBuilder<RewardedVideoAdLoadConfigBuilder> {
    }

    public RewardedVideoAd(Context context, String placementId) {
        super(context, placementId);
    }

    public RewardedVideoAdLoadConfigBuilder buildLoadAdConfig() {
        return new RewardedVideoAdLoadConfigBuilder();
    }

    public void loadAd(RewardedVideoAdLoadConfigBuilder config) {
        load(config);
    }

    @Override
    void report() {
        RewardedVideoAdExtendedListener rewardedListener = (RewardedVideoAdExtendedListener) listener;
        rewardedListener.onLoggingImpression(this);
        rewardedListener.onRewardedVideoCompleted();
        rewardedListener.onRewardedVideoClosed();
    }
}
