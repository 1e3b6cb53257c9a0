/*
 * Runs each submitted Runnable on the Android main thread by posting it to a Handler bound to the
 * main Looper, and its shutdown has no effect.
 */
package com.almedex.applovinmax;

import android.os.Handler;
import android.os.Looper;

class FAdsMainThreadExecutor implements FAdsExecutor {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public FAdsMainThreadExecutor() {}

    @Override
    public void execute(Runnable command) {
        mainHandler.post(command);
    }

    @Override
    public void shutdown() {
        // do nothing
    }

}
