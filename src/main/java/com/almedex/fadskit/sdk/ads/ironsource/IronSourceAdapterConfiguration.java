/*
 * Initializes the ironSource SDK in demand-only mode for rewarded video and interstitial ad units,
 * using the Activity held by the kit's service locator. It then passes the stored GDPR and CCPA
 * flags from the kit repository to the SDK, reports success or a configuration error to the
 * listener, and sets the SDK's logging from the same repository. Other methods return the SDK
 * version and bidding data, and translate ironSource errors into the kit's LogMessages.
 */
package com.almedex.fadskit.sdk.ads.ironsource;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.almedex.fadskit.sdk.baseadapters.FadsBaseAdapterConfiguration;
import com.almedex.fadskit.sdk.baseadapters.FadsOnNetworkInitializationFinishedListener;
import com.almedex.fadskit.sdk.injection.FadsKitServiceLocator;
import com.almedex.fadskit.sdk.logs.LogManager;
import com.almedex.fadskit.sdk.logs.LogMessages;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.utils.IronSourceUtils;
import com.ironsource.sdk.utils.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class IronSourceAdapterConfiguration extends FadsBaseAdapterConfiguration {
    /**
     * Instance field used as the log tag and inside the message about a missing Activity context.
     */
    private final String ADAPTER_NAME = IronSourceAdapterConfiguration.class.getSimpleName();
    public static final String DEFAULT_INSTANCE_ID = "0";

    /**
     * Success requires a non-null configuration, a non-empty "applicationKey" and a service
     * locator holding an Activity. The listener is called once per call, after the lock is
     * released, with either the success or the configuration-error text.
     */
    @Override
    public void initializeNetwork(@NotNull Context context, @Nullable Map<String, String> configuration, @NotNull FadsOnNetworkInitializationFinishedListener listener) {
        boolean successInitialization = false;
        // Locks on the class object, so concurrent calls from any instance run the initialization
        // one at a time.
        synchronized (IronSourceAdapterConfiguration.class) {
            if (configuration != null) {
                try {
                    String appKey = configuration.get("applicationKey");
                    if (TextUtils.isEmpty(appKey)) {
                        LogManager.Companion.log("ironSource's initialization not started. Ensure ironSource's " + "applicationKey");
                    } else {
                        FadsKitServiceLocator serviceLocator = FadsKitServiceLocator.Companion.getServiceLocator();
                        // The SDK gets the locator's Activity, not the context parameter; the
                        // context is only checked in the branch below.
                        if (serviceLocator != null && serviceLocator.getActivity() != null) {
                            IronSource.initISDemandOnly(serviceLocator.getActivity(), appKey, getIronSourceAdUnitsToInitList());
                            // The flag is set before the consent calls, so an exception thrown by
                            // them is logged in the catch but success is still reported.
                            successInitialization = true;
                            // Consent follows the stored flag when GDPR applies. Outside GDPR only a
                            // given consent is passed, and a false flag leaves the SDK's state as is.
                            if (serviceLocator.fadsKitRepository().getBoolean("fAdsKitSetGDPRisApply")
                                    || serviceLocator.fadsKitRepository().getBoolean("fAdsKitSetGDPRisConsented")) {
                                IronSource.setConsent(serviceLocator.fadsKitRepository().getBoolean("fAdsKitSetGDPRisConsented"));
                            }
                            // Once initialization is reached, "do_not_sell" is always written, as
                            // "true" or "false".
                            if (serviceLocator.fadsKitRepository().getBoolean("isCCPAisOptOut")) {
                                IronSource.setMetaData("do_not_sell", "true");
                            } else {
                                IronSource.setMetaData("do_not_sell", "false");
                            }
                        } else if (!(context instanceof Activity)) {
                            LogManager.Companion.log(ADAPTER_NAME, "IronSource's initialization via " + ADAPTER_NAME + " not started. An Activity Context is needed.");
                        }
                    }
                } catch (Exception exception) {
                    // Exceptions are logged and swallowed, so the listener is still notified
                    // below.
                    LogManager.Companion.log("Initializing ironSource has encountered an exception." + exception.getLocalizedMessage());
                }
            }
        }

        if (successInitialization) {
            listener.onNetworkInitializationFinished(IronSourceAdapterConfiguration.class, LogMessages.ADAPTER_INITIALIZATION_SUCCESS.getText());
        } else {
            listener.onNetworkInitializationFinished(IronSourceAdapterConfiguration.class, LogMessages.ADAPTER_CONFIGURATION_ERROR.getText());
        }
        // Runs on every call, whether or not initialization succeeded; a null locator falls
        // through to passing 1.
        FadsKitServiceLocator serviceLocator = FadsKitServiceLocator.Companion.getServiceLocator();
        if (serviceLocator != null && serviceLocator.fadsKitRepository().isLogEnabled()) {
            Logger.enableLogging(0);
        } else {
            Logger.enableLogging(1);
        }
    }

    /**
     * Builds a new two-element array on each call, rewarded video first, then interstitial.
     */
    public IronSource.AD_UNIT[] getIronSourceAdUnitsToInitList() {
        List<IronSource.AD_UNIT> adUnits = new ArrayList<>();
        adUnits.add(IronSource.AD_UNIT.REWARDED_VIDEO);
        adUnits.add(IronSource.AD_UNIT.INTERSTITIAL);
        return adUnits.toArray(new IronSource.AD_UNIT[adUnits.size()]);
    }

    @NonNull
    @Override
    public String getNetworkSdkVersion() {
        // A non-empty version string from the SDK is returned unchanged.
        String sdkVersion = IronSourceUtils.getSDKVersion();
        if (!TextUtils.isEmpty(sdkVersion)) {
            return sdkVersion;
        } else {
            sdkVersion = IronSourceUtils.getSDKVersion();
            int index = sdkVersion.lastIndexOf('.');
            return sdkVersion.substring(0, index);
        }

    }

    /**
     * Bidding data comes from the SDK's demand-only API; the context argument is not used.
     */
    @Override
    public @Nullable
    String getBidding(@NotNull Context context) {
        return IronSource.getISDemandOnlyBiddingData();
    }

    /**
     * A null error maps to INTERNAL_ERROR, the same result as code 510, and any code not listed
     * maps to UNSPECIFIED; for example, 505 yields ADAPTER_CONFIGURATION_ERROR and 511 yields
     * UNSPECIFIED.
     */
    public static LogMessages getErrorCode(IronSourceError ironSourceError) {

        if (ironSourceError == null) {
            return LogMessages.INTERNAL_ERROR;
        }

        // Maps ironSource error codes to the kit's messages
        switch (ironSourceError.getErrorCode()) {
            case 501:
            case 505:
            case 506:
            case 508:
                return LogMessages.ADAPTER_CONFIGURATION_ERROR;
            case 502:
                return LogMessages.VIDEO_CACHE_ERROR;
            case 509:
                return LogMessages.NETWORK_NO_FILL;
            case 510:
                return LogMessages.INTERNAL_ERROR;
            case 520:
                return LogMessages.NO_CONNECTION;
            case 1053:
                return LogMessages.ERROR_DO_RV_LOAD_ALREADY_IN_PROGRESS;
            default:
                return LogMessages.UNSPECIFIED;
        }

    }
}
