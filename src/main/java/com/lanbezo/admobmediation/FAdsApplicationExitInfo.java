/*
 * On Android 11 (API R) and later, this reads the newest recorded exit of the app's own process
 * and turns it into a reason code and a short description. It stores those as mediation parameters
 * through FAdsUtils.putMediation and reports them to the presenter as an "ad_sdk_data" event.
 * reportAppExitInfo does the lookup in a block passed to the task runner's runImmediately, then
 * hands the event to postToMain. Every failure is caught and only logged, so the caller never sees
 * an exception.
 */
package com.lanbezo.admobmediation;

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

import org.jetbrains.annotations.Nullable;

class FAdsApplicationExitInfo {
    /**
     * Used twice: as the pid argument of getHistoricalProcessExitReasons, where 0 means any
     * process of the package, and as the list index of the record to read.
     */
    private static final int START_INDEX = 0;
    /**
     * Only one exit record is requested, and the platform returns the newest first.
     */
    private static final int MAX_RECORDS = 1;

    private FAdsApplicationExitInfo() {
        // Prevent instantiation
    }

    public static void reportAppExitInfo(Context context, FAdsTaskRunner fadsBackgroundExecutor, FAdsAdmobMediationListener presenter) {
        try {
            // A null presenter or a device below API R skips the whole report silently.
            if (presenter != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                fadsBackgroundExecutor.runImmediately(() -> {
                    // This inner try is needed because the block may run after the outer try has
                    // returned, so the outer catch would not cover it.
                    try {
                        Pair exitReason = getExitReason(context);
                        if (exitReason != null) {
                            HashMap mediationParameters = new HashMap();
                            mediationParameters.put("event", "appExitReasonData");
                            // The reason is the int from ApplicationExitInfo.getReason, stored as
                            // its decimal text.
                            mediationParameters.put("reasonCode", String.valueOf(exitReason.getFirst()));
                            // The cast is needed because exitReason is a raw Pair.
                            mediationParameters.put("reasonDescription", (String) exitReason.getSecond());

                            FAdsUtils.putMediation(mediationParameters);
                            // The parameters are stored first, and the presenter is called only
                            // from the block posted to main.
                            fadsBackgroundExecutor.postToMain(() -> {
                                sendExitEvent(presenter, mediationParameters);
                                return Unit.INSTANCE;
                            });
                        }
                    } catch (Throwable throwable) {
                        FAdsUtils.logIfDebug("FadsApplicationExitInfo throwable: " + throwable.getLocalizedMessage());
                    }
                    return Unit.INSTANCE;
                });
            }
        } catch (Throwable e) {
            FAdsUtils.logIfDebug("FadsApplicationExitInfo error: " + e.getLocalizedMessage());
        }
    }

    private static void sendExitEvent(FAdsAdmobMediationListener presenter, HashMap mediationParameters) {
        try {
            // Any exception from the presenter is swallowed here so a listener failure cannot
            // escape the posted block.
            presenter.FAdsEvent("ad_sdk_data", mediationParameters, LogLevel.DEFAULT.getLevel());
        } catch (Throwable throwable) {
            FAdsUtils.logIfDebug("FadsApplicationExitInfo throwable: " + throwable.getLocalizedMessage());
        }
    }

    @Nullable
    public static Pair getExitReason(Context context) {
        return fetchLastExitReason(context);
    }

    @Nullable
    private static Pair<Integer, String> fetchLastExitReason(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // The version check is repeated here because getHistoricalProcessExitReasons exists only
        // from API R.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                ? parseExitReason(activityManager.getHistoricalProcessExitReasons(context.getPackageName(), START_INDEX, MAX_RECORDS))
                : null;
    }

    @Nullable
    @RequiresApi(api = Build.VERSION_CODES.R)
    private static Pair<Integer, String> parseExitReason(@Nullable List<ApplicationExitInfo> exitReasons) {
        // No exit history means null, and reportAppExitInfo then sends nothing.
        if (exitReasons == null || exitReasons.isEmpty()) {
            return null;
        }

        ApplicationExitInfo exitInfo = exitReasons.get(START_INDEX);
        // An empty or null description is replaced by "none" before truncation, so the pair's
        // second value is never empty on that account.
        String justDescription = TextUtils.isEmpty(exitInfo.getDescription())
                ? "none" : exitInfo.getDescription();
        justDescription = FAdsUtils.truncate(justDescription);
        return new Pair<>(exitInfo.getReason(), justDescription);
    }

}
