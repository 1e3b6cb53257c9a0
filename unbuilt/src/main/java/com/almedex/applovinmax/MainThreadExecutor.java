/*
 * An executor that posts each command to the main looper's queue. shutdown does nothing, and
 * cancel removes pending posts of that Runnable, returning true even when none was queued.
 */
package com.almedex.applovinmax;

import android.os.Handler;
import android.os.Looper;

class MainThreadExecutor implements FadsCancellableExecutor {

    private final Handler handler = new Handler(Looper.getMainLooper());

    public MainThreadExecutor() {
        super();
    }

    @Override
    public void execute(Runnable command) {
        handler.post(command);
    }

    @Override
    public void shutdown() {
        //nothing to do here
    }

    @Override
    public boolean cancel(Runnable command) {
        handler.removeCallbacks(command);
        return true;
    }

}
