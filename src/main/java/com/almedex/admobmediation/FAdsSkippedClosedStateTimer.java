/*
 * Arms at most one timer at a time on the main looper: startProtection is ignored while a timer is
 * pending, and stopProtection cancels it and clears the flag. If 5000 ms pass first, the flag
 * clears and the callback runs on the main thread, which lets protection be armed again.
 */
package com.almedex.admobmediation;

import android.content.Context;
import android.os.Handler;

import androidx.annotation.NonNull;

// Runs the callback if the closed state of an ad is not reported within the timeout.
class FAdsSkippedClosedStateTimer {
    private final long timeoutMillis;
    private final Handler handler;
    /**
     * Set on start and cleared either on stop or when the timer fires.
     */
    private boolean protectionActive;

    public FAdsSkippedClosedStateTimer(Context context) {
        this.timeoutMillis = 5000;
        handler = new Handler(context.getMainLooper());
    }

    public void startProtection(String adName, @NonNull FunctionCallback callback) {
        if (!protectionActive) {
            protectionActive = true;
            FAdsUtils.writeLogs(adName + " startTimerProtectionForSkippedClosedState: ");
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    protectionActive = false;
                    callback.invoke();
                }
            }, timeoutMillis);
        }
    }

    public void stopProtection(String adName) {
        if (protectionActive) {
            protectionActive = false;
            // Removes everything pending on this private handler, which only ever holds the timer
            // runnable posted above.
            handler.removeCallbacksAndMessages(null);
            FAdsUtils.writeLogs(adName + " stopTimerProtectionForSkippedClosedState: ");
        }
    }
}
