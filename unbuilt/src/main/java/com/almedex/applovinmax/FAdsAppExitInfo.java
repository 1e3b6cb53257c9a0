/*
 * Reports why the app's previous process ended, on Android R and later. reportAppExitInfo reads
 * the most recent historical exit record through the task executor. It turns that record into a
 * reason code and description, and builds an "appExitReasonData" map with mediation fields. It
 * then hands the map to the listener's FAdsEvent through the executor's deliver step. Every stage
 * catches Throwable and logs it, so a failure never reaches the caller.
 */
package com.almedex.applovinmax;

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

class FAdsAppExitInfo {

    @Nullable
    private static Pair<Integer, String> fetchLastExitReason(Context context) {
        // The cast relies on ACTIVITY_SERVICE returning an ActivityManager.
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        // getHistoricalProcessExitReasons exists only from API 30, so this guard is required.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // First param is packageName to scope the list of exit reasons.
            // Second param is pid to scope the list of exit reasons. Pass 0 in order to get exit reasons for all processes.
            // Third param is maxNum to constrain the number of most recent exits to return - set to 1 to just get the most recent exit.
            List<ApplicationExitInfo> historicalExitInfoList = activityManager.getHistoricalProcessExitReasons(context.getPackageName(), 0, 1);
            // The entries in the exit reason list are in order from most recent to least recent.
            return toExitReasonPair(historicalExitInfoList);
        }
        // Below R there is no exit history, and null tells the caller to send nothing.
        return null;
    }

    /**
     * Does nothing when listener is null or the device is below R, so no work is queued in those
     * cases.
     */
    static void reportAppExitInfo(final Context context, final TaskExecutor2 taskExecutor, final FAdsApplovinMaxListener listener) {
        try {
            if ((listener != null) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)) {
                // Reading the exit history and building the map happen inside execute. Only the
                // listener call is passed to deliver.
                taskExecutor.execute(new Function0<Unit>() {
                    @Override
                    public Unit invoke() {
                        try {
                            Pair<Integer, String> exitReason = FAdsAppExitInfo.fetchLastExitReason(context);
                            // With no exit record there is no event, and the listener is not
                            // called.
                            if (exitReason != null) {
                                final HashMap<String, String> data = new HashMap<>();
                                data.put("event", "appExitReasonData");
                                // The reason code is the integer from
                                // ApplicationExitInfo.getReason(), stored as a decimal string.
                                data.put("reasonCode", String.valueOf(exitReason.getFirst()));
                                data.put("reasonDescription", exitReason.getSecond());
                                // putMediation adds the shared mediation fields to the map before
                                // it is handed to the listener.
                                FAdsDataUtils.putMediation(data);
                                taskExecutor.deliver(new Function0<Unit>() {
                                    @Override
                                    public Unit invoke() {
                                        try {
                                            // The listener gets the event name "ad_sdk_data" with
                                            // the default priority. Its own failures are caught
                                            // and logged here.
                                            listener.FAdsEvent("ad_sdk_data", data, FAdsEventPriority.DEFAULT.getPriority());
                                        } catch (Throwable e) {
                                            FAdsLog.Printer.INSTANCE.log("FadsApplicationExitInfo throwable: %s ", e.getLocalizedMessage());
                                        }
                                        return Unit.INSTANCE;
                                    }
                                });
                            }
                        } catch (Throwable throwable) {
                            FAdsLog.Printer.INSTANCE.log("FadsApplicationExitInfo throwable: %s ", throwable.getLocalizedMessage());
                        }
                        return Unit.INSTANCE;
                    }
                });
            }
        } catch (Throwable throwable) {
            FAdsLog.Printer.INSTANCE.log("FadsApplicationExitInfo error: %s ", throwable.getLocalizedMessage());
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.R)
    @Nullable
    private static Pair<Integer, String> toExitReasonPair(@Nullable List<ApplicationExitInfo> historicalExitInfoList) {
        if (historicalExitInfoList != null && !historicalExitInfoList.isEmpty()) {
            // Index zero is the most recent exit, and maxNum of 1 means the list holds no more
            // than that one entry.
            final ApplicationExitInfo last = historicalExitInfoList.get(0);
            // An empty or null description is reported as "none", so the map always carries a
            // value.
            String description = TextUtils.isEmpty(last.getDescription()) ? "none" : last.getDescription();
            description = FAdsDataUtils.truncateToMaxLength(description);
            return new Pair<>(last.getReason(), description);
        }
        return null;
    }
}
