/*
 * Tracks connectivity on API 24 and later by registering a ConnectivityManager network callback
 * and forwarding its events to the base class's dispatchState. Registration and unregistration run
 * on the executor's background runner and swallow failures through runSafely. getNetworkState
 * answers synchronously from the active network.
 */
package com.almedex.admobmediation.system

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import androidx.annotation.RequiresApi
import java.util.concurrent.ConcurrentHashMap
import com.almedex.admobmediation.FAdsConnectivity
import com.almedex.admobmediation.FAdsTaskExecutor
import com.almedex.admobmediation.runSafely

@RequiresApi(Build.VERSION_CODES.N)
class NetworkCallbackConnectivityProvider(
    private val taskExecutor: FAdsTaskExecutor
) : ConnectivityProviderBase(taskExecutor) {

    private val networkCallback: NetworkCallbackListener = NetworkCallbackListener()
    /**
     * With several transport types, the request matches a network that uses any one of them, as
     * long as the network offers internet capability.
     */
    private val networkRequest: NetworkRequest = NetworkRequest.Builder()
        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
        .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        .addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
        .addTransportType(NetworkCapabilities.TRANSPORT_VPN).build()

    override fun subscribe(context: Context) {
        taskExecutor.runOnBackgroundThread {
            runSafely {
                // Clearing first keeps networks recorded under an earlier registration from
                // holding the state at Connected after resubscribing.
                networkCallback.availableNetworks.clear()
                FAdsConnectivity.getConnectivityManager(context)?.registerNetworkCallback(networkRequest, networkCallback)
            }
        }
    }

    override fun unsubscribe(context: Context) {
        taskExecutor.runOnBackgroundThread {
            runSafely {
                FAdsConnectivity.getConnectivityManager(context)?.unregisterNetworkCallback(networkCallback)
            }
        }
    }

    override fun getNetworkState(context: Context): ConnectivityProvider.NetworkState {
        return try {
            // Any non-null capabilities for the active network count as Connected; no active
            // network, a missing manager or a thrown exception all give Disconnected.
            FAdsConnectivity.getConnectivityManager(context)
                ?.getNetworkCapabilities(FAdsConnectivity.getConnectivityManager(context)?.activeNetwork)
                ?.let { ConnectivityProvider.NetworkState.Connected }
                ?: ConnectivityProvider.NetworkState.Disconnected
        } catch (e: Exception) {
            ConnectivityProvider.NetworkState.Disconnected
        }
    }

    private inner class NetworkCallbackListener : ConnectivityManager.NetworkCallback() {
        val availableNetworks: MutableSet<Network> = ConcurrentHashMap.newKeySet()
        override fun onAvailable(network: Network) {
            super.onAvailable(network)
            availableNetworks.add(network)
            dispatchState(ConnectivityProvider.NetworkState.Connected)
        }

        override fun onLost(network: Network) {
            super.onLost(network)
            availableNetworks.remove(network)
            // Disconnected is sent only when the last tracked network goes: with Wi-Fi and
            // cellular both available, losing Wi-Fi leaves cellular in the set and sends nothing.
            if (availableNetworks.isEmpty()) {
                dispatchState(ConnectivityProvider.NetworkState.Disconnected)
            }
        }
    }
}
