/*
 * Reports connectivity through the deprecated CONNECTIVITY_ACTION broadcast. subscribe registers
 * an inner receiver for that action and unsubscribe unregisters the same receiver, both inside
 * trySafely. On each broadcast the receiver reads the active network info, falls back to the
 * broadcast's network info extra, and passes Connected or Disconnected to onStatusChanged.
 * getNetworkState gives a one-off reading with a stricter rule, since it accepts connected but not
 * connecting.
 */
package com.almedex.admobmediation.system

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkInfo

import com.almedex.admobmediation.FAdsConnectivity
import com.almedex.admobmediation.FAdsTaskExecutor
import com.almedex.admobmediation.logDebug
import com.almedex.admobmediation.trySafely

class ConnectivityBroadcastMonitor(
    private val context: Context,
    taskExecutor: FAdsTaskExecutor
) : BaseNetworkMonitor(taskExecutor) {

    /**
     * One receiver instance is held for the monitor's lifetime so that unsubscribe passes Android
     * the same object that subscribe registered.
     */
    private val receiver = ConnectivityBroadcastReceiver()

    override fun unsubscribe(context: Context) {
        trySafely { context.unregisterReceiver(receiver) }
    }

    override fun subscribe(context: Context) {
        trySafely {
            context.registerReceiver(
                receiver,
                IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION),
            )
        }
    }

    /**
     * Only an active network that is connected counts as Connected. A null manager gives
     * Disconnected.
     */
    override fun getNetworkState(context: Context): ConnectivityState.Status {
        val status: ConnectivityState.Status
        val cm = FAdsConnectivity.getConnectivityManager(context)
        val networkInfo = cm?.activeNetworkInfo

        status = if (networkInfo?.isConnected == true) {
            ConnectivityState.Status.Connected
        } else {
            ConnectivityState.Status.Disconnected
        }
        return status
    }

    /**
     * The suppression covers activeNetworkInfo, NetworkInfo and getParcelableExtra, all deprecated
     * platform APIs.
     */
    @Suppress("DEPRECATION")
    private inner class ConnectivityBroadcastReceiver : BroadcastReceiver() {
        override fun onReceive(c: Context, intent: Intent) {
            try {
                // The manager comes from the monitor's constructor context, not from the context
                // handed to onReceive.
                val cm = FAdsConnectivity.getConnectivityManager(context)
                val activeNetworkInfo = cm?.activeNetworkInfo

                val intentExtra = intent.getParcelableExtra<NetworkInfo>(ConnectivityManager.EXTRA_NETWORK_INFO)

                // Branches are checked in order. The result is Disconnected when neither the
                // active info nor, without one, the extra is connected or connecting.
                val newStatus = when {

                    activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting -> {
                        ConnectivityState.Status.Connected
                    }

                    // This branch is reached only when the active info exists but is not connected
                    // or connecting, so it yields Connected exactly when the extra is connected or
                    // connecting. For example, active disconnected and extra connecting gives
                    // Connected.
                    activeNetworkInfo != null && intentExtra != null &&
                        activeNetworkInfo.isConnectedOrConnecting != intentExtra.isConnectedOrConnecting -> {
                        ConnectivityState.Status.Connected
                    }

                    // The active info, else the broadcast's, counts only when connected or connecting
                    (activeNetworkInfo ?: intentExtra)?.isConnectedOrConnecting == true -> {
                        ConnectivityState.Status.Connected
                    }

                    else -> ConnectivityState.Status.Disconnected
                }

                onStatusChanged(newStatus)
            } catch (e: Exception) {
                logDebug("ConnectivityReceiver error in onReceive: ${e.localizedMessage}")
            }
        }
    }
}
