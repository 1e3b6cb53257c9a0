/*
 * Looks up the expiry time of the primary or server network in a shared list, then schedules the
 * caller's callback through a task executor tied to the activity's main thread. Each start cancels
 * any earlier timer first, so at most one expiry waits at a time. Stop cancels it, and
 * setNetworksExpired replaces the list's contents in place.
 */
package expiration

import android.app.Activity
import com.almedex.applovinmax.AdFormat
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList
import l.AdsLogger

// Starts a timer for the loaded network's ad and invokes the callback once it has expired.
class FAdsExpiredUseCaseImpl(
    private var networks: CopyOnWriteArrayList<NetworkExpired>?,
    activity: Activity?,
    private val adFormat: AdFormat
) : FAdsExpiredUseCase {

    private val executor: FAdsExpiredUseCaseTaskExecutor = FAdsExpiredUseCaseTaskExecutorImpl(WeakReference(activity))
    /**
     * Only decides whether stop logs, and it is never reset, so it stays set after the first
     * start.
     */
    private var pendingTimerTask: (() -> Unit)? = null

    init {
        AdsLogger.log("[ManualExpiration] $adFormat: init feature, with params: $networks")
    }

    private fun cancelTimer() {
        executor.cancelAll()
    }

    override fun stop(message: String) {
        if (pendingTimerTask != null) {
            AdsLogger.log("[ManualExpiration] $adFormat: the expired ad timer has stopped, reason: $message")
        }
        cancelTimer()
    }

    override fun start(
        networkNamePrimary: String?,
        networkNameServer: String?,
        action: () -> Unit
    ) {
        // The first entry matching either name wins. With a null list or no match, nothing is
        // scheduled and any earlier timer keeps running.
        val networkData = networks?.firstOrNull {
            it.network == networkNamePrimary ||
                    it.network == networkNameServer
        } ?: return

        val networkName = networkData.network
        val networkExpiredInMs = networkData.expiredInMs

        AdsLogger.log("[ManualExpiration] $adFormat: the expired ad timer has started for $networkName, ${networkExpiredInMs}ms")
        // Cancelling before posting makes a restart replace the old timer rather than add a second
        // one.
        cancelTimer()

        // When it fires, it runs the callback first and then clears anything still queued on the
        // handler.
        val pendingTask = {
            AdsLogger.log("[ManualExpiration] $adFormat: the expired ad timer has finished for $networkName, ${networkExpiredInMs}ms")

            action()
            cancelTimer()
        }

        pendingTimerTask = pendingTask
        executor.runDelayed(pendingTask, delayMs = networkData.expiredInMs)
    }

    override fun setNetworksExpired(networksExpired: CopyOnWriteArrayList<NetworkExpired>?) {
        AdsLogger.log("[ManualExpiration] $adFormat: setNetworksExpired networks: $networks, networksExpired: $networksExpired")
        // The list is edited in place, so a null holder ignores the update. A null argument clears
        // the list without refilling it.
        networks?.apply {
            clear()
            addAll(networksExpired ?: return@apply)
        }
    }
}
