package com.almedex.fads;

import android.content.Context;
import android.os.Handler;

import com.almedex.applovinmax.FunctionCallback;

/**
 * Waits 5 s for a shown ad's close callback; when none comes, runs the given callback on the main
 * thread. A start while one waits is ignored.
 */
class FadsClosedStateManager {
    private static final long TIMEOUT_MS = 5000;
    private final Handler handler;
    private boolean isTimerRunning;

    FadsClosedStateManager(Context context) {
        handler = new Handler(context.getMainLooper());
    }

    void startTimerProtectionForSkippedClosedState(String tag, final FunctionCallback callback) {
        if (isTimerRunning) {
            return;
        }
        isTimerRunning = true;
        FAdsUtils.writeLogs(tag + " startTimerProtectionForSkippedClosedState");
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                isTimerRunning = false;
                callback.invoke();
            }
        }, TIMEOUT_MS);
    }

    void stopTimerProtectionForSkippedClosedState() {
        if (isTimerRunning) {
            isTimerRunning = false;
            handler.removeCallbacksAndMessages(null);
            FAdsUtils.writeLogs("stopTimerProtectionForSkippedClosedState");
        }
    }
}
