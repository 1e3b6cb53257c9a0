/*
 * Holds listener handling shared by both connectivity implementations. Subclasses report a state
 * through dispatchChange, which sets the observed property on the UI thread. The observer then
 * calls every registered listener, but only when the new state differs from the last one set.
 */
package com.almedex.admobmediation.system

import android.content.Context
import com.almedex.admobmediation.FAdsUtils
import com.almedex.admobmediation.FadsTaskExecutor
import com.almedex.admobmediation.trySafety
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.properties.Delegates

internal abstract class ConnectivityProviderBaseImpl(private val taskExecutor: FadsTaskExecutor) :
    ConnectivityProvider {

    /**
     * Starts as NotConnectedState, so a first report of NotConnectedState notifies no one. Null
     * entries in the listener list are skipped.
     */
    private var connectionState: ConnectivityProvider.NetworkState by
    Delegates.observable(ConnectivityProvider.NetworkState.NotConnectedState) { _, oldValue, newValue ->
        synchronized(listeners) {
            if (oldValue != newValue)
                listeners.forEach { listener ->
                    listener?.onStateChange(newValue)
                }
        }
    }

    private val listeners =
        CopyOnWriteArrayList<ConnectivityProvider.ConnectivityStateListener?>()

    @Synchronized
    override fun addListener(
        context: Context,
        listener: ConnectivityProvider.ConnectivityStateListener?
    ) {
        try {
            listeners.add(listener)
            // A new listener gets a freshly computed state rather than the cached one, so its
            // first value can differ from what later notifications are compared against.
            listener?.onStateChange(getNetworkState(context))
        } catch (e: Exception) {
            FAdsUtils.writeLogs("addListener error: ${e.localizedMessage}")
        }
    }

    protected fun dispatchChange(state: ConnectivityProvider.NetworkState) {
        taskExecutor.runOnUiThread {
            connectionState = state
        }
    }

    @Synchronized
    override fun removeListener(listener: ConnectivityProvider.ConnectivityStateListener?) {
        trySafety {
            listeners.remove(listener)
        }
    }
}
