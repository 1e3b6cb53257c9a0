/*
 * Arms a one-shot five-second timeout on the context's main looper that runs a callback unless it
 * is stopped first. The timerActive flag makes a second start a no-op while a post is pending, and
 * makes a stop a no-op when nothing is armed.
 */
package com.almedex.admobmediation;

import android.content.Context;
import android.os.Handler;

import androidx.annotation.NonNull;

class FAdsV4ClosedStateTimer {
    private final long protectionDelayMs = 5000;
    private boolean timerActive;
    private final Handler handler;

    public FAdsV4ClosedStateTimer(Context context) {
        handler = new Handler(context.getMainLooper());
    }

    public void startTimerProtection(String logTag, @NonNull final ProtectionTimeoutCallback action) {
        if (!timerActive) {
            timerActive = true;
            FAdsV4Utils.logDebug(logTag + " startTimerProtectionForSkippedClosedState: ");
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The flag is cleared before the action runs, so the callback itself may start
                    // a new timer.
                    timerActive = false;
                    action.invoke();
                }
            }, protectionDelayMs);
        }
    }


    public void stopTimerProtection(String logTag) {
        if (timerActive) {
            timerActive = false;
            // Passing null removes every pending callback and message on this handler, not only
            // the protection runnable.
            handler.removeCallbacksAndMessages(null);
            FAdsV4Utils.logDebug(logTag + " stopTimerProtectionForSkippedClosedState: ");
        }
    }
}
