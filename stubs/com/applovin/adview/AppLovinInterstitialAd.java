// Stand-in for the AppLovin SDK's interstitial (com.applovin.adview.AppLovinInterstitialAd): its
// dialog shows an ad on a later main-looper turn: displayed, the video played through, then hidden.
package com.applovin.adview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinSdk;

public class AppLovinInterstitialAd {
    public static AppLovinInterstitialAdDialog create(AppLovinSdk sdk, Context context) {
        return new AppLovinInterstitialAdDialog() {
            private AppLovinAdDisplayListener displayListener;
            private AppLovinAdVideoPlaybackListener videoListener;

            @Override
            public void setAdDisplayListener(AppLovinAdDisplayListener listener) { displayListener = listener; }

            // This stub ignores the click listener, unlike AppLovin, which calls it when the ad is
            // clicked.
            @Override
            public void setAdClickListener(AppLovinAdClickListener listener) { }

            @Override
            public void setAdVideoPlaybackListener(AppLovinAdVideoPlaybackListener listener) { videoListener = listener; }

            @Override
            public void showAndRender(AppLovinAd ad) {
                new Handler(Looper.getMainLooper()).post(() -> play(ad, displayListener, videoListener));
            }
        };
    }

    static void play(AppLovinAd ad, AppLovinAdDisplayListener displayListener, AppLovinAdVideoPlaybackListener videoListener) {
        if (displayListener != null) displayListener.adDisplayed(ad);
        if (videoListener != null) {
            videoListener.videoPlaybackBegan(ad);
            // The video always reports 100 percent watched and fully completed here, whatever the
            // user does.
            videoListener.videoPlaybackEnded(ad, 100, true);
        }
        if (displayListener != null) displayListener.adHidden(ad);
    }
}
