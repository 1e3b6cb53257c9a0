/*
 * Runs a fixed 5000 ms timeout on the main looper for an ad that may fail to show. startTimer
 * posts a runnable. When it fires, it calls the timeout callback passed in, then the optional
 * callback stored by setCallback, then cancelTimer. cancelTimer clears the handler and drops the
 * stored callback, so calling it before the timeout stops both callbacks.
 */
package com.almedex.admobmediation;

import android.content.Context;
import android.os.Handler;

import androidx.annotation.Nullable;

 class FAdsFailToShowTimer {
    private final Handler handler;
    private final long timeout = 5000L;
    @Nullable
    private FunctionCallback callback = null;

    FAdsFailToShowTimer(Context context) {
        // The main looper makes the timeout runnable and both callbacks run on the UI thread.
        handler = new Handler(context.getMainLooper());
    }

     void cancelTimer(String tag) {
        try {
            // This removes every pending post on this handler, including other startTimer runs.
            handler.removeCallbacksAndMessages(null);
            if (callback != null) {
                FAdsUtils.writeLogs(tag + " cancelTimerFailToShow: " + timeout);
                callback = null;
            }
        } catch (Exception e) {
            FAdsUtils.writeLogs(tag + " Error cancelTimerFailToShow: " + e.getLocalizedMessage());
        }
    }

    void setCallback(FunctionCallback callback) {
        this.callback = callback;
    }

     void startTimer(String tag, FunctionCallback timeoutCallback) {
        FAdsUtils.writeLogs(tag + " startTimerFailToShow: " + timeout);
        handler.postDelayed(
            new Runnable() {
                @Override
                public void run() {
                    FAdsUtils.writeLogs(tag + " stopTimerFailToShow: " + timeout);
                    timeoutCallback.invoke();
                    if (callback != null) {
                        callback.invoke();
                    }
                    // Clearing the stored callback makes it fire at most once, so setCallback must
                    // be called again before the next timer if it is still needed.
                    cancelTimer(tag);
                }
            },
            timeout);
    }
}
