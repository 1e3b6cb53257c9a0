// Stand-in for the AppLovin SDK's entry point (com.applovin.sdk.AppLovinSdk): one instance a context, settings, initialization.
package com.applovin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class AppLovinSdk {
    public static final String VERSION = "13.0.1";
    private static AppLovinSdk instance;
    private final AppLovinSdkSettings settings;
    private String mediationProvider;
    private String userIdentifier;
    private boolean initialized;
    private final AppLovinAdService adService = new AppLovinAdService();

    private AppLovinSdk(AppLovinSdkSettings settings) {
        this.settings = settings;
    }

    public interface SdkInitializationListener {
        void onSdkInitialized(AppLovinSdkConfiguration configuration);
    }

    public static synchronized AppLovinSdk getInstance(AppLovinSdkSettings settings, Context context) {
        if (instance == null) instance = new AppLovinSdk(settings);
        return instance;
    }

    /** The older API's instance for an SDK key. */
    public static AppLovinSdk getInstance(String sdkKey, AppLovinSdkSettings settings, Context context) {
        // The SDK key is ignored, so every key shares one instance.
        return getInstance(settings, context);
    }

    public static AppLovinSdk getInstance(Context context) {
        return getInstance(new AppLovinSdkSettings(context), context);
    }

    /** Initializes on a later main-looper turn and reports the configuration. */
    public static void initializeSdk(Context context, SdkInitializationListener listener) {
        AppLovinSdk sdk = getInstance(context);
        new Handler(Looper.getMainLooper()).post(() -> {
            sdk.initialized = true;
            if (listener != null) listener.onSdkInitialized(new AppLovinSdkConfiguration());
        });
    }

    /** Takes the configuration's ad units and test devices, then initializes as initializeSdk does. */
    public void initialize(AppLovinSdkInitializationConfiguration configuration, SdkInitializationListener listener) {
        // The configuration's SDK key is never read, and initialization always succeeds without
        // contacting a server.
        mediationProvider = configuration.getMediationProvider();
        settings.setInitializationAdUnitIds(configuration.getAdUnitIds());
        settings.setTestDeviceAdvertisingIds(configuration.getTestDeviceAdvertisingIds());
        new Handler(Looper.getMainLooper()).post(() -> {
            initialized = true;
            if (listener != null) listener.onSdkInitialized(new AppLovinSdkConfiguration());
        });
    }

    public boolean isInitialized() { return initialized; }
    public AppLovinAdService getAdService() { return adService; }
    public AppLovinSdkSettings getSettings() { return settings; }
    public String getMediationProvider() { return mediationProvider; }
    public void setMediationProvider(String mediationProvider) { this.mediationProvider = mediationProvider; }
    public String getUserIdentifier() { return userIdentifier; }
    public void setUserIdentifier(String userIdentifier) { this.userIdentifier = userIdentifier; }
    /**
     * Only logs a line; no debugger screen opens, unlike the SDK.
     */
    public void showMediationDebugger() { android.util.Log.d("AppLovinSdk", "mediation debugger"); }
}
