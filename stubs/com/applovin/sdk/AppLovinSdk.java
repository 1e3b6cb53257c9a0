// Stand-in for AppLovin's SDK instance: holds its settings.
package com.applovin.sdk;

import android.content.Context;

public class AppLovinSdk {
    private static final AppLovinSdk INSTANCE = new AppLovinSdk();
    private final AppLovinSdkSettings settings = new AppLovinSdkSettings();

    public static AppLovinSdk getInstance(Context context) {
        return INSTANCE;
    }

    public AppLovinSdkSettings getSettings() {
        return settings;
    }
}
