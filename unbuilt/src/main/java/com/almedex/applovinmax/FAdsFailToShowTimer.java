package com.almedex.applovinmax;

import android.content.Context;
import android.os.Handler;

import androidx.annotation.Nullable;

public class FAdsFailToShowTimer {

    @Nullable
    private Callback2 pendingCallback = null;

    private final Handler handler;
    final private long timeoutMs = 5000;

    public FAdsFailToShowTimer(Context contextList) {
        handler = new Handler(contextList.getMainLooper());
    }

    public void cancelTimer(String tag) {
        try {
            FAdsLog.Printer.INSTANCE.log(" cancelTimerFailToShow: %s %s ", tag, timeoutMs);
            handler.removeCallbacksAndMessages(null);
            pendingCallback = null;
        } catch (Exception e) {
            FAdsLog.Printer.INSTANCE.log(" Error cancelTimerFailToShow: %s ", e.getLocalizedMessage());
        }
    }


    /**
     * After 5 s on the main thread, runs the callback, then any pending callback, then clears the
     * handler. Each start queues its own post, and the first one to fire cancels all others still
     * queued.
     */
    void startTimer(final String tag, final Callback2 callback) {
        FAdsLog.Printer.INSTANCE.log(" startTimerFailToShow: %s %s ", tag, timeoutMs);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                FAdsLog.Printer.INSTANCE.log(tag + " stopTimerFailToShow: %s ", timeoutMs);
                callback.invoke();
                if (pendingCallback != null) {
                    pendingCallback.invoke();
                }
                cancelTimer(tag);

            }
        }, timeoutMs);
    }
}
