// Stand-in for Meta Audience Network's rewarded video listener.
package com.facebook.ads;

public interface RewardedVideoAdExtendedListener extends AdListener {
    void onRewardedVideoCompleted();

    void onRewardedVideoClosed();

    void onRewardedVideoActivityDestroyed();
}
