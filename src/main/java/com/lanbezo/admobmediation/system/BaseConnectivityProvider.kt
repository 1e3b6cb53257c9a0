/*
 * Holds the listener list and the last known connection state for concrete providers, which push
 * new states through updateState. Each update is handed to the task runner and stored in an
 * observable property whose afterChange notifies every listener only when the state actually
 * differs. A newly added listener gets an immediate callback with the live state from
 * getNetworkState rather than the stored one.
 */
package com.lanbezo.admobmediation.system

import android.content.Context
import com.lanbezo.admobmediation.FAdsTaskRunner
import com.lanbezo.admobmediation.logIfDebug
import com.lanbezo.admobmediation.runSafely
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

internal abstract class BaseConnectivityProvider(private val taskExecutor: FAdsTaskRunner) :
    ConnectivityProvider {

    /**
     * Copy-on-write lets afterChange iterate while listeners are added or removed; null entries
     * are accepted and skipped when notifying.
     */
    private val listeners = CopyOnWriteArrayList<ConnectivityProvider.NetworkStateListener?>()
    private var connectionState: ConnectivityProvider.NetworkState by ConnectionStateProperty(
        ConnectivityProvider.NetworkState.Disconnected
    )

    @Synchronized
    override fun addListener(
        context: Context,
        listener: ConnectivityProvider.NetworkStateListener?
    ) {
        try {
            // No duplicate check: adding the same listener twice means it is notified twice per
            // change.
            listeners.add(listener)
            listener?.onNetworkStateChanged(getNetworkState(context))
        } catch (e: Exception) {
            logIfDebug("addListener error: ${e.localizedMessage}")
        }
    }

    @Synchronized
    override fun removeListener(listener: ConnectivityProvider.NetworkStateListener?) {
        // Removes only the first matching entry.
        runSafely { listeners.remove(listener) }
    }

    fun updateState(state: ConnectivityProvider.NetworkState) {
        taskExecutor.postToMain { connectionState = state }
    }

    // Notifies all listeners whenever the connection state actually changes
    private inner class ConnectionStateProperty(initialValue: ConnectivityProvider.NetworkState) :
        ObservableProperty<ConnectivityProvider.NetworkState>(initialValue) {

        override fun afterChange(
            property: KProperty<*>,
            oldValue: ConnectivityProvider.NetworkState,
            newValue: ConnectivityProvider.NetworkState
        ) {
            synchronized(listeners) {
                // States are singleton objects, so this compares identity; posting Connected while
                // already Connected notifies nobody.
                if (oldValue != newValue) {
                    for (listener in listeners) {
                        listener?.onNetworkStateChanged(newValue)
                    }
                }
            }
        }
    }
}
