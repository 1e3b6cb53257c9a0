// Stand-in for the AppLovin SDK's banner view (com.applovin.adview.AppLovinAdView): a rendered ad
// reports displayed once the view is attached.
package com.applovin.adview;

import android.content.Context;
import android.widget.FrameLayout;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdk;

public class AppLovinAdView extends FrameLayout {
    private AppLovinAdDisplayListener displayListener;
    private AppLovinAd ad;

    public AppLovinAdView(AppLovinSdk sdk, AppLovinAdSize size, Context context) {
        super(context);
    }

    public void setAdDisplayListener(AppLovinAdDisplayListener listener) { displayListener = listener; }

    /**
     * This stub ignores the click and view-event listeners, unlike AppLovin, which calls them on
     * clicks and full-screen events.
     */
    public void setAdClickListener(AppLovinAdClickListener listener) { }

    public void setAdViewEventListener(AppLovinAdViewEventListener listener) { }

    public void renderAd(AppLovinAd ad) { this.ad = ad; }

    public void destroy() { ad = null; displayListener = null; }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (ad != null && displayListener != null) {
            displayListener.adDisplayed(ad);
        }
    }
}
