/*
 * Reports success when Verizon Ads is already initialized, or when initialization with a non-empty
 * siteId succeeds, and reports a configuration error otherwise.
 */
package com.almedex.fadskit.sdk.ads.verizon;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.almedex.fadskit.sdk.baseadapters.FadsBaseAdapterConfiguration;
import com.almedex.fadskit.sdk.baseadapters.FadsOnNetworkInitializationFinishedListener;
import com.almedex.fadskit.sdk.logs.LogMessages;
import com.verizon.ads.VASAds;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Starts the Verizon Ads SDK with the configured site id, which its interstitial and rewarded
 * adapters require.
 */
public class VerizonAdapterConfiguration extends FadsBaseAdapterConfiguration {
    private static final String SITE_ID_KEY = "siteId";

    @Nullable
    @Override
    public String getBidding(@NotNull Context context) {
        return null;
    }

    @Override
    public void initializeNetwork(@NotNull Context context, @Nullable Map<String, String> configuration, @NotNull FadsOnNetworkInitializationFinishedListener listener) {
        String siteId = configuration == null ? null : configuration.get(SITE_ID_KEY);
        // The short-circuit order matters: an initialized SDK is not initialized again, and
        // initialize is called only with a non-empty siteId. Example: an uninitialized SDK with an
        // empty siteId gives an error without any SDK call.
        if (VASAds.isInitialized() || (!TextUtils.isEmpty(siteId)
                && VASAds.initialize((Application) context.getApplicationContext(), siteId))) {
            listener.onNetworkInitializationFinished(VerizonAdapterConfiguration.class, LogMessages.ADAPTER_INITIALIZATION_SUCCESS.getText());
        } else {
            listener.onNetworkInitializationFinished(VerizonAdapterConfiguration.class, LogMessages.ADAPTER_CONFIGURATION_ERROR.getText());
        }
    }
}
