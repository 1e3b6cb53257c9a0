/*
 * Tracks connectivity with a ConnectivityManager network callback. startMonitoring and
 * stopMonitoring only post registration work to the TaskScheduler, so the callback is attached or
 * detached later on that scheduler. While it is registered, StateCallback keeps availableNetworks,
 * the set of matching networks currently up, and turns each change into updateState calls on the
 * base class. Repeated Connected reports cause no listener calls. getNetworkState is a separate
 * one-off query of the active network.
 */
package system

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import com.lanbezo.applovinmax.NetworkState
import com.lanbezo.applovinmax.TaskScheduler
import logging.Logger
import java.util.Collections

class CallbackConnectivityProvider(val taskExecutor: TaskScheduler) : BaseConnectivityProvider() {

    /**
     * Matches networks that have internet capability on any of the four listed transports;
     * transport types added to one request are alternatives, not all required.
     */
    private val request = NetworkRequest.Builder().apply {
        addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR) // Mobile/Cellular
        addTransportType(NetworkCapabilities.TRANSPORT_WIFI)     // Wifi
        addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET) // Ethernet
        addTransportType(NetworkCapabilities.TRANSPORT_VPN)      // VPN
    }.build()

    /**
     * Synchronized because it is written from the network callbacks and cleared from
     * unregisterCallback.
     */
    private val availableNetworks: MutableSet<Network> = Collections.synchronizedSet(HashSet<Network>())

    /**
     * Losing one matching network reports Disconnected only when no other one is still up.
     */
    private inner class StateCallback : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            super.onAvailable(network)
            availableNetworks.add(network)
            updateState(ConnectivityProvider.NetworkState.Connected)
        }

        override fun onLost(network: Network) {
            super.onLost(network)
            // Example: with Wi-Fi and cellular both up, losing Wi-Fi leaves one entry, so the
            // state stays Connected and listeners hear nothing.
            availableNetworks.remove(network)
            updateState(
                if (availableNetworks.isEmpty()) ConnectivityProvider.NetworkState.Disconnected
                else ConnectivityProvider.NetworkState.Connected
            )
        }
    }

    private val callback = StateCallback()


    override fun startMonitoring(context: Context) {
        taskExecutor.post {
            registerCallback(context, this)
        }
    }

    override fun stopMonitoring(context: Context) {
        taskExecutor.post {
            unregisterCallback(context, this)
        }
    }

    /**
     * Connected whenever the active network has a capabilities object, whatever its transports. A
     * missing manager, no active network or any exception gives Disconnected.
     */
    override fun getNetworkState(context: Context): ConnectivityProvider.NetworkState {
        return try {
            val infoConnection = NetworkState.getConnectivityManager(context)?.getNetworkCapabilities(
                NetworkState.getConnectivityManager(context)?.activeNetwork)

            if (infoConnection != null) ConnectivityProvider.NetworkState.Connected else ConnectivityProvider.NetworkState.Disconnected

        } catch (e: Exception) {
            ConnectivityProvider.NetworkState.Disconnected
        }
    }

    private fun registerCallback(context: Context, provider: CallbackConnectivityProvider) {
        try {
            NetworkState.getConnectivityManager(context)?.registerNetworkCallback(provider.request, provider.callback)
        } catch (e: Exception) {
            Logger.printLog("subscribeOnNetworkState error: %s ", e.localizedMessage)
        }
    }

    private fun unregisterCallback(context: Context, provider: CallbackConnectivityProvider) {
        try {
            NetworkState.getConnectivityManager(context)?.unregisterNetworkCallback(provider.callback)
            // Emptied so that a later registration starts counting networks from zero.
            provider.availableNetworks.clear()
        } catch (e: Exception) {
            Logger.printLog("unSubscribeNetworkState error: %s ", e.localizedMessage)
        }
    }
}
