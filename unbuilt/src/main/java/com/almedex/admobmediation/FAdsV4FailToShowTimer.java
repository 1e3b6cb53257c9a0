/*
 * Runs a fixed 5-second timeout on the main looper. When it fires, it calls the caller's callback
 * and then an optional fallback callback. Cancelling clears the pending timeout and the fallback
 * together.
 */
package com.almedex.admobmediation;

import android.content.Context;
import android.os.Handler;

import androidx.annotation.Nullable;

class FAdsV4FailToShowTimer {
    private final Handler handler;
    private final long timeoutMillis = 5000L;

    /**
     * The fallback is one-shot: cancelTimer sets it back to null, and cancelTimer also runs right
     * after each timer fires, so it must be set again before the next use.
     */
    @Nullable
    private FAdsCallback fallbackCallback = null;

    FAdsV4FailToShowTimer(Context context) {
        handler = new Handler(context.getMainLooper());
    }

    void setFallbackCallback(FAdsCallback fallbackCallback) {
        this.fallbackCallback = fallbackCallback;
    }

    void cancelTimer(final String tag) {
        try {
            // Passing null removes every pending task on this handler, so one cancel drops all
            // timers started from it.
            handler.removeCallbacksAndMessages(null);
            if (fallbackCallback != null) {
                FAdsV4Utils.logDebug(tag + " cancelTimerFailToShow: " + timeoutMillis);
                fallbackCallback = null;
            }
        } catch (Exception exception) {
            FAdsV4Utils.logDebug(tag + " Error cancelTimerFailToShow: " + exception.getLocalizedMessage());
        }
    }

    void startTimer(final String tag, final FAdsCallback callback) {
        FAdsV4Utils.logDebug(tag + " startTimerFailToShow: " + timeoutMillis);
        // The runnable runs on the main thread after 5000 ms. It calls callback first (which must
        // be non-null), then fallback, then cancelTimer, and that last call drops every other
        // pending timer on this handler too.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                FAdsV4Utils.logDebug(tag + " stopTimerFailToShow: " + timeoutMillis);
                callback.invoke();
                if (fallbackCallback != null) {
                    fallbackCallback.invoke();
                }
                cancelTimer(tag);
            }
        }, timeoutMillis);
    }
}
