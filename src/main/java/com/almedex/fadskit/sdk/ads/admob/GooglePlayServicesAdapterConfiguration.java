package com.almedex.fadskit.sdk.ads.admob;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.almedex.fadskit.sdk.baseadapters.FadsBaseAdapterConfiguration;
import com.almedex.fadskit.sdk.baseadapters.FadsOnNetworkInitializationFinishedListener;
import com.almedex.fadskit.sdk.injection.FadsKitServiceLocator;
import com.almedex.fadskit.sdk.logs.LogManager;
import com.almedex.fadskit.sdk.logs.LogMessages;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;

import java.util.Map;

/**
 * AdMob network initializer
 */
public class GooglePlayServicesAdapterConfiguration extends FadsBaseAdapterConfiguration {

    @Nullable
    private static Bundle rdpBundle;


    /**
     * check stored CCPA/GDPR consent and add npa info to AdRequest
     *
     * @param builder AdRequest.Builder
     * @return applied builder
     */
    @NonNull
    public static AdRequest.Builder forwardNpaIfSet(@NonNull AdRequest.Builder builder) {
        //for None personalized add {"npa", "1"}
        Bundle bundle = new Bundle();
        // Without a service locator no consent values can be read, so no npa extra is added and
        // the builder is returned unchanged.
        FadsKitServiceLocator serviceLocator = FadsKitServiceLocator.Companion.getServiceLocator();
        if (serviceLocator != null) {
            boolean isCCPAisOptOut = serviceLocator.fadsKitRepository().getBoolean("isCCPAisOptOut");
            boolean fAdsKitSetGDPRisApply = serviceLocator.fadsKitRepository().getBoolean("fAdsKitSetGDPRisApply");
            boolean fAdsKitSetGDPRisConsented = serviceLocator.fadsKitRepository().getBoolean("fAdsKitSetGDPRisConsented");

            // Non-personalized ads are requested on a CCPA opt-out, or when GDPR applies and
            // consent is missing. For example, apply=true with consented=false gives npa 1, while
            // apply=false never does, whatever the consent flag.
            if (isCCPAisOptOut || (fAdsKitSetGDPRisApply && !fAdsKitSetGDPRisConsented)) {
                bundle.putString("npa", "1");
                LogManager.Companion.log(LogMessages.CONSENT_NETWORK.getText(),GooglePlayServicesAdapterConfiguration.class.getName(), "npa 1");
            }
        }
        // The stored restricted data processing value, if any, travels with the same extras.
        Bundle rdp = rdpBundle;
        if (rdp != null) {
            bundle.putAll(rdp);
        }
        // Extras are attached only when a flag or an rdp value was set, so a fully consented
        // request without rdp carries no AdMob network extras.
        if (!bundle.isEmpty()) {
            builder.addNetworkExtrasBundle(AdMobAdapter.class, bundle);
        }
        return builder;
    }

    /**
     * store restricted data processing value in bundle
     * @param rdp String
     */
    private static void setRdpBundle(final String rdp) {
        // Each call replaces the shared static bundle, so the last configuration with an "rdp" key
        // wins. A null value is stored as is.
        rdpBundle = new Bundle();
        rdpBundle.putString("rdp", rdp);
    }

    /***
     * @return null, bidding is not supported by this adapter
     */
    @Override
    @Nullable
    public String getBidding(@Nullable Context context) {
        return null;
    }

    /**
     * @return AdMob network SDK
     */
    @Override
    @NonNull
    public String getNetworkSdkVersion() {
        return "21.0.0";
    }

    /**
     * init AdMob SDK
     *
     * @param context        Context
     * @param configuration  Map<String, String> additional network parameters
     * @param fadsKitInitializedCallback callback
     */
    @Override
    public void initializeNetwork(@NonNull final Context context,
                                  @Nullable Map<String, String> configuration,
                                  @NonNull final FadsOnNetworkInitializationFinishedListener fadsKitInitializedCallback) {
        // The class lock keeps concurrent initializations from interleaving the SDK calls and the
        // static rdp bundle update.
        synchronized (GooglePlayServicesAdapterConfiguration.class) {
            try {
                // This must run before MobileAds.initialize so AdMob does not start its own
                // mediation adapters.
                MobileAds.disableMediationAdapterInitialization(context);
                // The listener reports success only when the SDK calls back, which can be after
                // this method returns.
                MobileAds.initialize(context.getApplicationContext(),
                        initializationStatus -> fadsKitInitializedCallback.onNetworkInitializationFinished(
                                GooglePlayServicesAdapterConfiguration.class, LogMessages.ADAPTER_CONFIGURATION.name())
                );

                if (configuration != null && !configuration.isEmpty()) {
                    if (configuration.containsKey("rdp")) {
                        setRdpBundle(configuration.get("rdp"));
                    }
                }

            } catch (Exception e) {
                // Reports the error through the same callback, so the caller is told about init in
                // both the success and the failure path.
                fadsKitInitializedCallback.onNetworkInitializationFinished(
                        GooglePlayServicesAdapterConfiguration.class, LogMessages.ADAPTER_CONFIGURATION_ERROR.name());
            }
        }
    }
}
