/*
 * Posts runnables to a Handler on the main looper, so execute returns before the task runs.
 */
package com.lanbezo.admobmediation;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.VisibleForTesting;

/**
 * Runs tasks on the main thread.
 */
class FAdsMainThreadExecutor implements FAdsExecutor {

  private final Handler handler = new Handler(Looper.getMainLooper());

  public FAdsMainThreadExecutor() {}

  @Override
  public void shutdown() {}

  @Override
  public void execute(Runnable runnable) {
    handler.post(runnable);
  }

  @VisibleForTesting
  public Handler getHandler() {
    return handler;
  }

  @Override
  public boolean cancel(Runnable runnable) {
    // Removes queued posts of that runnable; true is returned whether or not one was pending.
    handler.removeCallbacks(runnable);
    return true;
  }
}
