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

/**
 * Class to obtain historical information about app exit
 */
class FAdsV4AppExitInfo {
    /**
     * Used as the list index and as getHistoricalProcessExitReasons arguments. There, pid 0 means
     * any process and maxNum 1 returns at most the newest record.
     */
    private static final int FIRST_INDEX = 0;
    private static final int SECOND_INDEX = 1;
    private FAdsV4AppExitInfo() { }

    /**
     * Extracts information about app exit
     * @param reasons List of ApplicationExitInfo
     * @return Pair<Integer, String> Reason and Description (If there is any)
     */
    @RequiresApi(api = Build.VERSION_CODES.R)
    @Nullable
    private static Pair<Integer, String> extractExitReason(@Nullable List<ApplicationExitInfo> reasons) {
        // A null or empty history yields null, and no event is sent.
        if (reasons != null && !reasons.isEmpty()) {
            ApplicationExitInfo item = reasons.get(FIRST_INDEX);
            // A null or empty description is reported as "none", then truncated before sending.
            String description = TextUtils.isEmpty(item.getDescription())
                    ? "none"
                    : item.getDescription();
            description = FAdsV4Utils.truncateString(description);
            return new Pair<>(item.getReason(), description);
        } else {
            return null;
        }
    }

    /**
     * Request to receive historical exit information and sending it to an event logging
     * @param context Context
     * @param applicationExitListener Runs the lookup in the background and the report on the main thread
     * @param adsListener Event listener
     */
    static void reportExitInfo(final Context context, FAdsV4TaskRunner applicationExitListener,
                               final @Nullable FAdsAdmobMediationListener adsListener) {
        try {
            // Without a listener, or below API 30 where exit history does not exist, nothing is
            // scheduled.
            if (adsListener != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                applicationExitListener.runOnBackgroundThread(new Function0<Unit>() {
                    @Override
                    public Unit invoke() {
                        try {
                            // The system query runs on the background thread. Only the finished
                            // event is posted to the main thread.
                            Pair<Integer, String> pair = getLastExitInfo(context);
                            if (pair != null) {
                                HashMap<String, String> result = new HashMap<>();
                                result.put("event", "appExitReasonData");
                                result.put("reasonCode", String.valueOf(pair.getFirst()));
                                result.put("reasonDescription", pair.getSecond());
                                FAdsV4Utils.addMediationTag(result);
                                applicationExitListener.runOnMainThread(() -> sendExitInfo(adsListener, result));
                            }
                        } catch (Throwable e) {
                            FAdsV4Utils.logDebug("FadsApplicationExitInfo throwable: "+ e.getLocalizedMessage());
                        }
                        return Unit.INSTANCE;

                    }

                    // The listener is non-null here because reportExitInfo checks it before
                    // scheduling.
                    private Unit sendExitInfo(@Nullable FAdsAdmobMediationListener adsListener, HashMap<String, String> result) {
                        try {
                            adsListener.FAdsEvent("ad_sdk_data", result, FAdsV4LogLevel.DEFAULT.getLevel());
                        } catch (Throwable e) {
                            FAdsV4Utils.logDebug("FadsApplicationExitInfo throwable: "+ e.getLocalizedMessage());
                        }
                        return Unit.INSTANCE;
                    }
                });
            }

        } catch (Throwable e) {
            FAdsV4Utils.logDebug("FadsApplicationExitInfo error: "+ e.getLocalizedMessage());
        }
    }

    /**
     * Checks if there is a Reason for the app closing
     * @param context Context
     * @return Exit Reason
     */
    @Nullable
    private static Pair<Integer, String> getLastExitInfo(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Repeated here so the API 30 call is guarded inside this method as well.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return extractExitReason(am.getHistoricalProcessExitReasons(context.getPackageName(), FIRST_INDEX, SECOND_INDEX));
        }
        return null;
    }
}
