package com.lanbezo.admobmediation;

import java.util.concurrent.Executor;

/**
 * Executor that can also be stopped and cancel scheduled runnables.
 */
public interface FAdsExecutor extends Executor {
  /**
   * Stops the executor.
   */
  public void shutdown();

  /**
   * Cancels a scheduled runnable.
   *
   * @param runnable The runnable to cancel.
   */
  boolean cancel(Runnable runnable);
}
