package com.almedex.applovinmax;

import android.content.Context;
import android.os.Handler;

import androidx.annotation.NonNull;

/**
 * Runs a single five second timeout on the main looper that calls a callback if it is not stopped
 * first. The isTimerRunning flag keeps at most one timeout pending. startTimer is ignored while
 * one is running, and stopTimer does nothing when none is running.
 */
class FAdsClosedStateTimer {

    private final Handler handler;
    private final long timeoutMs = 5000;
    private boolean isTimerRunning;

    public FAdsClosedStateTimer(Context contextList) {
        handler = new Handler(contextList.getMainLooper());
    }

    public void startTimer(final String tag, @NonNull final Callback2 callback) {
        if (!isTimerRunning) {
            isTimerRunning = true;
            FAdsLog.Printer.INSTANCE.log(" startTimerProtectionForSkippedClosedState: %s ", tag);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The flag is cleared before invoking the callback, so the callback may start
                    // a new timer.
                    isTimerRunning = false;
                    callback.invoke();
                }
            }, timeoutMs);
        }
    }

    public void stopTimer(String tag) {
        if (isTimerRunning) {
            isTimerRunning = false;
            // Clears every pending runnable on this handler.
            handler.removeCallbacksAndMessages(null);
            FAdsLog.Printer.INSTANCE.log("stopTimerProtectionForSkippedClosedState: %s ", tag);
        }
    }
}
