/*
 * Tracks connectivity on Android N and later by registering a NetworkCallback for internet-capable
 * networks. The callback keeps a set of the networks reported available and turns each gain or
 * loss into a state pushed through dispatchChange. getNetworkState instead asks the system
 * directly about the active network. Register and unregister calls run on the background executor,
 * and unsubscribing empties the set.
 */
package com.almedex.admobmediation.system

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import androidx.annotation.RequiresApi
import com.almedex.admobmediation.FAdsConnectivity
import com.almedex.admobmediation.FAdsUtils
import com.almedex.admobmediation.FadsTaskExecutor
import java.util.Collections

@RequiresApi(Build.VERSION_CODES.N)
internal class ConnectivityProviderImpl(private val taskExecutor: FadsTaskExecutor) :
    ConnectivityProviderBaseImpl(taskExecutor) {

    /**
     * It is written from the network callbacks and cleared on the background executor, hence the
     * synchronized wrapper. The provider reports connected while it holds at least one network.
     */
    private val availableNetworks: MutableSet<Network> = Collections.synchronizedSet(HashSet<Network>())
    private val networkCallback: ConnectivityCallback = ConnectivityCallback()

    /**
     * Matches networks offering internet over cellular, Wi-Fi, Ethernet or VPN. A network with any
     * one of these transports qualifies.
     */
    private val networkRequest: NetworkRequest =
        NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
            .addTransportType(NetworkCapabilities.TRANSPORT_VPN)
            .build()

    /**
     * Connected when the system returns capabilities for the active network. Null capabilities, a
     * missing manager or any exception gives NotConnectedState. It never reads availableNetworks.
     */
    override fun getNetworkState(context: Context): ConnectivityProvider.NetworkState =
        try {
            val connectivityManager = FAdsConnectivity.getConnectivityManager(context)

            if (connectivityManager?.getNetworkCapabilities(
                    FAdsConnectivity.getConnectivityManager(context)?.activeNetwork
                ) != null
            )
                ConnectivityProvider.NetworkState.ConnectedState
            else
                ConnectivityProvider.NetworkState.NotConnectedState
        } catch (t: Exception) {
            ConnectivityProvider.NetworkState.NotConnectedState
        }

    override fun subscribeOnNetworkState(context: Context) = taskExecutor.runOnBackgroundThread {
        try {
            val connectivityManager = FAdsConnectivity.getConnectivityManager(context)
            connectivityManager?.registerNetworkCallback(networkRequest, networkCallback)
        } catch (e: Exception) {
            FAdsUtils.writeLogs("subscribeOnNetworkState error: ${e.localizedMessage}")
        }
    }

    override fun unSubscribeNetworkState(context: Context) = taskExecutor.runOnBackgroundThread {
        try {
            val connectivityManager = FAdsConnectivity.getConnectivityManager(context)
            connectivityManager?.unregisterNetworkCallback(networkCallback)
            // Clearing drops networks whose loss will no longer be reported, so a later
            // subscription starts from an empty set.
            availableNetworks.clear()
        } catch (e: Exception) {
            FAdsUtils.writeLogs("unSubscribeNetworkState error: ${e.localizedMessage}")
        }
    }

    private inner class ConnectivityCallback : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            super.onAvailable(network)
            availableNetworks.add(network)
            // Any newly available network reports ConnectedState, and a repeated network collapses
            // into one set entry.
            dispatchChange(ConnectivityProvider.NetworkState.ConnectedState)
        }

        override fun onLost(network: Network) {
            super.onLost(network)
            availableNetworks.remove(network)
            // The state stays connected only if other networks remain. For example, with Wi-Fi and
            // cellular both available, losing Wi-Fi leaves one entry and keeps ConnectedState,
            // while losing the last one gives NotConnectedState.
            dispatchChange(
                if (availableNetworks.isEmpty()) ConnectivityProvider.NetworkState.NotConnectedState
                else ConnectivityProvider.NetworkState.ConnectedState
            )
        }
    }
}
