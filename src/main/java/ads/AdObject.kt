/*
 * Abstract base for an ad: creative, placement, load time, optional price, test and expiry state,
 * and clear().
 */
package ads

abstract class AdObject {

    abstract val creativeId: String?
    abstract val isLoaded: Boolean
    abstract val placementId: String
    abstract val timestamp: Long
    abstract val price: Double?
    abstract val isTest: Boolean

    // Flag that the ad has expired
    abstract var isExpired: Boolean

    abstract fun clear()
}
