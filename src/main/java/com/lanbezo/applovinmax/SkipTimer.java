/*
 * Runs at most one fixed 5000 ms main-thread timeout at a time: startTimer is ignored while one is
 * pending, and stopTimer cancels it. timerActive is cleared before onTimeout runs, so onTimeout
 * may start a new timer itself.
 */
package com.lanbezo.applovinmax;

import android.content.Context;
import android.os.Handler;

import logging.Logger;

class SkipTimer {
    private final Handler handler;
    private boolean timerActive = false;
    private final long timeoutMs = 5000;

    public SkipTimer(Context ctx) {
        this.handler = new Handler(ctx.getMainLooper());
    }

    public void startTimer(String logTag, VoidAction onTimeout) {
        // A second start while one is pending is dropped, along with its onTimeout, without being
        // queued.
        if (timerActive) {
            return;
        }

        timerActive = true;
        Logger.Default.printLog(" startTimerProtectionForSkippedClosedState: %s ", logTag);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                timerActive = false;
                onTimeout.invoke();
            }
        }, timeoutMs);
    }

    public void stopTimer(String logTag) {
        if (!timerActive) {
            return;
        }

        timerActive = false;
        // The handler is private and created here, so removing everything cancels only this
        // timer's pending run.
        handler.removeCallbacksAndMessages(null);
        Logger.Default.printLog("stopTimerProtectionForSkippedClosedState: %s ", logTag);
    }
}
