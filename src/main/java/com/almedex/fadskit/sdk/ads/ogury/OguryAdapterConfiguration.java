/*
 * Initializes the Ogury SDK for the kit. It reads the asset key from the configuration map, starts
 * Ogury through OguryCustomWrapper with the application context, and turns on Ogury debug logging
 * when the kit's repository has logging enabled. After these steps the listener is told of
 * success, or of a configuration error if an exception is thrown. The version and bidding queries
 * both return null.
 */
package com.almedex.fadskit.sdk.ads.ogury;

import android.content.Context;

import com.almedex.fadskit.sdk.baseadapters.FadsBaseAdapterConfiguration;
import com.almedex.fadskit.sdk.baseadapters.FadsOnNetworkInitializationFinishedListener;
import com.almedex.fadskit.sdk.injection.FadsKitServiceLocator;
import com.almedex.fadskit.sdk.logs.LogMessages;
import com.ogury.core.OguryLog;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class OguryAdapterConfiguration extends FadsBaseAdapterConfiguration {
    private final String NETWORK_NAME = OguryAdapterConfiguration.class.getCanonicalName();

    @Override
    public void initializeNetwork(@NotNull Context context, @Nullable Map<String, String> configuration, @NotNull FadsOnNetworkInitializationFinishedListener listener) {
        try {
            String aasetKey = OguryCustomConfigurationParser.getAssetKey(configuration);
            // The application context is passed instead of the given context, so the started SDK
            // is tied to the app rather than to one activity.
            OguryCustomWrapper.start(context.getApplicationContext(),aasetKey);
            final FadsKitServiceLocator serviceLocator = FadsKitServiceLocator.Companion.getServiceLocator();
            // With no service locator, Ogury logging is left unchanged and initialization still
            // reports success.
            if (serviceLocator != null) {
                if(serviceLocator.fadsKitRepository().isLogEnabled()) {
                    OguryLog.enable(OguryLog.Level.DEBUG);
                }
            }
            listener.onNetworkInitializationFinished(OguryAdapterConfiguration.class, LogMessages.ADAPTER_INITIALIZATION_SUCCESS.getText());
        } catch (Exception ex) {
            listener.onNetworkInitializationFinished(OguryAdapterConfiguration.class, LogMessages.ADAPTER_CONFIGURATION_ERROR.getText());
        }
    }

    @NotNull
    @Override
    public String getNetworkSdkVersion() {
        return null;
    }

    @Nullable
    @Override
    public String getBidding(@NotNull Context context) {
        return null;
    }
}
