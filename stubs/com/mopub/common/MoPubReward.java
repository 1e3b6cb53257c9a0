// Stand-in for MoPub's MoPubReward (the MoPub SDK can't be had here): the reward of a completed
// rewarded ad.
package com.mopub.common;

public class MoPubReward {
    private final String label;
    private final int amount;

    public MoPubReward(String label, int amount) {
        this.label = label;
        this.amount = amount;
    }
}
