// Stand-in for Chartboost's rewarded ad (see Ad): a show also reports the reward before dismissed.
package com.chartboost.sdk.ads;

import com.chartboost.sdk.Mediation;
import com.chartboost.sdk.callbacks.RewardedCallback;
import com.chartboost.sdk.events.RewardEvent;

public class Rewarded extends Ad {
    private final RewardedCallback callback;

    public Rewarded(String location, RewardedCallback callback, Mediation mediation) {
        super(callback);
        this.callback = callback;
    }

    @Override
    void onShown() {
        callback.onRewardEarned(new RewardEvent());
    }
}
