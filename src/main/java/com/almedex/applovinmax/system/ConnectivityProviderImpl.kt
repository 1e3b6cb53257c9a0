/*
 * Tracks connectivity on API 24 and up by registering a NetworkCallback for networks with internet
 * capability. Callbacks record each available network in a set and push Connected or NotConnected
 * through dispatchChange, so the base class notifies listeners only on real transitions.
 * Registering and unregistering run on the executor's background thread, while getNetworkState
 * answers synchronously from the active network's capabilities.
 */
package com.almedex.applovinmax.system

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import androidx.annotation.RequiresApi
import com.almedex.applovinmax.FAdsConnectivity
import com.almedex.applovinmax.FadsTaskExecutor
import com.almedex.applovinmax.logs.LogManager
import java.util.Collections

@RequiresApi(Build.VERSION_CODES.N)
class ConnectivityProviderImpl constructor(
    private val taskExecutor: FadsTaskExecutor
) : ConnectivityProviderBaseImpl() {

    internal val networkCallback = NetworkStateCallback()
    /**
     * A synchronized set, since it is changed from the network callback and from the executor task
     * in unSubscribeNetworkState. It lets onLost tell whether another matching network is still
     * up.
     */
    private val availableNetworks: MutableSet<Network> = Collections.synchronizedSet(HashSet<Network>())

    /**
     * Internet capability is required, while the transport types are alternatives, so a network on
     * any one of the four listed transports matches.
     */
    internal val networkRequest: NetworkRequest = NetworkRequest.Builder()
        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
        .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        .addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
        .addTransportType(NetworkCapabilities.TRANSPORT_VPN)
        .build()

    override fun getNetworkState(context: Context): ConnectivityProvider.NetworkState {
        return try {
            // Any non-null capabilities for the active network count as connected. A null manager,
            // no active network or an exception gives NotConnected.
            val capabilities =
                FAdsConnectivity.getConnectivityManager(context)
                    ?.getNetworkCapabilities(
                        FAdsConnectivity.getConnectivityManager(context)?.activeNetwork
                    )
            if (capabilities != null)
                ConnectivityProvider.NetworkState.ConnectedState
            else
                ConnectivityProvider.NetworkState.NotConnectedState
        } catch (connectivity: Exception) {
            ConnectivityProvider.NetworkState.NotConnectedState
        }
    }

    override fun subscribeOnNetworkState(context: Context) {
        taskExecutor.runOnBackgroundThread {
            try {
                FAdsConnectivity.getConnectivityManager(context)
                    ?.registerNetworkCallback(networkRequest, networkCallback)
            } catch (connectivity: Exception) {
                LogManager.writeLogs(
                    "subscribeOnNetworkState error: %s ",
                    connectivity.localizedMessage
                )
            }
        }
    }

    override fun unSubscribeNetworkState(context: Context) {
        taskExecutor.runOnBackgroundThread {
            try {
                FAdsConnectivity.getConnectivityManager(context)
                    ?.unregisterNetworkCallback(networkCallback)
                // Cleared after unregistering so a later subscribe starts from an empty set. The
                // state stored in the base class is not reset here.
                availableNetworks.clear()
            } catch (connectivity: Exception) {
                LogManager.writeLogs(
                    "unSubscribeNetworkState error: %s ",
                    connectivity.localizedMessage
                )
            }
        }
    }

    inner class NetworkStateCallback : ConnectivityManager.NetworkCallback() {

        override fun onAvailable(
            network: Network
        ) {
            super.onAvailable(network)
            // Added before dispatching. For example, Wi-Fi and then cellular becoming available
            // gives a set of two, and the second Connected dispatch notifies no one because the
            // state is unchanged.
            availableNetworks.add(network)
            dispatchChange(ConnectivityProvider.NetworkState.ConnectedState)
        }

        /**
         * Losing one matching network reports NotConnected only when no other one is still up.
         */
        override fun onLost(network: Network) {
            super.onLost(network)
            availableNetworks.remove(network)
            dispatchChange(
                if (availableNetworks.isEmpty()) ConnectivityProvider.NetworkState.NotConnectedState
                else ConnectivityProvider.NetworkState.ConnectedState
            )
        }
    }
}
