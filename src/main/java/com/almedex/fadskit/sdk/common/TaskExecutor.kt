/*
 * Contract for running lambdas on a background thread or the UI thread, with optional delays.
 * Separate banner, interstitial and rewarded variants can be cancelled per ad type, and there are
 * calls to remove one posted function or stop everything.
 */
package com.almedex.fadskit.sdk.common

interface TaskExecutor {

    fun runOnBackgroundThread(task: () -> Unit)

    fun runOnUiThread(function: () -> Unit)

    fun runOnUiThread(function: () -> Unit, delay: Long)

    fun runOnUiThreadBanner(function: () -> Unit)

    fun runOnUiThreadInter(function: () -> Unit)

    fun runOnUiThreadInter(function: () -> Unit, delay: Long)

    fun runOnUiThreadReward(function: () -> Unit)

    fun runOnUiThreadReward(function: () -> Unit, delay: Long)

    fun removeFromOnUiThread(function: () -> Unit)

    fun removeMainThreadBanner()

    fun removeMainThreadInter()

    fun removeMainThreadReward()

    fun stopAll()
}
