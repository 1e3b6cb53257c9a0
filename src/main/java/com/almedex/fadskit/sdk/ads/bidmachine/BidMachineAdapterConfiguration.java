/*
 * Starts the BidMachine SDK for the ad kit. It requires a sellerID in the configuration, sets the
 * SDK's logging and test mode from the kit's log setting, and applies the stored GDPR flags before
 * initializing. Completion reaches the listener from the SDK's initialization callback. getBidding
 * supplies no token, and the network SDK version is a fixed string.
 */
package com.almedex.fadskit.sdk.ads.bidmachine;

import android.content.Context;

import com.almedex.fadskit.sdk.baseadapters.FadsBaseAdapterConfiguration;
import com.almedex.fadskit.sdk.baseadapters.FadsOnNetworkInitializationFinishedListener;
import com.almedex.fadskit.sdk.injection.FadsKitServiceLocator;
import com.almedex.fadskit.sdk.logs.LogMessages;

import io.bidmachine.BidMachine;
import io.bidmachine.InitializationCallback;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BidMachineAdapterConfiguration extends FadsBaseAdapterConfiguration {

    @Override
    public void initializeNetwork(
            @NotNull Context context,
            @Nullable Map<String, String> configuration,
            @NotNull FadsOnNetworkInitializationFinishedListener listenerFads) {
        // A missing map or a missing sellerID key ends setup at once with
        // ADAPTER_CONFIGURATION_ERROR, before any SDK call. This guarantees the key is present for
        // the later configuration.get lookup.
        if (configuration == null || !configuration.containsKey("sellerID")) {
            listenerFads.onNetworkInitializationFinished(
                    BidMachineAdapterConfiguration.class,
                    LogMessages.ADAPTER_CONFIGURATION_ERROR.name());
            return;
        }
        FadsKitServiceLocator fadsKitServiceLocator = FadsKitServiceLocator.Companion.getServiceLocator();
        if (fadsKitServiceLocator == null) return;
        // Logging and test mode are switched together from the one repository flag, so turning on
        // kit logs also puts the SDK in test mode.
        if (fadsKitServiceLocator.fadsKitRepository().isLogEnabled()) {
            BidMachine.setLoggingEnabled(true);
            BidMachine.setTestMode(true);
        } else {
            BidMachine.setLoggingEnabled(false);
            BidMachine.setTestMode(false);
        }
        // GDPR subject and consent are set only when the stored apply flag is true, with consent
        // taken from the stored consent flag. Otherwise neither call is made.
        if (fadsKitServiceLocator.fadsKitRepository().getBoolean("fAdsKitSetGDPRisApply")) {
            BidMachine.setSubjectToGDPR(true);
            BidMachine.setConsentConfig(
                    fadsKitServiceLocator.fadsKitRepository().getBoolean("fAdsKitSetGDPRisConsented"), null);
        }
        // Success is reported only from onInitialized, so the listener learns of completion when
        // the SDK finishes, not when this method returns.
        BidMachine.initialize(context, configuration.get("sellerID"), new InitializationCallback() {
            @Override
            public void onInitialized() {
                listenerFads.onNetworkInitializationFinished(
                        BidMachineAdapterConfiguration.class,
                        LogMessages.ADAPTER_CONFIGURATION.name());
            }
        });
    }

    @Nullable
    @Override
    public String getBidding(@NotNull Context context) {
        return null;
    }

    @NotNull
    @Override
    public String getNetworkSdkVersion() {
        return "1.9.10";
    }
}
