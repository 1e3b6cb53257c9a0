/*
 * Reports why the app's previous process ended. On Android 11 (API R) and later, it reads the
 * newest ApplicationExitInfo record for the package on a background thread. If a record exists, it
 * sends an appExitReasonData event to the listener back on the UI thread. Nothing happens when the
 * listener is null or the device is older. Each stage catches Throwable and only logs it, so no
 * failure reaches the caller.
 */
package com.almedex.applovinmax;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.RequiresApi;

import com.almedex.applovinmax.logs.LogManager;

import java.util.HashMap;
import java.util.List;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.jetbrains.annotations.Nullable;

class FAdsEventAssertChecker {

    /**
     * Returns at once; the lookup and the listener call run later through taskExecutor, first on a
     * background thread and then posted to the UI thread.
     */
    static void check(final Context context, final FadsTaskExecutor taskExecutor, @Nullable final FAdsApplovinMaxListener listener) {
        try {
            if (null == listener) return;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                taskExecutor.runOnBackgroundThread(new Function0<Unit>() {
                    @Override
                    public Unit invoke() {
                        try {
                            // A null result means the system returned no exit record, and then no
                            // event is sent.
                            Pair<Integer, String> result = getLastExitReason(context);
                            if (result != null) {
                                final HashMap<String, String> params = new HashMap<>();
                                params.put("event", "appExitReasonData");
                                params.put("reasonCode", String.valueOf(result.getFirst()));
                                params.put("reasonDescription", result.getSecond());
                                // The mediation version is added before the map is handed to the
                                // UI thread; the map is not changed after that.
                                FAdsUtils.setMediationVersionV3(params);
                                taskExecutor.runOnUiThread(() -> {
                                    try {
                                        listener.FAdsEvent("ad_sdk_data", params, EventLevel.DEFAULT.level());
                                    } catch (Throwable t) {
                                        LogManager.Companion.writeLogs("FadsApplicationExitInfo throwable: %s ", t.getLocalizedMessage());
                                    }
                                    return Unit.INSTANCE;
                                });
                            }
                        } catch (Throwable t) {
                            LogManager.Companion.writeLogs("FadsApplicationExitInfo throwable: %s ", t.getLocalizedMessage());
                        }
                        return Unit.INSTANCE;
                    }
                });
            }
        } catch (Throwable t) {
            LogManager.Companion.writeLogs("FadsApplicationExitInfo error: %s ", t.getLocalizedMessage());
        }
    }

    @Nullable
    @RequiresApi(api = Build.VERSION_CODES.R)
    private static Pair<Integer, String> toReasonPair(@Nullable List<ApplicationExitInfo> result) {
        Pair<Integer, String> reason = null;
        if (result != null && !result.isEmpty()) {
            ApplicationExitInfo applicationExitInfo = result.get(0);
            String description = FAdsUtils.getMaxAllowedStringForFirebase(TextUtils.isEmpty(applicationExitInfo.getDescription()) ? "none" : applicationExitInfo.getDescription());
            reason = new Pair<>(applicationExitInfo.getReason(), description);
        }
        return reason;
    }

    @Nullable
    private static Pair<Integer, String> getLastExitReason(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // A pid of 0 matches any process of this package, and maxNum 1 returns at most the most
        // recent exit. The SDK check repeats the one in check because this API exists only from
        // API R.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.R ? null : toReasonPair(activityManager.getHistoricalProcessExitReasons(context.getPackageName(), 0, 1));
    }
}
