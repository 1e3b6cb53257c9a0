/*
 * Contract for connectivity monitoring: start and stop monitoring, register listeners for
 * Connected or Disconnected changes, and query the current state. The factory always returns a
 * CallbackConnectivityProvider built on the given TaskScheduler; its context argument is not read.
 */
package system

import android.content.Context
import com.lanbezo.applovinmax.TaskScheduler

interface ConnectivityProvider {

    fun startMonitoring(context: Context)
    fun stopMonitoring(context: Context)
    fun removeListener(listener: NetworkStateListener?)
    fun addListener(context: Context, listener: NetworkStateListener?)
    fun getNetworkState(context: Context): NetworkState

    sealed class NetworkState {
        object Connected : NetworkState()
        object Disconnected : NetworkState()
    }

    interface NetworkStateListener {
        fun onStateChanged(state: NetworkState)
    }

    companion object factory {
        fun createProvider(context: Context, taskExecutor: TaskScheduler): ConnectivityProvider {
            return CallbackConnectivityProvider(taskExecutor)
        }
    }
}
