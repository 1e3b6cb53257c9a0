// Stand-in for Google Mobile Ads' InterstitialAd.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenAd;

public class InterstitialAd extends FullScreenAd {
    InterstitialAd(String adUnitId) {
        super(adUnitId);
    }

    /**
     * The context and request are ignored here, so the request's extras never reach an adapter.
     */
    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback callback) {
        load(adUnitId, new InterstitialAd(adUnitId), callback);
    }

    public void show(Activity activity) {
        present(activity, null);
    }
}
