/*
 * Tracks connectivity below API 24 with a BroadcastReceiver registered for the connectivity-change
 * broadcast. Each broadcast recomputes the state from the active NetworkInfo and from the
 * NetworkInfo carried in the intent, then hands it to dispatchChange, so listeners hear only
 * transitions. Registration uses the context passed to subscribe, while the receiver reads the
 * manager through the context given to the constructor.
 */
package com.almedex.applovinmax.system

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkInfo
import com.almedex.applovinmax.FAdsConnectivity
import com.almedex.applovinmax.logs.LogManager
import com.almedex.applovinmax.trySafety

class ConnectivityProviderLegacyImpl constructor(
    private val context: Context
) : ConnectivityProviderBaseImpl() {

    internal val receiver: ConnectivityReceiver = ConnectivityReceiver()

    /**
     * Only an active NetworkInfo that is connected counts as connected.
     */
    override fun getNetworkState(context: Context): ConnectivityProvider.NetworkState {
        val connectivityManager = FAdsConnectivity.getConnectivityManager(context)
        return if (connectivityManager?.activeNetworkInfo?.isConnected == true)
            ConnectivityProvider.NetworkState.ConnectedState
        else
            ConnectivityProvider.NetworkState.NotConnectedState
    }

    override fun subscribeOnNetworkState(context: Context) {
        trySafety {
            // Subscribe and unsubscribe should get the same context, because unregisterReceiver
            // has to be called on the context that registered the receiver.
            val intentFilter = IntentFilter(android.net.ConnectivityManager.CONNECTIVITY_ACTION)
            context.registerReceiver(receiver, intentFilter)
        }
    }

    override fun unSubscribeNetworkState(context: Context) {
        trySafety {
            context.unregisterReceiver(receiver)
        }
    }

    inner class ConnectivityReceiver : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            try {
                val connectivityManager =
                    FAdsConnectivity.getConnectivityManager(this@ConnectivityProviderLegacyImpl.context)
                val currentNetworkInfo = connectivityManager?.activeNetworkInfo
                val receivedNetworkInfo = intent.getParcelableExtra<NetworkInfo>(
                    ConnectivityManager.EXTRA_NETWORK_INFO
                )
                // The result is NotConnected when neither the active info nor the broadcast extra
                // reports a connected or connecting network.
                val networkState = if (currentNetworkInfo != null && currentNetworkInfo.isConnectedOrConnecting) {
                    ConnectivityProvider.NetworkState.ConnectedState
                } else if (currentNetworkInfo != null && receivedNetworkInfo != null && currentNetworkInfo.isConnectedOrConnecting != receivedNetworkInfo.isConnectedOrConnecting
                ) {
                    // Connection changed
                    ConnectivityProvider.NetworkState.ConnectedState
                } else if ((currentNetworkInfo ?: receivedNetworkInfo)?.isConnectedOrConnecting == true) {
                    // Reached when the active info is null and the broadcast extra is connected or
                    // connecting. A non-null active info that is not connecting reaches Connected
                    // only through the previous branch, when the extra is connecting; otherwise it
                    // falls through to NotConnected.
                    ConnectivityProvider.NetworkState.ConnectedState
                } else {
                    ConnectivityProvider.NetworkState.NotConnectedState
                }
                // Every broadcast dispatches, but the base class ignores repeats, so a broadcast
                // that leaves the state unchanged notifies nobody.
                dispatchChange(networkState)
            } catch (e: Exception) {
                LogManager.writeLogs(
                    "ConnectivityReceiver error in onReceive: %s ",
                    e.localizedMessage
                )
            }
        }
    }
}
