/*
 * Runs each task by posting it to a Handler on the main looper. shutdown does nothing, so this
 * executor keeps accepting tasks for its whole life.
 */
package com.lanbezo.applovinmax;

import android.os.Handler;
import android.os.Looper;

class MainThreadExecutor implements ShutdownExecutor {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public void shutdown() { }

    @Override
    public void execute(Runnable command) {
        mainHandler.post(command);
    }
}
