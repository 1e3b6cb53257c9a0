// Stand-in for AppLovin MAX's rewarded ad (com.applovin.mediation.ads.MaxRewardedAd): one instance an ad unit, on the activity last given; a show rewards before the hide.
package com.applovin.mediation.ads;

import android.app.Activity;
import com.applovin.impl.mediation.MaxFullscreenAdImpl;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import java.util.HashMap;
import java.util.Map;

public class MaxRewardedAd extends MaxFullscreenAdImpl {
    private static final Map<String, MaxRewardedAd> instances = new HashMap<>();

    private MaxRewardedAd(String adUnitId, Activity activity) {
        super(adUnitId, MaxAdFormat.REWARDED, activity);
    }

    public static synchronized MaxRewardedAd getInstance(String adUnitId, Activity activity) {
        MaxRewardedAd ad = instances.computeIfAbsent(adUnitId, id -> new MaxRewardedAd(id, activity));
        ad.activity = activity;
        return ad;
    }

    @Override
    protected void onShown(MaxAd ad) {
        // Every show rewards before the hide, unlike the SDK, which rewards only when the user has
        // watched enough.
        if (listener instanceof MaxRewardedAdListener) {
            ((MaxRewardedAdListener) listener).onUserRewarded(ad, new MaxReward() {
                @Override public String getLabel() { return ""; }
                @Override public int getAmount() { return 0; }
            });
        }
    }
}
