// Stand-in for the AppLovin SDK's full-screen ad: a load reports loaded on a later main-looper turn (an empty ad unit id fails); a show opens the ad's screen, AppLovinFullscreenActivity, and reports displayed, revenue, then hidden.
package com.applovin.impl.mediation;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import com.applovin.adview.AppLovinFullscreenActivity;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdExpirationListener;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRequestListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdReviewListener;
import java.util.HashMap;
import java.util.Map;

public class MaxFullscreenAdImpl {
    protected final Handler handler = new Handler(Looper.getMainLooper());
    private final String adUnitId;
    private final MaxAdFormat format;
    protected Activity activity;
    protected MaxAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private MaxAdReviewListener adReviewListener;
    private MaxAdRequestListener requestListener;
    private final Map<String, Object> localExtraParameters = new HashMap<>();
    private final Map<String, String> extraParameters = new HashMap<>();
    private MaxAd loaded;
    private boolean loading;

    protected MaxFullscreenAdImpl(String adUnitId, MaxAdFormat format, Activity activity) {
        this.adUnitId = adUnitId;
        this.format = format;
        this.activity = activity;
    }

    public Activity getActivity() { return activity; }

    public String getAdUnitId() { return adUnitId; }
    public void setListener(MaxAdListener listener) { this.listener = listener; }
    public void setRevenueListener(MaxAdRevenueListener listener) { this.revenueListener = listener; }
    public void setAdReviewListener(MaxAdReviewListener listener) { this.adReviewListener = listener; }
    public void setRequestListener(MaxAdRequestListener listener) { this.requestListener = listener; }
    /**
     * Ignored: the listener is neither stored nor called, unlike the SDK, which reports the
     * expired ads it reloads.
     */
    public void setExpirationListener(MaxAdExpirationListener listener) { }
    public void setLocalExtraParameter(String key, Object value) { localExtraParameters.put(key, value); }
    public void setExtraParameter(String key, String value) { extraParameters.put(key, value); }
    public boolean isReady() { return loaded != null; }

    public void loadAd() {
        if (loading || loaded != null) return;
        loading = true;
        long start = SystemClock.uptimeMillis();
        if (requestListener != null) requestListener.onAdRequestStarted(adUnitId);
        handler.post(() -> {
            loading = false;
            if (adUnitId == null || adUnitId.trim().isEmpty()) {
                // Only a blank ad unit id fails; any other id loads, where the SDK can fail for
                // lack of fill.
                if (listener != null) listener.onAdLoadFailed(adUnitId, new MaxErrorImpl(-5001, "No ad unit id"));
                return;
            }
            loaded = new MaxAdImpl(format, adUnitId, SystemClock.uptimeMillis() - start);
            if (adReviewListener != null) adReviewListener.onCreativeIdGenerated(loaded.getCreativeId(), loaded);
            if (listener != null) listener.onAdLoaded(loaded);
        });
    }

    public void showAd() {
        showAd(null);
    }

    public void showAd(String placement) {
        MaxAd ad = loaded;
        loaded = null;
        if (ad == null) {
            if (listener != null) listener.onAdDisplayFailed(null, new MaxErrorImpl(-24, "Ad not ready"));
            return;
        }
        activity.startActivity(new Intent(activity, AppLovinFullscreenActivity.class));
        if (listener != null) listener.onAdDisplayed(ad);
        if (revenueListener != null) revenueListener.onAdRevenuePaid(ad);
        // Hidden follows on the next main-looper turn, not when the user closes the ad's screen as
        // in the SDK.
        handler.post(() -> {
            onShown(ad);
            if (listener != null) listener.onAdHidden(ad);
        });
    }

    /** What happens between display and hide: nothing, unless the format rewards. */
    protected void onShown(MaxAd ad) {
    }

    public void destroy() {
        loaded = null;
        listener = null;
    }
}
