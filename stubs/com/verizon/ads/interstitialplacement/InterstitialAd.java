// Stand-in for Verizon's interstitial ad (the Verizon Ads SDK can't be had here): a show reports
// shown, the impression and video completion events, then closed.
package com.verizon.ads.interstitialplacement;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.verizon.ads.ErrorInfo;

import java.util.Collections;
import java.util.Map;

public class InterstitialAd {
    public interface InterstitialAdListener {
        void onError(InterstitialAd interstitialAd, ErrorInfo errorInfo);
        void onShown(InterstitialAd interstitialAd);
        void onClosed(InterstitialAd interstitialAd);
        void onClicked(InterstitialAd interstitialAd);
        void onAdLeftApplication(InterstitialAd interstitialAd);
        void onEvent(InterstitialAd interstitialAd, String source, String eventId, Map<String, Object> arguments);
    }

    private InterstitialAdListener listener;

    InterstitialAd(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void show(Context context) {
        InterstitialAdListener shown = listener;
        // Nothing is displayed here: one posted task reports shown, both events and closed,
        // whereas the Verizon SDK opens a full-screen ad and reports closed when the user
        // dismisses it.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (shown == null) {
                return;
            }
            shown.onShown(this);
            shown.onEvent(this, "VASAds", "adImpression", Collections.emptyMap());
            shown.onEvent(this, "VASAds", "onVideoComplete", Collections.emptyMap());
            shown.onClosed(this);
        });
    }

    public void destroy() {
        listener = null;
    }
}
