// Stand-in for Ogury's banner view (the Ogury SDK can't be had here): a grey box of its size's
// height; a load answers as the interstitial's does (see OguryInterstitialAd); it reports displayed
// once attached.
package com.ogury.ed;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class OguryBannerAdView extends FrameLayout {
    private OguryBannerAdListener listener;
    private String adUnit;

    public OguryBannerAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.GRAY);
    }

    public void setListener(OguryBannerAdListener listener) {
        this.listener = listener;
    }

    public void setAdSize(OguryBannerAdSize size) {
        setMinimumHeight((int) (size.getHeight() * getResources().getDisplayMetrics().density));
    }

    public void setAdUnit(String adUnit) {
        this.adUnit = adUnit;
    }

    public void loadAd() {
        OguryInterstitialAd.load(() -> { }, () -> listener);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (listener != null) {
            listener.onAdDisplayed();
        }
    }

    public void destroy() {
        listener = null;
    }
}
