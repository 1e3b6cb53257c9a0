/*
 * Connects the Unity Ads SDK to the base adapter framework by supplying its version and bidding
 * token and starting it from a server configuration map. Initialization runs under a class-wide
 * lock, checks whether the SDK already runs, validates the "gameId" entry and then hands the map
 * to UnityRouter.initUnityAds. Each outcome, including a thrown exception, is reported to the
 * caller's listener with this class and a message text.
 */
package com.almedex.fadskit.sdk.ads.unityads;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.almedex.fadskit.sdk.baseadapters.FadsBaseAdapterConfiguration;
import com.almedex.fadskit.sdk.baseadapters.FadsOnNetworkInitializationFinishedListener;
import com.almedex.fadskit.sdk.injection.FadsKitServiceLocator;
import com.almedex.fadskit.sdk.logs.LogManager;
import com.almedex.fadskit.sdk.logs.LogMessages;
import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.UnityAds;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class UnityAdsAdapterConfiguration extends FadsBaseAdapterConfiguration {
    private static final String ADAPTER_NAME = "UnityAdsAdapterConfiguration";

    /**
     * The token comes straight from the Unity SDK and may be null, so callers must handle a
     * missing token.
     */
    @Nullable
    @Override
    public String getBidding(@NotNull Context context) {
        return UnityAds.getToken();
    }

    @NonNull
    @Override
    public String getNetworkSdkVersion() {
        return UnityAds.getVersion();
    }

    @Override
    public void initializeNetwork(@NotNull final Context context, @Nullable Map<String, String> configuration, @NotNull final FadsOnNetworkInitializationFinishedListener listener) {
        // Locking on the class object serializes the checks and the start call across all
        // instances and threads.
        synchronized (UnityAdsAdapterConfiguration.class) {
            try {
                // A later call after a successful start reports success without reading the
                // configuration; this and the other early returns skip the debug-mode step below.
                if (UnityAds.isInitialized()) {
                    LogManager.Companion.log(ADAPTER_NAME + " Unity Ads already initialized. Not attempting to reinitialize.");
                    listener.onNetworkInitializationFinished(UnityAdsAdapterConfiguration.class, LogMessages.ADAPTER_INITIALIZATION_SUCCESS.getText());
                    return;
                }

                if (configuration == null) {
                    LogManager.Companion.log(ADAPTER_NAME + " Unity Ads initialization failed. Configuration is null." +
                            "Note that initialization on the first app launch is a no-op. It will attempt again on first ad request.");
                    listener.onNetworkInitializationFinished(UnityAdsAdapterConfiguration.class, LogMessages.ADAPTER_CONFIGURATION_ERROR.getText());
                    return;
                }

                // Only gameId is validated here; the whole map goes on to UnityRouter.
                String serverGameId = configuration.get("gameId");

                if (serverGameId == null || serverGameId.isEmpty()) {
                    LogManager.Companion.log(ADAPTER_NAME + "Unity Ads initialization failed. " +
                            "Parameter gameId is missing or entered incorrectly in the Unity Ads network configuration.");
                    listener.onNetworkInitializationFinished(UnityAdsAdapterConfiguration.class, LogMessages.ADAPTER_CONFIGURATION_ERROR.getText());
                    return;
                }

                UnityRouter.initUnityAds(configuration, context, new IUnityAdsInitializationListener() {
                    @Override
                    public void onInitializationComplete() {
                        listener.onNetworkInitializationFinished(UnityAdsAdapterConfiguration.class, LogMessages.ADAPTER_INITIALIZATION_SUCCESS.getText());
                    }

                    @Override
                    public void onInitializationFailed(UnityAds.UnityAdsInitializationError error, String message) {
                        if (message != null) {
                            LogManager.Companion.log(ADAPTER_NAME + "Unity Ads initialization failed with error: " + message);
                        }
                        listener.onNetworkInitializationFinished(UnityAdsAdapterConfiguration.class, LogMessages.ADAPTER_CONFIGURATION_ERROR.getText());
                    }
                });
            } catch (Exception e) {
                // The exception's toString text replaces a LogMessages text, and execution
                // continues to the debug step.
                listener.onNetworkInitializationFinished(UnityAdsAdapterConfiguration.class, e.toString());
            }
            // Debug mode is switched on only when a service locator exists and its repository has
            // logging enabled; it is never switched off here.
            FadsKitServiceLocator serviceLocator = FadsKitServiceLocator.Companion.getServiceLocator();
            if (serviceLocator != null && serviceLocator.fadsKitRepository().isLogEnabled()) {
                UnityAds.setDebugMode(true);
            }
        }
    }
}
