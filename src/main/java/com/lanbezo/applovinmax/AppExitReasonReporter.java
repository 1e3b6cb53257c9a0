/*
 * Reads the most recent recorded process exit of this app on Android 11 (API level R) and newer,
 * and reports it to the listener as an "ad_sdk_data" event. The lookup runs as a task given to
 * scheduler.post, and the listener call is handed back through postToMain. Nothing is scheduled
 * when the listener is null or the device is older. Every failure is logged instead of thrown.
 */
package com.lanbezo.applovinmax;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.List;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import logging.Logger;

abstract class AppExitReasonReporter {
    public static void reportExitReasons(Context context, TaskScheduler scheduler , FAdsApplovinMaxListener listener) {
        try {
            if (listener != null) {
                // This check stops the task from being posted at all on older devices;
                // fetchExitReason repeats it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    scheduler.post(new Function0<Unit>() {
                        @Override
                        public Unit invoke() {
                            try {
                                // The result is null when the system has no exit record, and then
                                // no event is sent.
                                Pair applicationExitInfo = 
                                getExitReason(context);
                                if (applicationExitInfo != null) {
                                    
                                    // The map carries the event name, the reason code as a decimal
                                    // string and the description, plus whatever
                                    // FAdsConfigUtils.putMediation adds.
                                    HashMap dataMap = new HashMap();
                                    dataMap.put("event", "appExitReasonData");
                                    dataMap.put("reasonCode", String.valueOf(applicationExitInfo.getFirst()));
                                    dataMap.put("reasonDescription", applicationExitInfo.getSecond());
                                    FAdsConfigUtils.putMediation(dataMap);
                                    // The map is built on the scheduler's thread and read only by
                                    // the main-thread task, after it has been filled.
                                    scheduler.postToMain(() -> sendExitReason(listener, dataMap));

                                }
                            } catch (Throwable e) {
                                // Failures in the lookup end the task quietly, so nothing is
                                // delivered.
                                Logger.Default.printLog("FadsApplicationExitInfo throwable: %s ", new Object[]{e.getLocalizedMessage()});
                            }
                            return Unit.INSTANCE;
                        }

                        // Catches exceptions thrown by the listener so they do not escape the
                        // main-thread task.
                        private static Unit sendExitReason(FAdsApplovinMaxListener listener, HashMap dataMap) {
                                try {
                                    listener.FAdsEvent("ad_sdk_data", dataMap, FAdsEventPriority.DEFAULT.getValue());
                                } catch (Throwable e) {
                                    Logger.Default.printLog("FadsApplicationExitInfo throwable: %s ", new Object[]{e.getLocalizedMessage()});
                                }
                                return Unit.INSTANCE;
                        }
                    });
                }
                
            }
        }  catch (Throwable e) {
            // The outer catch covers failures that happen while posting the task itself.
            Logger.Default.printLog("FadsApplicationExitInfo error: %s ", new Object[]{e.getLocalizedMessage()});
        }
    }

    public static Pair getExitReason(Context context) {
        Pair result = null;

        result = fetchExitReason(context);

        return result;
    }

    private static Pair fetchExitReason(Context context) {
        // "activity" is the value of Context.ACTIVITY_SERVICE.
        ActivityManager activityManager =
                (ActivityManager) context.getSystemService("activity");

     
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // A pid of 0 asks for exits of every process in the package, and a maximum of 1 keeps
            // only the newest record.
            List<ApplicationExitInfo> exitList = activityManager.getHistoricalProcessExitReasons(context.getPackageName(), 0, 1);
            return buildExitReason(exitList);
        }
      

        return null;
    }

    private static Pair buildExitReason(List exitList) {
        if (exitList != null && !exitList.isEmpty()) {
            ApplicationExitInfo exitInfo = (ApplicationExitInfo) exitList.get(0);
            // A null or empty description becomes "none" before the length limit is applied.
            String description = TextUtils.isEmpty(exitInfo.getDescription()) ? "none" : exitInfo.getDescription();
            description = FAdsConfigUtils.truncateToMax(description);
            // The pair holds the integer reason first and the description second, matching the
            // order read in reportExitReasons.
            return new Pair(exitInfo.getReason(), description);
        } else {
            return null;
        }
    }
}
