/*
 * Configures and starts the AppLovin SDK, then runs the caller's callback and notifies the wrapper
 * delegate. initialize gets a context from the service locator, calls configureSdk, and only then
 * starts initialization. The callback always runs before the delegate is notified.
 */
package sdk

import android.content.Context
import android.util.Log
import com.applovin.sdk.AppLovinSdk
import com.almedex.applovinmax.cmp.FAdsApplovinMaxSettings
import com.almedex.applovinmax.cmp.api.FadsApplovinMaxWrapper
import locator.ServiceLocator

internal class DefaultSdkInitializer(
    private val serviceLocator: ServiceLocator
) : SdkInitializer {

    override fun initialize(
        provider: String,
        userId: String?,
        settings: FAdsApplovinMaxSettings?,
        function: () -> Unit
    ) {
        try {
            // Uses the application context of the locator's weakly held context; this is null once
            // that context has been collected.
            val context = serviceLocator.getContext()?.applicationContext
            if (context != null) {
                configureSdk(context, settings, provider, userId)
                // The callback and the delegate notice run from the SDK's completion handler, not
                // right away.
                AppLovinSdk.initializeSdk(context) {
                    function()
                    FadsApplovinMaxWrapper.getFAdsApplovinMaxDelegate()?.FAdsApplovinMaxSdkInitialized()
                }
            } else {
                // Without a context the SDK is neither configured nor started, yet the callback
                // and the delegate still run immediately.
                function()
                FadsApplovinMaxWrapper.getFAdsApplovinMaxDelegate()?.FAdsApplovinMaxSdkInitialized()
            }
        } catch (exception: Exception) {
            // Exceptions are only logged; if one is thrown before the callback runs, the callback
            // is never invoked.
            Log.e("FadsApplovinCmpSDK: ", exception.localizedMessage ?: "fAdsConsentInitialize error.")
        }
    }

    private fun configureSdk(
        context: Context,
        settings: FAdsApplovinMaxSettings?,
        provider: String,
        userId: String?
    ) {
        // When settings exist, the settings-based instance gets the provider; it gets the user ID
        // and ends the method only if userId is non-null.
        val sdkSettings = settings?.appLovinSdkSettings
        if (sdkSettings != null) {
            val sdk = AppLovinSdk.getInstance(sdkSettings, context)
            sdk.setMediationProvider(provider)
            // Without a user identifier the default instance is configured as well
            if (userId != null) {
                sdk.userIdentifier = userId
                return
            }
        }
        // Reached when there are no settings or no userId. For example, with settings present and
        // userId null, both instances get the provider.
        AppLovinSdk.getInstance(context).also { sdk ->
            sdk.setMediationProvider(provider)
            userId?.let { sdk.userIdentifier = it }
        }
    }
}
