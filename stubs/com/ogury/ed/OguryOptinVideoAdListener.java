// Stand-in for Ogury's opt-in (rewarded) video listener.
package com.ogury.ed;

public interface OguryOptinVideoAdListener extends OguryAdListener {
    void onAdRewarded(OguryReward reward);
}
