/*
 * Reads the most recent process exit record on Android 11 (API R) and later and forwards its
 * reason code and description to the listener as an "ad_sdk_data" event. reportExitInfo does the
 * lookup on a background thread through the FadsTaskExecutor, builds the event map there, and then
 * switches to the UI thread to call FAdsEvent. getLastExitReason asks ActivityManager for at most
 * one historical exit record, and toExitReasonPair turns that list into a (reason code,
 * description) pair, or null if there is none. Each stage catches Throwable and only logs it, so
 * no failure reaches the caller. On older platforms, or with a null listener, nothing is reported.
 */
package com.almedex.admobmediation;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.RequiresApi;

import java.util.HashMap;
import java.util.List;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.jetbrains.annotations.Nullable;

class FAdsApplicationExitInfo {
    private static final int CODE_INDEX = 0;
    private static final int DESCRIPTION_INDEX = 1;

    private FAdsApplicationExitInfo() {
    }

    @Nullable
    private static Pair<Integer, String> getLastExitReason(final Context context) {
        final ActivityManager activityManager =
            (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // A pid of 0 matches every process of the package, and a maximum of 1 limits the result to
        // the newest record. The version check guards the R-only call and its R-only helper.
        final Pair<Integer, String> exitReason = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ?
            toExitReasonPair(activityManager
                .getHistoricalProcessExitReasons(context.getPackageName(), 0, 1)) :
            null;

        return exitReason;
    }

    static void reportExitInfo(final Context context,
                               final FadsTaskExecutor protectedCallbacks,
                               final FAdsAdmobMediationListener listener) {
        try {
            if (listener != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // The ActivityManager query runs on the background thread rather than on the
                    // caller's thread.
                    protectedCallbacks.runOnBackgroundThread(new Function0<Unit>() {
                        @Override
                        public Unit invoke() {
                            try {
                                final Pair<Integer, String> data = getLastExitReason(context);
                                if (data != null) {
                                    final HashMap<String, String> eventParams = new HashMap<>();
                                    eventParams.put("event", "appExitReasonData");
                                    eventParams.put("reasonCode", String.valueOf(data.getFirst()));
                                    eventParams.put("reasonDescription", data.getSecond());
                                    // setMediationVersionV4 runs on the background thread before
                                    // the UI post, so whatever it adds to the map is already there
                                    // when the listener reads it.
                                    FAdsUtils.setMediationVersionV4(eventParams);
                                    // The listener is called only on the UI thread, and it gets
                                    // the map built above.
                                    protectedCallbacks.runOnUiThread(() -> {
                                        try {
                                            listener.FAdsEvent(
                                                "ad_sdk_data",
                                                eventParams,
                                                EventLevel.DEFAULT.level());
                                        } catch (Throwable e) {
                                            FAdsUtils.writeLogs("FadsApplicationExitInfo throwable: " +
                                                e.getLocalizedMessage());
                                        }
                                        return Unit.INSTANCE;
                                    });
                                }
                            } catch (Throwable throwable) {
                                FAdsUtils.writeLogs("FadsApplicationExitInfo throwable: " +
                                    throwable.getLocalizedMessage());
                            }
                            return Unit.INSTANCE;
                        }
                    });
                }
            }
        } catch (Throwable throwable) {
            FAdsUtils.writeLogs("FadsApplicationExitInfo error: " +
                throwable.getLocalizedMessage());
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.R)
    @Nullable
    private static Pair<Integer, String> toExitReasonPair(@Nullable final List<ApplicationExitInfo> exitInfos) {
        final Pair<Integer, String> pair;
        // A null or empty history yields null, so no event is sent.
        if (exitInfos == null || exitInfos.isEmpty()) {
            pair = null;
        } else {
            // Index 0 is the newest record, because at most one was requested.
            final ApplicationExitInfo exitInfo = exitInfos.get(0);
            // A null or empty description becomes "none" before it is passed through
            // getMaxAllowedStringForFirebase.
            final String description = FAdsUtils.getMaxAllowedStringForFirebase(TextUtils.isEmpty(exitInfo.getDescription()) ?
                "none" :
                exitInfo.getDescription());

            pair = new Pair<>(exitInfo.getReason(), description);
        }
        return pair;
    }
}
