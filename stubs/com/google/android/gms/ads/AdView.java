// Stand-in for Google Mobile Ads' banner AdView: a load answers on a later main-looper turn (an
// empty ad unit id fails); a loaded banner reports its impression and paid value.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private final Handler main = new Handler(Looper.getMainLooper());
    private AdSize adSize;
    private String adUnitId;
    private AdListener adListener;
    private OnPaidEventListener onPaidEventListener;
    private ResponseInfo responseInfo;
    private boolean destroyed;

    public AdView(Context context) {
        super(context);
    }

    public void loadAd(AdRequest request) {
        main.post(() -> {
            if (destroyed || adListener == null) return;
            // An empty id fails through the listener here, while the real AdView throws
            // IllegalStateException when loadAd runs before the size or unit id is set.
            if (TextUtils.isEmpty(adUnitId)) {
                AdError error = new AdError(1, "Ad unit id is empty", "com.google.android.gms.ads");
                responseInfo = new ResponseInfo(0, error);
                adListener.onAdFailedToLoad(new LoadAdError(1, error.getMessage(), error.getDomain(), null, responseInfo));
                return;
            }
            responseInfo = new ResponseInfo(0, null);
            adListener.onAdLoaded();
            // The impression follows the load at once here, even if the view is not on screen.
            adListener.onAdImpression();
            if (onPaidEventListener != null) onPaidEventListener.onPaidEvent(AdValue.paid());
        });
    }

    public AdSize getAdSize() {
        return adSize;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    /**
     * Setting the id again just replaces it here, while the real AdView throws once an id is set.
     */
    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        onPaidEventListener = listener;
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        destroyed = true;
    }
}
