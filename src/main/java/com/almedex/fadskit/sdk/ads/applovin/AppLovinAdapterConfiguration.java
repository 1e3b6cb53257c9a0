/*
 * Starts the AppLovin SDK once a key is available, either from the manifest meta-data or from the
 * configuration, and reports success from the SDK's initialization callback. A configured key is
 * kept in a static field across calls, so a later configuration without a key reuses the earlier
 * one.
 */
package com.almedex.fadskit.sdk.ads.applovin;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.almedex.fadskit.sdk.baseadapters.FadsBaseAdapterConfiguration;
import com.almedex.fadskit.sdk.baseadapters.FadsOnNetworkInitializationFinishedListener;
import com.almedex.fadskit.sdk.logs.LogManager;
import com.almedex.fadskit.sdk.logs.LogMessages;
import com.applovin.sdk.AppLovinSdk;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Starts the AppLovin SDK with the SDK key of the app's manifest or, without one, the configured
 * "sdk_key", which the adapters then use.
 */
public class AppLovinAdapterConfiguration extends FadsBaseAdapterConfiguration {
    private static final String SDK_KEY = "sdk_key";
    private static final String MANIFEST_SDK_KEY = "applovin.sdk.key";
    @Nullable
    private static String sdkKey;

    @Nullable
    @Override
    public String getBidding(@NotNull Context context) {
        return null;
    }

    @NonNull
    @Override
    public String getNetworkSdkVersion() {
        return AppLovinSdk.VERSION;
    }

    @Override
    public void initializeNetwork(@NotNull Context context, @Nullable Map<String, String> configuration, @NotNull FadsOnNetworkInitializationFinishedListener listener) {
        String key = configuration == null ? null : configuration.get(SDK_KEY);
        if (!TextUtils.isEmpty(key)) {
            // A missing or empty value never overwrites a key stored earlier.
            sdkKey = key;
        }
        // Either source is enough, so failure needs both to lack a key.
        if (!androidManifestContainsValidSdkKey(context) && TextUtils.isEmpty(sdkKey)) {
            LogManager.Companion.log(LogMessages.ADAPTER_CONFIGURATION_ERROR.getText(), "AppLovin " + SDK_KEY);
            listener.onNetworkInitializationFinished(AppLovinAdapterConfiguration.class, LogMessages.ADAPTER_CONFIGURATION_ERROR.getText());
            return;
        }
        // The listener hears of success only when the SDK's callback runs, not when this method
        // returns.
        AppLovinSdk.initializeSdk(context, sdkConfiguration ->
                listener.onNetworkInitializationFinished(AppLovinAdapterConfiguration.class, LogMessages.ADAPTER_INITIALIZATION_SUCCESS.getText()));
    }

    static boolean androidManifestContainsValidSdkKey(@NonNull Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            // Missing meta-data and an empty applovin.sdk.key both count as no key.
            return metaData != null && !TextUtils.isEmpty(metaData.getString(MANIFEST_SDK_KEY));
        } catch (PackageManager.NameNotFoundException e) {
            // If the app's own package cannot be resolved, it is treated as having no key.
            return false;
        }
    }

    @Nullable
    static String getSdkKey() {
        return sdkKey;
    }
}
