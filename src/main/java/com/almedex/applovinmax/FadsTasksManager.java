/*
 * Sends runnables either to the main looper or to a background HandlerThread, through one shared
 * instance. The background thread and its handler are set and cleared together under the instance
 * lock.
 */
package com.almedex.applovinmax;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

/**
 * Runs ads work on the main thread or on one background thread, which starts on first use and
 * starts again after stopBackgroundThread.
 */
public class FadsTasksManager {
    private static final FadsTasksManager INSTANCE = new FadsTasksManager();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private HandlerThread backgroundThread;
    private Handler backgroundHandler;

    public static FadsTasksManager getInstance() {
        return INSTANCE;
    }

    public void executeOnMainThread(Runnable task) {
        mainHandler.post(task);
    }

    /**
     * Synchronized so two callers cannot both see a null thread and start two threads; the handler
     * is built only after start, from that thread's looper.
     */
    public synchronized void executeOnBackgroundThread(Runnable task) {
        if (backgroundThread == null) {
            backgroundThread = new HandlerThread("fads_background");
            backgroundThread.start();
            backgroundHandler = new Handler(backgroundThread.getLooper());
        }
        backgroundHandler.post(task);
    }

    public synchronized void stopBackgroundThread() {
        if (backgroundThread != null) {
            // quitSafely still runs messages already due but drops those delayed to a later time.
            backgroundThread.quitSafely();
            backgroundThread = null;
            backgroundHandler = null;
        }
    }
}
