/*
 * Starts an expiry timer when an ad from a listed network loads, and runs the caller's function
 * once the timer elapses. The delay for each network comes from a list of NetworkExpired entries,
 * which setNetworksExpired refills in place. Timers are posted through a task executor bound to
 * the activity's main looper. Clearing that executor drops every callback still pending on it, so
 * starting a new timer or calling onCancel stops the current one.
 */
package com.almedex.applovinmax.usecases.expired

import android.app.Activity
import com.almedex.applovinmax.AdFormat
import com.almedex.applovinmax.logs.LogManager
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList

internal class FAdsExpiredUseCaseImpl(
    private var networks: CopyOnWriteArrayList<NetworkExpired>?,
    activity: Activity?,
    private val adFormat: AdFormat,
) : FAdsExpiredUseCase {
    private val fadsTaskExecutor: FadsExpiredUseCaseTaskExecutor =
        FAdsExpiredUseCaseTaskExecutorImpl(WeakReference(activity))
    private var expiredCallback: (() -> Unit)? = null

    init {
        LogManager.writeLogs("$TAG $adFormat: init feature, with params: $networks")
    }

    private fun clearExpiredCallback() {
        fadsTaskExecutor.removeFromOnUiThread()
    }

    override fun onAdLoaded(
        network: String?,
        validation: String?,
        function: () -> Unit,
    ) {
        // The entry can match either the network or the validation name. With no match, the method
        // returns early, so no timer starts and any running timer keeps going.
        val item = networks?.find {
            it.network == network || it.network == validation
        } ?: return
        val network = item.network
        val expiredInMs = item.expiredInMs
        LogManager.writeLogs("$TAG $adFormat: the expired ad timer has started for $network, ${expiredInMs}ms")
        // Only one timer runs at a time, so a new load cancels the previous timer.
        clearExpiredCallback()

        val timerFunction = {
            LogManager.writeLogs("$TAG $adFormat: the expired ad timer has finished for $network, ${expiredInMs}ms")
            function()
            clearExpiredCallback()
        }
        expiredCallback = timerFunction
        fadsTaskExecutor.runOnUiThread(timerFunction, item.expiredInMs)
    }

    override fun onCancel(reason: String) {
        if (expiredCallback != null)
            LogManager.writeLogs("$TAG $adFormat: the expired ad timer has stopped, reason: $reason")
        clearExpiredCallback()
    }

    override fun setNetworksExpired(networksExpired: CopyOnWriteArrayList<NetworkExpired>?) {
        LogManager.writeLogs("$TAG $adFormat: setNetworksExpired networks: $networks, networksExpired: $networksExpired")
        // The existing list is cleared and refilled, not replaced. If networks is null, nothing is
        // stored.
        networks?.clear()
        networksExpired?.let { networks?.addAll(it) }
    }
}
