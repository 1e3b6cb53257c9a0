// Stand-in for AppLovin MAX's interstitial (com.applovin.mediation.ads.MaxInterstitialAd).
package com.applovin.mediation.ads;

import android.app.Activity;
import com.applovin.impl.mediation.MaxFullscreenAdImpl;
import com.applovin.mediation.MaxAdFormat;

public class MaxInterstitialAd extends MaxFullscreenAdImpl {
    public MaxInterstitialAd(String adUnitId, Activity activity) {
        super(adUnitId, MaxAdFormat.INTERSTITIAL, activity);
    }
}
