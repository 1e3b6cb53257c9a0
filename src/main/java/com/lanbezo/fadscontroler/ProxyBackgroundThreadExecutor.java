/*
 * Runs submitted tasks one at a time, in submission order, on one HandlerThread started by the
 * constructor. Once shutdown quits its looper, execute drops new tasks without error.
 */
package com.lanbezo.fadscontroler;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.concurrent.Executor;

public class ProxyBackgroundThreadExecutor implements Executor {

    public final int threadCount;
    public int pendingCount;
    public Handler handler;
    public boolean isRunning = false;

    public ProxyBackgroundThreadExecutor() {
        this.threadCount = 3;
        this.pendingCount = 0;
        HandlerThread handlerThread = new HandlerThread("FadsProxyBackgroundThread");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        isRunning = true;
    }

    @Override
    public void execute(Runnable command) {
        if (isRunning) {
            handler.post(command);
        }
    }

    public void shutdown() {
        if (isRunning) {
            // Looper.quit stops the thread without running tasks still queued, so those tasks are
            // lost.
            handler.getLooper().quit();
            handler = null;
            isRunning = false;
        }
    }
}
