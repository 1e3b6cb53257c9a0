/*
 * Runs submitted tasks on the Android main thread by posting them to a Handler bound to the main
 * Looper. Cancel removes pending posts of the given runnable, and shutdown does nothing.
 */
package com.almedex.admobmediation;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.VisibleForTesting;

class FAdsV4MainThreadExecutor implements FadsCancellableExecutor {

    private final Handler handler;

    public FAdsV4MainThreadExecutor() {
        this.handler = new Handler(Looper.getMainLooper());
    }

    @VisibleForTesting
    public Handler getHandler() {
        return handler;
    }

    @Override
    public boolean cancel(Runnable runnable) {
        handler.removeCallbacks(runnable);
        // Returns true whether or not the runnable was still pending.
        return true;
    }

    @Override
    public void shutdown() {
    }

    @Override
    public void execute(Runnable runnable) {
        handler.post(runnable);
    }
}
