/*
 * Keeps the last known network state and fans changes out to registered listeners. Subclasses
 * report states through dispatchState, which sets the state through the executor's main-thread
 * runner. The observable delegate then notifies listeners only when the value differs, so
 * Connected followed by Connected produces one callback. New listeners get the current state from
 * getNetworkState right away rather than waiting for the next change.
 */
package com.almedex.admobmediation.system

import android.content.Context
import com.almedex.admobmediation.FAdsTaskExecutor
import com.almedex.admobmediation.runSafely
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.properties.Delegates

abstract class ConnectivityProviderBase(
    private val taskExecutor: FAdsTaskExecutor
) : ConnectivityProvider {
    private val listeners = CopyOnWriteArrayList<ConnectivityProvider.ConnectivityListener?>()

    private var connectionState: ConnectivityProvider.NetworkState by Delegates.observable<ConnectivityProvider.NetworkState>(ConnectivityProvider.NetworkState.Disconnected) {
        _, oldState, newState ->
        synchronized(listeners) {
            if (oldState != newState) {
                listeners.forEach { it?.onStateChanged(newState) }
            }
        }
    }

    @Synchronized
    override fun addListener(context: Context, listener: ConnectivityProvider.ConnectivityListener?) {
        runSafely {
            listeners.add(listener)
            listener?.onStateChanged(getNetworkState(context))
        }
    }

    protected fun dispatchState(state: ConnectivityProvider.NetworkState) {
        taskExecutor.runOnMainThread {
            connectionState = state
        }
    }

    @Synchronized
    override fun removeListener(listener: ConnectivityProvider.ConnectivityListener?) {
        runSafely { listeners.remove(listener) }
    }
}
