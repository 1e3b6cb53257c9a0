/*
 * Keeps one expiration timer per ad format, driven by a per-network list of delays. register finds
 * the entry for the succeeding or current network, cancels any pending timer, and schedules the
 * task to run after that network's delay. When the task fires it runs, then cancels the executor's
 * remaining callbacks. unregister cancels the timer, and setListeners replaces the network list in
 * place.
 */
package expiration

import android.app.Activity
import com.lanbezo.applovinmax.AdFormat
import logging.Logger
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList

internal class ManualExpirationUseCaseImpl(
    private var networks: CopyOnWriteArrayList<NetworkExpired>?,
    activity: Activity?,
    private val adFormat: AdFormat,
) : ManualExpirationUseCase {

    private val taskExecutor: ExpiredUseCaseTaskExecutor
    private var pendingTask: (() -> Unit)? = null

    init {
        this.taskExecutor = ExpiredUseCaseTaskExecutorImpl(WeakReference(activity))
        Logger.log("[ManualExpiration] $adFormat: init feature, with params: $networks")
    }

    override fun setListeners(networksExpired: CopyOnWriteArrayList<NetworkExpired>?) {
        val msg =
            "[ManualExpiration] $adFormat: setNetworksExpired networks: $networks, networksExpired: $networksExpired"
        Logger.log(msg)
        // The list is refilled in place; if it was built as null, nothing is stored.
        networks?.clear()
        networksExpired?.let { networks?.addAll(it) }
    }

    override fun register(
        success: String?,
        current: String?,
        task: () -> Unit,
    ) {
        // Only the first matching entry in list order counts, whichever of the two names it
        // matched.
        networks
            ?.firstOrNull { it.network == success || it.network == current }
            ?.let {
                val network: String = it.network
                val expiredInMs: Long = it.expiredInMs
                val msg = "[ManualExpiration] $adFormat: the expired ad timer has started for $network, ${expiredInMs}ms"
                Logger.log(msg)
                // Cancelling first means at most one expiration task is pending at a time.
                resetTimer()
                pendingTask = {
                    Logger.log("[ManualExpiration] $adFormat: the expired ad timer has finished for $network, ${expiredInMs}ms")
                    task.invoke()
                    resetTimer()
                }
                taskExecutor.schedule(pendingTask!!, expiredInMs)
            }
    }

    override fun unregister(reason: String) {
        pendingTask?.also {
            Logger.log("[ManualExpiration] $adFormat: the expired ad timer has stopped, reason: $reason")
        }
        resetTimer()
    }

    private fun resetTimer() {
        taskExecutor.cancel()
    }
}
