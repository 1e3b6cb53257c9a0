/*
 * Tracks connectivity through the CONNECTIVITY_ACTION broadcast. startMonitoring registers one
 * ConnectivityReceiver, created with the provider, on the given context, and stopMonitoring
 * unregisters it; both calls run inside trySafety. Each broadcast is reduced to Connected or
 * Disconnected and passed to updateState, so the base class notifies listeners only on a change.
 * getNetworkState queries the active network directly and uses a stricter test than the receiver.
 */
package system

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkInfo
import com.lanbezo.applovinmax.NetworkState
import com.lanbezo.applovinmax.trySafety
import logging.Logger

@Suppress("DEPRECATION")
class ReceiverConnectivityProvider : BaseConnectivityProvider() {

    private inner class ConnectivityReceiver : BroadcastReceiver() {
        /**
         * The enclosing provider, whose updateState receives each result.
         */
        private val monitor: ReceiverConnectivityProvider = this@ReceiverConnectivityProvider

        override fun onReceive(c: Context, intent: Intent) {
            try {
                val isConnect = NetworkState.getConnectivityManager(c)?.activeNetworkInfo
                // The NetworkInfo carried by the broadcast itself; may be null.
                val nextConnection = intent.getParcelableExtra<NetworkInfo>(ConnectivityManager.EXTRA_NETWORK_INFO)

                // The result is Connected if the active network is connected or connecting, if the
                // active info and the broadcast info both exist and disagree on that, or if the
                // active info, else the broadcast info, is connected or connecting.
                val state = when {
                    // Examples: no active info and a broadcast that is connecting gives Connected
                    // by the third branch. Active info disconnected but broadcast connected gives
                    // Connected by the second. Both disconnected, or both null, gives
                    // Disconnected.
                    isConnect?.isConnectedOrConnecting == true -> ConnectivityProvider.NetworkState.Connected
                    (isConnect != null && nextConnection != null && isConnect.isConnectedOrConnecting != nextConnection.isConnectedOrConnecting) -> ConnectivityProvider.NetworkState.Connected
                    ((isConnect ?: nextConnection)?.isConnectedOrConnecting == true) -> ConnectivityProvider.NetworkState.Connected
                    else -> ConnectivityProvider.NetworkState.Disconnected
                }

                monitor.updateState(state)
            } catch (e: Exception) {
                Logger.printLog("ConnectivityReceiver error in onReceive: %s ", e.localizedMessage)
            }
        }
    }

    private var receiver: ConnectivityReceiver = ConnectivityReceiver()
    private lateinit var context: Context


    /**
     * Registers with a filter for the connectivity broadcast only; startMonitoring does not use
     * the Intent that registerReceiver returns.
     */
    private fun registerReceiver(context: Context, provider: ReceiverConnectivityProvider): Intent? {
        return context.registerReceiver(provider.receiver, IntentFilter(
            ConnectivityManager.CONNECTIVITY_ACTION))
    }

    private fun unregisterReceiver(context: Context, provider: ReceiverConnectivityProvider) {
        context.unregisterReceiver(provider.receiver)
    }

    override fun startMonitoring(context: Context) {
        trySafety {
            registerReceiver(context, this)
        }
    }

    override fun stopMonitoring(context: Context) {
        trySafety {
            unregisterReceiver(context, this)
        }
    }

    /**
     * Only an active NetworkInfo that is connected counts as Connected. Exceptions here are not
     * caught.
     */
    override fun getNetworkState(context: Context): ConnectivityProvider.NetworkState {
        // A network that is still connecting counts as Disconnected here, unlike in the receiver.
        val networkInfo = NetworkState.getConnectivityManager(context)?.activeNetworkInfo
        return if (networkInfo?.isConnected == true) {
            ConnectivityProvider.NetworkState.Connected
        } else {
            ConnectivityProvider.NetworkState.Disconnected
        }
    }
}
