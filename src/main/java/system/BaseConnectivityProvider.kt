/*
 * Shared base for connectivity providers: subclasses detect the network and push results through
 * updateState, which writes connectionState. The observable delegate then notifies every
 * registered listener, but only when the value actually changes. New listeners get the current
 * state from getNetworkState when they register, so they need not wait for a change.
 */
package system

import android.content.Context
import com.lanbezo.applovinmax.trySafety
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.properties.Delegates
import logging.Logger

@Suppress("unused")
abstract class BaseConnectivityProvider : ConnectivityProvider {

    protected val listeners = CopyOnWriteArrayList<ConnectivityProvider.NetworkStateListener?>()

    /**
     * Starts as Disconnected, so a first update to Disconnected notifies no one.
     */
    protected var connectionState: ConnectivityProvider.NetworkState
        by Delegates.observable(ConnectivityProvider.NetworkState.Disconnected) { _, oldState, newState ->
            synchronized(listeners) {
                if(oldState != newState) {
                    for (_listener in listeners) {
                        _listener!!.onStateChanged(newState)
                    }
                }
            }
        }

    abstract override fun startMonitoring(context: Context)
    abstract override fun stopMonitoring(context: Context)
    abstract override fun getNetworkState(context: Context): ConnectivityProvider.NetworkState

    @Synchronized
    override fun removeListener(listener: ConnectivityProvider.NetworkStateListener?) {
        trySafety {
            listeners.remove(listener)
        }
    }

    @Synchronized
    override fun addListener(context: Context, listener: ConnectivityProvider.NetworkStateListener?) {
        try {
            // Read before adding, so if the lookup throws, the listener is never registered and
            // only the log line results.
            val actualStateNetwork = getNetworkState(context)
            listeners.add(listener)
            listener?.onStateChanged(actualStateNetwork)
        } catch (e: Exception) {
            Logger.printLog("addListener error: %s ", e.localizedMessage)
        }
    }

    fun updateState(state: ConnectivityProvider.NetworkState) {
        connectionState = state
    }
}
