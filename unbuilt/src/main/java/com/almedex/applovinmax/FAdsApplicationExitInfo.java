/*
 * Reads this app package's most recent recorded process exit on Android 11 and above and reports
 * its reason code and description to the listener as an "ad_sdk_data" event. reportExitReasons
 * runs the system query on a background thread through the scheduler, builds a string map tagged
 * with mediation data, then hands delivery to the UI thread. Each stage catches Throwable and only
 * logs it, so no failure reaches the caller.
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

class FAdsApplicationExitInfo {

    @RequiresApi(api = Build.VERSION_CODES.R)
    @Nullable
    private static Pair<Integer, String> extractExitReason(@Nullable List<ApplicationExitInfo> historicalProcessExitReasons) {
        if (historicalProcessExitReasons != null && !historicalProcessExitReasons.isEmpty()) {
            // The query in getLastExitReason asks for at most one record, so index 0 is the latest
            // exit.
            ApplicationExitInfo applicationExitInfo = historicalProcessExitReasons.get(0);
            // A null or empty description becomes "none" so the event never carries a blank value,
            // and the result is then passed through truncate.
            String description = TextUtils.isEmpty(applicationExitInfo.getDescription()) ? "none" : applicationExitInfo.getDescription();
            return new Pair<>(applicationExitInfo.getReason(), FAdsEventUtils.truncate(description));
        } else {
            return null;
        }
    }

    static void reportExitReasons(Context context, ThreadScheduler threadScheduler, FAdsApplovinMaxListener fAdsListener) {
        try {
            // Without a listener there is no one to notify, so nothing is scheduled.
            if (fAdsListener == null) return;
            // Exit history is only available from API 30, so on older devices the call does
            // nothing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                threadScheduler.runOnBackground(new Function0<Unit>() {
                    @Override
                    public Unit invoke() {
                      try {
                        Pair<Integer, String> reasonPair = getLastExitReason(context);
                        if (reasonPair != null) {
                            HashMap<String, String> dataExit = new HashMap<>();
                            dataExit.put("event", "appExitReasonData");
                            // The map holds only strings, so an int reason such as 2 is stored as
                            // "2".
                            dataExit.put("reasonCode", String.valueOf(reasonPair.getFirst()));
                            dataExit.put("reasonDescription", reasonPair.getSecond());
                            FAdsEventUtils.addMediationTag(dataExit);
                            // Delivery is posted to the UI thread, and the background task returns
                            // without waiting for it.
                            threadScheduler.runOnUiThread(() -> sendExitData(fAdsListener, dataExit));
                        }
                      } catch (Throwable throwable) {
                          logging.FAdsLogger.instance.log("FadsApplicationExitInfo throwable: %s ", throwable.getLocalizedMessage());
                      }
                        return Unit.INSTANCE;
                    }

                    private Unit sendExitData(FAdsApplovinMaxListener fAdsListener, HashMap<String, String> dataExit) {
                        try {
                            fAdsListener.FAdsEvent("ad_sdk_data", dataExit, FAdsEventType.DEFAULT.getValue());
                        } catch (Throwable throwable) {
                            logging.FAdsLogger.instance.log("FadsApplicationExitInfo throwable: %s ", throwable.getLocalizedMessage());
                        }
                        return Unit.INSTANCE;
                    }


                });
            }
        } catch (Throwable e) {
            logging.FAdsLogger.instance.log("FadsApplicationExitInfo error: %s ", e.getLocalizedMessage());
        }
    }


    @Nullable
    private static Pair<Integer, String> getLastExitReason(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // A pid of 0 asks for exits of any process in the package, and a max count of 1 keeps only
        // the newest record.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ?
                extractExitReason(am.getHistoricalProcessExitReasons(context.getPackageName(), 0, 1)) : null;
    }
}
