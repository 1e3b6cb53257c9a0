// Stand-in for the AppLovin SDK's older ad service (com.applovin.sdk.AppLovinAdService): a load
// answers on a later main-looper turn with an ad of the zone (the default zone for a size).
package com.applovin.sdk;

import android.os.Handler;
import android.os.Looper;

public class AppLovinAdService {
    static final Handler MAIN = new Handler(Looper.getMainLooper());

    public void loadNextAd(AppLovinAdSize size, AppLovinAdLoadListener listener) {
        loadNextAdForZoneId("", listener);
    }

    public void loadNextAdForZoneId(String zoneId, AppLovinAdLoadListener listener) {
        MAIN.post(() -> listener.adReceived(new AppLovinAd(zoneId, AppLovinAdType.REGULAR)));
    }
}
