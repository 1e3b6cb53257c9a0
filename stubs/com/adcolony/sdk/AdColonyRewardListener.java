// Stand-in for AdColony's reward listener (the AdColony SDK can't be had here).
package com.adcolony.sdk;

public interface AdColonyRewardListener {
    void onReward(AdColonyReward reward);
}
