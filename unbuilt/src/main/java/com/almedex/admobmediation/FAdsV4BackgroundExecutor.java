/*
 * Runs submitted tasks one at a time on a dedicated HandlerThread, through a Handler bound to its
 * Looper. The started flag guards every use of the handler. shutdown quits the looper and clears
 * the handler, and execute starts a new thread via restart if the executor is stopped, so tasks
 * submitted after shutdown still run. Failures are logged and swallowed rather than thrown.
 */
package com.almedex.admobmediation;

import android.os.Handler;
import android.os.HandlerThread;

import androidx.annotation.VisibleForTesting;

public class FAdsV4BackgroundExecutor implements FAdsV4Executor {

   private boolean started = false;
   private Handler handler;

   /**
    * If thread creation throws, started stays false and the first execute tries again through
    * restart.
    */
   FAdsV4BackgroundExecutor() {
      try {
         HandlerThread handlerThread = new HandlerThread("FadsBackgroundThread");
         handlerThread.start();
         handler = new Handler(handlerThread.getLooper());
         started = true;
      } catch (Exception ex) {
         FAdsV4Utils.logDebug("FadsBackgroundExecutor onError: " + ex.getLocalizedMessage());
      }
   }

   /**
    * Removes only pending posts of this exact Runnable from the current thread's queue. Returns
    * true whenever the executor is running, whether or not anything was removed.
    */
   @Override
   public boolean cancel(Runnable r) {
      try {
         if (started) {
            handler.removeCallbacks(r);
            return true;
         } else {
            return false;
         }
      } catch (Exception ex) {
         FAdsV4Utils.logDebug("FadsBackgroundExecutor cancel onError: " + ex.getLocalizedMessage());
      }
      return false;
   }

   @Override
   public void execute(Runnable r) {
      try {
         if (started) {
            handler.post(r);
         } else {
            restart();
            // post the task on the new thread instead of dropping it
            if (started) {
               handler.post(r);
            }
         }
      } catch (Exception ex) {
         FAdsV4Utils.logDebug("FadsBackgroundExecutor execute onError: " + ex.getLocalizedMessage());
      }
   }

   /**
    * Does nothing while running; otherwise creates a new thread and handler to replace the ones
    * dropped by shutdown.
    */
   public void restart() {
      try {
         if (!started) {
            HandlerThread handlerThread = new HandlerThread("BackgroundThread");
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());
            started = true;
         }
      } catch (Exception ex) {
         FAdsV4Utils.logDebug("FadsBackgroundExecutor shutdown onError: " + ex.getLocalizedMessage());
      }
   }

   @VisibleForTesting
   public Handler getHandler() {
      return handler;
   }

   @Override
   public void shutdown() {
      try {
         if (started) {
            // quit stops the looper without running tasks still queued, so pending work is
            // discarded.
            handler.getLooper().quit();
            handler = null;
            started = false;
         }
      } catch (Exception ex) {
         FAdsV4Utils.logDebug("FadsBackgroundExecutor shutdown onError: " + ex.getLocalizedMessage());
      }
   }
}
