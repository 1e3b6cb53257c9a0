package com.almedex.applovinmax.usecases.expired

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Starts a callback after an ad loads, timed by its network's configured expiry.
 */
internal interface FAdsExpiredUseCase {

    /**
     * Method to handle logic on ads loaded
     */
    fun onAdLoaded(network: String?, validation: String?, function: () -> Unit)

    /**
     * Method to handle logic when the timer needs to be stopped
     */
    fun onCancel(reason: String)

    /**
     * Method to set the [NetworkExpired] objects
     */
    fun setNetworksExpired(networksExpired: CopyOnWriteArrayList<NetworkExpired>?)
}
