// Stand-in for AdColony's reward (the AdColony SDK can't be had here).
package com.adcolony.sdk;

public class AdColonyReward {
    private final String name;
    private final int amount;

    AdColonyReward(String name, int amount) {
        this.name = name;
        this.amount = amount;
    }

    public String getRewardName() { return name; }
    public int getRewardAmount() { return amount; }
    public boolean success() { return true; }
}
