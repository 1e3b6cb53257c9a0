// Stand-in for the AppLovin SDK's rewarded ad (com.applovin.adview.AppLovinIncentivizedInterstitial):
// a preload answers on a later main-looper turn; a show plays it through as the interstitial does,
// with the reward verified before it is hidden.
package com.applovin.adview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdType;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinSdk;

import java.util.Collections;

public class AppLovinIncentivizedInterstitial {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final String zoneId;
    private AppLovinAd ad;

    private AppLovinIncentivizedInterstitial(String zoneId) { this.zoneId = zoneId; }

    public static AppLovinIncentivizedInterstitial create(AppLovinSdk sdk) { return new AppLovinIncentivizedInterstitial(""); }

    public static AppLovinIncentivizedInterstitial create(String zoneId, AppLovinSdk sdk) { return new AppLovinIncentivizedInterstitial(zoneId); }

    public void preload(AppLovinAdLoadListener listener) {
        main.post(() -> {
            ad = new AppLovinAd(zoneId, AppLovinAdType.INCENTIVIZED);
            if (listener != null) listener.adReceived(ad);
        });
    }

    public boolean isAdReadyToDisplay() { return ad != null; }

    /**
     * The context and click listener are ignored in this stub, unlike AppLovin, which uses them.
     */
    public void show(Context context, AppLovinAdRewardListener rewardListener, AppLovinAdVideoPlaybackListener videoListener,
                     AppLovinAdDisplayListener displayListener, AppLovinAdClickListener clickListener) {
        AppLovinAd shown = ad;
        ad = null;
        main.post(() -> {
            AppLovinInterstitialAd.play(shown, new AppLovinAdDisplayListener() {
                @Override
                public void adDisplayed(AppLovinAd displayed) {
                    displayListener.adDisplayed(displayed);
                }

                @Override
                public void adHidden(AppLovinAd hidden) {
                    // The reward is always verified here, with an empty response map, unlike
                    // AppLovin, whose server check may reject it or fail.
                    rewardListener.userRewardVerified(hidden, Collections.emptyMap());
                    displayListener.adHidden(hidden);
                }
            }, videoListener);
        });
    }
}
