/*
 * Schedules a one-shot callback on the main thread 5000 ms after startTimer, unless stopTimer
 * cancels it first. timerRunning keeps at most one timeout pending at a time.
 */
package com.almedex.admobmediation;

import android.content.Context;
import android.os.Handler;

import androidx.annotation.NonNull;

class FAdsClosedStateTimer {
    private final Handler handler;
    private boolean timerRunning;
    private final long timeoutMillis = 5000;

    public FAdsClosedStateTimer(Context context) {
        handler = new Handler(context.getMainLooper());
    }

    public void stopTimer(String adType) {
        if (timerRunning) {
            timerRunning = false;
            // A null token removes every callback and message posted to this handler, which only
            // this class posts to.
            handler.removeCallbacksAndMessages(null);
            FAdsLogger.logDebug(adType + " stopTimerProtectionForSkippedClosedState: ");
        }
    }

    public void startTimer(String adType, @NonNull FAdsCallback callback) {
        // Calls made while a timer is pending are ignored, including their callback and adType.
        if (!timerRunning) {
            timerRunning = true;
            FAdsLogger.logDebug(adType + " startTimerProtectionForSkippedClosedState: ");
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    timerRunning = false;
                    callback.invoke();
                }
            }, timeoutMillis);
        }
    }
}
