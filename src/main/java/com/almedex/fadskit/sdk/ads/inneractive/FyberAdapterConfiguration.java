/*
 * Initializes the Fyber SDK when the configuration carries a non-empty appId. It then reports
 * success or a configuration error based on the SDK's own initialized flag.
 */
package com.almedex.fadskit.sdk.ads.inneractive;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.almedex.fadskit.sdk.baseadapters.FadsBaseAdapterConfiguration;
import com.almedex.fadskit.sdk.baseadapters.FadsOnNetworkInitializationFinishedListener;
import com.almedex.fadskit.sdk.logs.LogMessages;
import com.fyber.inneractive.sdk.external.InneractiveAdManager;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Starts the Fyber Marketplace SDK with the configured app id, which its adapters' spots require.
 */
public class FyberAdapterConfiguration extends FadsBaseAdapterConfiguration {
    private static final String APP_ID_KEY = "appId";

    @Nullable
    @Override
    public String getBidding(@NotNull Context context) {
        return null;
    }

    @Override
    public void initializeNetwork(@NotNull Context context, @Nullable Map<String, String> configuration, @NotNull FadsOnNetworkInitializationFinishedListener listener) {
        String appId = configuration == null ? null : configuration.get(APP_ID_KEY);
        // Without an appId, initialization is skipped, yet an earlier initialization still counts
        // in the check below.
        if (!TextUtils.isEmpty(appId)) {
            InneractiveAdManager.initialize(context, appId);
        }
        // The outcome comes from wasInitialized rather than from this call. After one successful
        // call, a later call without appId still reports success.
        if (InneractiveAdManager.wasInitialized()) {
            listener.onNetworkInitializationFinished(FyberAdapterConfiguration.class, LogMessages.ADAPTER_INITIALIZATION_SUCCESS.getText());
        } else {
            listener.onNetworkInitializationFinished(FyberAdapterConfiguration.class, LogMessages.ADAPTER_CONFIGURATION_ERROR.getText());
        }
    }
}
