package system

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkInfo

import com.almedex.applovinmax.connectivityManager
import com.almedex.applovinmax.runSafely

/**
 * The constructor context is used when a broadcast arrives. Start and stop use the context passed
 * to them.
 */
class BroadcastConnectivityProvider(private val context: Context) : BaseConnectivityProvider() {

    private val networkReceiver = ConnectivityReceiver()

    override fun startMonitoring(context: Context) {
        runSafely {
            // CONNECTIVITY_ACTION is sticky, so the last broadcast is delivered right after
            // registering.
            context.registerReceiver(
                networkReceiver,
                IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
            )
        }
    }

    override fun getNetworkState(context: Context): ConnectivityProvider.NetworkState {
        // Any active network info counts as Connected, even if it is not connected.
        val networkInfo: NetworkInfo? = context.connectivityManager?.activeNetworkInfo
        return if (networkInfo != null) {
            ConnectivityProvider.NetworkState.Connected
        } else {
            ConnectivityProvider.NetworkState.Disconnected
        }
    }

    override fun stopMonitoring(context: Context) {
        runSafely {
            context.unregisterReceiver(networkReceiver)
        }
    }

    inner class ConnectivityReceiver : BroadcastReceiver() {
        override fun onReceive(c: Context, intent: Intent) {
            runSafely {
                val currentNetworkInfo: NetworkInfo? =
                    context.connectivityManager?.activeNetworkInfo
                val newNetworkInfo =
                    intent.getParcelableExtra<NetworkInfo>("networkInfo")

                val connectionState: ConnectivityProvider.NetworkState =
                    when {
                        currentNetworkInfo?.isConnectedOrConnecting == true -> {
                            ConnectivityProvider.NetworkState.Connected
                        }

                        currentNetworkInfo != null && newNetworkInfo != null
                                && currentNetworkInfo.isConnectedOrConnecting
                                != newNetworkInfo.isConnectedOrConnecting -> {
                            ConnectivityProvider.NetworkState.Connected
                        }

                        // Parses as (currentNetworkInfo ?: newNetworkInfo) != null. For example,
                        // no active network but info in the intent still gives Connected.
                        currentNetworkInfo ?: newNetworkInfo != null -> {
                            ConnectivityProvider.NetworkState.Connected
                        }

                        else -> {
                            // Reached only when there is neither an active network nor network
                            // info in the intent.
                            ConnectivityProvider.NetworkState.Disconnected
                        }
                    }
                updateState(connectionState)
            }
        }
    }
}
