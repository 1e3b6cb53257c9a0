// Stand-in for Verizon's interstitial factory (the Verizon Ads SDK can't be had here): a load
// answers on a later main-looper turn; it fails until VASAds is initialized, or for an empty
// placement id.
package com.verizon.ads.interstitialplacement;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.verizon.ads.ErrorInfo;
import com.verizon.ads.VASAds;

public class InterstitialAdFactory {
    public interface InterstitialAdFactoryListener {
        void onLoaded(InterstitialAdFactory factory, InterstitialAd interstitialAd);
        void onError(InterstitialAdFactory factory, ErrorInfo errorInfo);
    }

    private final String placementId;
    private final InterstitialAdFactoryListener listener;

    public InterstitialAdFactory(Context context, String placementId, InterstitialAdFactoryListener listener) {
        this.placementId = placementId;
        this.listener = listener;
    }

    public void load(InterstitialAd.InterstitialAdListener adListener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!VASAds.isInitialized() || TextUtils.isEmpty(placementId)) {
                listener.onError(this, new ErrorInfo("No ad for placement " + placementId));
            } else {
                listener.onLoaded(this, new InterstitialAd(adListener));
            }
        });
    }
}
