/*
 * Tracks connectivity with a ConnectivityManager network callback that startMonitoring registers
 * and stopMonitoring unregisters, both as tasks on taskExecutor's background thread. The callback
 * keeps a concurrent set of matching networks: it reports Connected on each arrival and consults
 * the set on each loss. getNetworkState skips the callback and queries the active network's
 * capabilities directly.
 */
package system

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import java.util.concurrent.ConcurrentHashMap

import androidx.annotation.RequiresApi

import com.almedex.applovinmax.ThreadScheduler
import com.almedex.applovinmax.connectivityManager
import com.almedex.applovinmax.runSafely

@RequiresApi(Build.VERSION_CODES.N)
class NetworkCallbackConnectivityProvider(private val taskExecutor: ThreadScheduler) : BaseConnectivityProvider() {

    private val networkCallback = ConnectivityCallback()
    /**
     * Written by callback methods and cleared by the background task in stopMonitoring, so a
     * concurrent key set is used.
     */
    private val availableNetworks = ConcurrentHashMap.newKeySet<Network>()
    /**
     * Matches networks that have the internet capability and any one of the listed transports.
     */
    private val networkRequest = NetworkRequest.Builder()
        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
        .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        .addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
        .addTransportType(NetworkCapabilities.TRANSPORT_VPN)
        .build()

    override fun startMonitoring(context: Context) {
        taskExecutor.runOnBackground {
            runSafely {
                context.connectivityManager
                    ?.registerNetworkCallback(networkRequest, networkCallback)
            }
        }
    }

    override fun getNetworkState(context: Context): ConnectivityProvider.NetworkState {
        return try {
            // Any non-null capabilities count as Connected; a null manager or no active network
            // yields null, and any thrown exception also maps to Disconnected.
            val activeNetwork: NetworkCapabilities? = context.connectivityManager?.getNetworkCapabilities(context.connectivityManager?.activeNetwork)
            activeNetwork?.let {
                ConnectivityProvider.NetworkState.Connected
            } ?: ConnectivityProvider.NetworkState.Disconnected
        } catch (e: Exception) {
            ConnectivityProvider.NetworkState.Disconnected
        }
    }

    override fun stopMonitoring(context: Context) {
        taskExecutor.runOnBackground {
            runSafely {
                context.connectivityManager?.unregisterNetworkCallback(networkCallback)
                // Empties the set so a later startMonitoring begins with no remembered networks.
                availableNetworks.clear()
            }
        }
    }

    inner class ConnectivityCallback : ConnectivityManager.NetworkCallback() {

        override fun onAvailable(network: Network) {
            super.onAvailable(network)
            availableNetworks.add(network)
            // Sent on every arrival, even when another network is already available.
            updateState(
                ConnectivityProvider.NetworkState.Connected
            )
        }

        /**
         * Reports Disconnected only once no matching network remains available.
         */
        override fun onLost(network: Network) {
            super.onLost(network)
            // Example: with Wi-Fi and cellular both added, losing Wi-Fi leaves one entry and sends
            // nothing; losing cellular next empties the set.
            availableNetworks.remove(network)
            if (availableNetworks.isEmpty()) {
                updateState(
                    ConnectivityProvider.NetworkState.Disconnected
                )
            }
        }
    }
}
