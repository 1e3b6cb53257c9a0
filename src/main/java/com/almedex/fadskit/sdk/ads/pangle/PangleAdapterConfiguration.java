/*
 * Initializes the Pangle SDK once per process from the network configuration and exposes the SDK
 * manager and a bidding token. initializeNetwork runs under the class lock and calls pangleSdkInit
 * with the app id and debug flag. It then reports either success or a configuration error to the
 * listener. pangleSdkInit copies the GDPR and CCPA flags from the FadsKit repository onto a
 * TTAdConfig before it calls TTAdSdk.init. The static sIsSDKInitialized flag is shared by all
 * callers and stops repeated init calls.
 */
package com.almedex.fadskit.sdk.ads.pangle;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.almedex.fadskit.sdk.baseadapters.FadsBaseAdapterConfiguration;
import com.almedex.fadskit.sdk.baseadapters.FadsOnNetworkInitializationFinishedListener;
import com.almedex.fadskit.sdk.injection.FadsKitServiceLocator;
import com.almedex.fadskit.sdk.logs.LogManager;
import com.almedex.fadskit.sdk.logs.LogMessages;

import java.util.Map;

public class PangleAdapterConfiguration extends FadsBaseAdapterConfiguration {
    /**
     * Shared by all instances. Set once init has been requested and never reset, so later calls
     * skip init even if the SDK's fail callback reports a failure afterwards.
     */
    private static boolean sIsSDKInitialized = false;
    private static final String ADAPTER_NAME = PangleAdapterConfiguration.class.getSimpleName();
    public static final String APP_ID_EXTRA_KEY = "appId";
    public static final String IS_DEBUG = "isDebug";
    public static final String AD_PLACEMENT_ID_EXTRA_KEY = "placementId";
    public static final int CONTENT_TYPE_ERROR = 40000;
    public static final int PLACEMENT_EMPTY_ERROR = 40004;

    @NonNull
    @Override
    public String getNetworkSdkVersion() {
        return "";
    }

    public static TTAdManager getPangleSdkManager() {
        return TTAdSdk.getAdManager();
    }

    public static void pangleSdkInit(Context context, String appId, boolean isDeBug) {
        // An empty app id or a null context returns without setting the flag, so initializeNetwork
        // then reports a configuration error.
        if (TextUtils.isEmpty(appId) || context == null) {
            LogManager.Companion.log(ADAPTER_NAME, "Invalid Pangle app ID. Ensure the app id is valid on the dashboard.");
            return;
        }
        if (!sIsSDKInitialized) {
            LogManager.Companion.log(ADAPTER_NAME, "Pangle SDK initializes with app ID: " + appId);
            final FadsKitServiceLocator fadsKitServiceLocator = FadsKitServiceLocator.Companion.getServiceLocator();
            // -1 stays only when there is no service locator. In that case isGDPRisApply stays
            // false, so the value is never passed on.
            int subjectToGDPR = -1;
            boolean isGDPRisApply = false;
            boolean isCCPaisApply = false;
            if (fadsKitServiceLocator != null) {
                // 1 when consent is not given, 0 when it is
                subjectToGDPR = !fadsKitServiceLocator.fadsKitRepository().getBoolean("fAdsKitSetGDPRisConsented") ? 1 : 0;
                isGDPRisApply = fadsKitServiceLocator.fadsKitRepository().getBoolean("fAdsKitSetGDPRisApply");
                isCCPaisApply = fadsKitServiceLocator.fadsKitRepository().getBoolean("isCCPAisOptOut");

            }
            final TTAdConfig.Builder mBuededConfig = new TTAdConfig.Builder();
            mBuededConfig.appId(appId).debug(isDeBug).supportMultiProcess(false);
            // GDPR is passed only when the apply flag is set. For example, when it applies and
            // consent was not given, setGDPR receives 1.
            if (isGDPRisApply)
                mBuededConfig.setGDPR(subjectToGDPR);
            // When the opt-out flag is set, the SDK receives CCPA value 1.
            if (isCCPaisApply)
                mBuededConfig.setCCPA(1);
            final TTAdConfig config = mBuededConfig.build();
            TTAdSdk.init(context, config, new TTAdSdk.InitCallback() {
                @Override
                public void success() {
                    LogManager.Companion.log(ADAPTER_NAME, "Pangle SDK initializes with app ID success: " + appId);
                }

                @Override
                public void fail(int code, String msg) {
                    LogManager.Companion.log(ADAPTER_NAME, "Pangle SDK initializes with app ID fail: " + msg);
                }
            });
            // Set as soon as TTAdSdk.init returns, before either callback has reported a result.
            sIsSDKInitialized = true;
        }
    }

    @Nullable
    @Override
    public String getBidding(@NonNull Context context) {
        // Returns null when the SDK manager is null.
        return getPangleSdkManager() != null ? getPangleSdkManager().getBiddingToken() : null;
    }

    @Override
    public void initializeNetwork(@NonNull Context context, @Nullable Map<String, String> configuration, @NonNull FadsOnNetworkInitializationFinishedListener listener) {
        boolean result;
        // The class lock serializes concurrent initializeNetwork calls around the check and set of
        // the flag. pangleSdkInit takes no lock itself, so direct callers are not covered.
        synchronized (PangleAdapterConfiguration.class) {
            try {
                if (configuration == null || configuration.isEmpty()) {
                    result = false;
                } else {
                    // Debug is on only when isDebug parses to 1. For example, "1" gives true and
                    // "0" gives false, while a value that is not numeric throws and is reported as
                    // failure below.
                    pangleSdkInit(context, configuration.get(APP_ID_EXTRA_KEY), (configuration.containsKey(IS_DEBUG) && Integer.parseInt(configuration.get(IS_DEBUG)) == 1));
                    // Success here means init was requested, by this or an earlier call,
                    // without throwing.
                    result = sIsSDKInitialized;
                }
            } catch (Exception exception) {
                LogManager.Companion.log("Initializing PangleAdapterConfiguration has encountered an exception." + exception.getLocalizedMessage());
                result = false;
            }
        }
        // The listener is called outside the lock, with a single message that depends on the
        // result.
        if (result)
            listener.onNetworkInitializationFinished(PangleAdapterConfiguration.class, LogMessages.ADAPTER_INITIALIZATION_SUCCESS.getText());
        else
            listener.onNetworkInitializationFinished(PangleAdapterConfiguration.class, LogMessages.ADAPTER_CONFIGURATION_ERROR.getText());
    }
}
