// Stand-in for MoPub's MoPubView (the MoPub SDK can't be had here): a banner view whose load
// reports loaded on a later main-looper turn (an empty ad unit id fails) and then shows a plain
// grey box of the asked height.
package com.mopub.mobileads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import com.mopub.network.AdResponse;

import java.util.HashMap;
import java.util.Map;

public class MoPubView extends FrameLayout {
    public enum MoPubAdSize {
        HEIGHT_50(320, 50), HEIGHT_90(728, 90);

        final int width;
        final int height;

        MoPubAdSize(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    public interface BannerAdListener {
        void onBannerLoaded(MoPubView banner);

        void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode);

        void onBannerClicked(MoPubView banner);

        void onBannerExpanded(MoPubView banner);

        void onBannerCollapsed(MoPubView banner);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final AdViewController adViewController = new AdViewController();
    private BannerAdListener listener;
    private Map<String, Object> localExtras = new HashMap<>();
    private MoPubAdSize adSize = MoPubAdSize.HEIGHT_50;
    private String adUnitId;
    private String keywords;

    public MoPubView(Context context) {
        super(context);
    }

    public void setBannerAdListener(BannerAdListener listener) {
        this.listener = listener;
    }

    public Map<String, Object> getLocalExtras() {
        return new HashMap<>(localExtras);
    }

    public void setLocalExtras(Map<String, Object> localExtras) {
        this.localExtras = new HashMap<>(localExtras);
    }

    public void setAdSize(MoPubAdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    /**
     * The stub ignores the flag and never refreshes, unlike MoPub, whose banner reloads itself on
     * a timer while auto-refresh is enabled.
     */
    public void setAutorefreshEnabled(boolean enabled) {
    }

    public AdViewController getAdViewController() {
        return adViewController;
    }

    public int getAdWidth() {
        return adSize.width;
    }

    public int getAdHeight() {
        return adSize.height;
    }

    public void loadAd(MoPubAdSize size) {
        adSize = size;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Unlike MoPub, which loads whether or not a listener is set, the stub then does
                // nothing: no response is recorded and no view is added.
                if (listener == null) {
                    return;
                }
                if (TextUtils.isEmpty(adUnitId)) {
                    listener.onBannerFailed(MoPubView.this, MoPubErrorCode.MISSING_AD_UNIT_ID);
                    return;
                }
                adViewController.adResponse = new AdResponse(adUnitId);
                // A plain grey view stands in for the creative and is added only once, so later
                // loads reuse it.
                if (getChildCount() == 0) {
                    View ad = new View(getContext());
                    ad.setBackgroundColor(Color.GRAY);
                    addView(ad, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                }
                listener.onBannerLoaded(MoPubView.this);
            }
        });
    }

    public void destroy() {
        handler.removeCallbacksAndMessages(null);
        removeAllViews();
    }
}
