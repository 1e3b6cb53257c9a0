/*
 * Tracks network connectivity through the CONNECTIVITY_ACTION broadcast and passes each derived
 * state to BaseConnectivityProvider through updateState. subscribe registers the single receiver
 * and unsubscribe removes that same instance, both inside runSafely. getNetworkState polls the
 * active network on demand, while the receiver works out a state from each broadcast. Both read
 * the ConnectivityManager through FAdsConnectivity.
 */
package com.lanbezo.admobmediation.system

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkInfo
import com.lanbezo.admobmediation.FAdsConnectivity
import com.lanbezo.admobmediation.FAdsTaskExecutor
import com.lanbezo.admobmediation.logIfDebug
import com.lanbezo.admobmediation.runSafely

class NetworkConnectivityMonitor(
    private val context: Context,
    taskExecutor: FAdsTaskExecutor
) : BaseConnectivityProvider(taskExecutor) {

    /**
     * A single instance, so that unregisterReceiver matches the one that was registered.
     */
    private val receiver = ConnectivityReceiver()

    /**
     * Only an active network that is connected counts as Connected. Disconnected when the manager
     * or its active network is null, or the network is not connected.
     */
    override fun getNetworkState(context: Context): ConnectivityProvider.NetworkState {
        val activeInfo = FAdsConnectivity.getConnectivityManager(context)?.activeNetworkInfo
        return if (activeInfo?.isConnected == true) ConnectivityProvider.NetworkState.Connected
        else ConnectivityProvider.NetworkState.Disconnected
    }

    override fun subscribe(context: Context) {
        runSafely {
            context.registerReceiver(
                receiver,
                IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
            )
        }
    }

    override fun unsubscribe(context: Context) {
        runSafely { context.unregisterReceiver(receiver) }
    }

    inner class ConnectivityReceiver : BroadcastReceiver() {

        override fun onReceive(c: Context, intent: Intent) {
            try {
                // Uses the monitor's constructor context, not the broadcast's c.
                val manager = FAdsConnectivity.getConnectivityManager(context)
                val defaultNetworkInfo = manager?.activeNetworkInfo
                val changedInfo: NetworkInfo? =
                    intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO)

                // The first matching branch wins. Connected results only when the active network
                // info, or without one the broadcast extra, is connected or connecting; otherwise
                // Disconnected.
                val state = when {
                    defaultNetworkInfo?.isConnectedOrConnecting == true ->
                        ConnectivityProvider.NetworkState.Connected

                    // Reached only when the active info is neither connected nor connecting, so a
                    // non-null extra that differs from it, and is therefore connected or
                    // connecting, yields Connected.
                    defaultNetworkInfo != null && changedInfo != null &&
                      defaultNetworkInfo.isConnectedOrConnecting !=
                      changedInfo.isConnectedOrConnecting ->
                        ConnectivityProvider.NetworkState.Connected

                    (defaultNetworkInfo ?: changedInfo)?.isConnectedOrConnecting == true ->
                        ConnectivityProvider.NetworkState.Connected

                    else -> ConnectivityProvider.NetworkState.Disconnected
                }

                // If anything above throws, the error is logged and no state is reported for that
                // broadcast.
                updateState(state)
            } catch (e: Exception) {
                logIfDebug("ConnectivityReceiver error in onReceive: ${e.localizedMessage}")
            }
        }
    }
}
