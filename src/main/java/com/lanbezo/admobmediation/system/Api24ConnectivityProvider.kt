/*
 * Tracks connectivity through a ConnectivityManager network callback and forwards each change to
 * BaseConnectivityProvider.updateState. subscribe and unsubscribe register and unregister that one
 * callback on the task runner. While it is registered, the callback keeps a set of currently
 * matching networks, so losing one network does not report Disconnected while another remains.
 * getNetworkState instead queries the active network directly and never consults that set.
 */
package com.lanbezo.admobmediation.system

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import androidx.annotation.RequiresApi
import com.lanbezo.admobmediation.FAdsConnectivity
import com.lanbezo.admobmediation.FAdsTaskRunner
import com.lanbezo.admobmediation.logIfDebug
import java.util.Collections

@RequiresApi(Build.VERSION_CODES.N)
internal class Api24ConnectivityProvider(
    private val taskExecutor: FAdsTaskRunner
) : BaseConnectivityProvider(taskExecutor) {

    /**
     * Written from the network callback and cleared in unsubscribe, which may run on different
     * threads, hence the synchronized wrapper.
     */
    private val availableNetworks: MutableSet<Network> = Collections.synchronizedSet(HashSet<Network>())
    private val networkCallback = NetworkStateCallback()
    /**
     * Matches networks that have internet capability and any one of the listed transports; listing
     * several transports widens the match rather than requiring all of them.
     */
    private val networkRequest = NetworkRequest.Builder()
        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
        .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        .addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
        .addTransportType(NetworkCapabilities.TRANSPORT_VPN)
        .build()

    override fun subscribe(context: Context) {
        // A null manager skips registration without logging; an exception during registration is
        // only logged in debug and swallowed.
        taskExecutor.runImmediately {
            try {
                FAdsConnectivity.getConnectivityManager(context)
                    ?.registerNetworkCallback(networkRequest, networkCallback)
            } catch (e: Exception) {
                logIfDebug("subscribeOnNetworkState error: ${e.localizedMessage}")
            }
        }
    }

    override fun unsubscribe(context: Context) {
        taskExecutor.runImmediately {
            try {
                FAdsConnectivity.getConnectivityManager(context)
                    ?.unregisterNetworkCallback(networkCallback)
                // Emptied so the next subscribe starts counting from zero; if unregistering
                // throws, this line is skipped and stale networks stay in the set.
                availableNetworks.clear()
            } catch (e: Exception) {
                logIfDebug("unSubscribeNetworkState error: ${e.localizedMessage}")
            }
        }
    }

    override fun getNetworkState(context: Context): ConnectivityProvider.NetworkState {
        return try {
            val manager = FAdsConnectivity.getConnectivityManager(context)
            // Reports Connected whenever the active network has any capabilities, even one the
            // request above would not match; a null manager or no active network yields null and
            // so Disconnected.
            val capabilities = manager?.getNetworkCapabilities(
                FAdsConnectivity.getConnectivityManager(context)?.activeNetwork
            )
            return if (capabilities != null) ConnectivityProvider.NetworkState.Connected else ConnectivityProvider.NetworkState.Disconnected
        } catch (ex: Exception) {
            // Any failure while querying is treated as no connection.
            ConnectivityProvider.NetworkState.Disconnected
        }
    }

    /**
     * Fires per matching network. Losing one of them reports Disconnected only when no other
     * matching network is still up.
     */
    inner class NetworkStateCallback : ConnectivityManager.NetworkCallback() {

        override fun onAvailable(network: Network) {
            super.onAvailable(network)
            availableNetworks.add(network)
            updateState(ConnectivityProvider.NetworkState.Connected)
        }

        override fun onLost(network: Network) {
            super.onLost(network)
            availableNetworks.remove(network)
            // Example: with Wi-Fi and cellular both in the set, losing Wi-Fi leaves one entry, so
            // Connected is posted again and, being unchanged, notifies no listener.
            updateState(
                if (availableNetworks.isEmpty()) ConnectivityProvider.NetworkState.Disconnected
                else ConnectivityProvider.NetworkState.Connected
            )
        }
    }
}
