/*
 * Initializes the Amazon ad SDK from a configuration map that must hold "appKey", registering it
 * against the service locator's current activity rather than the passed context. It then sets the
 * supported MRAID versions, a custom MRAID policy, disables geolocation, applies logging and test
 * mode from the repository's log flag, and maps the stored GDPR flags to a consent status. The
 * listener hears success when the SDK reports itself initialized, and hears an error when any step
 * throws.
 */
package com.almedex.fadskit.sdk.ads.amazon;

import android.content.Context;

import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.MRAIDPolicy;
import com.almedex.fadskit.sdk.baseadapters.FadsBaseAdapterConfiguration;
import com.almedex.fadskit.sdk.baseadapters.FadsOnNetworkInitializationFinishedListener;
import com.almedex.fadskit.sdk.injection.FadsKitServiceLocator;
import com.almedex.fadskit.sdk.logs.LogManager;
import com.almedex.fadskit.sdk.logs.LogMessages;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * AmazonAdapterConfiguration is the network configuration for the Amazon adapter.
 * Contains static information about the low level sdk and methods to initialize the low level network
 */
public class AmazonAdapterConfiguration extends FadsBaseAdapterConfiguration {

    /**
     * Method to return adapter low level network version
     * @return network version
     */
    @NotNull
    @Override
    public String getNetworkSdkVersion() {
        return "8.3.1";
    }

    /**
     * Method to return data for adapter bidding
     * @param context - valid application context
     * @return data for adapter bidding
     */
    @Nullable
    @Override
    public String getBidding(@NotNull Context context) {
        // No bidding data is supplied from the configuration; bidding happens in the ad format
        // adapters.
        return null;
    }

    /**
     * Initialization network adapter method
     * @param context application context
     * @param configuration data low level network
     * @param listener listener for initialization result
     */
    @Override
    public void initializeNetwork(@NotNull Context context, @Nullable Map<String, String> configuration, @NotNull FadsOnNetworkInitializationFinishedListener listener) {
        try {
            // If the service locator or its activity is null, nothing is registered or logged, and
            // the flow still falls through to the initialization check below.
            if (configuration != null && configuration.containsKey("appKey")) {
                FadsKitServiceLocator fadsKitServiceLocator = FadsKitServiceLocator.Companion.getServiceLocator();
                if (fadsKitServiceLocator != null && fadsKitServiceLocator.getActivity() != null) {
                    AdRegistration.getInstance(configuration.get("appKey"), fadsKitServiceLocator.getActivity());
                    String[] mraidSupport = new String[3];
                    mraidSupport[0] = "1.0";
                    mraidSupport[1] = "2.0";
                    mraidSupport[2] = "3.0";
                    // Advertising all three versions lets creatives of any of them render.
                    AdRegistration.setMRAIDSupportedVersions(mraidSupport);
                    AdRegistration.setMRAIDPolicy(MRAIDPolicy.CUSTOM);
                    AdRegistration.useGeoLocation(false);
                    // Logging and test mode are only switched on when the repository's log flag is
                    // set and "isTest" is present. With the log flag off, logging is forced off
                    // and the test mode setting is left unchanged.
                    if (fadsKitServiceLocator.fadsKitRepository().isLogEnabled()) {
                        if (configuration.containsKey("isTest")) {
                            // Only the exact string "1" enables testing, so "true" or "0" both
                            // disable it. A key present with a null value throws here and ends in
                            // the outer catch as a configuration error.
                            boolean isTest = configuration.get("isTest").equals("1");

                            try {
                                AdRegistration.enableLogging(true);
                                AdRegistration.enableTesting(isTest);
                            }
                            catch (Exception ex) {
                                LogManager.Companion.log(ex.getMessage());
                            }
                        }
                    } else {
                        AdRegistration.enableLogging(false);
                    }
                    // update GDPR information
                    boolean isGDPRApplied = fadsKitServiceLocator.fadsKitRepository().getBoolean("fAdsKitSetGDPRisApply");
                    boolean isGDPRConsented = fadsKitServiceLocator.fadsKitRepository().getBoolean("fAdsKitSetGDPRisConsented");

                    // Mapping: applied and consented gives EXPLICIT_YES, applied alone gives
                    // EXPLICIT_NO, and not applied gives CONSENT_NOT_DEFINED. The CMP flavor is
                    // set only when GDPR applies.
                    if (isGDPRApplied) {
                        AdRegistration.setCMPFlavor(AdRegistration.CMPFlavor.CMP_NOT_DEFINED);

                        if (isGDPRConsented) {
                            AdRegistration.setConsentStatus(AdRegistration.ConsentStatus.EXPLICIT_YES);
                        }
                        else {
                            AdRegistration.setConsentStatus(AdRegistration.ConsentStatus.EXPLICIT_NO);
                        }
                    }
                    else {
                        AdRegistration.setConsentStatus(AdRegistration.ConsentStatus.CONSENT_NOT_DEFINED);
                    }
                }
            }
            else {
                LogManager.Companion.log(LogMessages.ADAPTER_CONFIGURATION_ERROR.getText() + "appKey is empty");
            }
            // This check also runs when "appKey" was missing, so an SDK registered by an earlier
            // call still reports success.
            if (AdRegistration.isInitialized()) {
                listener.onNetworkInitializationFinished(AmazonAdapterConfiguration.class, LogMessages.ADAPTER_INITIALIZATION_SUCCESS.getText());
            }
        }
        catch (Exception ex) {
            // The same message is both logged and passed to the listener as the initialization
            // result.
            LogManager.Companion.log(LogMessages.ADAPTER_CONFIGURATION_ERROR.getText() + "appKey " + ex.getLocalizedMessage());
            listener.onNetworkInitializationFinished(AmazonAdapterConfiguration.class, LogMessages.ADAPTER_CONFIGURATION_ERROR.getText() + "appKey " + ex.getLocalizedMessage());
        }
    }
}
