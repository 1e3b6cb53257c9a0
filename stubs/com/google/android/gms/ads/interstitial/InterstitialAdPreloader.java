// Stand-in for Google Mobile Ads' InterstitialAdPreloader: keeps each started ad unit's buffer full,
// one ad a later main-looper turn (an empty ad unit id fails); polling takes the oldest ad.
package com.google.android.gms.ads.interstitial;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.preload.PreloadCallbackV2;
import com.google.android.gms.ads.preload.PreloadConfiguration;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

public class InterstitialAdPreloader {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final Map<String, Preload> preloads = new HashMap<>();

    private static final class Preload {
        final PreloadConfiguration configuration;
        final PreloadCallbackV2 callback;
        final ArrayDeque<InterstitialAd> ads = new ArrayDeque<>();

        Preload(PreloadConfiguration configuration, PreloadCallbackV2 callback) {
            this.configuration = configuration;
            this.callback = callback;
        }
    }

    public static boolean start(String preloadId, PreloadConfiguration configuration, PreloadCallbackV2 callback) {
        Preload preload = new Preload(configuration, callback);
        preloads.put(preloadId, preload);
        fill(preloadId, preload);
        return true;
    }

    private static void fill(String preloadId, Preload preload) {
        MAIN.post(() -> {
            if (preloads.get(preloadId) != preload) return;
            String adUnitId = preload.configuration.getAdUnitId();
            if (TextUtils.isEmpty(adUnitId)) {
                preload.callback.onAdFailedToPreload(preloadId, new AdError(1, "Ad unit id is empty", "com.google.android.gms.ads"));
                return;
            }
            // Ads appear here without any network load, one per main-looper turn, until the buffer
            // holds bufferSize ads, with a floor of one; for example, a size of 2 gives two
            // onAdPreloaded calls.
            if (preload.ads.size() < Math.max(1, preload.configuration.getBufferSize())) {
                InterstitialAd ad = new InterstitialAd(adUnitId);
                preload.ads.add(ad);
                preload.callback.onAdPreloaded(preloadId, ad.getResponseInfo());
                fill(preloadId, preload);
            }
        });
    }

    public static boolean isAdAvailable(String preloadId) {
        Preload preload = preloads.get(preloadId);
        return preload != null && !preload.ads.isEmpty();
    }

    public static InterstitialAd pollAd(String preloadId) {
        Preload preload = preloads.get(preloadId);
        if (preload == null || preload.ads.isEmpty()) return null;
        InterstitialAd ad = preload.ads.poll();
        if (preload.ads.isEmpty()) preload.callback.onAdsExhausted(preloadId);
        fill(preloadId, preload);
        return ad;
    }

    /**
     * This only empties the map, so pending fills stop at their identity check, but ads already
     * polled stay usable.
     */
    public static void destroyAll() {
        preloads.clear();
    }
}
