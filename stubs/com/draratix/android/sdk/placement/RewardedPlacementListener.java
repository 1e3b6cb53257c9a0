// Stand-in for the DraraTix ad SDK's RewardedPlacementListener (the network's SDK can't be had here).
package com.draratix.android.sdk.placement;

public interface RewardedPlacementListener extends PlacementListener {
    void onAdRewarded(Placement placement, String rewardName, int rewardValue);
}
