/*
 * Tracks connectivity through a broadcast receiver for CONNECTIVITY_ACTION that is registered in
 * startMonitoring and removed in stopMonitoring, so start must come before stop. Each broadcast is
 * turned into Connected or Disconnected and passed to updateState. getNetworkState answers a
 * one-off query from the active network info without needing the receiver.
 */
package system

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkInfo

import com.almedex.applovinmax.connectivityManager
import com.almedex.applovinmax.runSafely

class BroadcastConnectivityProvider(private val context: Context) : BaseConnectivityProvider() {

    /**
     * One receiver instance is kept so stopMonitoring unregisters the same object that
     * startMonitoring registered.
     */
    private val networkReceiver = ConnectivityReceiver()

    override fun startMonitoring(context: Context) {
        runSafely {
            // Registers on the Context passed in, not the constructor's context field.
            context.registerReceiver(
                networkReceiver,
                IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
            )
        }
    }

    override fun getNetworkState(context: Context): ConnectivityProvider.NetworkState {
        // Only an active network that is connected counts as Connected.
        val networkInfo: NetworkInfo? = context.connectivityManager?.activeNetworkInfo
        return if (networkInfo?.isConnected == true) {
            ConnectivityProvider.NetworkState.Connected
        } else {
            ConnectivityProvider.NetworkState.Disconnected
        }
    }

    override fun stopMonitoring(context: Context) {
        runSafely {
            // unregisterReceiver throws if this receiver was never registered on that context.
            context.unregisterReceiver(networkReceiver)
        }
    }

    inner class ConnectivityReceiver : BroadcastReceiver() {
        override fun onReceive(c: Context, intent: Intent) {
            runSafely {
                // Reads through the outer class's context field, not the c parameter given to
                // onReceive.
                val currentNetworkInfo: NetworkInfo? =
                    context.connectivityManager?.activeNetworkInfo
                val newNetworkInfo =
                    intent.getParcelableExtra<NetworkInfo>("networkInfo")

                val connectionState: ConnectivityProvider.NetworkState =
                    when {
                        currentNetworkInfo?.isConnectedOrConnecting == true -> {
                            ConnectivityProvider.NetworkState.Connected
                        }

                        // Reached only when the active info is neither connected nor connecting,
                        // so this matches an intent info that is; for example, an active network
                        // that is disconnected and an intent network that is connecting gives
                        // Connected.
                        currentNetworkInfo != null && newNetworkInfo != null
                                && currentNetworkInfo.isConnectedOrConnecting
                                != newNetworkInfo.isConnectedOrConnecting -> {
                            ConnectivityProvider.NetworkState.Connected
                        }

                        // Uses the active network info, or the info in the intent when there is
                        // no active network, and requires it to be connected or connecting.
                        (currentNetworkInfo ?: newNetworkInfo)?.isConnectedOrConnecting == true -> {
                            ConnectivityProvider.NetworkState.Connected
                        }

                        else -> {
                            // Reached when the network info used above is missing or is
                            // neither connected nor connecting.
                            ConnectivityProvider.NetworkState.Disconnected
                        }
                    }
                // Every broadcast passes its derived state on, even when it equals the previous
                // one.
                updateState(connectionState)
            }
        }
    }
}
