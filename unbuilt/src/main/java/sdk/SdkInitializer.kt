/*
 * Contract for starting the ad SDK with a provider name, an optional user ID and settings, then
 * running a completion callback.
 */
package sdk

import com.almedex.applovinmax.cmp.FAdsApplovinMaxSettings

internal interface SdkInitializer {
    fun initialize(
        provider: String,
        userId: String?,
        settings: FAdsApplovinMaxSettings?,
        function: () -> Unit
    )
}
