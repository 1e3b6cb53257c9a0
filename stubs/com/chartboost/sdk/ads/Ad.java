// Stand-in for Chartboost's full-screen ad (the Chartboost SDK can't be had here): a cache answers on
// a later main-looper turn and fails while the SDK has not started; a show of a cached ad reports
// shown, the impression, then dismissed; one of an ad not cached fails.
package com.chartboost.sdk.ads;

import android.os.Handler;
import android.os.Looper;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.callbacks.AdCallback;
import com.chartboost.sdk.callbacks.DismissibleAdCallback;
import com.chartboost.sdk.events.CacheError;
import com.chartboost.sdk.events.CacheEvent;
import com.chartboost.sdk.events.DismissEvent;
import com.chartboost.sdk.events.ImpressionEvent;
import com.chartboost.sdk.events.ShowError;
import com.chartboost.sdk.events.ShowEvent;

public abstract class Ad {
    static final Handler MAIN = new Handler(Looper.getMainLooper());
    private final DismissibleAdCallback callback;
    private boolean cached;

    Ad(DismissibleAdCallback callback) {
        this.callback = callback;
    }

    public boolean isCached() {
        return cached;
    }

    public void cache() {
        cache(callback, () -> cached = true);
    }

    static void cache(AdCallback callback, Runnable onCached) {
        MAIN.post(() -> {
            if (Chartboost.isSdkStarted()) {
                onCached.run();
                callback.onAdLoaded(new CacheEvent(), null);
            } else {
                callback.onAdLoaded(new CacheEvent(), new CacheError(CacheError.Code.SESSION_NOT_STARTED));
            }
        });
    }

    public void show() {
        if (!cached) {
            MAIN.post(() -> callback.onAdShown(new ShowEvent(), new ShowError(ShowError.Code.NO_CACHED_AD)));
            return;
        }
        cached = false;
        MAIN.post(() -> {
            callback.onAdRequestedToShow(new ShowEvent());
            callback.onAdShown(new ShowEvent(), null);
            callback.onImpressionRecorded(new ImpressionEvent());
            onShown();
            callback.onAdDismiss(new DismissEvent());
        });
    }

    void onShown() {
    }
}
