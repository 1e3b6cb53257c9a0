// Stand-in for Ogury's interstitial (the Ogury SDK can't be had here): a load answers on a later
// main-looper turn and fails while the SDK has not started; a show of a loaded ad reports displayed,
// the impression, then closed.
package com.ogury.ed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ogury.core.OguryError;
import com.ogury.sdk.Ogury;

public class OguryInterstitialAd {
    static final Handler MAIN = new Handler(Looper.getMainLooper());
    private OguryAdListener listener;
    private OguryAdImpressionListener impressionListener;
    private boolean loaded;

    public OguryInterstitialAd(Context context, String adUnitId) {
    }

    public void setListener(OguryInterstitialAdListener listener) {
        this.listener = listener;
    }

    void setAdListener(OguryAdListener listener) {
        this.listener = listener;
    }

    public void setAdImpressionListener(OguryAdImpressionListener impressionListener) {
        this.impressionListener = impressionListener;
    }

    public void load() {
        load(() -> loaded = true, () -> listener);
    }

    static void load(Runnable onLoaded, java.util.function.Supplier<OguryAdListener> listener) {
        MAIN.post(() -> {
            if (listener.get() == null) {
                return;
            }
            if (Ogury.isStarted()) {
                onLoaded.run();
                listener.get().onAdLoaded();
            } else {
                listener.get().onAdError(new OguryError(2000, "the SDK has not started"));
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded || listener == null) {
            return;
        }
        loaded = false;
        MAIN.post(() -> {
            listener.onAdDisplayed();
            if (impressionListener != null) {
                impressionListener.onAdImpression();
            }
            onDisplayed();
            listener.onAdClosed();
        });
    }

    void onDisplayed() {
    }
}
