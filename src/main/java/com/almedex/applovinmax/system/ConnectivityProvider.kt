package com.almedex.applovinmax.system

import android.content.Context
import android.os.Build
import com.almedex.applovinmax.FadsTaskExecutor

/**
 * The interface to get connectivity state.
 */
interface ConnectivityProvider {
    /**
     * Listener for connectivity changes
     */
    interface ConnectivityStateListener {

        fun onStateChange(state: NetworkState)
    }

    /**
     * Both states are singleton objects, so the change check in the base class compares them by
     * identity.
     */
    sealed class NetworkState {
        object ConnectedState : NetworkState()
        object NotConnectedState : NetworkState()
    }

    /**
     * To get the current state of connectivity
     */
    fun getNetworkState(context: Context): NetworkState

    /**
     * The legacy provider registers on the given context, so unsubscribe must pass the same one.
     */
    fun subscribeOnNetworkState(context: Context)
    fun unSubscribeNetworkState(context: Context)

    /**
     * Adds a [ConnectivityStateListener] listener to get connectivity events
     */
    fun addListener(context: Context, listener: ConnectivityStateListener?)

    /**
     * Removes a previously added listener via [addListener]
     */
    fun removeListener(listener: ConnectivityStateListener?)

    /**
     * Default provider factory. Uses the most suitable implementation
     * of [ConnectivityProvider] depending on current SDK version
     *
     * @return the provider
     */
    companion object {
        fun createConnectionProvider(
            context: Context,
            taskExecutor: FadsTaskExecutor
        ): ConnectivityProvider {
            // Only API 24 and up gets the callback provider, matching its @RequiresApi; older
            // devices fall back to the CONNECTIVITY_ACTION broadcast receiver.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                ConnectivityProviderImpl(taskExecutor)
            } else {
                ConnectivityProviderLegacyImpl(context)
            }
        }
    }
}
