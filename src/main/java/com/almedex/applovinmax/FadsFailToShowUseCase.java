/*
 * Fires fail-to-show callbacks when a five second timeout runs out on the main looper.
 * startTimerFailToShow posts the timeout. When it runs, it first calls that call's callback and
 * then any callback registered through setUpCallbackFailToShow. After that, cancelTimer clears the
 * handler and the registered callback.
 */
package com.almedex.applovinmax;

import android.content.Context;
import android.os.Handler;

import androidx.annotation.Nullable;

import com.almedex.applovinmax.logs.LogManager;

public class FadsFailToShowUseCase {

    @Nullable
    private FunctionCallback pendingCallback = null;

    private final Handler handler;
    final private long timeoutMs = 5000;

    public FadsFailToShowUseCase(Context context) {
        handler = new Handler(context.getMainLooper());
    }

    public void cancelTimer(String tag) {
        try {
            LogManager.Companion.writeLogs(" cancelTimerFailToShow: %s %s ", tag, timeoutMs);
            // A null token removes every message and runnable on this handler. That cancels all
            // pending timers from this instance, not only the one for tag.
            handler.removeCallbacksAndMessages(null);
            pendingCallback = null;
        } catch (Exception e) {
            LogManager.Companion.writeLogs(" Error cancelTimerFailToShow: %s ", e.getLocalizedMessage());
        }
    }


    public void setUpCallbackFailToShow(@Nullable FunctionCallback callback) {
        pendingCallback = callback;
    }

    public void startTimerFailToShow(final String tag, final FunctionCallback callback) {
        LogManager.Companion.writeLogs(" startTimerFailToShow: %s %s ", tag, timeoutMs);
        // Each call posts its own runnable. The first one to run ends with cancelTimer, which
        // drops any later ones still waiting.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                LogManager.Companion.writeLogs(tag + " stopTimerFailToShow: %s ", timeoutMs);
                callback.invoke();
                if (pendingCallback != null) {
                    pendingCallback.invoke();
                }
                cancelTimer(tag);

            }
        }, timeoutMs);
    }
}
