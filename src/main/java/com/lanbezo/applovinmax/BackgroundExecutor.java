/*
 * Runs tasks on a single HandlerThread that is started in the constructor and can be restarted
 * after a shutdown. running records whether handler points at a live looper. shutdown quits that
 * looper and clears the handler; the next execute starts a new thread before posting. Errors are
 * logged, not thrown.
 */
package com.lanbezo.applovinmax;

import android.os.Handler;
import android.os.HandlerThread;

import logging.Logger;

public  class BackgroundExecutor implements ShutdownExecutor {
    private Handler handler;
    private boolean running = false;

    public BackgroundExecutor() {
        try {
            HandlerThread handlerThread = new HandlerThread("FadsBackgroundThread");
            handlerThread.start();
            
            this.handler = new Handler(handlerThread.getLooper());
            // running is set only after the handler exists, so a failed start leaves it false and
            // the next execute tries again through startThread.
            this.running = true;
        } catch (Exception e) {
            Logger.Default.printLog("FadsBackgroundExecutor onError: %s ", new Object[]{e.getLocalizedMessage()});
        }
    }

    @Override
    public void shutdown() {
        try {
            if (running) {
                // Looper.quit drops any messages still queued, so tasks posted but not yet run are
                // lost.
                this.handler.getLooper().quit();
                this.handler = null;
                this.running = false;
            }
        } catch (Exception e) {
            Logger.Default.printLog("FadsBackgroundExecutor shutdown onError: %s", new Object[]{e.getLocalizedMessage()});
        }
    }

    public void startThread(){
        try {
            if (!running) {
                // A restarted thread is named "BackgroundThread", not "FadsBackgroundThread" as in
                // the constructor.
                HandlerThread handlerThread = new HandlerThread("BackgroundThread");
                handlerThread.start();
                handler = new Handler(handlerThread.getLooper());
                running = true;
            }
        } catch (Exception e) {
            Logger.Default.printLog("FadsBackgroundExecutor shutdown onError: %s ", new Object[]{e.getLocalizedMessage()});
        }
    }

    @Override
    public void execute(Runnable command) {
        try {
            if (running) {
                handler.post(command);
            }else {
                startThread();
                // The second check covers a failed restart: running stays false, and the command
                // is dropped without running.
                if (running) {
                    handler.post(command);
                }
            }
        } catch (Exception e) {
            Logger.Default.printLog("FadsBackgroundExecutor execute onError: %s ", new Object[]{e.getLocalizedMessage()});
        }
    }
}
