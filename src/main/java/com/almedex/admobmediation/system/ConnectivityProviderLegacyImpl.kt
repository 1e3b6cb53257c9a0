/*
 * Tracks connectivity on releases before Android N through the connectivity-change broadcast. A
 * receiver registered on subscribe reads the active network info and the broadcast's extra on each
 * broadcast. It folds the two into a two-state value and pushes that through dispatchChange.
 * Registration and unregistration run on the calling thread, with errors passed to trySafety.
 */
package com.almedex.admobmediation.system

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkInfo
import com.almedex.admobmediation.FAdsConnectivity
import com.almedex.admobmediation.FAdsUtils
import com.almedex.admobmediation.FadsTaskExecutor
import com.almedex.admobmediation.trySafety

internal class ConnectivityProviderLegacyImpl(
    private val context: Context,
    taskExecutor: FadsTaskExecutor
) : ConnectivityProviderBaseImpl(taskExecutor) {

    private val receiver: ConnectivityReceiver =
        ConnectivityReceiver()

    override fun getNetworkState(context: Context): ConnectivityProvider.NetworkState {
        val connectivityManager = FAdsConnectivity.getConnectivityManager(context)
        // Only an active network that is connected counts as connected.
        return if (connectivityManager?.activeNetworkInfo?.isConnected == true) ConnectivityProvider.NetworkState.ConnectedState else ConnectivityProvider.NetworkState.NotConnectedState
    }

    /**
     * Registers the single receiver instance, so unSubscribeNetworkState removes that same object.
     */
    override fun subscribeOnNetworkState(context: Context) {
        trySafety {
            context.registerReceiver(
                receiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
            )
        }
    }

    override fun unSubscribeNetworkState(context: Context) {
        trySafety {
            context.unregisterReceiver(receiver)
        }
    }

    private inner class ConnectivityReceiver : BroadcastReceiver() {

        override fun onReceive(c: Context, intent: Intent) {
            try {
                // The provider's own context is used here, not the one passed to the receiver.
                val connectivityManager = FAdsConnectivity.getConnectivityManager(context)
                val activeInfo = connectivityManager?.activeNetworkInfo
                // The NetworkInfo carried by the broadcast, which may describe a network other
                // than the active one, or may be absent.
                val networkInfo = intent.getParcelableExtra<NetworkInfo?>(
                    ConnectivityManager.EXTRA_NETWORK_INFO
                )

                // Only the first match applies. NotConnectedState results when neither info reports
                // a connected or connecting network.
                val state = when {
                    activeInfo?.isConnectedOrConnecting == true ->
                        ConnectivityProvider.NetworkState.ConnectedState
                    // Reached only when the active network is neither connected nor connecting, so
                    // this case matches when the broadcast's network is connected or connecting.
                    // For example, an active info of false and an extra of true gives
                    // ConnectedState. The next case can then succeed only when there is no active
                    // info and the extra reports connected or connecting.
                    activeInfo != null && networkInfo != null && activeInfo.isConnectedOrConnecting != networkInfo.isConnectedOrConnecting ->
                        ConnectivityProvider.NetworkState.ConnectedState
                    (activeInfo ?: networkInfo)?.isConnectedOrConnecting == true ->
                        ConnectivityProvider.NetworkState.ConnectedState
                    else -> ConnectivityProvider.NetworkState.NotConnectedState
                }

                // Posted to the UI thread, and listeners hear it only if it differs from the last
                // state set.
                dispatchChange(state)
            } catch (e: Exception) {
                FAdsUtils.writeLogs("ConnectivityReceiver error in onReceive: ${e.localizedMessage}")
            }
        }
    }
}
