package com.almedex.admobmediation;

import android.content.Context;
import android.os.Handler;

import androidx.annotation.Nullable;

 class FAdsFailToShowTimer {
    private final Handler handler;
    private final long timeout = 5000L;
    @Nullable
    private FAdsCallback callback = null;

    FAdsFailToShowTimer(Context context) {
        handler = new Handler(context.getMainLooper());
    }

     void cancelTimer(String tag) {
        try {
            if (callback != null) {
                FAdsUtils.logDebug(tag + " cancelTimerFailToShow: " + timeout);
                // This removes every pending post on this handler, including other startTimer
                // runs. It is reached only when a callback is set, so a timer started without
                // setCallback is not cancelled here.
                handler.removeCallbacksAndMessages(null);
                callback = null;
            }
        } catch (Exception e) {
            FAdsUtils.logDebug(tag + " Error cancelTimerFailToShow: " + e.getLocalizedMessage());
        }
    }

    void setCallback(FAdsCallback callback) {
        this.callback = callback;
    }

     /**
      * After 5000 ms on the main looper, this calls timeoutCallback, then the stored callback if
      * any, then cancelTimer, which clears the stored callback.
      */
     void startTimer(String tag, FAdsCallback timeoutCallback) {
        FAdsUtils.logDebug(tag + " startTimerFailToShow: " + timeout);
        handler.postDelayed(
            new Runnable() {
                @Override
                public void run() {
                    FAdsUtils.logDebug(tag + " stopTimerFailToShow: " + timeout);
                    timeoutCallback.invoke();
                    if (callback != null) {
                        callback.invoke();
                    }
                    cancelTimer(tag);
                }
            },
            timeout);
    }
}
