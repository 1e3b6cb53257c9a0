/*
 * Runs a callback on the main thread five seconds after startProtection, unless stopProtection
 * comes first. While a timer is pending, further start calls are ignored, so the first caller's
 * callback is the one that runs.
 */
package com.almedex.applovinmax;

import android.content.Context;
import android.os.Handler;

import androidx.annotation.NonNull;

import com.almedex.applovinmax.logs.LogManager;

public class FAdsProtectionTimer {

    private final long delayMillis;
    private boolean protectionActive;
    private final Handler handler;

    public FAdsProtectionTimer(Context context) {
        this.delayMillis = 5000;
        this.handler = new Handler(context.getMainLooper());
    }

    public void startProtection(String callsite, @NonNull final FunctionCallback callback) {
        if (!protectionActive) {
            protectionActive = true;
            LogManager.Companion.writeLogs(" startTimerProtectionForSkippedClosedState: %s ", callsite);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The flag is cleared before the callback, so the callback itself can start a
                    // new protection.
                    protectionActive = false;
                    callback.invoke();
                }
            }, delayMillis);
        }
    }

    public void stopProtection(String callsite) {
        if (protectionActive) {
            protectionActive = false;
            // Clears all pending posts on this handler; the handler is private, and its only posts
            // come from startProtection.
            handler.removeCallbacksAndMessages(null);
            LogManager.Companion.writeLogs("stopTimerProtectionForSkippedClosedState: %s ", callsite);
        }
    }
}
