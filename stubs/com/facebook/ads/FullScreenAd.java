// Stand-in for Meta Audience Network's full-screen ad (the SDK can't be had here): a load answers
// on a later main-looper turn and fails while the SDK is not initialized; a show of a loaded ad
// reports it on a later turn (see the kinds); it is invalidated once shown or destroyed.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public abstract class FullScreenAd implements Ad {
    static final Handler MAIN = new Handler(Looper.getMainLooper());
    final Context context;
    final String placementId;
    AdListener listener;
    private boolean loaded;
    private boolean invalidated;

    FullScreenAd(Context context, String placementId) {
        this.context = context;
        this.placementId = placementId;
    }

    void load(AdLoadConfigBuilder<?> config) {
        listener = config.listener;
        answer(this, listener, () -> loaded = true);
    }

    static void answer(Ad ad, AdListener listener, Runnable onLoaded) {
        MAIN.post(() -> {
            if (listener == null) {
                return;
            }
            if (AudienceNetworkAds.isInitialized(null)) {
                onLoaded.run();
                listener.onAdLoaded(ad);
            } else {
                listener.onError(ad, AdError.INTERNAL_ERROR);
            }
        });
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public boolean isAdInvalidated() {
        return invalidated;
    }

    public boolean show() {
        if (!loaded || invalidated || listener == null) {
            return false;
        }
        invalidated = true;
        MAIN.post(this::report);
        return true;
    }

    abstract void report();

    @Override
    public void destroy() {
        invalidated = true;
        listener = null;
    }
}
