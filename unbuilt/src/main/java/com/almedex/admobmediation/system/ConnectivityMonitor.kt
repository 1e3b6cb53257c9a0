package com.almedex.admobmediation.system

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkInfo
import com.almedex.admobmediation.FAdsConnectivity
import com.almedex.admobmediation.FAdsTaskExecutor
import com.almedex.admobmediation.runSafely

/**
 * Listens for the CONNECTIVITY_ACTION broadcast and passes each derived state to dispatchState.
 */
class ConnectivityMonitor(
    private val context: Context,
    taskExecutor: FAdsTaskExecutor
) : ConnectivityProviderBase(taskExecutor) {

    /**
     * A single instance, so stopMonitoring unregisters the same object that startMonitoring
     * registered.
     */
    private val receiver: ConnectivityReceiver = ConnectivityReceiver()

    override fun startMonitoring(context: Context) {
        runSafely {
            context.registerReceiver(receiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
        }
    }

    override fun stopMonitoring(context: Context) {
        // unregisterReceiver throws IllegalArgumentException when this receiver is not registered,
        // for example when stop is called without a start.
        runSafely { context.unregisterReceiver(receiver) }
    }

    override fun getNetworkState(context: Context): ConnectivityProvider.NetworkState {
        val connectivityManager = FAdsConnectivity.getConnectivityManager(context)
        val currentNetworkInfo = connectivityManager?.activeNetworkInfo
        // Only an active network that is connected counts as connected. A null manager or no
        // connected active network gives DISCONNECTED.
        return if (currentNetworkInfo?.isConnected == true) {
            ConnectivityProvider.NetworkState.Connected.CONNECTED
        } else {
            ConnectivityProvider.NetworkState.Disconnected.DISCONNECTED
        }
    }

    @Suppress("DEPRECATION")
    inner class ConnectivityReceiver : BroadcastReceiver() {

        /**
         * Due to the complexities of networking state on Android, we check the connection state
         * of the device in 3 different ways.
         */
        override fun onReceive(c: Context, intent: Intent) {
            runSafely {
                // Uses the monitor's own context, not the c passed to onReceive.
                val connectivityManager = FAdsConnectivity.getConnectivityManager(context)
                val currentNetworkInfo = connectivityManager?.activeNetworkInfo
                val receivedNetworkInfo = intent.getParcelableExtra<NetworkInfo>(
                    ConnectivityManager.EXTRA_NETWORK_INFO
                )
                val isConnected = currentNetworkInfo?.isConnectedOrConnecting == true

                // First check the connectivity
                val currentNetworkState = when {
                    isConnected -> ConnectivityProvider.NetworkState.Connected.CONNECTED
                    // Reached only when the current info is not connected, so this matches when
                    // the broadcast info reports connected or connecting.
                    currentNetworkInfo != null &&
                        receivedNetworkInfo != null &&
                        currentNetworkInfo.isConnectedOrConnecting != receivedNetworkInfo.isConnectedOrConnecting
                    -> ConnectivityProvider.NetworkState.Connected.CONNECTED
                    // Reads the broadcast info, else the current info. It counts as connected only
                    // when it reports connected or connecting, so DISCONNECTED covers both being
                    // null or disconnected.
                    (receivedNetworkInfo ?: currentNetworkInfo)?.isConnectedOrConnecting == true -> ConnectivityProvider.NetworkState.Connected.CONNECTED
                    else -> ConnectivityProvider.NetworkState.Disconnected.DISCONNECTED
                }

                dispatchState(currentNetworkState)
            }
        }
    }
}
