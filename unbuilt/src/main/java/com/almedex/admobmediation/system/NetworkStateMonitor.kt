/*
 * Tracks connectivity with a ConnectivityManager.NetworkCallback on API 24 and above. subscribe
 * and unsubscribe post registration and unregistration to taskExecutor, so they complete later and
 * log their errors. The callback keeps a synchronized set of matching networks and reports
 * Connected or Disconnected to onStatusChanged from whether that set is empty. getNetworkState
 * ignores the set and queries the active network directly.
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
import com.almedex.admobmediation.FAdsTaskExecutor
import com.almedex.admobmediation.logDebug
import java.util.Collections

@RequiresApi(Build.VERSION_CODES.N)
class NetworkStateMonitor(
    private val taskExecutor: FAdsTaskExecutor
) : BaseNetworkMonitor(taskExecutor) {

    private val networkCallback = NetworkCallbackListener()
    /**
     * This set is synchronized because callbacks add and remove networks while unsubscribe clears
     * it from a task on taskExecutor.
     */
    private val availableNetworks: MutableSet<Network> = Collections.synchronizedSet(HashSet<Network>())
    /**
     * A network must have the internet capability and any one of the listed transports to match.
     */
    private val networkRequest: NetworkRequest = NetworkRequest.Builder()
        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
        .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        .addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
        .addTransportType(NetworkCapabilities.TRANSPORT_VPN)
        .build()

    override fun unsubscribe(context: Context) {
        taskExecutor.execute {
            try {
                FAdsConnectivity.getConnectivityManager(context)?.unregisterNetworkCallback(networkCallback)
                // Clearing the set after unregistering stops stale networks from keeping a later
                // onLost from reporting Disconnected.
                availableNetworks.clear()
            } catch (e: Exception) {
                logDebug("unSubscribeNetworkState error: ${e.localizedMessage}")
            }
        }
    }

    override fun subscribe(context: Context) {
        taskExecutor.execute {
            try {
                FAdsConnectivity.getConnectivityManager(context)?.registerNetworkCallback(networkRequest, networkCallback)
            } catch (e: Exception) {
                logDebug("subscribeOnNetworkState error: ${e.localizedMessage}")
            }
        }
    }

    override fun getNetworkState(context: Context): ConnectivityState.Status {
        return try {
            // Connected means only that the active network has a capabilities object, with no
            // capability checked. A null manager, a null result or an exception all give
            // Disconnected.
            val activeNetwork = FAdsConnectivity.getConnectivityManager(context)?.getNetworkCapabilities(
                FAdsConnectivity.getConnectivityManager(context)?.activeNetwork
            )
            if (activeNetwork != null) ConnectivityState.Status.Connected else ConnectivityState.Status.Disconnected
        } catch (e: java.lang.Exception) {
            ConnectivityState.Status.Disconnected
        }
    }

    /**
     * Events are not re-read from the active network. A loss reports Disconnected only once no
     * matching network remains.
     */
    private inner class NetworkCallbackListener : ConnectivityManager.NetworkCallback() {

        override fun onAvailable(network: Network) {
            super.onAvailable(network)
            // Because this is a set, a repeated onAvailable for the same network adds nothing.
            availableNetworks.add(network)
            onStatusChanged(ConnectivityState.Status.Connected)
        }

        override fun onLost(network: Network) {
            super.onLost(network)
            // With wifi and cellular both available, losing wifi leaves cellular, which gives
            // Connected. Then losing cellular empties the set, which gives Disconnected.
            availableNetworks.remove(network)
            onStatusChanged(
                if (availableNetworks.isEmpty()) ConnectivityState.Status.Disconnected
                else ConnectivityState.Status.Connected
            )
        }
    }
}
