// Stand-in for AdColony's AdColony entry class (the AdColony SDK can't be had here): the app id,
// zones and options it was given, in the log; a request answers on a later main-looper turn, filled
// for a configured zone.
package com.adcolony.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class AdColony {
    static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static AdColonyAppOptions appOptions = new AdColonyAppOptions();
    private static final Set<String> zones = new HashSet<>();
    private static Context appContext;
    static AdColonyRewardListener rewardListener;

    public static boolean configure(Activity activity, String appId, String... zoneIds) {
        return configure(activity.getApplication(), appId, zoneIds);
    }

    public static boolean configure(Application application, String appId, String... zoneIds) {
        Log.d("AdColony", "configure " + appId + " " + Arrays.toString(zoneIds));
        appContext = application;
        zones.addAll(Arrays.asList(zoneIds));
        return true;
    }

    public static AdColonyAppOptions getAppOptions() {
        return appOptions;
    }

    public static boolean setAppOptions(AdColonyAppOptions options) {
        appOptions = options;
        Log.d("AdColony", "privacy " + options.frameworks + " consent " + options.consents);
        return true;
    }

    public static boolean setRewardListener(AdColonyRewardListener listener) {
        rewardListener = listener;
        return true;
    }

    /**
     * A zone passed to configure is always filled on a later main-looper turn, with no ad server
     * asked, unlike AdColony, which requests an ad over the network and can leave even a
     * configured zone unfilled.
     */
    public static boolean requestInterstitial(String zoneId, AdColonyInterstitialListener listener) {
        MAIN.post(() -> {
            if (zones.contains(zoneId)) {
                listener.onRequestFilled(new AdColonyInterstitial(listener));
            } else {
                listener.onRequestNotFilled(new AdColonyZone(false));
            }
        });
        return true;
    }

    public static boolean requestAdView(String zoneId, AdColonyAdViewListener listener, AdColonyAdSize size) {
        MAIN.post(() -> {
            if (zones.contains(zoneId) && appContext != null) {
                listener.onRequestFilled(new AdColonyAdView(appContext));
            } else {
                listener.onRequestNotFilled(new AdColonyZone(false));
            }
        });
        return true;
    }
}
