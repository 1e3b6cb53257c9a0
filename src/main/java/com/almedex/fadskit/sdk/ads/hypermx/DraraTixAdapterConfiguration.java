/*
 * Starts the DraraTix SDK for the ad kit. It reads the distributor, user and placement values from
 * the server configuration map. It takes debug logging, the fallback user id and consent from the
 * kit repository held by the service locator. It calls DraraTix initialize only when the SDK
 * reports neither complete nor initializing. The outcome reaches the kit through the listener. An
 * empty configuration, a thrown exception or a failed start each report the configuration error
 * text, and the SDK's completion callback reports the success text.
 */
package com.almedex.fadskit.sdk.ads.hypermx;

import android.content.Context;

import com.almedex.fadskit.sdk.baseadapters.FadsBaseAdapterConfiguration;
import com.almedex.fadskit.sdk.baseadapters.FadsOnNetworkInitializationFinishedListener;
import com.almedex.fadskit.sdk.injection.FadsKitServiceLocator;
import com.almedex.fadskit.sdk.logs.LogManager;
import com.almedex.fadskit.sdk.logs.LogMessages;
import com.draratix.android.sdk.consent.ConsentStatus;
import com.draratix.android.sdk.core.DraraTix;
import com.draratix.android.sdk.core.DraraTixIf;
import com.draratix.android.sdk.core.DraraTixState;
import com.draratix.android.sdk.utility.DraraTixLog;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Starts the DraraTix SDK with ids taken from the server configuration and consent taken from the
 * kit repository. It only starts the SDK when the SDK is not already initialized or initializing.
 */
class DraraTixAdapterConfiguration extends FadsBaseAdapterConfiguration {
    @Override
    public void initializeNetwork(@NotNull Context context,
                                  @Nullable Map<String, String> configuration,
                                  @NotNull final FadsOnNetworkInitializationFinishedListener listener) {
        try {
            // A null or empty map ends the call at once with the configuration error, before any
            // logging, consent or SDK state is touched.
            if (configuration == null || configuration.isEmpty()) {
                listener.onNetworkInitializationFinished(DraraTixAdapterConfiguration.class, LogMessages.ADAPTER_CONFIGURATION_ERROR.getText());
                return;
            }
            // These defaults stay in place for any key the map lacks. If no service locator
            // exists, the user id also stays empty and consent stays unknown.
            String distributorId = "";
            String userId = "";
            String placementName = "";
            ConsentStatus consentState = ConsentStatus.CONSENT_STATUS_UNKNOWN;
            FadsKitServiceLocator serviceLocator = FadsKitServiceLocator.Companion.getServiceLocator();
            if (serviceLocator != null) {
                // The SDK's debug logging follows the kit's log setting on every call, so turning
                // kit logging off also silences the SDK.
                boolean isEnabledLog = serviceLocator.fadsKitRepository().isLogEnabled();
                if (isEnabledLog) {
                    DraraTixLog.enableDebugLogs(true);
                } else {
                    DraraTixLog.enableDebugLogs(false);
                }

                // A "userId" key in the server configuration wins over the repository's unique id,
                // which is only the fallback.
                if (configuration.containsKey("userId")) {
                    userId = configuration.get("userId");
                } else {
                    userId = serviceLocator.fadsKitRepository().getUniqueID();
                }
                // Consent is set only when the GDPR flag is stored as true. The consented flag
                // then picks the value: for example, apply true and consented false gives
                // CONSENT_DECLINED. With apply false, consent stays CONSENT_STATUS_UNKNOWN.
                boolean isGdpr = serviceLocator.fadsKitRepository().getBoolean("fAdsKitSetGDPRisApply");
                if (isGdpr) {
                    consentState = serviceLocator.fadsKitRepository().getBoolean("fAdsKitSetGDPRisConsented")
                            ? ConsentStatus.CONSENT_GIVEN
                            : ConsentStatus.CONSENT_DECLINED;
                }
            }
            if (configuration.containsKey("distributorId")) {
                distributorId = configuration.get("distributorId");
            }

            if (configuration.containsKey("placementName")) {
                placementName = configuration.get("placementName");
            }

            // This guard keeps a second call from starting the SDK again while a start is running
            // or after it has finished.
            if ((DraraTix.INSTANCE.getInitializationState() != DraraTixState.INITIALIZATION_COMPLETE)
                    && (DraraTix.INSTANCE.getInitializationState() != DraraTixState.INITIALIZING)) {

                // Effectively final copies let the anonymous callback capture the values for its
                // failure log.
                final String finalDistributorId = distributorId;
                final String finalUserId = userId;
                final String finalPlacementName = placementName;
                // The placement name is not passed to the SDK here; it is only used in the failure
                // log. The listener hears back asynchronously through one of the two callbacks
                // below.
                DraraTix.INSTANCE.initialize(context, distributorId, userId, consentState, new DraraTixIf.DraraTixInitializationListener() {
                    @Override
                    public void initializationComplete() {
                        listener.onNetworkInitializationFinished(DraraTixAdapterConfiguration.class, LogMessages.ADAPTER_INITIALIZATION_SUCCESS.getText());
                    }

                    @Override
                    public void initializationFailed() {
                        //DraraTix SDK failed to initialize.
                        LogManager.Companion.log(LogMessages.ADAPTER_CONFIGURATION_ERROR.getText(), getClass(), finalDistributorId,finalUserId, finalPlacementName);
                        listener.onNetworkInitializationFinished(DraraTixAdapterConfiguration.class, LogMessages.ADAPTER_CONFIGURATION_ERROR.getText());
                    }
                });
            }
        } catch (Exception error) {
            // Any exception raised while reading the map, querying the repository or calling
            // initialize is reported as the configuration error rather than thrown.
            listener.onNetworkInitializationFinished(DraraTixAdapterConfiguration.class, LogMessages.ADAPTER_CONFIGURATION_ERROR.getText());
        }
    }

    @Nullable
    @Override
    public String getBidding(@NotNull Context context) {
        // No bidding token is supplied for this network.
        return null;
    }

    @NotNull
    @Override
    public String getNetworkSdkVersion() {
        return null;
    }


}
