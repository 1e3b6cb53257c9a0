/*
 * Keeps a list of connectivity listeners and a last-known network state, and notifies every
 * listener only when a subclass reports a state different from the previous one. Subclasses call
 * dispatchChange from their system callbacks. A new listener gets the current state from
 * getNetworkState right away instead of waiting for a change.
 */
package com.almedex.applovinmax.system

import android.content.Context
import com.almedex.applovinmax.logs.LogManager
import com.almedex.applovinmax.trySafety
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.properties.Delegates

abstract class ConnectivityProviderBaseImpl : ConnectivityProvider {

    /**
     * Copy-on-write, so the forEach in the observer walks a snapshot. Null entries are accepted
     * and skipped when notifying.
     */
    internal val listeners: CopyOnWriteArrayList<ConnectivityProvider.ConnectivityStateListener?> =
        CopyOnWriteArrayList()

    // Notifies all listeners whenever the state actually changes
    private var connectionState: ConnectivityProvider.NetworkState by Delegates.observable(
        ConnectivityProvider.NetworkState.NotConnectedState,
        { _, oldValue, newValue ->
            synchronized(listeners) {
                if (oldValue != newValue) {
                    listeners.forEach { listener ->
                        listener?.onStateChange(newValue)
                    }
                }
            }
        }
    )

    @Synchronized
    override fun addListener(
        context: Context,
        listener: ConnectivityProvider.ConnectivityStateListener?
    ) {
        try {
            // Queried before adding, so a throwing getNetworkState leaves the listener
            // unregistered. The immediate callback reflects the live state, which can differ from
            // the stored connectionState.
            val connected: ConnectivityProvider.NetworkState = getNetworkState(context)
            listeners.add(listener)
            listener?.onStateChange(connected)
        } catch (e: Exception) {
            LogManager.writeLogs("addListener error: %s ", e.localizedMessage)
        }
    }

    protected fun dispatchChange(state: ConnectivityProvider.NetworkState) {
        connectionState = state
    }

    @Synchronized
    override fun removeListener(listener: ConnectivityProvider.ConnectivityStateListener?) {
        trySafety {
            listeners.remove(listener)
        }
    }
}
