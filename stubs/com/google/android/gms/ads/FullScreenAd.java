// Stand-in for the part Google Mobile Ads' interstitial and rewarded ads share: a load answers on a
// later main-looper turn (an empty ad unit id fails); a show opens the ad's screen, AdActivity, and
// reports shown, impression, paid value, the reward and dismissed, each on its own later turn.
package com.google.android.gms.ads;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

public abstract class FullScreenAd {
    protected static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final String adUnitId;
    private final ResponseInfo responseInfo = new ResponseInfo(0, null);
    private FullScreenContentCallback fullScreenContentCallback;
    private OnPaidEventListener onPaidEventListener;

    protected FullScreenAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    protected static <T extends FullScreenAd> void load(String adUnitId, T ad, AdLoadCallback<T> callback) {
        MAIN.post(() -> {
            if (TextUtils.isEmpty(adUnitId)) {
                callback.onAdFailedToLoad(new LoadAdError(1, "Ad unit id is empty", "com.google.android.gms.ads",
                        null, new ResponseInfo(0, new AdError(1, "Ad unit id is empty", "com.google.android.gms.ads"))));
            } else {
                callback.onAdLoaded(ad);
            }
        });
    }

    /**
     * A second show of the same ad replays every event here, while the real SDK reports
     * onAdFailedToShowFullScreenContent for an ad already shown.
     */
    protected void present(Activity activity, Runnable reward) {
        activity.startActivity(new Intent(activity, AdActivity.class));
        FullScreenContentCallback callback = fullScreenContentCallback;
        MAIN.post(() -> {
            if (callback != null) callback.onAdShowedFullScreenContent();
        });
        MAIN.post(() -> {
            if (callback != null) callback.onAdImpression();
            if (onPaidEventListener != null) onPaidEventListener.onPaidEvent(AdValue.paid());
        });
        if (reward != null) MAIN.post(reward);
        // Dismissed is posted right after the other events, without waiting for the user to close
        // the screen as the real SDK does.
        MAIN.post(() -> {
            if (callback != null) callback.onAdDismissedFullScreenContent();
        });
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    public FullScreenContentCallback getFullScreenContentCallback() {
        return fullScreenContentCallback;
    }

    public OnPaidEventListener getOnPaidEventListener() {
        return onPaidEventListener;
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        fullScreenContentCallback = callback;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        onPaidEventListener = listener;
    }
}
