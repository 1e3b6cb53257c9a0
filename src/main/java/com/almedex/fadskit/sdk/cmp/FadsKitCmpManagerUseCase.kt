/*
 * Handles consent initialization requests behind ICmpManagerUseCase. It holds the initialization
 * SDK use case, the CMP repository and an atomic started flag that begins false.
 */
package com.almedex.fadskit.sdk.cmp

import com.almedex.fadskit.sdk.initialization.IFadsInitializationSDKUseCase

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Business logic. CMP Start logic.
 */
class FadsKitCmpManagerUseCase(
    private val fadsInitializationSDKUseCase: IFadsInitializationSDKUseCase,
    private val repository: ICmpManagerRepository
) : ICmpManagerUseCase {

    private val isInitializationStarted = AtomicBoolean(false)

    override fun fAdsKitConsentInitialize(consentAdUnit: String?) {
        try {
            isInitializationStarted.get()
        } catch (exception: Exception) {
            // Exceptions are printed to standard output and swallowed, so callers never see them.
            System.out.println("FAdsKitConsentInitialize error: ${exception.localizedMessage}")
        }
    }
}
