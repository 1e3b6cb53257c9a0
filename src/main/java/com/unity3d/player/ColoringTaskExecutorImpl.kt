package com.unity3d.player

import android.util.Log
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class ColoringTaskExecutorImpl : ColoringTaskExecutor {
  /**
   * One thread, so submitted functions run one at a time in submission order.
   */
  private val threadExecutor: ExecutorService =
    Executors.newFixedThreadPool(1, ColoringThreadFactory())


  /**
   * Executes the given [function] on a single background thread created by [ColoringThreadFactory].
   *
   * If [threadExecutor] is already shut down, submitting the task to the executor will cause a
   * [java.util.concurrent.RejectedExecutionException] to be thrown. It is caught and logged here.
   *
   * @param function The function to execute on a background thread.
   */
  @Synchronized
  override fun runOnBackgroundThread(function: () -> Unit) {
    try {
      // Exceptions thrown by function occur later on the pool thread, not here.
      threadExecutor.execute { function() }
    } catch (e: Exception) {
      Log.e("TaskExecutorImpl", "runOnBackgroundThread error: ${e.localizedMessage}")
    }
  }

  override fun stopAll() {
    try {
      // Interrupts a running function and discards queued ones unrun.
      threadExecutor.shutdownNow()
    } catch (e: Exception) {
      Log.e("TaskExecutorImpl", "stopAll error: ${e.localizedMessage}")
    }
  }
}
