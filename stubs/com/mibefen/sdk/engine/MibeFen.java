// Stand-in for the MibeFen ad-quality SDK (com.mibefen.sdk.engine.MibeFen): it starts at once, hands each ad's listener back unwrapped and blocks no ad, unless its debug settings block all.
package com.mibefen.sdk.engine;

import android.content.Context;
import androidx.lifecycle.LifecycleOwner;
import com.mibefen.sdk.configuration.AHSdkConfiguration;
import com.mibefen.sdk.engine.listeners.AHAnalyze;
import com.mibefen.sdk.engine.listeners.OnMibeFenInitializationCompleteListener;

public class MibeFen {
    private static boolean blockAll;

    public static void initialize(Context context, AHSdkConfiguration configuration, OnMibeFenInitializationCompleteListener listener) {
        if (configuration == null || configuration.getKey() == null || configuration.getKey().isEmpty()) {
            listener.onFailure(new InitializationFailureReason("No api key"));
        } else {
            blockAll = configuration.isBlockAll();
            listener.onSuccess();
        }
    }

    public static <T> T addInterstitial(AdSdk sdk, Object ad, T listener, LifecycleOwner owner, AHAnalyze analyze) {
        return listener;
    }

    public static <T> T addRewardedAd(AdSdk sdk, Object ad, T listener, LifecycleOwner owner, AHAnalyze analyze) {
        return listener;
    }

    public static void addBannerView(AdSdk sdk, Object view, LifecycleOwner owner, Object listener, AHAnalyze analyze) {
    }

    public static void removeInterstitial(Object ad) {
    }

    public static void removeRewardedAd(Object ad) {
    }

    public static void removeBannerView(Object view) {
    }

    public static AdResult getInterstitialResult(Object ad) {
        return new AdResult(blockAll ? AdStateResult.BLOCKED : AdStateResult.VERIFIED);
    }

    public static AdResult getRewardedResult(Object ad) {
        return getInterstitialResult(ad);
    }
}
