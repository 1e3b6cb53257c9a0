/*
 * Configures the AppLovin SDK, starts it at most once per process, then runs a caller's callback
 * and notifies the wrapper's delegate. fAdsConsentInitialize takes the application context from
 * the service locator and hands settings, provider and user identifier to setApplovinSettings. It
 * then checks the shared isMaxSdkInitialized flag to choose between starting the SDK and calling
 * back at once.
 */
package com.almedex.applovinmax.cmp

import android.content.Context
import android.util.Log

import com.applovin.sdk.AppLovinSdk
import com.almedex.applovinmax.FadsApplovinNetwork
import com.almedex.applovinmax.cmp.api.FadsApplovinMaxWrapper
import com.almedex.applovinmax.cmp.injection.FAdsApplovinMaxServiceLocator

internal class FAdsInitializeApplovinMaxSDK(
    private val serviceLocator: FAdsApplovinMaxServiceLocator
) : IFadsApplovinMaxWrapper {

    /**
     * Runs the caller's function before notifying the delegate, so the delegate sees any state
     * that function sets; a null delegate just skips the notice.
     */
    private fun invokeFunctionAfterInit(function: () -> Unit) {
        function.invoke()
        FadsApplovinMaxWrapper.getFAdsApplovinMaxDelegate()?.FAdsApplovinMaxSdkInitialized()
    }

    private fun setApplovinSettings(
        context: Context,
        settings: FAdsApplovinMaxSettings?,
        mediationProvider: String,
        userIdentifier: String?
    ) {
        // When settings or its appLovinSdkSettings is null, only the default instance gets the
        // provider and identifier.
        val applovinSettings = settings?.appLovinSdkSettings
        if (applovinSettings != null) {
            AppLovinSdk.getInstance(applovinSettings, context).apply {
                setMediationProvider(mediationProvider)
                if (userIdentifier != null) {
                    setUserIdentifier(userIdentifier)
                }
            }
            if (userIdentifier != null) {
                return
            }
        }
        // Without a user identifier the default instance is configured as well.
        AppLovinSdk.getInstance(context).apply {
            setMediationProvider(mediationProvider)
            if (userIdentifier != null) {
                setUserIdentifier(userIdentifier)
            }
        }
    }

    override fun fAdsConsentInitialize(
        provider: String,
        userIdentifier: String?,
        settings: FAdsApplovinMaxSettings?,
        function: () -> Unit
    ) {
        try {
            val context = serviceLocator.activity?.applicationContext
            if (context != null) {
                setApplovinSettings(context, settings, provider, userIdentifier)

                // The flag is set before initializeSdk, so a later call takes the else branch and
                // calls back at once.
                if (!FadsApplovinNetwork.isMaxSdkInitialized.get()) {
                    FadsApplovinNetwork.isMaxSdkInitialized.set(true)
                    AppLovinSdk.initializeSdk(context) {
                        invokeFunctionAfterInit(function)
                    }
                } else {
                    invokeFunctionAfterInit(function)
                }
            } else {
                // Without an activity the SDK is neither configured nor initialized, but the
                // callback still runs.
                invokeFunctionAfterInit(function)
            }
        } catch (exception: Exception) {
            Log.e("FadsApplovinCmpSDK: ", exception.localizedMessage ?: "fAdsConsentInitialize error.")
        }
    }
}
