// Stand-in for AppLovin MAX's banner view (com.applovin.mediation.ads.MaxAdView): a load reports loaded on a later main-looper turn (an empty ad unit id fails), with revenue.
package com.applovin.mediation.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.FrameLayout;
import com.applovin.impl.mediation.MaxAdImpl;
import com.applovin.impl.mediation.MaxErrorImpl;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdViewConfiguration;
import com.applovin.mediation.MaxAdRequestListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdReviewListener;
import com.applovin.mediation.MaxAdViewAdListener;
import java.util.HashMap;
import java.util.Map;

public class MaxAdView extends FrameLayout {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String adUnitId;
    private final MaxAdFormat format;
    private MaxAdViewAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private MaxAdReviewListener adReviewListener;
    private MaxAdRequestListener requestListener;
    private final Map<String, Object> localExtraParameters = new HashMap<>();
    private final Map<String, String> extraParameters = new HashMap<>();
    private boolean autoRefresh = true;
    private String placement;

    public MaxAdView(String adUnitId, Context context) {
        this(adUnitId, MaxAdFormat.BANNER, context);
    }

    public MaxAdView(String adUnitId, MaxAdFormat format, Context context) {
        super(context);
        this.adUnitId = adUnitId;
        this.format = format;
    }

    /** Without a context, as the SDK allows: the view lives in the application's context. */
    public MaxAdView(String adUnitId, MaxAdViewConfiguration configuration) {
        // The configuration argument is ignored, so its adaptive type has no effect, and the
        // format is always BANNER.
        this(adUnitId, MaxAdFormat.BANNER, currentApplication());
    }

    private static Context currentApplication() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getAdUnitId() { return adUnitId; }
    public MaxAdFormat getAdFormat() { return format; }
    public void setListener(MaxAdViewAdListener listener) { this.listener = listener; }
    public void setRevenueListener(MaxAdRevenueListener listener) { this.revenueListener = listener; }
    public void setAdReviewListener(MaxAdReviewListener listener) { this.adReviewListener = listener; }
    public void setRequestListener(MaxAdRequestListener listener) { this.requestListener = listener; }
    public void setLocalExtraParameter(String key, Object value) { localExtraParameters.put(key, value); }
    public void setExtraParameter(String key, String value) { extraParameters.put(key, value); }
    public void setPlacement(String placement) { this.placement = placement; }
    public String getPlacement() { return placement; }
    /**
     * The flag is only stored: no refresh is ever scheduled, unlike the SDK, which reloads the
     * banner on an interval.
     */
    public void startAutoRefresh() { autoRefresh = true; }
    public void stopAutoRefresh() { autoRefresh = false; }

    public void loadAd() {
        long start = SystemClock.uptimeMillis();
        if (requestListener != null) requestListener.onAdRequestStarted(adUnitId);
        handler.post(() -> {
            // With no listener set when the post runs, the load is dropped silently, review and
            // revenue callbacks included, and no ad is ever shown in the view.
            if (listener == null) return;
            if (adUnitId == null || adUnitId.trim().isEmpty()) {
                listener.onAdLoadFailed(adUnitId, new MaxErrorImpl(-5001, "No ad unit id"));
                return;
            }
            MaxAd ad = new MaxAdImpl(format, adUnitId, SystemClock.uptimeMillis() - start);
            if (adReviewListener != null) adReviewListener.onCreativeIdGenerated(ad.getCreativeId(), ad);
            listener.onAdLoaded(ad);
            if (revenueListener != null) revenueListener.onAdRevenuePaid(ad);
        });
    }

    public void destroy() {
        listener = null;
        handler.removeCallbacksAndMessages(null);
    }
}
