// Stand-in for Smaato's banner view (the Smaato SDK can't be had here): a load answers on a later
// main-looper turn (no ad before SmaatoSdk has a publisher id); the impression once attached.
package com.smaato.sdk.banner.widget;

import android.content.Context;
import android.widget.FrameLayout;

import com.smaato.sdk.banner.ad.AutoReloadInterval;
import com.smaato.sdk.banner.ad.BannerAdSize;
import com.smaato.sdk.core.SmaatoSdk;
import com.smaato.sdk.core.repository.AdRequestParams;

public class BannerView extends FrameLayout {
    public interface EventListener {
        void onAdLoaded(BannerView bannerView);
        void onAdFailedToLoad(BannerView bannerView, BannerError error);
        void onAdImpression(BannerView bannerView);
        void onAdClicked(BannerView bannerView);
        void onAdTTLExpired(BannerView bannerView);
    }

    private EventListener listener;
    private String creativeId;

    public BannerView(Context context) {
        super(context);
    }

    /**
     * Ignored here; Smaato's banner reloads at the given interval.
     */
    public void setAutoReloadInterval(AutoReloadInterval interval) { }

    public void setEventListener(EventListener listener) { this.listener = listener; }

    public void loadAd(String adSpaceId, BannerAdSize size, AdRequestParams params) {
        // No request is made: any load succeeds once SmaatoSdk has a publisher id, while Smaato
        // fetches a real ad.
        SmaatoSdk.MAIN.post(() -> {
            if (listener == null) {
                return;
            }
            if (SmaatoSdk.isInitialized()) {
                creativeId = adSpaceId + "-creative";
                listener.onAdLoaded(this);
            } else {
                listener.onAdFailedToLoad(this, BannerError.NO_AD_AVAILABLE);
            }
        });
    }

    public String getCreativeId() { return creativeId; }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (listener != null && creativeId != null) {
            listener.onAdImpression(this);
        }
    }

    public void destroy() { listener = null; }
}
