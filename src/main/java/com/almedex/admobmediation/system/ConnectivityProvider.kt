/*
 * Defines a two-state connectivity contract and a factory that picks an implementation by platform
 * level. Callers subscribe with a Context to start monitoring, can query the state at any time,
 * and register listeners that receive later changes.
 */
package com.almedex.admobmediation.system

import android.content.Context
import android.os.Build
import com.almedex.admobmediation.FadsTaskExecutor

interface ConnectivityProvider {

    interface ConnectivityStateListener {

        fun onStateChange(state: NetworkState)
    }

    sealed class NetworkState {
        object ConnectedState : NetworkState()
        object NotConnectedState : NetworkState()
    }

    fun subscribeOnNetworkState(context: Context)
    fun unSubscribeNetworkState(context: Context)
    fun getNetworkState(context: Context): NetworkState
    fun addListener(context: Context, listener: ConnectivityStateListener?)
    fun removeListener(listener: ConnectivityStateListener?)

    companion object {
        fun createConnectionProvider(
            context: Context,
            taskExecutor: FadsTaskExecutor
        ): ConnectivityProvider {
            // Android N and later get the network-callback implementation. Older releases get the
            // broadcast-based one, which keeps the given Context.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                ConnectivityProviderImpl(taskExecutor)
            else
                ConnectivityProviderLegacyImpl(context, taskExecutor)
        }
    }
}
