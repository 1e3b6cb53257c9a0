// Stand-in for Amazon Publisher Services' interstitial: renders a won bid on a later main-looper turn
// (a bid without a slot fails); a show reports opened, the impression, then closed.
package com.amazon.device.ads;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class DTBAdInterstitial {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final DTBAdInterstitialListener listener;

    public DTBAdInterstitial(Context context, DTBAdInterstitialListener listener) {
        this.listener = listener;
    }

    public void fetchAd(Bundle renderingBundle) {
        main.post(() -> {
            if (renderingBundle != null && renderingBundle.containsKey("amzn_b")) {
                listener.onAdLoaded(null);
            } else {
                listener.onAdFailed(null);
            }
        });
    }

    public void show() {
        main.post(() -> {
            listener.onAdOpen(null);
            listener.onImpressionFired(null);
            listener.onAdClosed(null);
        });
    }
}
