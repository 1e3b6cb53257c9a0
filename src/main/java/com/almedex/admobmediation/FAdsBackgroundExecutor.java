/*
 * Runs submitted Runnables one at a time on a single background HandlerThread, and lets queued
 * work be cancelled and the thread stopped. The constructor starts the thread. shutdown quits its
 * looper and clears the handler, and a later execute or startThread creates a fresh thread, so the
 * executor can be reused after shutdown. The started flag guards every handler access. Every
 * method except getHandler catches exceptions and only logs them, so callers never see a failure.
 */
package com.almedex.admobmediation;

import android.os.Handler;
import android.os.HandlerThread;

import androidx.annotation.VisibleForTesting;

public class FAdsBackgroundExecutor implements FadsCancellableExecutor {

    private Handler handler;
    /**
     * True only while handler points at a live thread's looper; execute, cancel and shutdown check
     * it before touching handler.
     */
    private boolean started = false;

    FAdsBackgroundExecutor() {
        try {
            HandlerThread handlerThread = new HandlerThread("FadsBackgroundThread");
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());
            started = true;
        } catch (Exception e) {
            FAdsUtils.writeLogs("FadsBackgroundExecutor onError: " + e.getLocalizedMessage());
        }
    }

    @Override
    public void shutdown() {
        try {
            if (started) {
                // quit discards messages still in the queue, so runnables that were posted but
                // have not yet run are dropped.
                handler.getLooper().quit();
                handler = null;
                started = false;
            }
        } catch (Exception e) {
            FAdsUtils.writeLogs("FadsBackgroundExecutor shutdown onError: " + e.getLocalizedMessage());
        }
    }

    @Override
    public boolean cancel(Runnable runnable) {
        try {
            if (started) {
                handler.removeCallbacks(runnable);
                // Reports true whenever the thread is running, whether or not the runnable was
                // actually queued.
                return true;
            }
        } catch (Exception e) {
            FAdsUtils.writeLogs("FadsBackgroundExecutor cancel onError: " + e.getLocalizedMessage());
        }
        return false;
    }

    @Override
    public void execute(Runnable runnable) {
        try {
            if (started) {
                handler.post(runnable);
            } else {
                startThread();
                if (started) {
                    handler.post(runnable);
                }
            }
        } catch (Exception e) {
            FAdsUtils.writeLogs("FadsBackgroundExecutor execute onError: " + e.getLocalizedMessage());
        }
    }

    public void startThread() {
        try {
            if (!started) {
                HandlerThread handlerThread = new HandlerThread("BackgroundThread");
                handlerThread.start();
                handler = new Handler(handlerThread.getLooper());
                started = true;
            }
        } catch (Exception e) {
            FAdsUtils.writeLogs("FadsBackgroundExecutor shutdown onError: " + e.getLocalizedMessage());
        }
    }

    @VisibleForTesting
    public Handler getHandler() {
        return handler;
    }
}
