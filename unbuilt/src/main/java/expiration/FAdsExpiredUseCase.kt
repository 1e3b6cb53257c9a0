/*
 * Contract for a timer that fires a callback once a matched network's ad has expired.
 */
package expiration

import java.util.concurrent.CopyOnWriteArrayList

interface FAdsExpiredUseCase {

    fun stop(message: String)
    fun start(networkNamePrimary: String?, networkNameServer: String?, action: () -> Unit)
    fun setNetworksExpired(networksExpired: CopyOnWriteArrayList<NetworkExpired>?)
}
