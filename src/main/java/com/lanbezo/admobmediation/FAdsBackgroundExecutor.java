/*
 * Runs Runnables one after another on a single HandlerThread looper. The constructor starts the
 * thread. shutdown quits its looper, and the next execute starts a fresh thread through
 * ensureStarted. The running flag gates every handler use. Errors are logged, not thrown.
 */
package com.lanbezo.admobmediation;

import android.os.Handler;
import android.os.HandlerThread;

import androidx.annotation.VisibleForTesting;

public class FAdsBackgroundExecutor implements FAdsExecutor {
    private Handler handler;
    /**
     * This is true only while handler holds a live looper. It stays false if the constructor
     * failed, and shutdown resets it together with nulling handler.
     */
    private boolean running = false;

    public FAdsBackgroundExecutor() {
        try {
            HandlerThread thread = new HandlerThread("FadsBackgroundThread");
            thread.start();
            handler = new Handler(thread.getLooper());
            running = true;
        } catch (Exception ex) {
            FAdsUtils.logIfDebug("FadsBackgroundExecutor onError: " + ex.getLocalizedMessage());
        }
    }

    @Override
    public void execute(Runnable task) {
        try {
            // After a shutdown this restarts a new thread, so tasks given after shutdown still
            // run.
            ensureStarted();
            if (running) {
                handler.post(task);
            }
        } catch (Exception ex) {
            FAdsUtils.logIfDebug("FadsBackgroundExecutor execute onError: " + ex.getLocalizedMessage());
        }
    }
    @VisibleForTesting
    public Handler getHandler() {
        return handler;
    }

    @Override
    public boolean cancel(Runnable task) {
        try {
            if (running) {
                // This removes only posts still waiting, not one already running, and it returns
                // true even if the task was never queued.
                handler.removeCallbacks(task);
                return true;
            }
        } catch (Exception ex) {
            FAdsUtils.logIfDebug("FadsBackgroundExecutor cancel onError: " + ex.getLocalizedMessage());
        }
        return false;
    }

    public void ensureStarted(){
        try {
            if (!running) {
                HandlerThread thread = new HandlerThread("BackgroundThread");
                thread.start();
                handler = new Handler(thread.getLooper());
                running = true;
            }
        } catch (Exception ex) {
            FAdsUtils.logIfDebug("FadsBackgroundExecutor shutdown onError: " + ex.getLocalizedMessage());
        }
    }

    @Override
    public void shutdown(){
        try {
            if (running) {
                // quit discards queued messages, while a message already running finishes.
                handler.getLooper().quit();
                handler = null;
                running = false;
            }
        } catch (Exception ex) {
            FAdsUtils.logIfDebug("FadsBackgroundExecutor shutdown onError: " + ex.getLocalizedMessage());
        }
    }



}
