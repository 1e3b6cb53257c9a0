/*
 * Declares where work runs: a background pool, plus main-thread posting split into general,
 * banner, interstitial and reward queues that can each be cleared on its own, and one call that
 * cancels everything.
 */
package com.almedex.admobmediation

interface FadsTaskExecutor {
  fun runOnBackgroundThread(task: () -> Unit)
  fun runOnUiThread(function: () -> Unit)
  fun runOnUiThread(function: () -> Unit, delay: Long)
  fun runOnUiThreadBanner(function: () -> Unit)
  fun runOnUiThreadBanner(function: () -> Unit, delay: Long)
  fun removeFromOnUiThread(function: () -> Unit)
  fun removeMainThreadBanner()
  fun removeMainThreadInter()
  fun runOnUiThreadInter(function: () -> Unit)
  fun runOnUiThreadInter(function: () -> Unit, delay: Long)
  fun removeMainThreadReward()
  fun runOnUiThreadReward(function: () -> Unit)
  fun runOnUiThreadReward(function: () -> Unit, delay: Long)
  fun stopAll()
}
