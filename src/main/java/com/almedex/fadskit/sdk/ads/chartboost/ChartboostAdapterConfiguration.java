/*
 * Starts the Chartboost SDK for the mediation layer and passes on the user's privacy consent.
 * initializeNetwork passes a non-empty configuration to initializeChartboostSdk, which first sends
 * the GDPR and CCPA flags from the kit repository to Chartboost and then checks the app id and
 * signature keys before starting the SDK. Both entry points lock the class object, so consent and
 * start steps never run at the same time from two threads.
 */
package com.almedex.fadskit.sdk.ads.chartboost;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.LoggingLevel;
import com.chartboost.sdk.callbacks.StartCallback;
import com.chartboost.sdk.events.StartError;
import com.chartboost.sdk.privacy.model.GDPR;
import com.almedex.fadskit.sdk.baseadapters.FadsBaseAdapterConfiguration;
import com.almedex.fadskit.sdk.baseadapters.FadsOnNetworkInitializationFinishedListener;
import com.almedex.fadskit.sdk.injection.FadsKitServiceLocator;
import com.almedex.fadskit.sdk.logs.LogManager;
import com.almedex.fadskit.sdk.logs.LogMessages;

import java.util.Map;

/**
 * Работа с инифиализацией Chartboost SDK
 */
public class ChartboostAdapterConfiguration extends FadsBaseAdapterConfiguration {
    private static final String ADAPTER_NAME = "ChartboostAdapterConfiguration";

    /**
     * Both keys must be present in the server extras before a start is attempted.
     */
    private static final String APP_ID_KEY = "appId";
    private static final String APP_SIGNATURE_KEY = "appSignature";

    /**
     * Turns one boolean into Chartboost's GDPR model: true registers BEHAVIORAL consent and false
     * registers NON_BEHAVIORAL. A null context only logs, and nothing is registered.
     */
    private static void addChartboostPrivacyConsent(Context context, boolean consented) {
        if (context == null) {
            LogManager.Companion.log(ADAPTER_NAME + " Skipped setting Chartboost Privacy consent as context is null.");
        } else {
            GDPR gdpr = consented ? new GDPR(GDPR.GDPR_CONSENT.BEHAVIORAL) : new GDPR(GDPR.GDPR_CONSENT.NON_BEHAVIORAL);
            if (consented) {
                LogManager.Companion.log(ADAPTER_NAME + " Setting Chartboost GDPR data use consent as BEHAVIORAL");
                Chartboost.addDataUseConsent(context,  gdpr);
            } else {
                LogManager.Companion.log(ADAPTER_NAME + " Setting Chartboost GDPR data use consent as NON_BEHAVIORAL");
                Chartboost.addDataUseConsent(context,  gdpr);
            }
        }
    }

    /**
     * Returns false when either key is missing, and true otherwise. True means only that the SDK
     * was already started or a start was requested, because the start callback ignores its result.
     * Consent is applied before the key check, so it is registered even when false is returned.
     */
    public static synchronized boolean initializeChartboostSdk(@NonNull final Context context,
                                                               @NonNull Map<String, String> serverExtras) {

        boolean logsEnabled = false;

        final FadsKitServiceLocator serviceLocator = FadsKitServiceLocator.Companion.getServiceLocator();

        if(serviceLocator != null) {

            // GDPR consent is sent only when the repository says GDPR applies, and the consented
            // flag then picks behavioral or non-behavioral.
            if (serviceLocator.fadsKitRepository().getBoolean("fAdsKitSetGDPRisApply")) {
                addChartboostPrivacyConsent(context,
                        serviceLocator.fadsKitRepository().getBoolean("fAdsKitSetGDPRisConsented"));
            }

            // A CCPA opt-out needs both flags to be true and is expressed as non-behavioral
            // consent. When GDPR consent was also given, this call registers non-behavioral
            // consent after the behavioral one.
            if (serviceLocator.fadsKitRepository().getBoolean("isCCPAisApply") &&
                    serviceLocator.fadsKitRepository().getBoolean("isCCPAisOptOut")) {
                addChartboostPrivacyConsent(context, false);
            }

            // Without a service locator, no consent is set and logging stays off.
            logsEnabled = serviceLocator.fadsKitRepository().isLogEnabled();

        }

        // Проверяем наличие ключей в extras
        if (!serverExtras.containsKey(APP_ID_KEY)) {
            return false;
        }

        if (!serverExtras.containsKey(APP_SIGNATURE_KEY)) {
            return false;
        }

        // Инициализация SDK сети, если это не было сделано ранее
        if (!Chartboost.isSdkStarted()) {
            // The start runs only while Chartboost reports that it is not started, so repeated
            // initialization does not start it again.
            Chartboost.startWithAppId(context,
                    serverExtras.get(APP_ID_KEY),
                    serverExtras.get(APP_SIGNATURE_KEY),
                    new StartCallback() {
                @Override
                public void onStartCompleted(@Nullable StartError startError) {
                }
            });

            // The logging level is changed only together with a new start. If the SDK was already
            // running, the level is left as it was.
            if (logsEnabled) {
                Chartboost.setLoggingLevel(LoggingLevel.ALL);
            }

        }

        return true;
    }

    /**
     * A null or empty configuration skips initialization. Any Throwable is logged with its message
     * and swallowed. The listener then gets the success text in every case, including a false
     * return from initializeChartboostSdk.
     */
    @Override
    public void initializeNetwork(@NonNull Context context, @Nullable Map<String, String> configuration, @NonNull FadsOnNetworkInitializationFinishedListener listener) {
        synchronized (ChartboostAdapterConfiguration.class) {
            try {
                if (configuration != null && !configuration.isEmpty()) {
                    initializeChartboostSdk(context, configuration);
                }
            } catch (Throwable e) {
                LogManager.Companion.log(ADAPTER_NAME + "\n Initializing Chartboost has encountered an exception." + e.getMessage());
            }
        }
        listener.onNetworkInitializationFinished(ChartboostAdapterConfiguration.class, LogMessages.ADAPTER_INITIALIZATION_SUCCESS.getText());
    }

    /**
     * This adapter offers no bidding token, so the result is always null.
     */
    @Nullable
    @Override
    public String getBidding(@NonNull Context context) {
        return null;
    }
}
