// Stand-in for Chartboost's SDK entry: keeps the data use consents by name; a start ends on a later
// main-looper turn, failing without an app id or signature.
package com.chartboost.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.chartboost.sdk.callbacks.StartCallback;
import com.chartboost.sdk.events.StartError;
import com.chartboost.sdk.privacy.model.DataUseConsent;

import java.util.HashMap;
import java.util.Map;

public class Chartboost {
    private static final Map<String, Object> consents = new HashMap<>();
    private static boolean started;
    private static LoggingLevel loggingLevel;

    public static void addDataUseConsent(Context context, DataUseConsent consent) {
        consents.put(consent.getPrivacyStandard(), consent.getConsent());
    }

    public static void startWithAppId(Context context, String appId, String appSignature, StartCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            started = !TextUtils.isEmpty(appId) && !TextUtils.isEmpty(appSignature);
            callback.onStartCompleted(started ? null : new StartError(StartError.Code.INVALID_CREDENTIALS));
        });
    }

    public static boolean isSdkStarted() {
        return started;
    }

    public static void setLoggingLevel(LoggingLevel level) {
        loggingLevel = level;
    }
}
