/*
 * Acts as the single shared gateway to Vungle SDK state for the ad adapters. It keeps a static
 * init state that moves from NOTINITIALIZED to INITIALIZING and then to INITIALIZED, or back to
 * NOTINITIALIZED on error. It also wraps the SDK queries for playability and placement validity.
 * initVungle registers wrapper info, marks the state as initializing, then starts SDK init. The
 * callback updates the state and, on success, pushes a consent status built from stored flags.
 */
package com.almedex.fadskit.sdk.ads.vungle;

import android.content.Context;

import androidx.annotation.NonNull;

import com.almedex.fadskit.sdk.injection.FadsKitServiceLocator;
import com.almedex.fadskit.sdk.logs.LogManager;
import com.almedex.fadskit.sdk.logs.LogMessages;
import com.vungle.warren.AdConfig;
import com.vungle.warren.Banners;
import com.vungle.warren.InitCallback;
import com.vungle.warren.Plugin;
import com.vungle.warren.Vungle;
import com.vungle.warren.VungleApiClient;
import com.vungle.warren.VungleSettings;
import com.vungle.warren.error.VungleException;

public class VungleRouter {

    /**
     * Created eagerly; every adapter constructor fetches this same instance.
     */
    private static final VungleRouter sInstance = new VungleRouter();
    private enum SDKInitState {
        NOTINITIALIZED,
        INITIALIZING,
        INITIALIZED
    }
    /**
     * Static, so all callers see one state no matter which instance they hold; it is written from
     * the init callbacks.
     */
    private static SDKInitState sInitState = SDKInitState.NOTINITIALIZED;

    private static final String ADAPTER_NAME = "VungleRouter";

    public static VungleRouter getInstance() {
        return sInstance;
    }

    public void initVungle(Context context, String appId) {
        final String wrapperVersion = "6.10.2.0".replace('.', '_');

        //Always set wrapper info before vungle init
        Plugin.addWrapperInfo(VungleApiClient.WrapperFramework.vunglehbs, wrapperVersion);

        InitCallback initCallback = new InitCallback() {
            @Override
            public void onSuccess() {
                LogManager.Companion.log(LogMessages.ADAPTER_CONFIGURATION.getText()
                        , ADAPTER_NAME + "SDK is initialized successfully. ");
                sInitState = SDKInitState.INITIALIZED;
                FadsKitServiceLocator serviceLocator = FadsKitServiceLocator.Companion.getServiceLocator();
                // Consent is pushed only when a service locator with an activity exists; otherwise
                // the SDK gets no consent update from here.
                if (serviceLocator != null && serviceLocator.getActivity() != null) {
                    // Both branches map the consented flag the same way, so for example
                    // applies=false with consented=true still gives OPTED_IN.
                    boolean isGDPRApplies = serviceLocator.fadsKitRepository().getBoolean("fAdsKitSetGDPRisApply");
                    if (isGDPRApplies) {
                        boolean isGDPRConsented = serviceLocator.fadsKitRepository().getBoolean("fAdsKitSetGDPRisConsented");
                        if (isGDPRConsented) {
                            Vungle.updateConsentStatus(Vungle.Consent.OPTED_IN, "");
                        } else {
                            Vungle.updateConsentStatus(Vungle.Consent.OPTED_OUT, "");
                        }
                    } else {
                        boolean isGDPRConsented = serviceLocator.fadsKitRepository().getBoolean("fAdsKitSetGDPRisConsented");
                        Vungle.updateConsentStatus(isGDPRConsented ? Vungle.Consent.OPTED_IN : Vungle.Consent.OPTED_OUT, "");
                    }
                }
            }

            @Override
            public void onError(VungleException throwable) {
                LogManager.Companion.log(LogMessages.ADAPTER_CONFIGURATION.getText()
                        , ADAPTER_NAME + " SDK is initialized with error. " + throwable);
                // Back to NOTINITIALIZED, so isVungleInitialized returns false and rewarded loads
                // fail until initVungle runs again.
                sInitState = SDKInitState.NOTINITIALIZED;
            }

            @Override
            public void onAutoCacheAdAvailable(String placementId) {
                LogManager.Companion.log(LogMessages.ADAPTER_CONFIGURATION.getText()
                        , ADAPTER_NAME + " onAutoCacheAdAvailable. " + placementId);
            }
        };

        // Set before init, so an answer the SDK gives from inside init is not overwritten.
        sInitState = SDKInitState.INITIALIZING;
        // Passes the application context rather than the context it was given.
        Vungle.init(appId, context.getApplicationContext(), initCallback, new VungleSettings.Builder().build());
    }

    public boolean isVungleInitialized() {
        // Returns true while init is still in progress as well as after success.
        if (sInitState == SDKInitState.NOTINITIALIZED)
            return false;
        if (sInitState == SDKInitState.INITIALIZING)
            return true;
        if (sInitState == SDKInitState.INITIALIZED)
            return true;
        return Vungle.isInitialized();
    }

    public boolean isAdPlayableForPlacement(String placementId) {
        return Vungle.canPlayAd(placementId);
    }

    public boolean isValidPlacement(String placementId) {
        // Relies on the SDK's own initialized flag, not the router state, so during INITIALIZING
        // this can be false while isVungleInitialized is true.
        return Vungle.isInitialized() && Vungle.getValidPlacements().contains(placementId);
    }

    boolean isBannerAdPlayable(@NonNull String placementId, @NonNull AdConfig.AdSize adSize) {
        // Package-private banner check that asks Vungle's banner API about a placement and size.
        return Banners.canPlayAd(placementId, adSize);
    }
}
