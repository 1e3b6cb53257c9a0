/*
 * Runs tasks on one background HandlerThread, starting it lazily and restarting it after a
 * shutdown, so callers can post work without tracking the thread's lifecycle. The running flag and
 * handler are set together and cleared together, and every public method catches and logs failures
 * instead of throwing.
 */
package com.almedex.applovinmax;

import android.os.Handler;
import android.os.HandlerThread;

import logging.FAdsLogger;

public class FAdsBackgroundExecutor implements FAdsExecutor {

  private Handler handler;
  private boolean running = false;

  /**
   * Package-private: on any failure here running stays false, and the first execute call retries
   * startup.
   */
  FAdsBackgroundExecutor() {
    try {
      HandlerThread handlerThread = new HandlerThread("FadsBackgroundThread");
      handlerThread.start();
      handler = new Handler(handlerThread.getLooper());
      running = true;
    } catch (Exception e) {
      FAdsLogger.INSTANCE.log("FadsBackgroundExecutor onError: %s ", e.getLocalizedMessage());

    }
  }

  @Override
  public void shutdown() {
    try {
      if (running) {
        // Quitting the looper drops messages still queued, so tasks posted but not yet run are
        // lost.
        handler.getLooper().quit();
        handler = null;
        running = false;
      }
    } catch (Exception e) {
      FAdsLogger.INSTANCE.log("FadsBackgroundExecutor shutdown onError: %s", e.getLocalizedMessage());
    }
  }

  public void ensureStarted() {
    try {

      // Does nothing while running, so repeated calls create at most one live thread.
      if (!running) {
        HandlerThread handlerThread = new HandlerThread("BackgroundThread");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        running = true;
      }
    } catch (Exception e) {
      FAdsLogger.INSTANCE.log("FadsBackgroundExecutor shutdown onError: %s ", e.getLocalizedMessage());
    }

  }

  @Override
  public void execute(Runnable runnable) {
    try {
      if (running) {
        handler.post(runnable);
      } else {
        // A second failed start leaves running false, and the runnable is silently not posted.
        ensureStarted();
        if (running) {
          handler.post(runnable);
        }
      }
    } catch (Exception e) {
      FAdsLogger.INSTANCE.log("FadsBackgroundExecutor execute onError: %s ", e.getLocalizedMessage());
    }

  }
}
