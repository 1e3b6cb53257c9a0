/*
 * Defines the connectivity contract: a one-off state query, listener registration, and subscribe
 * and unsubscribe around system network callbacks. The factory ignores its context argument and
 * returns an Api24ConnectivityProvider.
 */
package com.lanbezo.admobmediation.system

import android.content.Context
import com.lanbezo.admobmediation.FAdsTaskRunner

internal interface ConnectivityProvider {

    fun getNetworkState(context: Context): NetworkState

    fun addListener(context: Context, listener: NetworkStateListener?)

    fun removeListener(listener: NetworkStateListener?)

    fun subscribe(context: Context)

    fun unsubscribe(context: Context)

    interface NetworkStateListener {

        fun onNetworkStateChanged(state: NetworkState)
    }

    /**
     * Sealed with two singleton cases, so when expressions over it are exhaustive without an else
     * branch.
     */
    sealed class NetworkState {
        object Connected : NetworkState()

        object Disconnected : NetworkState()
    }

    companion object ConnectivityProviderFactory {

        fun create(context: Context, taskExecutor: FAdsTaskRunner): ConnectivityProvider =
            Api24ConnectivityProvider(taskExecutor)
    }
}
