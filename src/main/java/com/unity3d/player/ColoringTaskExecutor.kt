/*
 * Contract for running work on a background thread and stopping all submitted work.
 */
package com.unity3d.player

interface ColoringTaskExecutor {
  fun runOnBackgroundThread(function: () -> Unit)
  fun stopAll()
}
